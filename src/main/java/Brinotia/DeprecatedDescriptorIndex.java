/*
 * Supplies Catalog objects built by EntryListBuilder. One is fixed at construction and returned by
 * getDelegate, and createIndex builds a new one on each call, optionally driven by a Context2.
 * Keys arrive either as two int halves or as an int and two chars. They are packed into a long and
 * XORed with the class seed and constants. The static initializer splits and decrypts two
 * encrypted labels. decryptLabel decrypts the label its arguments select with a per-thread DES
 * cipher and caches it, and createIndex uses those labels as lookup names on the context.
 */
package Brinotia;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Tagged(Mutability.IMMUTABLE)
@Deprecated
public class DeprecatedDescriptorIndex implements ResultSource2, CatalogProvider {

   /**
    * Built once by the main constructor and returned unchanged by getDelegate.
    */
   private final Catalog  delegate;

   private static final long SEED = KeyDerivation.combine(3523450894529422807L, 6213320723977077104L, null).step(176089033213625L);

   /**
    * Encrypted labels, indexed by decryptLabel.
    */
   private final static String[]           labels;

   /**
    * Decrypted labels, filled lazily at the same index as labels.
    */
   private final static String[]           cache;

   // cipher, key factory and IV per thread id
   private static final Map<Long, Object[]> threadCiphers = new HashMap<Long, Object[]>(
                                                                          13);

   public DeprecatedDescriptorIndex(int keyHigh, String[] patterns, int keyLow, boolean strict) {
      super();

      // keyHigh fills bits 63..32. keyLow is shifted up and then unsigned-shifted down, so it
      // fills bits 31..0 without sign extension. For example, keyHigh 1 and keyLow -1 give
      // 0x00000001FFFFFFFF.
      final long key = (long) keyHigh << 32 | (long) keyLow << 32 >>> 32;
      final long listKey = key ^ SEED ^ 0xc2eb24c710L;

      delegate = new EntryListBuilder(patterns, listKey, strict);

   }

   public DeprecatedDescriptorIndex(int pub, char c1, char c2) {
      // Both halves come from the same packSeed value, so the main constructor rebuilds exactly
      // that long. patterns is null and strict is false.
      this((int) (packSeed(pub, c1, c2) >>> 32), null, (int) (packSeed(pub, c1, c2) << 32 >>> 32), false);
   }

   // packs the arguments into one long and mixes in the class seed
   private static long packSeed(int pub, char c1, char c2) {
      // pub takes bits 63..32, c1 bits 31..16 and c2 bits 15..0. For example, pub 1, c1 'A' and c2
      // 'B' pack to 0x0000000100410042 before the XOR.
      return ((long) pub << 32 | (long) c1 << 48 >>> 32 | (long) c2 << 48 >>> 48) ^ SEED ^ 0x3313e8bdd46cL;
   }

   @Override
   public Catalog createIndex(Object[] args) {
      // args[0] is the Long key and args[1] an optional Context2. Each derived key is that key
      // XORed with its own constant.
      long key = (Long) args[0];
      Context2 context = (Context2) args[1];
      long checkKey = key ^ 0x68d81bea59ccL;

      long allKey = key ^ 0x24d7d5cc9dd8L;
      long defaultKey;
      defaultKey = key ^ 0x665322b0648L;
      long listKey;
      listKey = key ^ 0x16d5058e4fbaL;
      int[] table = BaseHandler.getTable();

      // With a context, the tokens and strictness come from it. Without one, the single-key
      // EntryListBuilder constructor is used.
      if (context != null) {
         String tokens[] = null;
         Collection result = (Collection) context.all(new Object[] { allKey,
                                                      decryptLabel(3598, 0x35a59be76b4e8eacL ^ key) });

         // If this condition is false, tokens stays null and EntryListBuilder receives null.
         if (table != null | result != null) {
            tokens = (String[]) result.toArray(new String[result.size()]);
         }

         boolean strict;
         strict = context.check(new Object[] { checkKey, decryptLabel(3995, 0x19c37395dffd8f38L ^ key),
                                  false });
         return new EntryListBuilder(tokens, listKey, strict);
      }

      return new EntryListBuilder(defaultKey);
   }

   @Override
   public Catalog getDelegate(Object[] args) {
      ((Long) args[0]).longValue();
      // Neither the key nor the container affects the result. The same delegate is always
      // returned.
      Container container = (Container) args[1];
      return delegate;
   }

   static {
      try {
         // Key for the label table, taken from the class seed and unpacked high byte first.
         long decoded = SEED ^ 0x701d1e532e18L;

         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory skf;
         skf = SecretKeyFactory.getInstance("DES");
         byte[] data;
         data = new byte[8];

         data[0] = (byte) (decoded >>> 56);

         for (int i = 1; i < 8; i++) {
            data[i] = (byte) ((decoded << i * 8) >>> 56);
         }

         SecretKey key = skf.generateSecret(new DESKeySpec(data));
         cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

         final String tokens[] = new String[2];
         final String data0 = "";
         final int length = data0.length();
         char min;
         int offset = -1;
         // The first chunk is 64 chars long. Each later length is read from the char that follows
         // the previous chunk.
         min = 64;
         int pos = 0;

         // each chunk is followed by the length of the next one
         do {
            // Java evaluates ++offset before offset + min, so the first pass takes substring(0,
            // 64) and leaves offset at 64. The next pass skips the length char at 64 and starts at
            // 65.
            tokens[pos++] = decodeModifiedUtf8(cipher.doFinal(data0.substring(++offset, offset + min).getBytes("ISO-8859-1"))).intern();
            offset += min;

            // The packed string may hold at most two chunks, matching the two slots of tokens.
            if (offset >= length)
               break;

            min = data0.charAt(offset);
         } while (true);

         labels = tokens;
         // Same size as labels, so each decrypted label has its own slot.
         cache = new String[2];
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   /**
    * Same decoding as BaseSession's copy: one, two or three bytes per char, with a three-byte lead
    * near the end dropped.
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

   private static String decryptLabel(final int offset, final long seed) {
      try {
         // The index is offset XOR the seed's low 15 bits XOR a constant. Callers must pair offset
         // and seed so that it lands in 0..1.
         int i = offset ^ (int) (seed & 0x7fff) ^ 0x406c;

         // Decrypts only on first use. Later calls return the cached string.
         if (cache[i] == null) {
            Object[] map;
            byte[] data1;

            try {
               // Each thread id gets its own cipher, key factory and IV, so no two threads share a
               // Cipher.
               Long threadId = Thread.currentThread().getId();
               map = threadCiphers.get(threadId);

               if (map == null) {
                  Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                  SecretKeyFactory skf;
                  skf = javax.crypto.SecretKeyFactory.getInstance("DES");

                  map = new Object[] { cipher, skf, new javax.crypto.spec.IvParameterSpec(new byte[8]) };
                  threadCiphers.put(threadId, map);
               }
            } catch (Exception e) {
               throw new RuntimeException("Brinotia/hh", e);
            }

            byte[] data;
            data = new byte[8];

            // The same seed that chose the index supplies the DES key, high byte first.
            data[0] = (byte) (seed >>> 56);

            for (int j = 1; j < 8; j++) {
               data[j] = (byte) ((seed << j * 8) >>> 56);
            }

            javax.crypto.spec.DESKeySpec spec;
            spec = new javax.crypto.spec.DESKeySpec(data);
            javax.crypto.SecretKey key;
            key = ((javax.crypto.SecretKeyFactory) map[1]).generateSecret(spec);
            ((javax.crypto.Cipher) map[0]).init(javax.crypto.Cipher.DECRYPT_MODE, key, (IvParameterSpec) map[2]);
            data1 = labels[i].getBytes("ISO-8859-1");
            cache[i] = decodeModifiedUtf8(((javax.crypto.Cipher) map[0]).doFinal(data1));
         }

         return cache[i];
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
      throw (T) throwable;
   }
}
