/*
 * Holds a fixed table of message strings indexed by a numeric code and decrypts them on demand.
 * The static initializer rebuilds a DES key from a 64-bit seed, decrypts the packed ciphertexts
 * into the cipherTexts array, then fills messageTables through registerMessage, each text coming
 * from decryptString. decryptString derives a slot index and a DES key from its two arguments,
 * decrypts that slot once and caches the result. getMessage splits a code into a table number and
 * an entry, runs a check through Logger, and returns the stored text.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances carry no state of their own; every lookup goes through the static tables built once at
 * class load.
 */
@Immutable(value = Mutability.IMMUTABLE)
public class MessageCatalog implements MessageSource {
   public static final MessageCatalog INSTANCE;
   /**
    * Row code/100 holds entries for code%100; row 0 is never allocated, and rows 1 to 5 are sized
    * to the highest registered entry plus one.
    */
   private static final String[][] messageTables;
   /**
    * Raw ciphertexts, one per slot, each char standing for one byte.
    */
   private static final String[] cipherTexts;
   /**
    * Parallel to cipherTexts; a null slot means not yet decrypted.
    */
   private static final String[] decryptedCache;
   /**
    * Per-thread cipher, key factory and IV, keyed by thread id.
    */
   private static final Map threadCiphers;

   static {
      try {
         // The seed feeds the key for the packed blocks, and every registration key below is XORed
         // with it, so all the texts depend on this one value.
         long seed = 0x4e6f3d7fcb2aL ^ KeySource.combine(-7958741790669409194L, 7334828204308809092L, null).step(82962441068429L);
         threadCiphers = new HashMap(13);
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(seed >>> 56);

         for(int i = 1; i < 8; ++i) {
            // Takes byte i counting from the most significant. For i = 1, the left shift by 8
            // drops the top byte and the unsigned shift by 56 leaves bits 55 to 48.
            keyBytes[i] = (byte)(seed << i * 8 >>> 56);
         }

         SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         // An all-zero IV, matching the one decryptString keeps for each thread.
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(Cipher.DECRYPT_MODE, key, iv);
         String[] decoded = new String[49];
         int count = 0;

         // Two packed blocks; every entry after the first (40 chars) is preceded by its length.
         for (String packed : new String[]{"", ""}) {
            int packedLength = packed.length();
            // The char literal '(' has the value 40, the fixed length of the first part.
            int partLength = '(';
            int pos = -1;

            while(true) {
               // On the first pass this moves pos from -1 to 0; later it steps past the length
               // char read at the end of the previous pass.
               ++pos;
               String part = packed.substring(pos, pos + partLength);
               // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so the string gives back
               // the raw cipher bytes.
               decoded[count++] = decodeModifiedUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
               if ((pos += partLength) >= packedLength) {
                  break;
               }

               // The char right after a part gives the length of the next part.
               partLength = packed.charAt(pos);
            }
         }

         cipherTexts = decoded;
         decryptedCache = new String[49];
         INSTANCE = new MessageCatalog();
         messageTables = new String[6][];
         messageTables[1] = new String[3];
         messageTables[2] = new String[8];
         messageTables[3] = new String[8];
         messageTables[4] = new String[25];
         messageTables[5] = new String[8];
         // The order of registration does not matter, since each code writes its own slot. A code
         // whose remainder is beyond its row's size would throw an index exception here.
         registerMessage(new Object[]{200, decryptString(21593, 0x4152f07824c3a7c9L ^ seed)});
         registerMessage(new Object[]{201, decryptString(18015, 0x183454afc388b5d1L ^ seed)});
         registerMessage(new Object[]{202, decryptString(11038, 0x2a856065eeed8b2L ^ seed)});
         registerMessage(new Object[]{204, decryptString(13470, 0x6a42a45058cdc70dL ^ seed)});
         registerMessage(new Object[]{301, decryptString(3794, 0x4a63f1bf7e7afd79L ^ seed)});
         registerMessage(new Object[]{302, decryptString(12875, 0xd6aa8519a9bc1c9L ^ seed)});
         registerMessage(new Object[]{304, decryptString(17278, 0x5f9d933d8cde30d4L ^ seed)});
         registerMessage(new Object[]{400, decryptString(26070, 0x5c20a862f11b165bL ^ seed)});
         registerMessage(new Object[]{401, decryptString(16138, 0x2ae4113efe57cc85L ^ seed)});
         registerMessage(new Object[]{403, decryptString(3209, 0x30732f052a4aff21L ^ seed)});
         registerMessage(new Object[]{404, decryptString(11867, 0x6ccef4ef90e45dc9L ^ seed)});
         registerMessage(new Object[]{500, decryptString(1009, 0x3e5b41165b7bf056L ^ seed)});
         registerMessage(new Object[]{501, decryptString(10680, 0x61c8ae4fb3fa5a1dL ^ seed)});
         registerMessage(new Object[]{502, decryptString(23729, 0x1a90a3d111e8af11L ^ seed)});
         registerMessage(new Object[]{503, decryptString(9678, 0x7c3a7a4796385642L ^ seed)});
         registerMessage(new Object[]{100, decryptString(24240, 0x774af23fe8472d2eL ^ seed)});
         registerMessage(new Object[]{307, decryptString(16875, 0x4275d2d7671fb26cL ^ seed)});
         registerMessage(new Object[]{405, decryptString(32617, 0x4d9c4ac50f9a0cc7L ^ seed)});
         registerMessage(new Object[]{409, decryptString(28913, 0x3cf358c98a500375L ^ seed)});
         registerMessage(new Object[]{412, decryptString(13524, 0x6dad2c0f75c3c745L ^ seed)});
         registerMessage(new Object[]{413, decryptString(9361, 0x185d371746b0d733L ^ seed)});
         registerMessage(new Object[]{414, decryptString(23892, 0x5bbf0b969536aed2L ^ seed)});
         registerMessage(new Object[]{415, decryptString(26434, 0x3b078d9a917e14efL ^ seed)});
         registerMessage(new Object[]{300, decryptString(6083, 0x5621a93a6268e458L ^ seed)});
         registerMessage(new Object[]{303, decryptString(18599, 0x5b64ee4746333b26L ^ seed)});
         registerMessage(new Object[]{305, decryptString(9496, 0x10d678e12b91d6b7L ^ seed)});
         registerMessage(new Object[]{402, decryptString(11509, 0x3b050c2e45d5f7eL ^ seed)});
         registerMessage(new Object[]{406, decryptString(26661, 0x45748bfd7e611bb0L ^ seed)});
         registerMessage(new Object[]{407, decryptString(17593, 0x7d68ac489aca3724L ^ seed)});
         registerMessage(new Object[]{408, decryptString(4260, 0x2d18d4ceeac2633dL ^ seed)});
         registerMessage(new Object[]{101, decryptString(7441, 0xc3b2eeeff566e87L ^ seed)});
         registerMessage(new Object[]{203, decryptString(7389, 0x374fffb7d67bef45L ^ seed)});
         registerMessage(new Object[]{205, decryptString(6581, 0xd5e4f564c916a14L ^ seed)});
         registerMessage(new Object[]{206, decryptString(18866, 0x13dd014088983a26L ^ seed)});
         registerMessage(new Object[]{504, decryptString(5458, 0x493c890607aae6f1L ^ seed)});
         registerMessage(new Object[]{505, decryptString(10855, 0x57ccec14fffa59edL ^ seed)});
         registerMessage(new Object[]{410, decryptString(8043, 0x550768a87bf36ce8L ^ seed)});
         registerMessage(new Object[]{411, decryptString(4289, 0x2d47271c41d4e367L ^ seed)});
         registerMessage(new Object[]{416, decryptString(13635, 0x70cf79d52da346caL ^ seed)});
         registerMessage(new Object[]{417, decryptString(27330, 0x304cd04e6271194aL ^ seed)});
         registerMessage(new Object[]{102, decryptString(10041, 0x4e2b571c2e754a6L ^ seed)});
         registerMessage(new Object[]{207, decryptString(14113, 0x668745a1e2ad44b6L ^ seed)});
         registerMessage(new Object[]{422, decryptString(6885, 0x1acd6b180fe5e97fL ^ seed)});
         registerMessage(new Object[]{419, decryptString(11542, 0xc3ee82bf64e5e96L ^ seed)});
         registerMessage(new Object[]{420, decryptString(19920, 0x75b38057fbfebe79L ^ seed)});
         registerMessage(new Object[]{423, decryptString(20509, 0x7441658f119523a6L ^ seed)});
         registerMessage(new Object[]{507, decryptString(4861, 0x7a3db2f30c626161L ^ seed)});
         registerMessage(new Object[]{424, decryptString(23079, 0x11b56b3695a983L ^ seed)});
      } catch (Throwable thrown) {
         // sneakyThrow never returns; the throw only tells the compiler that the block ends here,
         // which lets the final static fields count as assigned.
         throw sneakyThrow(thrown);
      }
   }

   protected MessageCatalog() {
   }

   @Override
   public String getMessage(Object[] args) {
      // args holds the code as an Integer, a Locale, and a Long key used for decrypting and
      // checking; the Locale is cast but takes no further part.
      int code = ((Integer)args[0]).intValue();
      Locale locale = (Locale)args[1];
      long key = ((Long)args[2]).longValue();
      long checkKey = key ^ 0x2764f5f0e46L;
      ArgBuffer[] buffers = Registry.buffers();
      boolean inRange;
      // With no registry buffers only codes below 100 pass as in range; otherwise the range is 100
      // to 599.
      if (buffers == null) {
         inRange = code < 100;
      } else {
         inRange = code >= 100 && code < 600;
      }

      // The decryption key mixes in the caller's key, so both the cache slot and the DES key of
      // this text depend on what the caller passes.
      String message = decryptString(7245, 0x4b49216db9fcbccfL ^ key) + code;
      Object[] checkArgs = new Object[]{inRange, checkKey, message};
      Logger.checkTrue(checkArgs);
      // Example: code 415 gives table 4 and entry 15.
      int tableIndex = code / 100;
      int entryIndex = code - tableIndex * 100;
      String[] table = messageTables[tableIndex];
      // The entry index is checked against the row length only when buffers is non-null. A slot
      // that exists but was never registered yields null.
      if (buffers != null && table.length <= entryIndex) {
         return null;
      } else {
         table = messageTables[tableIndex];
         String entry = table[entryIndex];
         return entry;
      }
   }

   private static void registerMessage(Object[] args) {
      int code = ((Integer)args[0]).intValue();
      String text = (String)args[1];
      int tableIndex = code / 100;
      int entryIndex = code - tableIndex * 100;
      messageTables[tableIndex][entryIndex] = text;
   }

   private static RuntimeException passThrough(RuntimeException e) {
      return e;
   }

   private static String decodeModifiedUtf8(byte[] bytes) {
      // Each char uses at least one byte, so bytes.length is an upper bound on the char count.
      char[] chars = new char[bytes.length];
      int charCount = 0;
      int pos = 0;

      for(int length = bytes.length; pos < length; ++pos) {
         int lead = 255 & bytes[pos];
         // Values below 192, including stray continuation bytes 128 to 191, are taken as one char
         // each.
         if (lead < 192) {
            chars[charCount++] = (char)lead;
         } else if (lead < 224) {
            // Two-byte form: for 0xC3 0xA9 this gives (3 << 6) | 0x29 = 233.
            char high = (char)((char)(lead & 31) << 6);
            ++pos;
            lead = bytes[pos] & 63;
            chars[charCount++] = (char)(high | (char)lead);
         } else if (pos < length - 2) {
            char high = (char)((char)(lead & 15) << 12);
            ++pos;
            char middle = (char)((char)(bytes[pos] & 63) << 6);
            ++pos;
            chars[charCount++] = (char)(high | middle | (char)(bytes[pos] & 63));
         }
      }

      return new String(chars, 0, charCount);
   }

   private static String decryptString(int id, long key) {
      try {
         // The result must fall within 0 to 48, the size of cipherTexts and decryptedCache.
         int index = id ^ (int)(key & 32767L) ^ 27911;
         if (decryptedCache[index] == null) {
            Object[] cipherState;
            try {
               Long threadId = Thread.currentThread().getId();
               // Reusing one cipher per thread avoids a new Cipher lookup on each call; init below
               // resets it with the new key every time.
               cipherState = (Object[])threadCiphers.get(threadId);
               if (cipherState == null) {
                  cipherState = new Object[3];
                  cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherState[1] = SecretKeyFactory.getInstance("DES");
                  cipherState[2] = new IvParameterSpec(new byte[8]);
                  threadCiphers.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("Brinotia/ko", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int i = 1; i < 8; ++i) {
               // Same most-significant-first byte split as in the static initializer, here applied
               // to the per-string key.
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
            ((Cipher)cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherState[2]);
            byte[] encrypted = cipherTexts[index].getBytes("ISO-8859-1");
            // Only the first decryption of a slot is stored; later calls with the same index
            // return the cached text whatever key they pass.
            decryptedCache[index] = decodeModifiedUtf8(((Cipher)cipherState[0]).doFinal(encrypted));
         }

         return decryptedCache[index];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast to T is erased, so the original throwable is thrown unchanged and no
      // checked exception needs declaring.
      throw (T) thrown;
   }
}
