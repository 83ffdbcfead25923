/*
 * Sends long, int and cache values through the inherited channel, each tagged with a string
 * decrypted from a static DES-encrypted table and paired with a key derived from the caller's
 * seed. The static initializer builds the table once. Each send method XORs its seed with keyMask,
 * then uses one constant to decrypt the tag through the cached decryptString and another to make
 * the key it forwards.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Forwards values to the channel, each paired with a string from an encrypted table.
 */
@Deprecated
public class SecretKeyCommandHandler extends ProtocolBase
{
	private static final long keyMask = KeySource.combine(-9005415381685828861L, -8582709458575951983L, null).step(201521544810787L);

	private static final String[] encryptedStrings;
	private static final String[] decodedCache = new String[3];

	static {
		try {
			long tableKey = keyMask ^ 0xb699b72c4cdL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] longBytes = new byte[8];
			// Splits tableKey big-endian into the 8 DES key bytes, byte j coming from a left shift
			// by j*8 and a right shift by 56.
			longBytes[0] = (byte) (tableKey >>> 56);
			for (int j = 1; j < 8; j++) {
				longBytes[j] = (byte) (tableKey << j * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(longBytes)), new IvParameterSpec(new byte[8]));
			String[] strings = new String[3];
			int count = 0;
			String packed = "";
			int length = ""
					.length();
			// each chunk is preceded by its length; the first length is fixed
			char chunkLength = '0';
			int pos = -1;
			while (true) {
				pos++;
				strings[count++] = decodeModifiedUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
				if ((pos += chunkLength) >= length) {
					break;
				}
				chunkLength = packed.charAt(pos);
			}
			encryptedStrings = strings;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * ProtocolBase receives the caller's key folded with keyMask and a fixed constant, not the raw
	 * key.
	 */
	public SecretKeyCommandHandler(long key, Channel2 connection) {
		super(keyMask ^ key ^ 0x7cbd11a05fcaL, connection);
	}

	/**
	 * args holds the long value, then the seed; sendLong gets tag, value and key in that order.
	 */
	public void sendValue(final Object[] args) {
		long value = (long) args[0];
		long seed = (long) args[1];
		long mask = keyMask ^ seed;
		long key = mask ^ 0x391b6b104df3L;
		channel.sendLong(new Object[] { decryptString(10339, 0x34f093dbd64fceeL ^ mask), value, key });
	}

	public void sendCount(final Object[] args) {
		int count = (int) args[0];
		long seed = (long) args[1];
		long mask = keyMask ^ seed;
		long key = mask ^ 0x3c82026d29afL;
		channel.sendInt(new Object[] { decryptString(31074, 0x1dd6d2fa2da6cf3fL ^ mask), count, key });
	}

	/**
	 * Unlike the other two senders, args here holds the seed first and the KeyedIntCache second,
	 * and the key goes before the cache in the forwarded array.
	 */
	public void sendHandle(final Object[] args) {
		long seed = (long) args[0];
		KeyedIntCache cache = (KeyedIntCache) args[1];
		long mask = keyMask ^ seed;
		long key = mask ^ 0x43bcae54a31aL;
		channel.sendCache(new Object[] { decryptString(32071, 0x121cea3904c1a41aL ^ mask), key, cache });
	}

	/**
	 * Decodes modified UTF-8 as one-, two- or three-byte forms chosen by the lead byte; a
	 * three-byte lead with fewer than two bytes left is dropped.
	 */
	private static String decodeModifiedUtf8(final byte[] modUtf8) {
		final char[] unicodes = new char[modUtf8.length];
		int outIndex = 0;

		for (int i = 0; i < modUtf8.length; i++) {
			final int firstByte = 0x0ff & modUtf8[i];
			if (firstByte < 0xc0) {
				unicodes[outIndex++] = (char) firstByte;
			} else if (firstByte < 0xe0) {
				unicodes[outIndex++] = (char) (((char) (firstByte & 0x1f) << 6) | (char) (modUtf8[++i] & 0x3f));
			} else if (i < modUtf8.length - 2) {
				unicodes[outIndex++] = (char) (((char) (firstByte & 0x0f) << 12) | ((char) (modUtf8[++i] & 0x3f) << 6) | ((char) (modUtf8[++i] & 0x3f)));
			}
		}
		return new String(unicodes, 0, outIndex);
	}

	private static final int slotMask = 0x684e;
	/**
	 * Holds a Cipher, a SecretKeyFactory and an IV per thread, keyed by Thread.getId(), and reuses
	 * them on later decryptString calls.
	 */
	private static final Map threadCipherState = new HashMap(13);

	private static String decryptString(final int id, final long key) {
		try {
			// The slot mixes id, the key's low 15 bits and slotMask, and must fall in 0..2 to
			// index the three-entry arrays.
			int slot = id ^ (int) (key & 0x7fff) ^ slotMask;

			// A decoded slot is returned on later calls without the key being used again.
			if (decodedCache[slot] == null) {
				Object[] threadLocalState;
				try {
					Long threadId = Thread.currentThread().getId();
					threadLocalState = (Object[]) threadCipherState.get(threadId);
					if (threadLocalState == null) {
						threadLocalState = new Object[3];
						threadLocalState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						threadLocalState[1] = SecretKeyFactory.getInstance("DES");
						threadLocalState[2] = new IvParameterSpec(new byte[8]);
						threadCipherState.put(threadId, threadLocalState);
					}
				} catch (Exception t) {
					throw new RuntimeException("Brinotia/mK", t);
				}
				byte[] longBytes = new byte[8];
				longBytes[0] = (byte) (key >>> 56);
				for (int j = 1; j < 8; j++) {
					longBytes[j] = (byte) (key << j * 8 >>> 56);
				}
				DESKeySpec desKeySpec = new DESKeySpec(longBytes);
				SecretKey desKey = ((SecretKeyFactory) threadLocalState[1]).generateSecret(desKeySpec);
				((Cipher) threadLocalState[0]).init(Cipher.DECRYPT_MODE, desKey, (IvParameterSpec) threadLocalState[2]);
				byte[] encString = encryptedStrings[slot].getBytes("ISO-8859-1");
				decodedCache[slot] = decodeModifiedUtf8(((Cipher) threadLocalState[0]).doFinal(encString));
			}

			return decodedCache[slot];
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows checked throwables unchecked; the return type only lets callers write throw
	 * sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
