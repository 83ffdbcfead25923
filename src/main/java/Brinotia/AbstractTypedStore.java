package Brinotia;

import java.util.Set;

/**
 * <p>
 * Convenience class for adding typed getters to a {@link Context2} or a {@link KeyedCollection}.</p>
 * 
 */
@Deprecated
public abstract class AbstractTypedStore implements Context2, KeyedCollection {

	private	static	ArgBuffer[]	pool;


	protected AbstractTypedStore() {
	}

	/** The value stored under a name; args are the long key and the name. Stores that write it as find answer here. */
	public Object fetch(Object[] sauer) {
		return find(sauer);
	}

	static {if (pool != null) pool = new ArgBuffer[2];}

	// Typed getters return the stored value; the default is only used when no pool is set and nothing is stored.
	@Override
	public	long	getLong(Object[] sauer) {
		String		key = (String)sauer[0];
		long		off = (Long)sauer[1];
		Long	offvalue = (Long)sauer[2] ^ 0x5821fc92e64eL;
		ArgBuffer[]	p =  getPool();
		sauer = new Object[] {offvalue, key};
		offvalue = (Long)fetch(sauer);
		if (p != null || offvalue != null) return offvalue;
		return off;
	}

	@Override
	public	Context2	putLong(Object[] sauer) {
	String key = (String)sauer[0];long off = (Long)sauer[1];
		Long offvalue = (Long)sauer[2] ^ 0x71cb696338L;put(new Object[] {key, offvalue, off});return this;
	}

	@Override
	public	int	getInt(Object[] sauer) {
		ArgBuffer[]	p =  getPool();
		String		key = (String)sauer[0];
		long		off = (Long)sauer[1];
		int	offvalue = (Integer)sauer[2];
		sauer = new Object[] {(off ^ 0x19fa15366e63L), key};
		Integer	i = (Integer)fetch(sauer);
		if (p != null || i != null) return i;
		return offvalue;
	}

	@Override
	public	Context2	putInt(Object[] sauer) {
		Integer ivalue = (Integer)sauer[1];
		String key = (String)sauer[0];
		long off = (Long)sauer[2] ^ 0x4d6695e1e5b6L;
		put(new Object[] {key, off, ivalue});return this;
	}

	@Override
	public	double	getDouble(Object[] sauer) {
		long		off = (Long)sauer[0];
		String		key = (String)sauer[1];
		double	offvalue = (Double)sauer[2];
		sauer = new Object[] {(off ^ 0x5392929df6b3L), key};
		ArgBuffer[]	p =  getPool();
		Double	il = (Double)fetch(sauer);
		if (p != null || il != null) return il;
		return offvalue;
	}

	@Override
	public	Context2	putDouble(Object[] sauer) {
		String key = (String)sauer[0];double dvalue = (Double)sauer[1];long off = (Long)sauer[2] ^ 0x4f3a1503f4b8L;put(new Object[] {key, off, Double.valueOf(dvalue)});return this;
	}

	@Override
	public	boolean	getBoolean(Object[] sauer) {
		long		off = (Long)sauer[0];
		String		key = (String)sauer[1];
		boolean	offvalue = (Boolean)sauer[2];
		sauer = new Object[] {(off ^ 0x4c0fce26c414L), key};
		ArgBuffer[]	p =  getPool();
		Boolean	i = (Boolean)fetch(sauer);
		if (p != null || i != null) return i;
		return offvalue;
	}

	@Override
	public	Context2	putBoolean(Object[] sauer) {
			String key=(String)sauer[0];long off=(Long)sauer[1];Boolean	ivalue=(((Boolean)sauer[2]))?Boolean.TRUE:Boolean.FALSE;put(new Object[] {key, off ^ 0x70ab01098800L, ivalue});return this;
		}

	@Override
	public	boolean	getBooleanOrFalse(Object[] sauer) {
		String		key = (String)sauer[0];
		long		off = (Long)sauer[1];
		sauer = new Object[] {(off ^ 0xefcc7041d08L), key, false};
		return getBoolean(sauer);
	}
	
	@Override
	public	boolean	getNegatedBoolean(Object[] sauer) {
		long		off = (Long)sauer[0];
		String		key = (String)sauer[1];
		sauer = new Object[] {(off ^ 0x5e33305ee903L), key, false};	
		ArgBuffer[]	p =  getPool();
		boolean	offvalue = getBoolean(sauer);
		if (p == null) offvalue = !offvalue;
		return offvalue;
	}

	@Override
	public	Set 	keys(Object[] sauer) {
		((Long)sauer[0]).longValue();
		throw new UnsupportedOperationException();
	}

public	static void 	setPool(ArgBuffer[] pool){AbstractTypedStore.pool = pool;}
public	static ArgBuffer[]	getPool()	{return pool;}
}
