/*
 * Holds a small table of DES-encrypted strings and decrypts each one lazily on first use, caching
 * the plain text per slot and a cipher set per thread. The static initializer decrypts a packed
 * chunk string with a key from BitShuffleKey into the table that decrypt later decrypts again with
 * a per-call key, and it also builds the shared formatter. invokeChecked records a trace with one
 * decrypted string. It offers a second string to the target when that target is an Archive and
 * CipherBackedStore is not disabled, and it reports a third string with a formatter message when
 * the target was not handled.
 */
package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Protection(level = ProtectionLevel.SAFE)
public class SecureStringInvoker implements CheckedInvoker {
   /**
    * Built once from formatterKey; invokeChecked asks it for the report message.
    */
   private static final Cs2NakedCall formatter;
   /**
    * Three ciphertext strings, one per slot, with each byte held as one char.
    */
   private static final String[] encrypted;
   /**
    * Plain-text cache parallel to encrypted; a null slot has not been decrypted yet.
    */
   private static final String[] decrypted;
   /**
    * Maps a thread id to its own Cipher, SecretKeyFactory and zero IV, since a single Cipher
    * instance cannot be shared by threads while in use.
    */
   private static final Map cipherCache;

   // Decrypts the string stored at the slot derived from id and key, caching one cipher set per thread
   private static String decrypt(int id, long key) {
      try {
         // The id, the low 15 bits of key and a constant are XORed together; each caller's pair
         // must land on 0, 1 or 2, the size of the tables.
         int slot = id ^ (int)(key & 32767L) ^ 29281;
         if (decrypted[slot] == null) {
            Object[] cipherSet;
            try {
               Long threadId = Thread.currentThread().getId();
               cipherSet = (Object[])cipherCache.get(threadId);
               if (cipherSet == null) {
                  cipherSet = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  cipherCache.put(threadId, cipherSet);
               }
            } catch (Exception e) {
               throw new RuntimeException("Brinotia/gH", e);
            }

            // The 8 DES key bytes are the long in big-endian order: byte i is (key << 8i) >>> 56,
            // so i = 1 yields bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)(key << (i << 3) >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherSet[1]).generateSecret(spec);
            ((Cipher)cipherSet[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherSet[2]);
            // ISO-8859-1 maps each char from 0 to 255 back to one byte, recovering the raw
            // ciphertext.
            byte[] bytes = encrypted[slot].getBytes("ISO-8859-1");
            // The plain text is cached, so later calls for this slot skip the cipher entirely.
            decrypted[slot] = decodeUtf8(((Cipher)cipherSet[0]).doFinal(bytes));
         }

         return decrypted[slot];
      } catch (Throwable thrown) {
         // Any failure, checked or not, is rethrown as it is.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public void invokeChecked(Object[] args) throws DecodeException, IOException {
      LabeledLineNumberTable target = (LabeledLineNumberTable)args[0];
      Context context = (Context)args[1];
      long key = (Long)args[2];
      // Each derived key is the caller's key XORed with its own constant, and each goes to one
      // callee: trace, offer, message or report.
      long traceKey = key ^ 0x6c2b09e41cb6L;
      long packed = key ^ 0x3512ff3bdbf0L;
      // The offer gets packed split in two: everything above the low byte, and the low byte
      // sign-extended. Example: packed 0x12F0 gives 0x12 and -16.
      long packedHigh = packed >>> 8;
      int packedLow = (int)(packed << 56 >>> 56);
      long messageKey = key ^ 0x2f89d90b06cfL;
      long reportKey = key ^ 0x3b2408cfcbbdL;
      // When disabled, the offer is skipped and only the instanceof Archive check decides
      // handling.
      boolean disabled = CipherBackedStore.isDisabled();
      String traceText = decrypt(18901, 0x25561e921bc84d40L ^ key);
      Tracing.record(new Object[]{traceKey, target, traceText});

      boolean handled = target instanceof Archive;
      // When not disabled, a non-Archive target returns at once, and an Archive counts as handled
      // only when offer returns true.
      if (!disabled) {
         if (!handled) {
            return;
         }

         String offerText = decrypt(20708, 0x60815282d2d85470L ^ key);
         handled = target.offer(new Object[]{offerText, packedHigh, (int)(byte)packedLow});
      }

      // An unhandled target here is either an Archive whose offer returned false or, when
      // disabled, a target that is not an Archive.
      if (!handled) {
         String message = formatter.describe(new Object[]{messageKey});
         String reportText = decrypt(23945, 0x4988add4ffaf591fL ^ key);
         target.report(new Object[]{reportText, message, reportKey});
      }
   }

   // Decodes modified UTF-8 bytes into a string
   private static String decodeUtf8(byte[] bytes) {
      // chars is sized to the byte count since each char uses at least one byte; count is how many
      // were filled.
      int count = 0;
      int length = bytes.length;
      char[] chars = new char[length];

      int value;
      for(int index = 0; index < length; ++index) {
         // Bytes under 192, 0x80 to 0xBF included, become one char each. The two-byte form 0xC3
         // 0xA9 gives (3 << 6) | 0x29 = 233. A three-byte lead without two following bytes is
         // dropped.
         if ((value = 255 & bytes[index]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            chars[count++] = (char)(((char)(value & 31)) << 6 | (char)(bytes[++index] & 63));
         } else if (index < length - 2) {
            chars[count++] = (char)(((char)(value & 15)) << 12 | (char)(bytes[++index] & 63) << 6 | (char)(bytes[++index] & 63));
         }
      }

      return new String(chars, 0, count);
   }

   /**
    * The cast to T is erased, so the throwable leaves unchanged without a throws clause; the
    * RuntimeException return type lets callers write throw sneakyThrow(...) to end a path.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      try {
         // Key for the packed strings; formatterKey is derived from it.
         long stringKey = BitShuffleKey.combine(8562500832545596113L, 8153297524194400118L, null).step(34702808832442L) ^ 0xff86d0a9ddcL;
         long formatterKey = stringKey ^ 0x63ff07ecd534L;
         // Per-thread cipher cache with initial capacity 13.
         cipherCache = new HashMap<>(13);
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(stringKey >>> 56);

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(stringKey << (i << 3) >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[3];
         int count = 0;
         String packed = "";
         int length = packed.length();
         // The first chunk is 16 chars from offset 0. After it, offset is 16, the char there gives
         // the next length, and the next chunk starts at 17. The loop stops once offset reaches
         // the packed length.
         char chunkLength = 16;
         int offset = -1;

         // Each chunk is preceded by its length, except the first one
         while (true) {
            ++offset;
            // Each decrypted chunk is interned and stored, in order, as the next slot of
            // encrypted.
            String value = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            if ((offset += chunkLength) >= length) {
               break;
            }

            chunkLength = packed.charAt(offset);
         }

         encrypted = strings;
         decrypted = new String[3];
         formatter = new Cs2NakedCall(formatterKey);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }
}
