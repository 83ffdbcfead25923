/*
 * Adds typed getters and setters over a name-keyed store. Each getter masks its long key with its
 * own constant, reads the raw value through fetch (which delegates to find), and casts it to the
 * wrapper type. Each setter masks its key the same way and writes through put. The order of
 * entries inside the Object arrays differs from method to method, so every caller must match the
 * exact layout each one reads.
 */
package Brinotia;

import java.util.Set;

/**
 * <p>
 * Convenience class for adding typed getters to a {@link Context2} or a {@link KeyedCollection}.</p>
 * 
 */
@Deprecated
public abstract class AbstractTypedStore implements Context2, KeyedCollection {

	/**
	 * Shared by every instance; whether it is null decides how the getters treat a missing value
	 * and whether getNegatedBoolean inverts its result.
	 */
	private	static	ArgBuffer[]	pool;


	protected AbstractTypedStore() {
	}

	/** The value stored under a name; args are the long key and the name. Stores that write it as find answer here. */
	public Object fetch(Object[] args) {
		// Passes the same array straight to find, so the layout is masked key first, name second.
		return find(args);
	}

	static {if (pool != null) pool = new ArgBuffer[2];}

	// Typed getters return the stored value; the default is only used when no pool is set and nothing is stored.
	@Override
	public	long	getLong(Object[] args) {
		// getLong reads its arguments as name, default, key.
		String		key = (String)args[0];
		long		defaultValue = (Long)args[1];
		long	fetchKey = (Long)args[2] ^ 0x5821fc92e64eL;
		ArgBuffer[]	p =  getPool();
		args = new Object[] {fetchKey, key};
		Long	value = (Long)fetch(args);
		// Example: with no pool set and nothing stored under the name, value is null and the
		// default is returned.
		if (p != null || value != null) return value;
		return defaultValue;
	}

	@Override
	public	Context2	putLong(Object[] args) {
	// putLong reads name, value, key, but put receives them as name, masked key, value.
	String key = (String)args[0];long value = (Long)args[1];
		Long seed = (Long)args[2] ^ 0x71cb696338L;put(new Object[] {key, seed, value});return this;
	}

	@Override
	public	int	getInt(Object[] args) {
		// getInt reads name, key, default; the pool is read first, but it is only tested after the
		// fetch.
		ArgBuffer[]	p =  getPool();
		String		key = (String)args[0];
		long		seed = (Long)args[1];
		int	defaultValue = (Integer)args[2];
		args = new Object[] {(seed ^ 0x19fa15366e63L), key};
		Integer	value = (Integer)fetch(args);
		if (p != null || value != null) return value;
		return defaultValue;
	}

	@Override
	public	Context2	putInt(Object[] args) {
		Integer value = (Integer)args[1];
		String key = (String)args[0];
		long seed = (Long)args[2] ^ 0x4d6695e1e5b6L;
		put(new Object[] {key, seed, value});return this;
	}

	@Override
	public	double	getDouble(Object[] args) {
		// getDouble reads key, name, default.
		long		seed = (Long)args[0];
		String		key = (String)args[1];
		double	defaultValue = (Double)args[2];
		args = new Object[] {(seed ^ 0x5392929df6b3L), key};
		ArgBuffer[]	p =  getPool();
		Double	value = (Double)fetch(args);
		if (p != null || value != null) return value;
		return defaultValue;
	}

	@Override
	public	Context2	putDouble(Object[] args) {
		// putDouble reads name, value, key, and boxes the value explicitly before calling put.
		String key = (String)args[0];double value = (Double)args[1];long seed = (Long)args[2] ^ 0x4f3a1503f4b8L;put(new Object[] {key, seed, Double.valueOf(value)});return this;
	}

	@Override
	public	boolean	getBoolean(Object[] args) {
		// getBoolean reads key, name, default; getBooleanOrFalse and getNegatedBoolean both build
		// their arrays in this same order.
		long		seed = (Long)args[0];
		String		key = (String)args[1];
		boolean	defaultValue = (Boolean)args[2];
		args = new Object[] {(seed ^ 0x4c0fce26c414L), key};
		ArgBuffer[]	p =  getPool();
		Boolean	value = (Boolean)fetch(args);
		if (p != null || value != null) return value;
		return defaultValue;
	}

	@Override
	public	Context2	putBoolean(Object[] args) {
			// putBoolean reads name, key, value, and stores one of the two canonical Boolean
			// constants whatever instance the caller passed.
			String key=(String)args[0];long seed=(Long)args[1];Boolean	value=(((Boolean)args[2]))?Boolean.TRUE:Boolean.FALSE;put(new Object[] {key, seed ^ 0x70ab01098800L, value});return this;
		}

	@Override
	public	boolean	getBooleanOrFalse(Object[] args) {
		String		key = (String)args[0];
		long		seed = (Long)args[1];
		// The default is fixed at false, and the key is masked a second time before getBoolean
		// applies its own mask.
		args = new Object[] {(seed ^ 0xefcc7041d08L), key, false};
		return getBoolean(args);
	}
	
	@Override
	public	boolean	getNegatedBoolean(Object[] args) {
		long		seed = (Long)args[0];
		String		key = (String)args[1];
		args = new Object[] {(seed ^ 0x5e33305ee903L), key, false};	
		ArgBuffer[]	p =  getPool();
		boolean	value = getBoolean(args);
		// The stored answer is inverted only while no pool is set. Example: stored true with a
		// null pool gives false, but with a pool set it gives true.
		if (p == null) value = !value;
		return value;
	}

	@Override
	public	Set 	keys(Object[] args) {
		((Long)args[0]).longValue();
		// Listing keys is not supported: after reading its key argument, the method always throws.
		throw new UnsupportedOperationException();
	}

/**
 * Replaces the pool for every instance at once, which changes the getter behaviour described
 * above.
 */
public	static void 	setPool(ArgBuffer[] pool){AbstractTypedStore.pool = pool;}
public	static ArgBuffer[]	getPool()	{return pool;}
}
