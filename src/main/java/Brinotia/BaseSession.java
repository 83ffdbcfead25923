/*
 * Opens a delegate's input stream wrapped in a WrappedInputStream bound to this session's
 * SessionContext, and copies that stream to an output after writing a header label. Each public
 * method takes an Object array holding a long seed and XORs it with fixed constants to get the
 * seeds it passes on. openStream caches the wrapped stream only when no handlers are installed and
 * the delegate reports ready. copyTo consumes that stream and clears the cache. The static
 * initializer clears the handlers and decrypts the label once at class load.
 */
package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BaseSession extends AbstractCodec {

   /**
    * Number of bytes copyTo reads and writes on each pass of its loop.
    */
   private static final int BUFFER_SIZE = 2048;

   /**
    * Handed to every WrappedInputStream this session creates.
    */
   private final SessionContext context;

   /**
    * Cached wrapped stream. It stays null until openStream caches one and goes back to null when
    * copyTo takes it.
    */
   private InputStream          stream;

   /**
    * Shared by every instance. When it is non-null, openStream never caches.
    */
   private static ArgBuffer[]    handlers;

   /**
    * Class-wide seed mixed into the parent seed, the delegate's stream seed and the static DES
    * key.
    */
   private static final long SEED_KEY         = KeyDerivation.combine(6483607265328310854L, -9010102410733622042L, null).step(239712645193119L);

   /**
    * Header that copyTo writes before any stream bytes.
    */
   private static final String  label;

   public BaseSession(ContextHolder holder, SessionContext context, long masterSeed) {
      // The parent seed is the master seed XORed with the class seed and a constant, so the same
      // master seed always gives the same parent seed.
      super(SEED_KEY ^ masterSeed ^ 0x19755b1b6992L, holder);
      this.context = context;
   }

   /**
    * Each call opens a new underlying stream from the delegate. Caching is done only by
    * openStream.
    */
   private InputStream wrapStream(long masterSeed) throws IOException {
      long innerSeed = SEED_KEY ^ masterSeed ^ 0x6f2aea9a8ed7L;
      InputStream input;
      input = delegate.openStream(new Object[] { innerSeed });

      return new WrappedInputStream(input, context);
   }

   @Override
   public InputStream openStream(Object[] args) throws IOException {
      // args[0] must be a Long. A null fails on unboxing and any other type fails the cast.
      long seed = (Long) args[0];
      long innerMaster;
      innerMaster = seed ^ 0x29621388cfa2L;
      long readySeed = seed ^ 0x2ace83249a97L;

      ArgBuffer[] buffers = getHandlers();

      // Because || short-circuits, isReady is asked only when no handlers are set. Only the
      // handler-free, ready case reaches the cache below.
      if (buffers != null || !delegate.isReady(new Object[] { readySeed })) {
         return this.wrapStream(innerMaster);
      }

      // opened once and reused afterwards
      return this.stream != null ? this.stream : (this.stream = this.wrapStream(innerMaster));
   }

   @Override
   public void copyTo(Object[] args) throws IOException {
      // args[0] is the destination and args[1] the Long seed. Both are cast without checks.
      OutputStream output = (OutputStream) args[0];
      long seed = (Long) args[1];
      long headerSeed = seed ^ 0x39633d59d1e1L;
      long innerMaster;
      innerMaster = seed ^ 0x152963486276L;

      ArgBuffer[] buffers = getHandlers();
      // The header is written before the stream is opened, so a failure while opening still leaves
      // the header in the output.
      StreamUtil.writeString(new Object[] { headerSeed, output, label });
      InputStream input = this.openStream(new Object[] { innerMaster });
      // the copy reads the stream to its end and closes it, so a later call opens a new one
      if (input == this.stream) this.stream = null;

      try {
         byte[] buffer;
         buffer = new byte[BUFFER_SIZE];
         int count;

         while ((count = input.read(buffer)) != -1) {
            try {
               output.write(buffer, 0, count);
            } catch (IOException e) {
               // unwrapIo returns the same exception, so a write failure propagates unchanged
               // through the outer catch, which closes the input.
               throw unwrapIo(e);
            }

            // with handlers installed this returns for positive seeds and spins otherwise
            while (buffers != null) {
               if (seed > 0L)
                  return;
            }
         }
      } catch (Throwable e) {
         // Java's precise rethrow lets this Throwable leave a method that declares only
         // IOException.
         input.close();
         throw e;
      }

      input.close();
   }

   @Override
   public ConstantInfo resolveTarget(Object[] args) {
      ((Long) args[0]).longValue();
      // Always returns null. The seed is unboxed only so that a missing or non-Long argument still
      // fails.
      return null;
   }

   @Override
   public long getSize(Object[] args) {
      ((Long) args[0]).longValue();
      // Returns -1 to report an unknown size.
      return -1L;
   }

   static {
      try {
         // DES key material for the label, unpacked below high byte first.
         long desKey = SEED_KEY ^ 0xa4833ce541aL;
         BaseSession.setHandlers((ArgBuffer[]) null);

         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory skf;
         skf = SecretKeyFactory.getInstance("DES");
         byte[] data;
         data = new byte[8];

         data[0] = (byte) (desKey >>> 56);

         for (int i = 1; i < 8; i++) {
            // Shifting left by i bytes and then right by 56 isolates byte i. For example, i = 1
            // gives bits 55..48.
            data[i] = (byte) ((desKey << i * 8) >>> 56);
         }

         SecretKey key = skf.generateSecret(new DESKeySpec(data));
         cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
         label = decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
      } catch (Throwable throwable) {
         // The JVM wraps a non-Error thrown here in ExceptionInInitializerError, so the class
         // fails to load.
         throw sneakyThrow(throwable);
      }
   }

   /**
    * Static and shared by every instance. Any non-null value changes how openStream and copyTo
    * behave.
    */
   public static void setHandlers(ArgBuffer[] handlers) {
      BaseSession.handlers = handlers;
   }

   public static ArgBuffer[] getHandlers() {
      return BaseSession.handlers;
   }

   private static IOException unwrapIo(final IOException origin) {
      return origin;
   }

   /**
    * Bytes below 192 map straight to chars, 192..223 take one continuation byte, and higher bytes
    * take two. For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9. A three-byte lead within the
    * last two bytes is dropped, and j counts the chars actually produced.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      final int u = bytes.length;
      char[] buffer = new char[u];
      int j = 0;

      for (int i = 0; i < u; i++) {
         int h = 0xff & bytes[i];

         if (h < 192) {
            buffer[j++] = (char) h;
         } else if (h < 224) {
            buffer[j++] = (char) ((char) ((char) (h & 0x1f) << 6) | (char) (bytes[++i] & 0x3f));
         } else if (i < u - 2) {
            buffer[j++] =
                  (char) ((char) ((char) (h & 0xf) << 12) | (char) ((char) (bytes[++i] & 0x3f) << 6) | (char) (bytes[++i] & 0x3f));
         }
      }

      return new String(buffer, 0, j);
   }

   /**
    * The generic T lets a checked exception pass as unchecked. It never returns, and the return
    * type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
      throw (T) throwable;
   }
}
