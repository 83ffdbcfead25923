/*
 * Converts bytes to hex text and hex text back to bytes, taking format patterns and fixed text
 * from a DES-encrypted string table that the static initializer loads and decryptString decrypts
 * on first use. Each public method takes its inputs packed in an Object array along with a long
 * salt. The salt is XORed with seed to form a key, and each table index and DES key is derived
 * from that key, so a wrong salt picks a wrong slot or key. toHex wraps appendHex. Decrypted
 * entries stay in cache, and cipher objects are kept per thread in threadCiphers.
 */
package Brinotia;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ByteCodec {

	/**
	 * Class-wide base value. Every method XORs it with a caller's salt, so every derived key
	 * depends on it.
	 */
	private static final long seed = KeyDerivation.combine(-2563680686270466668L, 5190291782143476144L, null).step(61210198756085L);

	private static final String[] strings;
	private static final String[] cache;
	/**
	 * Maps a thread id to a three-slot array holding a Cipher, a SecretKeyFactory and a zero IV,
	 * so each thread initialises its own Cipher.
	 */
	private static final Map threadCiphers = new HashMap<>(13);

	// Decrypts the encrypted string table in chunks whose lengths are stored inline.
	static {
		try {
			long key = seed ^ 0x13881e5e42b9L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			// Splits the 64-bit key into 8 bytes, most significant first: shifting left by j*8 and
			// then unsigned right by 56 isolates byte j. For example, 0x0102030405060708 becomes
			// 01,02,…,08.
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
			char chunk = '\u0010';
			int pos = -1;

			// A char holding the chunk length precedes each ciphertext chunk except the first. pos
			// lands on that char, the chunk starts at pos+1, and adding the length moves pos to
			// the next length char.
			outer: while (true) {
				pos++;
				String part = data.substring(pos, pos + chunk);
				int state = -1;

				while (true) {
					// ISO-8859-1 maps each char 0–255 to one byte unchanged, so the string carries
					// raw ciphertext bytes.
					String value = decodeModifiedUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();

					switch (state) {
					case 0:
						decoded[count++] = value;
						if ((pos += chunk) < length) {
							chunk = data.charAt(pos);
							break;
						}
						// The table is published, and a cache of the same size created, only when
						// the second data segment runs out.
						strings = decoded;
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
						chunk = '\u0010';
						pos = -1;
						break;
					}

					pos++;
					part = data.substring(pos, pos + chunk);
					state = 0;
				}
			}
		} catch (Throwable t) {
			// A checked Throwable escapes the initializer here and reaches callers as
			// ExceptionInInitializerError.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Renders the buffer's toString text, a decrypted suffix and then the formatted bytes. It
	 * reads from a duplicate, which has its own position, so the caller's buffer position is
	 * unchanged. With key > 0 and no ControlToken it formats every remaining byte; with a token it
	 * formats only one.
	 */
	public static String formatBuffer(Object[] args) {
		long salt = (Long) args[0];
		ByteBuffer buffer = (ByteBuffer) args[1];
		long key = seed ^ salt;
		String token = ControlToken.current();

		ByteBuffer copy = buffer.duplicate();
		StringBuilder builder = new StringBuilder(copy.toString());
		builder.append(decryptString(17247, 0x4092dedadbecec43L ^ key));

		StringBuilder result;
		loop: while (true) {
			if (copy.position() < copy.limit()) {
				do {
					try {
						if (key > 0L) {
							result = builder.append(String.format(decryptString(8988, 0x7c9e275b73fe0c03L ^ key), copy.get()));
							if (token != null) {
								break loop;
							}
						}
						if (token == null) {
							continue loop;
						}
					} catch (RuntimeException e) {
						throw unchecked(e);
					}
				} while (key < 0L);
			}
			result = builder;
			break;
		}

		return result.toString();
	}

	/**
	 * Appends each byte formatted by a decrypted pattern. A null array with no token appends a
	 * fixed decrypted string instead, and when a token is present only the first byte is written.
	 */
	public static void appendHex(Object[] args) {
		StringBuilder builder = (StringBuilder) args[0];
		byte[] bytes = (byte[]) args[1];
		long salt = (Long) args[2];
		long key = seed ^ salt;
		String token = ControlToken.current();

		if (token == null && bytes == null) {
			builder.append(decryptString(29172, 0x67f7042a0cf6a812L ^ key));
			return;
		}

		for (byte b : bytes) {
			builder.append(String.format(decryptString(4675, 0x372693370311cba6L ^ key), b));
			if (token != null) {
				break;
			}
		}
	}

	/**
	 * appendHex XORs its salt with seed again, so the seed cancels and appendHex works with salt ^
	 * 0x79eecc526a63.
	 */
	public static String toHex(Object[] args) {
		long salt = (Long) args[0];
		byte[] bytes = (byte[]) args[1];

		long key = seed ^ salt ^ 0x79eecc526a63L;

		StringBuilder builder = new StringBuilder();
		Object[] bytesToHexStringArgs = new Object[3];
		bytesToHexStringArgs[2] = key;
		bytesToHexStringArgs[1] = bytes;
		bytesToHexStringArgs[0] = builder;

		appendHex(bytesToHexStringArgs);
		return builder.toString();
	}

	/**
	 * Parses hex digit pairs into bytes and returns an array trimmed to the count parsed. For
	 * example, "0a ff" skips the space at index 2 and yields {10, -1}. An odd digit count throws
	 * StringIndexOutOfBoundsException, and a non-hex digit throws NumberFormatException.
	 */
	public static byte[] hexToBytes(Object[] args) {
		String hex = (String) args[0];
		long salt = (Long) args[1];
		long key = seed ^ salt;
		String token = ControlToken.current();

		int j = 0;
		// hex.length() always bounds the number of pairs, so this array never overflows.
		byte[] bytes = new byte[hex.length()];
		int i = 0;

		while (true) {
			boolean done = i >= hex.length();

			while (true) {
				if (!done) {
					String digits;
					if (key <= 0L) {
						digits = hex;
					} else {
						// a single space may separate the hex pairs
						if (token == null && hex.charAt(i) == ' ') {
							i++;
						}
						digits = hex.substring(i, i + 2);
					}
					// parseInt yields 0–255, and the cast wraps anything above 127, so "ff" gives
					// 255, which becomes -1.
					bytes[j] = (byte) Integer.parseInt(digits, 16);
					j++;
					i += 2;
					if (token != null) {
						done = true;
						continue;
					}
					break;
				}

				if (key < 0L) {
					done = false;
					continue;
				}

				byte[] result = new byte[j];
				System.arraycopy(bytes, 0, result, 0, j);
				return result;
			}
		}
	}

	/**
	 * Returns its argument so callers can write throw unchecked(e).
	 */
	private static RuntimeException unchecked(RuntimeException e) {
		return e;
	}

	/**
	 * Decodes 1-, 2- and 3-byte sequences. Each sequence gives one char, so the output is never
	 * longer than the input, which sizes the buffer. For example, C3 A9 gives (0x03<<6)|0x29 =
	 * 0xE9.
	 */
	private static String decodeModifiedUtf8(byte[] bytes) {
		final char[] buffer = new char[bytes.length];
		int count = 0;

		for (int i = 0, length = bytes.length; i < length; ++i) {
			int first = bytes[i] & 0xff;
			// Values below 0xC0, including stray continuation bytes, are copied directly as chars.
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
	 * The slot index is i ^ the low 15 bits of context ^ 0x4a6b, and the full 64-bit context
	 * doubles as the DES key. The first call decrypts the slot, and later calls return the cached
	 * text.
	 */
	private static String decryptString(int i, long context) {
		try {
			i = i ^ (int) (context & 0x7fff) ^ 0x4a6b;
			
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
					throw new RuntimeException("Brinotia/en", e);
				}
				
				byte[] keyParts = new byte[8];
				// Uses the same byte split as the static initializer.
				keyParts[0] = (byte) (context >>> 56);
				
				for (int j = 1; j < 8; j++) {
					keyParts[j] = (byte) (context << (j * 8) >>> 56);
				}
		
				DESKeySpec keySpec = new DESKeySpec(keyParts);
				SecretKey key = ((SecretKeyFactory) parts[1]).generateSecret(keySpec);
				((Cipher) parts[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) parts[2]);
				byte[] query = strings[i].getBytes("ISO-8859-1");
				cache[i] = decodeModifiedUtf8(((Cipher) parts[0]).doFinal(query));
			}
			
			return cache[i];
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged. The
	 * RuntimeException return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
	    throw (T)throwable;
	}

}
