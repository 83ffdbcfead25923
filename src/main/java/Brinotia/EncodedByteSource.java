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

	private static final long seed = KeySource.create(-7947066062236250318L, -2399309824661923474L,
			null).derive(106834490927725L);

	private static final String[] pkg;
	private static final String[] decryptedStrings;
	// per-thread cipher, key factory and IV, keyed by thread id
	private static final Map cache = new HashMap<>(13);

	static {
		try {
			long l4 = seed ^ 0x628d49dfbbe2L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skFact = SecretKeyFactory.getInstance("DES");
			byte ba[] = {0, 0, 0, 0, 0, 0, 0, 0};
			ba[0] = (byte) (l4 >>> 56);
			for (int i = 1; i < 8; i++) {
				ba[i] = (byte) (l4 << i * 8 >>> 56);
			}
			DESKeySpec kSpec = new DESKeySpec(ba);
			javax.crypto.SecretKey key = skFact.generateSecret(kSpec);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
			String ocl[] = new String[2];
			String r1 = "";
			int i6 = r1.length();
			char b7 = 64;
			int i8 = 0, i9 = -1;
			for (; ; ) {
				i9++;
				String s1 = decodeUtf8(cipher.doFinal(r1.substring(i9, i9 + b7).getBytes("ISO-8859-1")));
				s1 = s1.intern();
				ocl[i8++] = s1;
				if ((i9 += b7) >= i6) break;
				b7 = r1.charAt(i9);
			}
			pkg = ocl;
			decryptedStrings = new String[2];
		} catch (Throwable thrown) {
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
		this(list,
				seed ^ l ^ 0x7f296aa8d867L, null);
	}

	public EncodedByteSource(Iterable iteratorParam,
	                         long l) {
		this(iteratorParam,
				seed ^ l ^ 0x32429efbc03L, null);
	}

	private static String decodeUtf8(byte[] bArr) {
		int i2 = 0;
		int i3;
		char[] cArr = new char[i3 = bArr.length];
		int i4;
		for (int i5 = 0; i5 < i3; i5++) {
			int i6;
			if ((i6 = 255 & bArr[i5]) < 192) {
				char c = (char) i6;
				i4 = i2;
				i2++;
				cArr[i4] = c;
			} else if (i6 < 224) {
				char c2 = (char) (((char) ((i6 & 31) << 6)) | ((char) (bArr[i5 + 1] & 63)));
				i5++;
				int i7 = i2;
				i2++;
				cArr[i7] = c2;
			} else if (i5 < i3 - 2) {
				char c3 = ((char) (((char) ((i6 & 15) << 12)) | ((char) (((char)
						(bArr[i5 + 1] & 63)) << 6))));
				int i8 = i2;
				i2++;
				cArr[i8] = (char) (c3 | ((char) (bArr[i5 + 2] & 63)));
				i5 += 2;
			}
		}
		return new String(cArr, 0, i2);
	}

	private static String decryptString(int id, long key) {
		try {
			int slot = id ^ (int) (key & 32767) ^ 27869;
			if (decryptedStrings[slot] == null) {
				Object[] cip = null;
				try {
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
				byte bArr2[] = {0, 0, 0, 0, 0, 0, 0, 0};
				bArr2[0] = (byte) (key >>> 56);
				for (int i2 = 1; i2 < 8; i2++) {
					bArr2[i2] = (byte) (key << i2 * 8 >>> 56);
				}
				DESKeySpec d = new DESKeySpec(bArr2);
				javax.crypto.SecretKey secretKey = ((SecretKeyFactory) cip[1]).generateSecret(d);
				((Cipher) cip[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cip[2]);
				byte[] bArr = pkg[slot].getBytes("ISO-8859-1");
				decryptedStrings[slot] = decodeUtf8(((Cipher) cip[0]).doFinal(bArr));
			}
			return decryptedStrings[slot];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
