/*
 * Reads and writes one named property on a Context2, each time after a ContextGuard check, with
 * the names taken from an encrypted string table decrypted on demand as in ByteCodec. Each public
 * method takes an Object array with a long salt, which is XORed with seed to form a key. Further
 * XORs give separate keys for ContextGuard.check and for the Context2 call. The static strings
 * field acts as shared state: the initializer sets it to null, applyTo may replace it with an
 * array, and resolveName behaves differently depending on which it holds.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
@MutabilityHint(value = Mutability.IMMUTABLE)
public final class StringTable2 {

	/**
	 * resolveName only tests this for null; its elements are never read here.
	 */
	private static String[] strings;

	private static final long seed = KeyDerivation.combine(2958073073642112187L, 661327358047045411L, null).step(46374418000251L);

	private static final String[] keys;
	private static final String[] cache;
	private static final Map threadCiphers = new HashMap<>(13);

	// Decrypts the encrypted string table in chunks whose lengths are stored inline.
	static {
		try {
			// Runs before the table is built, so strings starts null.
			setStrings(null);

			long key = seed ^ 0x7585aeeb7f1L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			byte[] keyParts = new byte[8];
			keyParts[0] = (byte) (key >>> 56);

			for (int j = 1; j < 8; j++) {
				keyParts[j] = (byte) (key << (j * 8) >>> 56);
			}

			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyParts)), new IvParameterSpec(new byte[8]));

			String[] decoded = new String[4];
			int count = 0;
			String data = "";
			int length = "".length();
			// The char '0' is read as the number 48, the length of the first chunk.
			char chunk = '0';
			int pos = -1;

			outer: while (true) {
				pos++;
				String part = data.substring(pos, pos + chunk);
				int state = -1;

				while (true) {
					String value = decodeModifiedUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();

					switch (state) {
					case 0:
						decoded[count++] = value;
						if ((pos += chunk) < length) {
							chunk = data.charAt(pos);
							break;
						}
						keys = decoded;
						cache = new String[4];
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunk) < length) {
							chunk = data.charAt(pos);
							continue outer;
						}
						data = "";
						length = "".length();
						// The char ' ' is read as 32, the first chunk length of the second
						// segment.
						chunk = ' ';
						pos = -1;
						break;
					}

					pos++;
					part = data.substring(pos, pos + chunk);
					state = 0;
				}
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private StringTable2() {}

	/**
	 * Checks the context, then reads a property. Only when strings is null and the property is
	 * absent does it fall back to the name of CharFilter.NAME_DEFAULT; otherwise a missing value
	 * comes back as null.
	 */
	public static String resolveName(Object[] args) {
		long salt = (Long) args[0];
		Context2 context = (Context2) args[1];
		long key = seed ^ salt;
		// Different XOR constants keep the guard key and the lookup key distinct from each other
		// and from key.
		long checkKey = key ^ 0x7103931339ceL;
		long lookupKey = key ^ 0x64445a740e9bL;
		String[] flags = getStrings();

		String name = decryptString(30726, 0x48fe2f64a2b4dee3L ^ key);
		Object[] checkArgs = new Object[3];
		checkArgs[2] = name;
		checkArgs[1] = context;
		checkArgs[0] = checkKey;
		ContextGuard.check(checkArgs);

		String propertyName = decryptString(11555, 0xdbe5d769ab0bc4L ^ key);
		Object[] lookupArgs = new Object[2];
		lookupArgs[1] = propertyName;
		lookupArgs[0] = lookupKey;
		String value = (String) context.getProperty(lookupArgs);

		if (flags == null && value == null) {
			value = CharFilter.NAME_DEFAULT.name();
		}

		if (flags == null) {
			return value;
		}

		boolean flag = ControlFlag.get();
		ControlFlag.set(flag);
		return value;
	}

	/**
	 * Checks the context and stores value under a decrypted property name. If ControlFlag is then
	 * false, it makes strings non-null, which turns off resolveName's default fallback.
	 */
	public static void applyTo(Object[] args) {
		Context2 context = (Context2) args[0];
		String value = (String) args[1];
		long salt = (Long) args[2];
		long key = seed ^ salt;
		long checkKey = key ^ 0x447869693e2bL;
		long storeKey = key ^ 0x281df5134660L;

		String name = decryptString(6717, 0x3770a181ecf53b3eL ^ key);
		Object[] checkArgs = new Object[3];
		checkArgs[2] = name;
		checkArgs[1] = context;
		checkArgs[0] = checkKey;
		ContextGuard.check(checkArgs);

		try {
			String propertyName = decryptString(29550, 0x694ba82fde5ed26fL ^ key);
			Object[] storeArgs = new Object[3];
			storeArgs[2] = value;
			storeArgs[1] = storeKey;
			storeArgs[0] = propertyName;
			context.setProperty(storeArgs);

			if (!ControlFlag.get()) {
				setStrings(new String[3]);
			}
		} catch (RuntimeException e) {
			throw unchecked(e);
		}
	}

	public static void setStrings(String[] strings) {
		StringTable2.strings = strings;
	}

	public static String[] getStrings() {
		return strings;
	}

	private static RuntimeException unchecked(RuntimeException e) {
		return e;
	}

	/**
	 * Same decoding as ByteCodec.decodeModifiedUtf8.
	 */
	private static String decodeModifiedUtf8(byte[] bytes) {
		final char[] buffer = new char[bytes.length];
		int count = 0;

		for (int i = 0, length = bytes.length; i < length; ++i) {
			int first = bytes[i] & 0xff;
			if (first < 0xc0) {
				buffer[count++] = (char) first;
			} else if (first < 0xe0) {
				buffer[count++] = (char) (((char) (first & 0x1f) << 6)
						| (char) (bytes[++i] & 0x3f));
			} else if (i < length - 2) {
				buffer[count++] = (char) (((char) (first & 0xf) << 12)  | (char) ((bytes[++i] & 0x3f) << 6) | (char) (bytes[++i] & 0x3f));
			}
		}

		return new String(buffer, 0, count);
	}

	/**
	 * Works like ByteCodec.decryptString, but reads from keys and uses 0x7569 as the index
	 * constant.
	 */
	private static String decryptString(int i, long key) {
		try {
			i = i ^ (int) (key & 0x7fff) ^ 0x7569;
			
			if (cache[i] == null) {
				Object[] parts;
				try {
					long threadId = Thread.currentThread().getId();
					parts = (Object[]) threadCiphers.get(threadId);
					
					if (parts == null) {
						parts = new Object[3];
						parts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						parts[1] = SecretKeyFactory.getInstance("DES");
						parts[2] = new IvParameterSpec(new byte[8]);
						threadCiphers.put(threadId, parts);
					}
				} catch (Exception e) {
					throw new RuntimeException("Brinotia/es", e);
				}
				
				byte[] keyParts = new byte[8];
				keyParts[0] = (byte) (key >>> 56);
				
				for (int j = 1; j < 8; j++) {
					keyParts[j] = (byte) (key << (j * 8) >>> 56);
				}
		
				DESKeySpec keySpec = new DESKeySpec(keyParts);
				SecretKey secretKey = ((SecretKeyFactory) parts[1]).generateSecret(keySpec);
				((Cipher) parts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) parts[2]);
				byte[] encrypted = keys[i].getBytes("ISO-8859-1");
				cache[i] = decodeModifiedUtf8(((Cipher) parts[0]).doFinal(encrypted));
			}
			
			return cache[i];
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Throws any Throwable unchanged, as in ByteCodec.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
	    throw (T)throwable;
	}

}
