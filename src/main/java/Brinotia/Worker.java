/*
 * Wraps one thread, made by a thread factory around a WorkerRunnable bound to this worker and its
 * scheduler, and exposes start, interrupt, isAlive and a timed join. The two public convenience
 * constructors call the last one, which converts keep-alive and timeout to milliseconds. The
 * thread is created in that constructor but runs only after start is called.
 */
package Brinotia;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class Worker {

    private final Scheduler owner;

    private final ThreadFactory threadFactory;

    private final Thread thread;

    final long keepAliveMillis;

    final long timeoutMillis;

    /**
     * Volatile, so a value written by one thread is seen by readers on another.
     */
    volatile Exception failure;

    private static final long key = KeyDerivation.combine(-526684625573460593L, -3457395627474864616L, null).step(176242892002850L);

    private static final String decryptedText;

    public Worker(long callKey, Scheduler owner, long keepAliveTime, TimeUnit timeUnit) {
        // Defaults keep-alive to 5 when not positive and the unit to SECONDS, passes the raw
        // values on as the timeout, and splits the derived key into its top 8 bits, middle 32 bits
        // and low 24 bits.
        this(owner, null, keepAliveTime > 0L ? keepAliveTime : 5L,
                (byte)((key ^ callKey ^ 0x45f5a06d6913L) >>> 56),
                timeUnit != null ? timeUnit : TimeUnit.SECONDS,
                keepAliveTime,
                timeUnit,
                (int)((key ^ callKey ^ 0x45f5a06d6913L) << 8 >>> 32),
                (int)((key ^ callKey ^ 0x45f5a06d6913L) << 40 >>> 40)
        );
    }

    public Worker(int keyHigh, Scheduler owner, long keepAliveTime, TimeUnit timeUnit, short keyMiddle, long timeout, int keyLow, TimeUnit timeUnit2) {
        // Builds a 64-bit value from keyHigh in bits 63 to 32, keyMiddle in bits 31 to 16 and
        // keyLow in bits 15 to 0, then splits the mixed key the same way as the first constructor.
        this(owner, null, keepAliveTime,
                (byte)(((key ^ ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ 0x42c757f7fb4eL) >>> 56)),
                timeUnit,
                timeout,
                timeUnit2,
                (int)((key ^ ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ 0x42c757f7fb4eL) << 8 >>> 32),
                (int)((key ^ ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ 0x42c757f7fb4eL) << 40 >>> 40)
        );
    }

    public Worker(Scheduler owner, ThreadFactory threadFactory, long keepAliveTime, byte keyHigh, TimeUnit timeUnit, long timeout, TimeUnit timeUnit2, int keyMiddle, int keyLow) {
        // Reassembles the three parts: byte and int sign extension are removed by the shifts, so
        // the split from the other constructors comes back unchanged.
        long checkKey = ((long) keyHigh << 56 | (long) keyMiddle << 32 >>> 8 | (long) keyLow << 40 >>> 40) ^ key ^ 0x3fc2876954a9L;
        DecodeException[] handlerArray = BaseTask.getHandlers();
        this.owner = (Scheduler) Checks.requireNonNull(new Object[]{checkKey, owner, decryptedText});
        this.threadFactory = handlerArray == null && threadFactory == null ? new DefaultThreadFactory() : threadFactory;
        // With no handlers and no unit, the value is already taken as milliseconds.
        long keepAlive = handlerArray == null && timeUnit == null ? keepAliveTime : timeUnit.toMillis(keepAliveTime);
        // The choice depends on the sign of keyMiddle, the middle 32 bits of the split key.
        if (keyMiddle <= 0) {
            // keepAliveMillis stays zero and the keep-alive time is taken as the timeout
            this.keepAliveMillis = 0L;
            this.timeoutMillis = keepAlive;
        } else {
            this.keepAliveMillis = keepAlive;
            this.timeoutMillis = handlerArray == null && timeUnit2 == null ? timeout : timeUnit2.toMillis(timeout);
        }
        // The runnable receives this worker before the constructor returns; the thread stays
        // unstarted.
        this.thread = this.threadFactory.newThread(new WorkerRunnable(this, owner));
    }

    public void start(Object[] args) {
        this.thread.start();
    }

    public void interrupt(Object[] args) {
        this.thread.interrupt();
    }

    public boolean isAlive(Object[] args) {
        return this.thread.isAlive();
    }

    /**
     * args must hold a Long timeout, a TimeUnit and a Long key, in that order; as with
     * Thread.join, a timeout of 0 waits until the thread ends.
     */
    public void join(Object[] args) throws InterruptedException {
        long timeout = (Long) args[0];
        TimeUnit timeUnit = (TimeUnit) args[1];
        long callKey = (Long) args[2];
        long res = key ^ callKey;
        DecodeException[] handlers = BaseTask.getHandlers();
        try {
            this.thread.join(handlers == null && timeUnit == null ? TimeUnit.MILLISECONDS.toMillis(timeout) : timeUnit.toMillis(timeout));
        } catch (InterruptedException ex){
            throw (InterruptedException) passThrough(ex);
        }
    }

    private static Exception passThrough(Exception e){
        return e;
    }

    /**
     * Same decoding as the reader's: lead bytes below 192 are single chars, 192 to 223 start
     * two-byte forms, and a three-byte lead too near the end is dropped.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int charCount = 0;
        int length = bytes.length;
        char[] converted = new char[length];

        for(int pos = 0; pos < length; ++pos) {
            int b = 255 & bytes[pos];
            if (b < 192) {
                converted[charCount++] = (char)b;
            } else if (b < 224) {
                converted[charCount++] = (char)((char)((char)(b & 31) << 6) | (char)(bytes[++pos] & 63));
            } else if (pos < length - 2) {
                converted[charCount++] = (char)((char)((char)(b & 15) << 12) | (char)((char)(bytes[++pos] & 63) << 6) | (char)(bytes[++pos] & 63));
            }
        }

        return new String(converted, 0, charCount);
    }

    static {
        try {
            // Runs once at class initialisation; a failure rethrown here surfaces as
            // ExceptionInInitializerError unless it is already an Error.
            long desKey = key ^ 0xe9b6f216864L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            byte[] encrypted = "".getBytes("ISO-8859-1");
            byte[] decrypted = cipher.doFinal(encrypted);
            String text = decodeModifiedUtf8(decrypted);
            // Interned so the one message is shared by every Worker's non-null check.
            decryptedText = text.intern();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Used in the static block as throw rethrowUnchecked(t), so any throwable leaves without being
     * wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }

}
