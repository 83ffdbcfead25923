/*
 * Subclass of SecurityMechanismBase whose overrides unpack positional Object[] arguments, mix the
 * caller's seed with constants by XOR, and pass the results to the base class or to helpers. Text
 * values come from decryptString. That method finds an entry in cipherTexts, which the static
 * initializer fills, decrypts it once with a DES key built from its long argument, and caches the
 * result in plainTexts. Each thread keeps its own Cipher state in a map keyed by thread id. Class
 * initialization must finish before decryptString runs, because both arrays are assigned there.
 */
package Brinotia;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class SecurityMechanism extends SecurityMechanismBase
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte[] encryptWithName(Object[] a) throws GSSException
	{
	byte[] t = (byte[])a[0];
	String serviceName = (String) a[1];


	// The base class gets a new array holding the same two values, not the caller's array.
	return super.encryptWithName(new Object[] { t, serviceName });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte[] createToken(Object[] a) throws GSSException
	{
	byte[] challenge = (byte[])a[0];
	long seed = (Long) a[1];
	String serviceName = (String) a[2];
	Cursor credential = (Cursor) a[3];

	// buildContextToken receives this derived value, not the caller's seed.
	long tokenSeed = seed ^ 0x506ae7930c78L;


	// The seed affects both the table index and the DES key inside decryptString, so a different
	// seed selects or decrypts a different entry.
	Oid token = new Oid(decryptString(12644, 0x61e3e291a2a7f41aL ^ seed));


	return buildContextToken(new Object[] { challenge, token, serviceName, tokenSeed, credential });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String logEvent(Object[] a)
	{
	String name = (String) a[0];
	long seed = (Long) a[1];


		long checkKey = seed^0x68686fb133c2L;

		final String message = decryptString(10258, 0x3c67dc3eb672e8acL^seed);
		EncryptedStrings.requireNonNull(new Object[] { checkKey, name, message });
		// Always returns null; the call above and the string cache are the only effects.
		return null;
	}

	/**
	 * describes this instance
	 */
	@Override
	public String describe(Object[] a)
	{
	((Long) a[0]).longValue();

	// The unboxing above fails with NullPointerException or ClassCastException unless a[0] is a
	// Long; otherwise the result is null.
	return null;
	}

	public SecurityMechanism (long seed,
		boolean supportProxyServerSpecification,
		boolean fingerprintRequired) {

	super(supportProxyServerSpecification,
		(seed^key)^0x7dc424a28740L, fingerprintRequired);

	}

	public SecurityMechanism (boolean flag, char high, int middle, char low) {

	// The three arguments are packed into one long: high in bits 48–63, middle in bits 16–47, low
	// in bits 0–15. After the XOR, the long is split the same way into a short, an int and an int.
	super((short) ((((long) high << 48 | (long) middle << 32 >>> 16 | (long) low << 48 >>> 48) ^ key ^ 0x1a75b9df0c2bL) >>> 48),
		(int) ((((long) high << 48 | (long) middle << 32 >>> 16 | (long) low << 48 >>> 48) ^ key ^ 0x1a75b9df0c2bL) << 16 >>> 32),
		(int) ((((long) high << 48 | (long) middle << 32 >>> 16 | (long) low << 48 >>> 48) ^ key ^ 0x1a75b9df0c2bL) << 48 >>> 48), flag);

	}

	public SecurityMechanism(long seed) {

	super(key^seed^0x45e26077509eL);
	}

	/**
	 * Class-wide key that the constructors and the static initializer combine with constants by
	 * XOR.
	 */
	private static final long key = BitShuffleKey.combine(853040202177438320L, 2889478579679179693L, null).step(51962619990972L);
	private static final String[] plainTexts;
	private static final String[] cipherTexts;
	/**
	 * Cipher objects hold state between init and doFinal, so each thread id gets its own Cipher,
	 * factory and IV here.
	 */
	private static final Map<Long, Object[]> threadLocalCipherInfoMap = new HashMap<Long, Object[]>(13);
	private static final String label;
	static {
	try {
		long dk = key;

		dk ^= 0x6ddb9b7e2653L;

		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

		SecretKeyFactory sf = SecretKeyFactory.getInstance("DES");
		byte[] keyBytes = new byte[8];
		// Big-endian split: byte i takes bits 63−8i down to 56−8i, so keyBytes[1] holds bits
		// 48–55.
		keyBytes[0] = (byte) (dk >>> 56);
		for (int i = 1; i < 8; ++i)
			keyBytes[i] = (byte) ((dk << i * 8) >>> 56);
		Key k = sf.generateSecret(new DESKeySpec(keyBytes));

		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		cipher.init(Cipher.DECRYPT_MODE, k, iv);

		// Capacity four, so every index that decryptString computes must fall in 0..3.
		String processedNames[] = new String[4];
		int count = 0;

		// two packed segments; the first chunk of each is 40 chars long,
		// every following chunk is preceded by its length
		String[] segments = { "", "" };
		for (String initial : segments) {
			int j = -1;
			char bytesToRead = '(';
			while (true) {
				// j starts at −1 and otherwise points at a length char, so ++j moves past it
				// before the chunk is cut.
				String chunk = initial.substring(++j, j + bytesToRead);
				// ISO-8859-1 maps each char to exactly one byte 0–255, so the chunk's chars are
				// the raw ciphertext bytes.
				processedNames[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
				if ((j += bytesToRead) < initial.length())
					bytesToRead = initial.charAt(j);
				else
					break;
			}
		}

		cipherTexts=processedNames;

		// Starts empty and is filled lazily, one entry per index, by decryptString.
		plainTexts=new String[4];

		label=decryptString(5662,0x770e9e63873e015cL^dk);
		} catch (Throwable e) {
			// The Throwable propagates unchanged; the JVM then reports the failed static
			// initialization as ExceptionInInitializerError unless the Throwable is already an
			// Error.
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences. For example, 0xC3 0xA9 gives
	 * (0x03<<6)|0x29 = 0xE9. Bytes below 0xC0 are copied as they are. A lead byte of 0xE0 or above
	 * with fewer than two bytes after it is dropped.
	 */
	private static String decodeUtf8(byte[] v) {
		int l = v.length, i = 0; char[] out = new char[l];
		for (int j = 0; j < l; ) {
			int c;
			if ((c = v[j++] & 0xFF) < 0xC0) {
				out[i++] = (char)c;
			} else if (c < 0xE0) {
				out[i++] = (char)(((c & 0x1F) << 6) |
					(v[j++] & 0x3F));
			} else if (j < l - 1) {
				out[i++] = (char)(((c & 0xF) << 12) | ((v[j++] & 0x3F) << 6) | (v[j++] & 0x3F));
			}
		}
		return new String(out, 0, i);
	}

	// decrypts the string at the index derived from both arguments and caches it
	private static String decryptString(int n, long l) {
		try {
		// The index is n ^ (low 15 bits of l) ^ 0x193c, so the caller's constant and key must
		// agree on it.
		n ^= (int)(l & 0x7fffL);
		n ^= 0x193c;
		// Decryption runs only on the first request for an index; later calls return the cached
		// string.
		if (plainTexts[n] == null) {
			Object[] threadLocalCipherInfo;

			try {
				Long id = Thread.currentThread().getId();
				threadLocalCipherInfo = threadLocalCipherInfoMap.get(id);
				if (threadLocalCipherInfo == null) {
					threadLocalCipherInfo = new Object[3];

					threadLocalCipherInfo[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
					threadLocalCipherInfo[1] = SecretKeyFactory.getInstance("DES");

					threadLocalCipherInfo[2] = new IvParameterSpec(new byte[8]);

					threadLocalCipherInfoMap.put(id, threadLocalCipherInfo); 
				}
			} catch (Exception e) {
				throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/f4", e);
			}
			byte[] keyBytes = new byte[8];
			// Same big-endian byte layout as in the static initializer, but built from the
			// caller's long.
			keyBytes[0] = (byte) (l >>> 56);
			for (int i = 1; i < 8; ++i)
				keyBytes[i] = (byte) ((l << i * 8) >>> 56);
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

			SecretKey key = ((SecretKeyFactory) threadLocalCipherInfo[1])
			.generateSecret(desKeySpec);
			((Cipher) threadLocalCipherInfo[0]).init(Cipher.DECRYPT_MODE, 
				key, (IvParameterSpec) threadLocalCipherInfo[2]);

			byte[] thisName = cipherTexts[n].getBytes("ISO-8859-1");

			plainTexts[n] = decodeUtf8(((Cipher) threadLocalCipherInfo[0]).doFinal(thisName));
		}
		return plainTexts[n];
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * T is inferred as an unchecked type at each call site, so checked exceptions escape
	 * undeclared; the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{ throw (T)t; }

	@Override
	public String getName(Object[] a) {
		long stringKey = (Long)a[0];

		// Both the index and the key come from the caller's long, so a different value yields a
		// different string or a decryption failure.
		return decryptString(25760, stringKey^0x123d5abf533d67ecL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Item execute(Object[] a) throws ExecutionFault {
	Cursor cursor = (Cursor) a[0];
	ExecutionRequest request = (ExecutionRequest) a[1];
	ExecutionContext context = (ExecutionContext) a[2];
	long seed = (Long) a[3];

	return super.execute(new Object[] { cursor, request, context, seed });
	}

	@Override
	public boolean isSupported(Object[] unused) {
	// Returns true whatever the argument is.
	return true;
	}
}
