/*
 * Counts invocations and sums their elapsed milliseconds in two atomic counters, then reports the
 * count and mean duration. record is called with each invocation's start time; getAverage divides
 * the total by the count when AbstractSession.getHandlers() returns null. toString joins two
 * decoded labels with the count and the average, and those labels come from DES-decrypted entries
 * cached per slot, prepared the same way as in the stream class.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class InvocationStats {
   private final AtomicLong count = new AtomicLong(0L);
   /**
    * Sum of elapsed milliseconds over all record calls; it is updated separately from count, so a
    * reader can see one change before the other.
    */
   private final AtomicLong totalElapsed = new AtomicLong(0L);
   /**
    * Fixed mask mixed into the keys toString passes to decodeString.
    */
   private static final long seed = BitShuffleKey.combine(-825833749423223609L, -5608767602188620776L, null).derive(222109190978603L);
   private static final String[] encodedStrings;
   private static final String[] decodedStrings;
   /**
    * Maps a thread id to that thread's Cipher, key factory and zero IV.
    */
   private static final Map cipherByThread = new HashMap(13);

   public void record(Object[] args) {
      // args[0] must be a Long start time in System.currentTimeMillis() units; e.g. start 1000
      // with the clock at 1250 adds 250.
      long startTime = (Long)args[0];
      this.count.incrementAndGet();
      this.totalElapsed.addAndGet(System.currentTimeMillis() - startTime);
   }

   /**
    * The args array is not read, so an empty one is accepted.
    */
   public long getCount(Object[] args) {
      return this.count.get();
   }

   public long getAverage(Object[] args) {
      long key = (Long)args[0];
      long mixedKey = key ^ seed;
      ArgBuffer[] handlers = AbstractSession.getHandlers();
      long current = this.count.get();
      long dividend = current;
      long divisor = 0L;
      // With no handlers the mean is total over count, and a zero or negative count returns 0
      // instead of dividing.
      if(handlers == null) {
         if(current <= 0L) {
            return 0L;
         }

         dividend = this.totalElapsed.get();
         divisor = current;
      }

      // Long division truncates, e.g. a total of 1001 over 4 calls gives 250.
      return dividend / divisor;
   }

   @Override
   public String toString() {
      long mixedKey = seed ^ 0x29446ee3dabeL;
      long averageKey = mixedKey ^ 0x48762794dde5L;
      StringBuilder builder = new StringBuilder();
      // Label printed before the count.
      String label = decodeString(24325, 0x97457507e396391L ^ mixedKey);
      StringBuilder result = builder.append(label).append(this.getCount(new Object[0]));
      // Label printed between count and average; a closing bracket ends the text.
      label = decodeString(8795, 0x2d801f23bf591eceL ^ mixedKey);
      return result.append(label).append(this.getAverage(new Object[]{Long.valueOf(averageKey)})).append("]").toString();
   }

   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   static {
      try {
         // The initializer's DES key is the seed with a fixed mask, split most significant byte
         // first below.
         long keyBits = seed ^ 0x5f10d89f93b3L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(keyBits >>> 56);

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[2];
         int index = 0;
         String packed = "";
         int packedLength = packed.length();
         // The first chunk is 16 chars long; each later length is read from the char before that
         // chunk.
         char chunkLength = 16;
         int pos = -1;

         while(true) {
            ++pos;
            // Each chunk is decrypted, decoded and interned into the next entry.
            String decoded = decodeBytes(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
            strings[index++] = decoded;
            pos += chunkLength;
            if(pos >= packedLength) {
               break;
            }

            chunkLength = packed.charAt(pos);
         }

         encodedStrings = strings;
         // Plaintext entries stay null until decodeString fills them.
         decodedStrings = new String[2];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // decodes modified UTF-8 bytes
   private static String decodeBytes(byte[] bytes) {
      // Sized to the byte count as an upper bound; written tracks the chars produced.
      char[] chars = new char[bytes.length];
      int written = 0;
      int i = 0;

      for (int length = chars.length; i < length; ++i) {
         int b;
         if ((b = 255 & bytes[i]) < 192) {
            chars[written++] = (char)b;
         } else if (b < 224) {
            char high = (char) ((b & 31) << 6);
            ++i;
            chars[written++] = (char) (high | (bytes[i] & 63));
         } else if (i < length - 2) {
            char high = (char)((b & 15) << 12);
            ++i;
            char middle = (char)((bytes[i] & 63) << 6);
            ++i;
            chars[written++] = (char)(high | middle | (bytes[i] & 63));
         }
      }

      return new String(chars, 0, written);
   }

   private static String decodeString(int index, long key) {
      try {
         // Slot is index XOR the key's low 15 bits XOR a fixed constant.
         int slot = index ^ (int)(key & 32767L);
         slot ^= 9990;
         // Decryption runs once per slot and the result is cached.
         if(decodedStrings[slot] == null) {
            Object[] cipherParts;
            try {
               Long threadId = Long.valueOf(Thread.currentThread().getId());
               cipherParts = (Object[])cipherByThread.get(threadId);
               if(cipherParts == null) {
                  cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  cipherByThread.put(threadId, cipherParts);
               }
            } catch (Exception e) {
               // Setup failures are wrapped with a fixed message that keeps the cause.
               throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/j9", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
            ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
            // ISO-8859-1 turns each char back into one ciphertext byte.
            byte[] encrypted = encodedStrings[slot].getBytes("ISO-8859-1");
            decodedStrings[slot] = decodeBytes(((Cipher)cipherParts[0]).doFinal(encrypted));
         }

         return decodedStrings[slot];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Throws any Throwable unchecked; the return type exists only so callers can write throw
    * rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
