/*
 * Wraps a Container and reads and writes typed entries in it under lookup names that are kept
 * DES-encrypted and decrypted on demand. Each accessor receives its arguments in an Object[] that
 * includes a long sk. It mixes sk with the class-wide seed, derives a value key and the DES key
 * for its name, and passes name, value key and a Class or object to the inherited getValue, get or
 * put. Class initialization must complete first: it sets mode, loads the encrypted table into
 * strings, and fills stringCache and the lookupKey fields. Decrypted names are cached per slot,
 * and cipher objects are kept per thread.
 */
package Brinotia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every accessor takes its arguments positionally through Object[] params, and the slot holding sk
 * differs between methods, so each caller must match that method's layout.
 */
public class Invoker2 extends EnvironmentFlags {

	/**
	 * This field and the twelve lookupKey fields below are each assigned once in the static
	 * initializer, by decrypting a table entry with a key derived from tableKey.
	 */
	final public static String lookupKeyJ;

	final public static String lookupKeyO;

	final public static String lookupKeyP;

	final public static String lookupKeyR;

	final public static String lookupKeyV;

	final public static String lookupKeyK;

	final public static String lookupKeyL;

	final public static String lookupKeyI;

	final public static String lookupKeyS;

	final public static String lookupKeyN;

	final public static String lookupKeyU;

	final public static String lookupKeyM;

	final public static String lookupKeyQ;

	public static Invoker2 fromContext(Object[] params) {
		Container context = (Container) (params[0]);
		long sk = ((Long) (params[1])).longValue();

		long mixedKey = sk ^ seed;

		// modeCode is nonzero only while mode is 0; with the 44 set during class initialization it
		// returns 0, so an existing Invoker2 is returned as is rather than wrapped a second time.
		if (modeCode() != 0 || context instanceof Invoker2) {
			return (Invoker2) context;
		}
		// Any other Container becomes the parent of a new Invoker2.
		return new Invoker2(context);

	}

	/**
	 * params is ignored; wrapping a fresh MapContainer means the result shares no entries with any
	 * existing context.
	 */
	public static Invoker2 createDefault2(Object[] params) {
		// Construct new
		Container newContext = new MapContainer();
		return new Invoker2(newContext);
	}

	public Invoker2(Container parent) {
		super(parent);
	}

	public Invoker2() {
	}

	/**
	 * Shared pattern of the accessors below: mixedKey = seed ^ sk; valueKey is mixedKey XOR a
	 * per-method constant; the name comes from decryptString8 with mixedKey XOR another constant,
	 * so only the sk the caller is meant to pass yields the intended name and DES key.
	 */
	public Connection resolveConnection(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x1a210086727dL;
		final java.lang.String key = decryptString8(15251, 0x284fe916ab773f29L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = ConnectionResult.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Connection) this.getValue(mh_params);

	}

	public List resolveList(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x24f33f8511b5L;
		final java.lang.String key = decryptString8(14097, 0x126fd5b04605066L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = java.util.List.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (List) this.getValue(mh_params);

	}

	public Brinotia.a.Notification resolveSample(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x47bcf440e614L;
		final java.lang.String key = decryptString8(21921, 0x88936ef400cc569L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Brinotia.a.Notification.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Brinotia.a.Notification) this.getValue(mh_params);

	}

	/**
	 * Write counterpart of the pattern: the third slot carries the object and goes to put. Here
	 * the object is in params[0] and sk in params[1], while dispatchReagent, setBinding,
	 * dispatchObject and dispatchCondition take them the other way round.
	 */
	public void dispatchSample(Object[] params) {

		final Brinotia.a.Notification obj = ((Brinotia.a.Notification) params[0]);
		final long sk = ((long) params[1]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x2de8183afe8cL;
		final java.lang.String key = decryptString8(6128, 0x6c97abb7c5c14666L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = obj;
		this.put(mh_params);

	}

	public Catalog resolveCatalog(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x124fe15c27b9L;
		final java.lang.String key = decryptString8(29858, 0x37fd3caf307aa5ceL ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Catalog.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Catalog) this.getValue(mh_params);

	}

	public Invoker3 resolveInvoker3(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x648682a58ad4L;
		final java.lang.String key = decryptString8(24401, 0x6e2a6a90c602357L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Brinotia.Invoker3.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Invoker3) this.getValue(mh_params);

	}

	/**
	 * Takes an already decrypted name in params[0] and its sk in params[2]; the lookup type is
	 * Binding.class whatever Class arrives in params[1].
	 */
	private Binding resolveBinding(Object[] params) {

		final String key = ((String) params[0]);
		final Class keyClass = ((Class) params[1]);
		final long sk = ((long) params[2]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x24fc57010c3eL;
		final Object[] mh_params = new Object[3];
		final Class type = Binding.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Binding) this.getValue(mh_params);

	}

	/**
	 * valueKey is handed to resolveBinding as its sk, so the value key actually used is seed ^
	 * valueKey ^ 0x24fc57010c3e rather than valueKey itself.
	 */
	public Binding resolveBindingFromPreferences(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x670b386ea854L;
		final java.lang.String key = decryptString8(19180, 0x1d4bbfe0358eaf99L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Preferences.class;
		mh_params[0] = key;
		// The class goes in slot 1 and the key in slot 2 because resolveBinding reads them from
		// those positions, unlike getValue's order.
		mh_params[1] = type;
		mh_params[2] = valueKey;
		return resolveBinding(mh_params);

	}

	public void dispatchBinding(Object[] params) {

		final Binding obj = ((Binding) params[0]);
		final long sk = ((long) params[1]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x5bbbd73788edL;
		final java.lang.String key = decryptString8(16757, 0x8d708dbc4e6e694L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = obj;
		this.put(mh_params);

	}

	public Binding resolveBindingFromOptions(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x77129f3d7e0aL;
		final java.lang.String key = decryptString8(5502, 0x1a08479302eaa659L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Options.class;
		mh_params[0] = key;
		mh_params[1] = type;
		mh_params[2] = valueKey;
		return resolveBinding(mh_params);

	}

	public void setBinding(Object[] params) {

		final long sk = ((long) params[0]);
		final Binding obj = ((Binding) params[1]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x74808a8001b4L;
		final java.lang.String key = decryptString8(13392, 0x7da9ed5e90909af5L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = obj;
		this.put(mh_params);

	}

	public Brinotia.a.Reagent resolveReagent(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x37715ea0018aL;
		final java.lang.String key = decryptString8(13604, 0x15c2f83b16544274L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Brinotia.a.Reagent.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Brinotia.a.Reagent) this.getValue(mh_params);

	}

	public void dispatchReagent(Object[] params) {

		final long sk = ((long) params[0]);
		final Brinotia.a.Reagent obj = ((Brinotia.a.Reagent) params[1]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x34ca389c0374L;
		final java.lang.String key = decryptString8(5627, 0x14e9936ba9d2398dL ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = obj;
		this.put(mh_params);

	}

	public Brinotia.a.Gradient resolveGradient(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x1dc2776a3871L;
		final java.lang.String key = decryptString8(20075, 0x12beaa8d4c0b00ccL ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Brinotia.a.Gradient.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Brinotia.a.Gradient) this.getValue(mh_params);

	}

	public void dispatchGradient(Object[] params) {

		final Brinotia.a.Gradient obj = ((Brinotia.a.Gradient) params[0]);
		final long sk = ((long) params[1]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x3a484b5926edL;
		final java.lang.String key = decryptString8(19681, 0x576a53032c5dc51bL ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = obj;
		this.put(mh_params);

	}

	public Policy resolvePolicy(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x673fa213cc00L;
		final java.lang.String key = decryptString8(379, 0x3830fadae9d7bbb1L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Policy.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Policy) this.getValue(mh_params);

	}

	public Policy resolveDefaultPolicy(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x54fa393390a3L;
		final java.lang.String key = decryptString8(2539, 0x50f969123b346f80L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Policy.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		return (Policy) this.getValue(mh_params);

	}

	/**
	 * The requested type comes from params[1] instead of being fixed, so the result is returned
	 * uncast.
	 */
	public Object resolveByClass(Object[] params) {

		final long sk = ((long) params[0]);
		final Class klass = ((Class) params[1]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x3b808dfa9127L;
		final java.lang.String key = decryptString8(2493, 0x42de319a262fee4eL ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = klass;
		return this.getValue(mh_params);

	}

	/**
	 * Uses the two-argument get, so no type is passed with the name.
	 */
	public Object resolveByName(Object[] params) {

		final long sk = ((long) params[0]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x7f56abc71917L;
		final java.lang.String key = decryptString8(2493, 0x42de62e04581de29L ^ mixedKey);
		final Object[] mh_params = new Object[2];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		return this.get(mh_params);

	}

	public void dispatchObject(Object[] params) {

		final long sk = ((long) params[0]);
		final Object obj = params[1];
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x5dacee518ec4L;
		final java.lang.String key = decryptString8(4848, 0x5addf40bbfaab32dL ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = obj;
		this.put(mh_params);

	}

	public Condition resolveCondition(Object[] params) {

		final long sk;
		{
			int high;
			{
				high = (int) (params[0]);
			}

			long low;
			{
				low = (long) (params[1]);
			}

			// Rebuilds sk from an int high half and the low 32 bits of a long; e.g. high = 1 and
			// low = 0xFFFFFFFF00000005L give 0x0000000100000005, since low << 32 >>> 32 drops
			// low's upper half.
			sk = (long) high << 32 | low << 32 >>> 32;
		}
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x1e65440bc102L;
		// Mode is read before the lookup and decides below whether a missing entry stays null.
		final int currentMode = Invoker2.getMode();
		final java.lang.String key = decryptString8(14544, 0x3e6ed6e031d50f1fL ^ mixedKey);
		final Object[] mh_params = new Object[3];
		final Class type = Condition.class;
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = type;
		Condition result = (Condition) this.getValue(mh_params);
		// In mode 0 a missing entry returns null; in any other mode it is replaced by
		// Condition.DEFAULT.
		if (currentMode == 0) {
			return result;
		} else {
			return result != null ? result : Condition.DEFAULT;
		}

	}

	public void dispatchCondition(Object[] params) {

		final long sk = ((long) params[0]);
		final Condition obj = ((Condition) params[1]);
		final long mixedKey = seed ^ sk;
		final long valueKey = mixedKey ^ 0x6cb0f2af223L;
		final java.lang.String key = decryptString8(21205, 0x4083065188bf0fe0L ^ mixedKey);
		final Object[] mh_params = new Object[3];
		mh_params[0] = key;
		mh_params[1] = valueKey;
		mh_params[2] = obj;
		this.put(mh_params);

	}

	/**
	 * Combined with every caller's sk. Declared before the static blocks because static
	 * initializers run in textual order, and the table decryption below reads it.
	 */
	private static final long seed = KeyDerivation
			.combine(-39068870830916790L, 6286607900274502163L, null).step(206971161037610L);

	/**
	 * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV; a Cipher keeps state
	 * between init and doFinal, so each thread gets its own set, created on first use.
	 */
	private final static Map threadParams;

	static {
		// This block must precede the next one, because decryptString8, called there, reads
		// threadParams.
		threadParams = new HashMap(13);
	}

	static {
		try {
			// Set first so that mode is already 44 when anything else in the class runs.
			setMode(44);
			long tableKey = seed ^ 0x1da83079952aL;
			final javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
			final javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory
					.getInstance("DES");
			final byte[] ekb = new byte[8];
			
			// Splits tableKey into big-endian bytes: shifting left by i*8 and then unsigned right
			// by 56 isolates byte i, so 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
			ekb[0] = (byte) (tableKey >>> 56);
			for (int i = 1; i < 8; i++) {
				ekb[i] = (byte) (tableKey << (i * 8) >>> 56);
			}
			final javax.crypto.spec.DESKeySpec ks = new javax.crypto.spec.DESKeySpec(ekb);
			final javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(
					new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });

			c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(ks), iv);

			// the encrypted table is split into two segments of length-prefixed pieces
			String param = "";
			// zodiac is the read position, starting one before the first piece, and modulo holds
			// the current piece length as a char.
			int len = param.length();
			char modulo = '(';
			int zodiac = -1;
			boolean lastSegment = false;

			// Holds one slot per piece across both segments; more pieces than slots would throw
			// ArrayIndexOutOfBoundsException.
			final String[] temp = new String[33];
			int index = 0;
			while (true) {
				zodiac++;
				final String piece = param.substring(zodiac, zodiac + modulo);

				// ISO-8859-1 maps each char from 0 to 255 to one byte, so the string carries raw
				// ciphertext; results are interned.
				final String resultPiece = decodeModifiedUtf8(c.doFinal(piece.getBytes("ISO-8859-1"))).intern();

				temp[index++] = resultPiece;

				zodiac += modulo;

				// After the advance, zodiac sits on the next piece's length char; it is read here,
				// and the zodiac++ at the loop top then steps past it.
				if (zodiac < len) {
					modulo = param.charAt(zodiac);
					continue;
				}
				// Exactly two segments are read: after the first ends, the state resets once for
				// the second, and the loop exits after that.
				if (lastSegment) {
					break;
				}
				lastSegment = true;
				param = "";
				len = param.length();
				modulo = '(';
				zodiac = -1;

			}
			// strings and stringCache must be assigned before the lookupKey decryptions below,
			// since decryptString8 reads both arrays.
			strings = temp;

			stringCache = new String[33];

			lookupKeyJ = decryptString8(17331, 0x4a6a8b81c3550bfeL ^ tableKey);
			lookupKeyK = decryptString8(10880, 0x85a0debdc8b62daL ^ tableKey);
			lookupKeyS = decryptString8(11797, 0x69d966d0970e664dL ^ tableKey);
			lookupKeyP = decryptString8(28439, 0x1c58172982432756L ^ tableKey);
			lookupKeyV = decryptString8(11232, 0xdc5a185ab98e3abL ^ tableKey);
			lookupKeyQ = decryptString8(21145, 0x4ee6539f770a9ac4L ^ tableKey);
			lookupKeyL = decryptString8(22099, 0x32f69bd2ec401e06L ^ tableKey);
			lookupKeyI = decryptString8(21909, 0x2c63ee43a2211dc5L ^ tableKey);
			lookupKeyO = decryptString8(15757, 0x62e72ba25ad275dfL ^ tableKey);
			lookupKeyU = decryptString8(7250, 0x51f8c3414a7ed40eL ^ tableKey);
			lookupKeyN = decryptString8(22267, 0x2c9b8b14c729ebeL ^ tableKey);
			lookupKeyR = decryptString8(25630, 0xab6a65d88a7ac6fL ^ tableKey);
			lookupKeyM = decryptString8(1787, 0xb0236aac803cebcL ^ tableKey);

		} catch (Throwable t) {
			// Failures, including checked ones, leave the initializer unwrapped; the JVM then
			// reports non-Error ones as ExceptionInInitializerError and the class cannot be used.
			throw rethrow(t);
		}
	}

	/**
	 * Has no initializer on purpose: one here would run after the static block above and overwrite
	 * the 44 it set.
	 */
	private static int mode;

	public static void setMode(int val) {
		Invoker2.mode = val;
	}

	public static int getMode() {
		return Invoker2.mode;
	}

	/**
	 * Returns 47 only while mode is 0, and 0 otherwise.
	 */
	public static int modeCode() {
		final int currentMode = getMode();

		return (currentMode == 0) ? 47 : 0;
	}

	final private static RuntimeException identity(RuntimeException ex) {
		return ex;
	}

	/**
	 * Decodes a UTF-8-like byte form one char at a time, e.g. C3 A9 gives (0x03 << 6) | 0x29 =
	 * 0xE9 and E2 82 AC gives 0x20AC; cbuf has b.length chars because every char consumes at least
	 * one byte.
	 */
	final private static String decodeModifiedUtf8(byte[] b) {
		final char[] cbuf = new char[b.length];
		int sz = 0;

		for (int a = 0, len = b.length; a < len; a++) {
			int rem = b[a] & 0xFF;
			int seg = 0xC0, d;
			// Every byte below 0xC0, including 0x80 to 0xBF, becomes a char of the same value.
			if (rem < seg) {
				cbuf[sz++] = (char) rem;
				continue;
			} else if (rem < 0xE0) {
				d = (((char) (rem & 0x1F)) << 6);
				d |= (char) (b[++a] & 0x3F);
			} else if (a >= (len - 2)) {
				continue;
			} else {
				d = (((char) (rem & 0x0F)) << 12);
				d |= (((char) (b[++a] & 0x3F)) << 6);
				d |= (char) (b[++a] & 0x3F);
			}
			cbuf[sz++] = (char) d;
		}

		String str = new String(cbuf, 0, sz);
		return str;
	}

	private final static String[] strings;

	private final static String[] stringCache;

	/**
	 * Picks the table slot from rk and the low 15 bits of k, then decrypts that slot with a DES
	 * key formed from all eight bytes of k. Results are cached per slot, so the first successful
	 * call fixes the string returned afterwards.
	 */
	final private static String decryptString8(int rk, long k) {
		try {
			final int r = (int) (k & 0x7FFF);
			// Must land in 0 to 32, the size of both arrays; e.g. rk ^ r = 27306 gives idx 1.
			final int idx = (int) ((rk ^ r) ^ 27307);
			// A cache hit returns without using the rest of k.
			if (stringCache[idx] != null) {
				return stringCache[idx];
			}
			javax.crypto.Cipher c = null;
			javax.crypto.SecretKeyFactory skf = null;
			javax.crypto.spec.IvParameterSpec iv = null;
			try {
				// Reuses or creates this thread's Cipher, SecretKeyFactory and zero IV, stored in
				// threadParams under the thread id.
				final Long threadId = Thread.currentThread().getId();
				final Object result = threadParams.get(threadId);
				Object[] vals;
				if (result == null) {
					vals = new Object[3];
					vals[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
					vals[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
					vals[2] = new javax.crypto.spec.IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
					threadParams.put(threadId, vals);
					c = (javax.crypto.Cipher) vals[0];
					skf = (javax.crypto.SecretKeyFactory) vals[1];
					iv = (javax.crypto.spec.IvParameterSpec) vals[2];
				} else {
					vals = (Object[]) result;
					c = (javax.crypto.Cipher) vals[0];
					skf = (javax.crypto.SecretKeyFactory) vals[1];
					iv = (javax.crypto.spec.IvParameterSpec) vals[2];
				}
			} catch (Exception ex) {
				// Only failures while obtaining the crypto objects are wrapped; later failures go
				// through rethrow unchanged.
				throw new RuntimeException("Brinotia/hK", ex);
			}

			{
				final byte[] ekb = new byte[8];
				{
					// Same big-endian byte split as for tableKey in the static initializer.
					ekb[0] = (byte) (k >>> 56);
					for (int i = 1; i < 8; i++) {
						ekb[i] = (byte) (k << (i * 8) >>> 56);
					}
				}
				final javax.crypto.spec.DESKeySpec ks = new javax.crypto.spec.DESKeySpec(ekb);
				final java.security.Key key = skf.generateSecret(ks);

				c.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);

				// A wrong k gives a different key, so doFinal returns other bytes or may throw a
				// padding error, which rethrow passes on.
				final byte[] buf = strings[idx].getBytes("ISO-8859-1");

				{
					final String s = decodeModifiedUtf8(c.doFinal(buf));
					stringCache[idx] = s;
				}
			}
			return stringCache[idx];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The unchecked cast to T lets any Throwable, checked ones included, propagate undeclared;
	 * returning RuntimeException lets callers write throw rethrow(t) so the compiler sees the
	 * branch end.
	 */
	final private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

}
