/*
 * Builds a ByteSource3 from a collection of parameters, a long and an optional charset. Each
 * constructor XORs its long with the class-wide seed and fixed constants to get the values it
 * passes to the superclass, along with a ParamEncoder bundle and an Arguments object that carries
 * a string from decryptString. The static block fills pkg from packed text. decryptString then
 * decrypts one pkg entry with a caller-derived key and caches the result in decryptedStrings.
 */
package Brinotia;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/*
  Built from a collection of parameters that is encoded with the given
  charset, or with the default one when none is given.  The class keeps
  its own strings DES-encrypted and decrypts them on first use.
 */
public class EncodedByteSource
		extends ByteSource3 {

	/**
	 * Derived once at class load; every constructor mixes it with its own long argument by XOR.
	 */
	private static final long seed = KeySource.create(-7947066062236250318L, -2399309824661923474L,
			null).derive(106834490927725L);

	/**
	 * Indexed by the slot that decryptString computes, so a valid slot is 0 or 1.
	 */
	private static final String[] pkg;
	/**
	 * A null entry means that slot has not been decrypted yet.
	 */
	private static final String[] decryptedStrings;
	// per-thread cipher, key factory and IV, keyed by thread id
	private static final Map cache = new HashMap<>(13);

	static {
		try {
			long l4 = seed ^ 0x628d49dfbbe2L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skFact = SecretKeyFactory.getInstance("DES");
			byte ba[] = {0, 0, 0, 0, 0, 0, 0, 0};
			// Spreads l4 big-endian over the 8 key bytes: byte 0 takes the top 8 bits, and for i =
			// 1 the shift l4 << 8 >>> 56 takes bits 55..48.
			ba[0] = (byte) (l4 >>> 56);
			for (int i = 1; i < 8; i++) {
				ba[i] = (byte) (l4 << i * 8 >>> 56);
			}
			DESKeySpec kSpec = new DESKeySpec(ba);
			javax.crypto.SecretKey key = skFact.generateSecret(kSpec);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
			String strings[] = new String[2];
			String packed = "";
			int packedLength = packed.length();
			char chunkLength = 64;
			// pos starts at -1 because each pass increments it before reading, which skips the
			// length char that comes before every chunk after the first.
			int count = 0, pos = -1;
			for (; ; ) {
				pos++;
				String value = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1")));
				value = value.intern();
				strings[count++] = value;
				if ((pos += chunkLength) >= packedLength) break;
				// The char right after a chunk gives the length of the next chunk, and the first
				// chunk's length is fixed at 64.
				chunkLength = packed.charAt(pos);
			}
			pkg = strings;
			decryptedStrings = new String[2];
		} catch (Throwable thrown) {
			// Lets the checked cipher exceptions leave the static block, which makes class
			// initialization fail.
			throw rethrow(thrown);
		}
	}

	public EncodedByteSource(List list,
	                         String string,
	                         long l)
			throws UnsupportedEncodingException {
		super(seed ^ l ^ 0xbc06e0c72b5L,
				ParamEncoder.encodeWithCharsetName(new Object[]{list,
						string == null ? CharFilter.DEFAULT.name() : string,
						(seed ^ l) ^ 0x651f5062a281L}),
				Arguments.withCharsetName(new Object[]{decryptString(15381,
						0x697268f8e81dd35aL ^ (seed ^ l)),
						(seed ^ l) ^ 0x386bbb18dbbaL, string}));
	}

	public EncodedByteSource(Iterable iteratorParam, long j,
	                         Charset charset
	) {
		super((seed ^ j) ^ 0x6df71aa394f1L, ParamEncoder.encodeWithCharset(new Object[]{iteratorParam,
				(seed ^ j) ^ 0x1801232f5660L,
				charset != null ? charset : CharFilter.DEFAULT}),
				Arguments.withCharset(new Object[]{(seed ^ j) ^ 0x4232c6f430ffL,
						decryptString(5854,
								0x78fa1187b9021fd4L ^ (seed ^ j)), charset}));
	}

	public EncodedByteSource(List list,
	                         long l)
			throws UnsupportedEncodingException {
		// The target constructor XORs seed in again, so the seeds cancel: seed ^ (seed ^ l ^ c)
		// leaves l ^ c.
		this(list,
				seed ^ l ^ 0x7f296aa8d867L, null);
	}

	public EncodedByteSource(Iterable iteratorParam,
	                         long l) {
		this(iteratorParam,
				seed ^ l ^ 0x32429efbc03L, null);
	}

	/**
	 * Decodes 1- to 3-byte UTF-8 sequences. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. A
	 * 3-byte lead with fewer than two bytes after it is dropped.
	 */
	private static String decodeUtf8(byte[] bytes) {
		int count = 0;
		int length;
		char[] chars = new char[length = bytes.length];
		for (int pos = 0; pos < length; pos++) {
			int lead;
			if ((lead = 255 & bytes[pos]) < 192) {
				chars[count++] = (char) lead;
			} else if (lead < 224) {
				char c = (char) (((char) ((lead & 31) << 6)) | ((char) (bytes[pos + 1] & 63)));
				pos++;
				chars[count++] = c;
			} else if (pos < length - 2) {
				char c = ((char) (((char) ((lead & 15) << 12)) | ((char) (((char)
						(bytes[pos + 1] & 63)) << 6))));
				chars[count++] = (char) (c | ((char) (bytes[pos + 2] & 63)));
				pos += 2;
			}
		}
		// count can be less than the byte count, because a multi-byte sequence yields one char.
		return new String(chars, 0, count);
	}

	private static String decryptString(int id, long key) {
		try {
			// Combines id with the low 15 bits of key, and the result must be a valid pkg index or
			// the lookup throws.
			int slot = id ^ (int) (key & 32767) ^ 27869;
			if (decryptedStrings[slot] == null) {
				Object[] cip = null;
				try {
					// Keyed by thread id so that each thread has its own Cipher, which keeps state
					// between init and doFinal.
					Long threadId = Thread.currentThread().getId();
					cip = (Object[]) cache.get(threadId);
					if (cip == null) {
						cip = new Object[3];
						cip[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cip[1] = SecretKeyFactory.getInstance("DES");
						cip[2] = new IvParameterSpec(new byte[8]);
						cache.put(threadId, cip);
					}
				} catch (Exception e) {
					throw new RuntimeException("Brinotia/jX",
							e);
				}
				// Builds the key big-endian from the caller's key, the same way the static block
				// builds its key.
				byte bArr2[] = {0, 0, 0, 0, 0, 0, 0, 0};
				bArr2[0] = (byte) (key >>> 56);
				for (int i2 = 1; i2 < 8; i2++) {
					bArr2[i2] = (byte) (key << i2 * 8 >>> 56);
				}
				DESKeySpec d = new DESKeySpec(bArr2);
				javax.crypto.SecretKey secretKey = ((SecretKeyFactory) cip[1]).generateSecret(d);
				((Cipher) cip[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cip[2]);
				byte[] bArr = pkg[slot].getBytes("ISO-8859-1");
				// Storing the result means later calls for this slot skip decryption.
				decryptedStrings[slot] = decodeUtf8(((Cipher) cip[0]).doFinal(bArr));
			}
			return decryptedStrings[slot];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The RuntimeException return type lets callers write throw rethrow(e), which satisfies
		// the compiler's flow checks.
		throw (T) thrown;
	}
}
