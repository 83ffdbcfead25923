/*
 * A weak reference to an ExpiringWeakReference that copies the referent's owner handle at
 * construction, so the handle stays readable after the referent is collected. A static initializer
 * builds the null-check message by DES-decrypting bytes with a key derived from the seed, then
 * decoding them.
 */
package Brinotia;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
public class WeakCipherRef
extends WeakReference<ExpiringWeakReference> {
    private final CacheKey handle;
    private static final long seed = KeyDerivation.combine(-6881610916715792449L, -4411202145980472240L, null).step(111188511972795L);
    private static final String message;

    /**
     * The super constructor registers with the queue first; requireNonNull then rejects a null
     * referent before getOwner would be called on it.
     */
    public WeakCipherRef(ExpiringWeakReference expiringWeakReference, ReferenceQueue referenceQueue, long callKey) {
        super(expiringWeakReference, referenceQueue);
        long checkKey = seed ^ callKey ^ 0x6486D837AC32L;
        EncryptedStrings.requireNonNull(new Object[]{checkKey, expiringWeakReference, message});
        this.handle = expiringWeakReference.getOwner(new Object[0]);
    }

    public final CacheKey getHandle(Object[] args) {
        return this.handle;
    }

    /**
     * Bytes below 192 map directly, leads below 224 take one continuation byte, and others take
     * two; count tracks the chars written. Example: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
     */
    private static String decode(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; ++i) {
            int lead = bytes[i] & 0xFF;
            if (lead < 192) {
                chars[count++] = (char)lead;
                continue;
            }
            if (lead < 224) {
                chars[count++] = (char)(((char)(lead & 0x1F) << 6 | (char)(bytes[++i] & 0x3F)));
                continue;
            }
            // A three-byte lead in the last two positions is dropped instead of reading past the
            // end.
            if (i >= length - 2) continue;
            chars[count++] = (char)(((char)(lead & 0xF) << 12 | (char)(bytes[++i] & 0x3F) << 6 | (char)(bytes[++i] & 0x3F)));
        }
        return new String(chars, 0, count);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        try {
            long key = seed ^ 0x3599B44F0F37L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Lays the key out big-endian: byte i is bits 63-8i through 56-8i, so
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            // The IV is eight zero bytes, and doFinal strips the PKCS5 padding after decryption.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] decrypted = cipher.doFinal("".getBytes("ISO-8859-1"));
            message = WeakCipherRef.decode(decrypted).intern();
        }
        catch (Throwable throwable) {
            // The JVM reports a non-Error throwable from static initialization as
            // ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw rethrow(throwable);
        }
    }
}
