/*
 * Wraps an OutputStream so that every written range goes through a CipherEngine, and whatever
 * output the engine has ready is then copied to the wrapped stream. The flushPending flag chooses
 * whether input goes to writeChunk or to finishChunk. Both calls carry this stream's own
 * cipherState, and flushBuffer then asks the engine how many bytes are available, reads them and
 * writes them out. flush also flushes the wrapped stream. close first passes a length of -1
 * through processFinal, then flushes, and closes the wrapped stream in a finally block.
 */
package Brinotia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BlockCipherOutputStream extends FilterOutputStream {
    
    private final CipherEngine cipher;
    /**
     * Fixed at construction; it decides which engine entry point gets input, in write and in
     * processFinal alike.
     */
    private final boolean flushPending;
    
    // Preallokierte Arrays für Write-Operationen
    private final byte[] singleByte = new byte[1];
    
    /**
     * Computed once per class; every key handed to the engine is this value XORed with fixed
     * constants in the calling method.
     */
    private static final long keySeed = KeyDerivation.combine(113059787156751465L, -3152671526746649221L, null).step(224414765819991L);
    
    // Chiffrierstatus
    private final GradientSample cipherState;

    public BlockCipherOutputStream(OutputStream out, CipherEngine cipher, boolean flushPending) {
        super(out);
        this.cipher = cipher;
        this.flushPending = flushPending;
        // A fresh GradientSample per stream, passed to every engine call so that all chunks of
        // this stream share one state object.
        this.cipherState = new GradientSample();
    }

    @Override
    public void write(int b) throws IOException {
        // Reuses the preallocated one-element array rather than allocating per byte, then takes
        // the same path as a range write.
        singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        long key = keySeed ^ 0x4a06b428a16L;
        long writeKey = key ^ 0x11225fe75a2aL;
        long finishKey = key ^ 0x30142f240124L;
        long flushKey = key ^ 0x2f3a645bf42aL;
        
        // The same argument checks the OutputStream contract asks for, run before the engine sees
        // anything.
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || off > b.length || off+len > b.length) {
            throw new IndexOutOfBoundsException();
        }

        // A zero-length write returns before the engine is touched, so it neither feeds input nor
        // drains output.
        if (len <= 0) {
            return;
        }

        // The two engine methods take their arguments in different orders: writeChunk gets the key
        // first, finishChunk gets it last.
        if (flushPending) {
            cipher.writeChunk(new Object[]{
                writeKey, b, off, len, cipherState
            });
        } else {
            // Pending Bytes verarbeiten
            cipher.finishChunk(new Object[]{
                b, off, len, cipherState, finishKey
            });
        }
        
        // Verfügbare Ausgabe schreiben
        flushBuffer(new Object[]{
                flushKey, false
            });
    }
    
    /**
     * args[0] is the key part and args[1] says whether to flush the wrapped stream after writing.
     */
    private void flushBuffer(Object[] args) throws IOException {
        long keyPart = ((Long) args[0]).longValue();
        boolean chunk = ((Boolean) args[1]).booleanValue();
        
        long key = keySeed ^ keyPart;
        long readKey = key ^ 0x372c97ff0d7L;
        long availableKey = key ^ 0x85c09b2e7bbL;

        int bytesToProcess = cipher.available(new Object[]{
                cipherState, availableKey
            });
        // A count of zero or less means nothing is read or written on this call.
        if (bytesToProcess > 0) {
            // The buffer is sized to the reported count, but only the bytesFilled bytes the engine
            // actually reports are passed on.
            byte[] buffer = new byte[bytesToProcess];
            int bytesFilled = cipher.read(new Object[]{
                readKey, buffer, 0, bytesToProcess, cipherState
            });
            if (bytesFilled > 0) {
                out.write(buffer, 0, bytesFilled);
            }
        }

        // Only flush() passes true, so plain writes push bytes to out without flushing it.
        if (chunk) {
            out.flush();
        }
    }

    @Override
    public void flush() throws IOException {
        long key = keySeed ^ 0x60bbfeb03565L;
        key ^= 0x4b21f1a94b59L;
        flushBuffer(new Object[]{
                key, true
            });
    }

    @Override
    public void close() throws IOException {
        long key = keySeed ^ 0x2e6fc5199a31L;
        key ^= 0x7e5e2690ed70L;
        // The finally block closes the wrapped stream even if processFinal or flush throws.
        try {
            processFinal(new Object[]{
                    key
                });
            flush();
        } finally {
            out.close();
        }
    }

    /**
     * Called by close before the final flush; it hands the engine the single-byte array with a
     * length of -1 instead of real data, through the entry point flushPending chooses.
     */
    public void processFinal(Object[] args) throws IOException {
        long keyPart = ((Long) args[0]).longValue();
                
        long key = keySeed ^ keyPart;
        long writeKey = key ^ 0x12d215da5faaL;
        long finishKey = key ^ 0x33e4651904a4L;
        if (flushPending) {
            cipher.writeChunk(new Object[]{
                writeKey, singleByte, 0, -1, cipherState
            });
        } else {
            cipher.finishChunk(new Object[]{
                singleByte, 0, -1, cipherState, finishKey
            });
        }
    }

}
