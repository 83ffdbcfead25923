/*
 * Wraps an InputStream with an optional byte limit and copies it to an OutputStream, closing the
 * source when the copy finishes or throws. Every constructor funnels into the four-argument one,
 * which stores the source and limit and, when a type is given, registers its name. writeTo drives
 * the copy from the stored length, the key it is handed and the shared state from
 * DensityGradientBase.getState(). Label strings come from decodeString, which DES-decrypts entries
 * prepared by the static initializer and caches each one by slot.
 */
package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BoundedInputStream2 extends DensityGradientBase {
   private final InputStream source;
   private final long length;
   /**
    * Key mask built once at class load; each delegating constructor XORs it into its key and the
    * four-argument constructor XORs it again, so it cancels out.
    */
   private static final long seed = BitShuffleKey.combine(1215977891245195194L, 2592712262732327441L, null).derive(122785099684977L);
   /**
    * Ciphertext entries filled by the static initializer, indexed by the slot decodeString
    * computes.
    */
   private static final String[] encodedStrings;
   /**
    * Plaintext cache with the same slots as encodedStrings; a null entry means that slot has not
    * been decoded yet.
    */
   private static final String[] decodedStrings;
   /**
    * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so a thread reuses
    * its own Cipher between lookups.
    */
   private static final Map cipherByThread = new HashMap(13);

   /**
    * After the main constructor removes the seed, the effective key is key ^ 0x1df53cea12c0 and no
    * type is registered.
    */
   public BoundedInputStream2(long key, InputStream source, long length) {
      this(source, length, seed ^ key ^ 0x1df53cea12c0L, null);
   }

   /**
    * Uses length -1, meaning no limit, and passes the type on for registration.
    */
   public BoundedInputStream2(InputStream source, long key, Arguments type) {
      this(source, -1L, seed ^ key ^ 0x3a21b682189aL, type);
   }

   /**
    * Puts keyHigh in the top 32 bits and the low 32 bits of keyLow below it, e.g. keyHigh 1 and
    * keyLow -1 give 0x00000001FFFFFFFF, then delegates with length -1.
    */
   public BoundedInputStream2(InputStream source, int keyHigh, long keyLow) {
      this(((long)keyHigh << 32 | keyLow << 32 >>> 32) ^ seed ^ 0x5d7255f78ae9L, source, -1L);
   }

   public BoundedInputStream2(InputStream source, long length, long key, Arguments type) {
      long mixedKey = key ^ seed;
      long checkKey = mixedKey ^ 0x3a60d49ba1e4L;
      long typeKey = mixedKey ^ 0x16b0fecd0791L;

      try {
         int[] state = DensityGradientBase.getState();
         // The label's slot is derived from the key, so the key each constructor builds decides
         // which entry is read.
         String name = decodeString(2828, 0x2b97ce01e79ade0dL ^ mixedKey);
         // requireNonNull gets the key, the stream and the label in one array, and its result
         // becomes the stored source.
         this.source = (InputStream)EncryptedStrings.requireNonNull(new Object[]{checkKey, source, name});
         // With no shared state the requested length is kept, and a null type ends construction
         // here.
         if(state == null) {
            this.length = length;
            if(type == null) {
               return;
            }
         } else {
            // the length stays at its default value on this path
            this.length = 0L;
         }

         // Reached when a type is given or when state is present; the type's toString name is
         // registered together with typeKey.
         String typeName = type.toString();
         register(new Object[]{typeName, typeKey});
      } catch (RuntimeException e) {
         // unwrap returns the exception unchanged, so the original RuntimeException propagates.
         throw (RuntimeException)unwrap(e);
      }
   }

   @Override
   public boolean isSeekable(Object[] args) {
      // The source is read once from front to back, so seeking is never reported.
      return false;
   }

   @Override
   public long getLength(Object[] args) {
      ((Long)args[0]).longValue();
      return this.length;
   }

   @Override
   public InputStream getSource(Object[] args) throws IOException {
      ((Long)args[0]).longValue();
      return this.source;
   }

   @Override
   public void writeTo(Object[] args) throws IOException {
      // args[0] is the destination and args[1] a Long key used both for the label lookup and for
      // deciding below whether bytes are written.
      OutputStream out = (OutputStream)args[0];
      long key = (Long)args[1];
      long checkKey = key ^ 0x39633d59d1e1L;
      int[] state = DensityGradientBase.getState();
      String name = decodeString(25157, 0x2e526facb4a64740L ^ key);
      EncryptedStrings.requireNonNull(new Object[]{checkKey, out, name});
      InputStream in = this.source;

      try {
         byte[] buf = new byte[4096];
         int read;
         // A negative length with no shared state means copy until end of stream, 4096 bytes at a
         // time.
         if(this.length < 0L && state == null) {
            while((read = in.read(buf)) != -1) {
               out.write(buf, 0, read);
            }
         } else {
            // Otherwise at most length bytes are copied, each read asking for min(4096,
            // remaining); e.g. length 10000 reads 4096, 4096, then 1808, and stops at zero.
            long remaining = this.length;
            while(remaining > 0L) {
               read = in.read(buf, 0, (int)Math.min(4096L, remaining));
               if(key > 0L) {
                  // returns without closing the stream
                  if(state != null) {
                     return;
                  }

                  // End of stream before the limit ends the loop early, leaving fewer than length
                  // bytes written.
                  if(read == -1) {
                     break;
                  }

                  out.write(buf, 0, read);
                  remaining -= read;
               } else if(state != null) {
                  break;
               }
               // a non-positive key keeps reading without writing
            }
         }
      } catch (Throwable t) {
         // Any failure closes the source and rethrows the same throwable, which compiles because
         // only IOException or unchecked types can reach here.
         in.close();
         throw t;
      }

      // Normal completion also closes the source, so callers must not reuse it.
      in.close();
   }

   @Override
   public boolean isReadable(Object[] args) {
      ((Long)args[0]).longValue();
      return true;
   }

   private static Exception unwrap(Exception e) {
      return e;
   }

   static {
      try {
         // The initializer's DES key is the seed with a fixed mask.
         long keyBits = seed ^ 0x47325620bffL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Bytes are taken most significant first: byte i holds bits 63-8i down to 56-8i, so
         // 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
         keyBytes[0] = (byte)(keyBits >>> 56);

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[2];
         int count = 0;
         String packed = "";
         int packedLength = packed.length();
         // Chunks sit back to back; the first has this fixed length and each later one is preceded
         // by a char giving its length, read after the loop steps past the previous chunk.
         char chunkLength = 40;
         int pos = -1;

         while(true) {
            ++pos;
            // Each chunk is decrypted, decoded and interned into the next free entry.
            String decoded = decodeBytes(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
            strings[count++] = decoded;
            pos += chunkLength;
            if(pos >= packedLength) {
               break;
            }

            chunkLength = packed.charAt(pos);
         }

         encodedStrings = strings;
         // The plaintext cache starts empty and is filled on demand by decodeString.
         decodedStrings = new String[2];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // decodes modified UTF-8 bytes
   private static String decodeBytes(byte[] bytes) {
      // One char per byte is an upper bound, since multi-byte sequences yield fewer chars; count
      // tracks how many are used.
      char[] chars = new char[bytes.length];
      int count = 0;
      int i = 0;

      for (int length = chars.length; i < length; ++i) {
         int b;
         // Bytes below 0xC0 become chars directly.
         if ((b = 255 & bytes[i]) < 192) {
            chars[count++] = (char)b;
         } else if (b < 224) {
            char high = (char) ((b & 31) << 6);
            ++i;
            chars[count++] = (char) (high | (bytes[i] & 63));
         } else if (i < length - 2) {
            char high = (char)((b & 15) << 12);
            ++i;
            char middle = (char)((bytes[i] & 63) << 6);
            ++i;
            chars[count++] = (char)(high | middle | (bytes[i] & 63));
         }
      }

      return new String(chars, 0, count);
   }

   private static String decodeString(int index, long key) {
      try {
         // The slot is index XOR the key's low 15 bits XOR a fixed constant, so index and key must
         // match for the slot to hit a stored entry.
         int slot = index ^ (int)(key & 32767L);
         slot ^= 7846;
         // Each slot is decrypted once; later calls return the cached string.
         if(decodedStrings[slot] == null) {
            Object[] cipherParts;
            try {
               // Cipher objects are found by thread id and created the first time a thread asks.
               Long threadId = Long.valueOf(Thread.currentThread().getId());
               cipherParts = (Object[])cipherByThread.get(threadId);
               if(cipherParts == null) {
                  cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  cipherByThread.put(threadId, cipherParts);
               }
            } catch (Exception e) {
               throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/j8", e);
            }

            // The same big-endian eight-byte split as the initializer turns this call's key into
            // the DES key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
            ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
            // ISO-8859-1 maps each char back to exactly one byte, recovering the raw ciphertext.
            byte[] encrypted = encodedStrings[slot].getBytes("ISO-8859-1");
            decodedStrings[slot] = decodeBytes(((Cipher)cipherParts[0]).doFinal(encrypted));
         }

         return decodedStrings[slot];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Casting to the type parameter lets checked exceptions leave without a throws clause, and the
    * return type lets callers write throw rethrow(t) so the compiler sees the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
