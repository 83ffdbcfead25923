/*
 * Compares strings by their decoded form. validateString rejects any non-String value and
 * otherwise passes the string and a masked key to decode. equalsDecoded decodes two strings with
 * one shared masked key and compares the results. A static initializer DES-decrypts the rejection
 * message once, with a key derived from the class seed, so the message exists before either method
 * runs.
 */
package Brinotia;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base {@link Decryptor} that accepts only String input and compares
 * two strings by their decoded form.
 *
 */
public abstract class AbstractEqualityChecker implements Decryptor {
	/**
	 * Class-wide seed: it feeds the static initializer's DES key and the key masking in
	 * equalsDecoded.
	 */
	private final static long seed = KeyDerivation.combine(3710162068994375354L, -2330533454063045998L, null).step(47895138155297L);
	private static final String notStringMessage;
	static {
		try {
			long  offset = seed ^ 0x5ecb6508d06L;
			String  encodedNotStringMessage = "";
			Cipher	cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory	secretKeyFactory = SecretKeyFactory.getInstance("DES");

			// Splits the 64-bit offset into 8 key bytes, most significant first; for example
			// 0x0102030405060708 gives bytes 01 through 08.
			byte[] keybytes = new byte[8]; keybytes[0] = (byte) (offset >>> 56); for (int i = 1; i < 8; i++) { keybytes[i] = (byte) ((offset << (i * 8)) >>> 56); }
			DESKeySpec keySpec = new DESKeySpec(keybytes);
			SecretKey  key = secretKeyFactory.generateSecret(keySpec);
			// CBC decryption with an all-zero IV, so nothing besides the key has to be stored
			// alongside the ciphertext.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[] { 0,0,0,0,0,0,0,0 }));
			byte [] encodedBytes = encodedNotStringMessage.getBytes("ISO-8859-1");
			byte [] notStringMessageBytes = cipher.doFinal(encodedBytes);
			// The plain bytes go through the local UTF-8 decoder, and the resulting String is
			// interned.
			notStringMessage = decodeUtf8(notStringMessageBytes).intern();
		} catch (Throwable t) {
			// Any failure is rethrown unchanged, so class initialization fails and the class
			// cannot be used.
			throw sneakyThrow(t);
		}

	}

	@Override
	public  Object validateString(final Object[] args) throws DecryptionException {
		Long key = (Long)args[0];
		Object value = args[1];
		// The caller's key is masked with a fixed constant before decode sees it, so callers must
		// pass the key in its unmasked form.
		key ^= 0x2f54042b672fL;
		Object data;
		try {
			if (!(value instanceof String)) { throw new DecryptionException(notStringMessage);  }
			String string=(String)value;
			data = decode(new Object[] { string, key });
		} catch (DecryptionException v) {
			// passThrough returns the same exception, so the original DecryptionException reaches
			// the caller unchanged.
			throw passThrough(v);
		}
		return data;
	}

	public boolean equalsDecoded(Object[] args) throws DecryptionException {
		String first = (String)args[0];
		Long key = (Long)args[1];
		String second = (String)args[2];
		// Both strings are decoded with this one masked key, so the result is true exactly when
		// their decoded forms are equal.
		key = key ^ seed ^ 0x2460a4684e81L;
		String decodedFirst = decode(new Object[] { first, key });
		String decodedSecond = decode(new Object[] { second, key });
		return decodedFirst.equals(decodedSecond);
	}

	private static DecryptionException passThrough(DecryptionException v) {return v;}

	/**
	 * Decodes by lead byte: below 192 a byte is copied as one char, below 224 it is joined with
	 * one continuation byte, and otherwise with two. For example C3 A9 gives (3<<6)|0x29 = 0xE9. A
	 * three-byte lead with fewer than two bytes left after it yields nothing.
	 */
	private static String decodeUtf8(final byte[] bytes)          { int i=0;
		final char[] dst=new char[bytes.length];int j=0,x1,b1,b2;while(j<bytes.length){ x1=0xff&bytes[j++];if((x1<192)){dst[i++]=(char)x1;}
		else if(x1<224){b1=bytes[j++];dst[i++]=(char)( (((x1&0x1f)<<6) ) | ( ((b1&0x3f))) ); }
		else if(j<bytes.length-1) {b1=bytes[j++];b2=bytes[j++];dst[i++]=(char)(  ((((x1&0x0f))<<12)) | ( ((b1&0x3f)<<6) ) | ( ((b2&0x3f))) );}}
	// Only the i chars actually produced are used, and i can be smaller than the byte count.
	return new String(dst,0,i);}

	// rethrows any throwable without wrapping it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
