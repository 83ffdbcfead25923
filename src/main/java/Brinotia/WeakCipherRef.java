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

    public WeakCipherRef(ExpiringWeakReference expiringWeakReference, ReferenceQueue referenceQueue, long l) {
        super(expiringWeakReference, referenceQueue);
        long l2 = seed ^ l ^ 0x6486D837AC32L;
        String string = message;
        EncryptedStrings.requireNonNull(new Object[]{l2, expiringWeakReference, string});
        this.handle = expiringWeakReference.getOwner(new Object[0]);
    }

    public final CacheKey getHandle(Object[] objectArray) {
        return this.handle;
    }

    private static String decode(byte[] byArray) {
        int n = 0;
        int n2 = byArray.length;
        char[] cArray = new char[n2];
        for (int i = 0; i < n2; ++i) {
            int n3 = byArray[i] & 0xFF;
            if (n3 < 192) {
                cArray[n++] = (char)n3;
                continue;
            }
            if (n3 < 224) {
                cArray[n++] = (char)(((char)(n3 & 0x1F) << 6 | (char)(byArray[++i] & 0x3F)));
                continue;
            }
            if (i >= n2 - 2) continue;
            cArray[n++] = (char)(((char)(n3 & 0xF) << 12 | (char)(byArray[++i] & 0x3F) << 6 | (char)(byArray[++i] & 0x3F)));
        }
        return new String(cArray, 0, n);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        try {
            long l = seed ^ 0x3599B44F0F37L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byArray);
            SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] byArray2 = cipher.doFinal("".getBytes("ISO-8859-1"));
            String string5 = WeakCipherRef.decode(byArray2);
            message = string5.intern();
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
}
