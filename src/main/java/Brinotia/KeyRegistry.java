/*
 * Builds one immutable set of text lines per Category from classpath resources when the class is
 * initialized, and serves them through forKind and getEntries. The literals it needs (a format
 * pattern for resource names, a charset name, block markers, an error prefix and label) are kept
 * DES-encrypted and recovered by decryptString, which caches each result. The static initializer
 * must fill encodedStrings, decodedStrings and cipherCache before label, formatName or load call
 * decryptString. byCategory is complete before the two Guard fields are set.
 */
package Brinotia;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyRegistry {
   public static final String label;
   private final Set<String> entries;
   private static final Map<Category, KeyRegistry> byCategory;
   public static final Guard syntheticGuard;
   public static final Guard fallbackGuard;
   private static final long seed = BitShuffleKey.combine(8892990821061569514L, 7180372053712765136L, null).step(162244264381470L);
   private static final String[] encodedStrings;
   private static final String[] decodedStrings;
   private static final Map cipherCache;

   static {
      try {
         // formatKey and loadKey still contain seed, and formatName and load XOR seed in again, so
         // seed cancels and only the constants remain.
         long key = seed ^ 0x4292de93dfe8L;
         long formatKey = key ^ 0x74f07f246995L;
         long loadKey = key ^ 0x37da2d310cdfL;
         cipherCache = new HashMap<>(13);
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for(int i = 1; i < 8; ++i) {
            // Builds the DES key big-endian; at i = 1 the long is shifted left 8 bits and then
            // right 56, which isolates its second-highest byte.
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         // A zero IV matches the one decryptString uses, so both decrypt the same way.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[6];
         int count = 0;
         String blob = "";
         int blobLength = "".length();
         // The first segment's length comes from this char's value; later lengths are read from
         // the blob itself.
         char segmentLength = 'P';
         int position = -1;
         boolean lastBlob = false;

         // each blob holds encrypted segments, every further one prefixed by its length
         while(true) {
            ++position;
            // position starts at -1 and always points at a length char before the increment, so
            // the pre-increment skips that char and lands on the data.
            String segment = blob.substring(position, position + segmentLength);
            // ISO-8859-1 turns each char into exactly one byte, so the ciphertext bytes are
            // rebuilt unchanged.
            strings[count++] = decodeUtf8(cipher.doFinal(segment.getBytes("ISO-8859-1"))).intern();
            if ((position += segmentLength) < blobLength) {
               segmentLength = blob.charAt(position);
               continue;
            }

            // The second pass sets lastBlob, so exactly two blobs are read before the loop exits.
            if (lastBlob) {
               break;
            }

            blob = "";
            blobLength = "".length();
            segmentLength = '@';
            position = -1;
            lastBlob = true;
         }

         encodedStrings = strings;
         // Same size as encodedStrings; each slot is filled lazily on its first lookup.
         decodedStrings = new String[6];
         label = decryptString(2211, 0x1751c9025f548f6aL ^ key);
         byCategory = new EnumMap<>(Category.class);

         // Loading is eager, so an IllegalArgumentException from load for a missing resource makes
         // class initialization fail.
         for(Category kind : Category.values()) {
            String resource = formatName(kind, formatKey);
            byCategory.put(kind, load(new Object[]{resource, loadKey}));
         }

         syntheticGuard = new SyntheticTag();
         fallbackGuard = new Fallback();
      } catch (Throwable thrown) {
         // sneakyThrow rethrows checked exceptions unchanged, without wrapping them.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * These initializers come after the static block in the source, so they run after it and read
    * the Guards already assigned; UNIVERSE and DEFAULT share one instance.
    */
   public static final Guard EMPTY = syntheticGuard;
   public static final Guard UNIVERSE = fallbackGuard;
   public static final Guard DEFAULT = fallbackGuard;

   public static KeyRegistry forKind(Object[] args) {
      // args[0] must be a Category; byCategory holds every constant, so any Category gets a
      // registry.
      Category kind = (Category)args[0];
      return (KeyRegistry)byCategory.get(kind);
   }

   public static KeyRegistry load(Object[] args) {
      String resource = (String)args[0];
      long salt = (Long)args[1];
      // For the salt passed from the static initializer, seed cancels here, leaving only the two
      // XORed constants.
      long key = seed ^ salt;
      Set<String> lines = new HashSet<>();
      InputStream stream = KeyRegistry.class.getClassLoader().getResourceAsStream(resource);
      if (stream == null) {
         throw new IllegalArgumentException(decryptString(22281, 0x26138dbf2c23ab9aL ^ key) + resource);
      } else {
         Scanner scanner = new Scanner(stream, decryptString(31440, 0x387fc05e46ee8646L ^ key));

         try {
            // Lines from the one starting with the opening marker through the one ending with the
            // closing marker are skipped. The opening line is not checked for the closing marker.
            boolean inBlock = false;

            while(scanner.hasNextLine()) {
               String line = scanner.nextLine().trim();
               if (key <= 0L) {
                  // a non-positive key stops reading and leaves the scanner open
                  return new KeyRegistry(Collections.unmodifiableSet(lines));
               }

               if (inBlock) {
                  if (line.endsWith(decryptString(16126, 0x4f5105161292c26bL ^ key))) {
                     inBlock = false;
                  }
                  continue;
               }

               if (line.startsWith(decryptString(10360, 0x17059fb0140654eaL ^ key))) {
                  inBlock = true;
                  continue;
               }

               // Lines are trimmed and blank ones dropped, and duplicate lines collapse in the
               // set.
               if (line.length() > 0) {
                  lines.add(line);
               }
            }
         } catch (Throwable failure) {
            // Closes the scanner before rethrowing so the stream is released on failure.
            scanner.close();
            throw failure;
         }

         scanner.close();
         return new KeyRegistry(Collections.unmodifiableSet(lines));
      }
   }

   private static String formatName(Category kind, long salt) {
      return String.format(decryptString(9575, 0x11d57f0dad753cbaL ^ (seed ^ salt)), kind.getName(new Object[0]));
   }

   private KeyRegistry(Set<String> entries) {
      this.entries = entries;
   }

   /**
    * Returns the same unmodifiable set each time; callers cannot change it.
    */
   public Set<String> getEntries(Object[] args) {
      return this.entries;
   }

   /**
    * Decodes one-, two- and three-byte UTF-8 forms. For example, 0xC3 0xA9 gives ((0xC3 & 31) <<
    * 6) | (0xA9 & 63) = 192 | 41 = 233. Bytes below 192 are copied as they are.
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      char[] chars = new char[bytes.length];

      for(int index = 0; index < bytes.length; ++index) {
         int current = bytes[index] & 255;
         char decoded;
         if (current < 192) {
            decoded = (char)current;
            chars[count++] = decoded;
         } else if (current < 224) {
            decoded = (char)(((char)current & 31) << 6);
            ++index;
            decoded = (char)(decoded | (char)(bytes[index] & 63));
            chars[count++] = decoded;
         } else if (index < bytes.length - 2) {
            decoded = (char)(((char)current & 15) << 12);
            ++index;
            decoded = (char)(decoded | (char)(bytes[index] & 63) << 6);
            ++index;
            decoded = (char)(decoded | (char)(bytes[index] & 63));
            chars[count++] = decoded;
         }
      }

      // count can be smaller than bytes.length, because multibyte sequences yield one char.
      return new String(chars, 0, count);
   }

   private static String decryptString(int index, long key) {
      try {
         // The slot is the caller's index XORed with 12192 and with the key's low 15 bits; the
         // result indexes the six-entry tables.
         int slot = index ^ 12192 ^ (int)(key & 32767L);
         if (decodedStrings[slot] == null) {
            Object[] cipherState;
            try {
               // Each thread gets its own Cipher, because a Cipher holds state between init and
               // doFinal.
               Long threadId = Thread.currentThread().getId();
               cipherState = (Object[])cipherCache.get(threadId);
               if (cipherState == null) {
                  cipherState = new Object[3];
                  cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherState[1] = SecretKeyFactory.getInstance("DES");
                  cipherState[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, cipherState);
               }
            } catch (Exception failure) {
               throw new RuntimeException("Brinotia/ho", failure);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
            ((Cipher)cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherState[2]);
            byte[] encrypted = encodedStrings[slot].getBytes("ISO-8859-1");
            decodedStrings[slot] = decodeUtf8(((Cipher)cipherState[0]).doFinal(encrypted));
         }

         return decodedStrings[slot];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
