/*
 * Holds a lowercased code, a level, a suffix and an active flag, and toString renders them as a
 * bracketed label. The constructor checks each argument through Checks, with messages fetched by
 * decrypt, then sets the fields based on whether EnvironmentInfo holds a token. decrypt reads the
 * table that the static initializer fills and caches each entry it decrypts in decoded. All
 * decryption is DES in CBC mode with a zero IV, keyed from a long split into eight big-endian
 * bytes.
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

@Immutability(value = Mutability.IMMUTABLE)
public final class Invoker3 {
   private final String code;
   private final int level;
   private final String suffix;
   private final boolean active;
   private static final long KEY = KeyDerivation.combine(-1833550884191658490L, 3069831948714804879L, null).step(185245580470903L);
   private static final String[] strings;
   private static final String[] decoded;
   /**
    * Maps a thread id to an array of that thread's Cipher, SecretKeyFactory and zero IV, which
    * decrypt creates on first use and then reuses.
    */
   private static final Map ciphersByThread = new HashMap<>(13);

   // Decrypts the packed string table chunk by chunk
   static {
      try {
         long keyBits = KEY ^ 0x250ee6cbab52L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Byte i takes bits 63-8i down to 56-8i of the long, by shifting left 8i and then right
         // 56, so the most significant byte comes first.
         keyBytes[0] = (byte) (keyBits >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] values = new String[4];
         int count = 0;
         String packed = "";
         int length = ""
               .length();
         char chunkLength = ' ';
         int offset = -1;
         // Each chunk is preceded by a char giving its length, and the first chunk of each packed
         // run has a preset length. The default stage reads the first run, then switches to the
         // second run with stage 0. Stage 0 publishes the results when that run ends.
         outer: while (true) {
            offset++;
            // offset has just been moved past the length char, so the chunk is the chunkLength
            // chars that follow it.
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
               // ISO-8859-1 turns each char back into one byte of ciphertext before it is
               // decrypted, decoded and interned.
               String value = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch (stage) {
                  case 0:
                     values[count++] = value;
                     if ((offset += chunkLength) < length) {
                        chunkLength = packed.charAt(offset);
                        break;
                     }
                     // The arrays are published only after the second run is consumed, and decoded
                     // gets the same size so decrypt can cache by the same index.
                     strings = values;
                     decoded = new String[4];
                     break outer;
                  default:
                     values[count++] = value;
                     if ((offset += chunkLength) < length) {
                        chunkLength = packed.charAt(offset);
                        continue outer;
                     }
                     packed = "";
                     length = ""
                           .length();
                     chunkLength = '\u0010';
                     offset = -1;
                     break;
               }
               offset++;
               chunk = packed.substring(offset, offset + chunkLength);
               stage = 0;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original failure unwrapped, checked or not, so class initialization fails
         // with that exception.
         throw sneakyThrow(thrown);
      }
   }

   public Invoker3(String code, int level, String suffix, long key, boolean active) {
      // Every check key and message key below is derived from KEY xor the caller's key.
      long mixed = KEY ^ key;
      long suffixCheckKey = mixed ^ 0x7c5712128f4aL;
      long codeCheckKey = mixed ^ 0x1a64b5536045L;
      long blankKey = mixed ^ 0x383cdbcebd12L;
      long levelCheckKey = mixed ^ 0xd4686b3fd15L;
      String token = EnvironmentInfo.getValue();
      String codeMessage = decrypt(31499, 0x22cb28e34022f31dL ^ mixed);
      Checks.validateString(new Object[]{code, codeMessage, codeCheckKey});
      String levelMessage = decrypt(22643, 0x17030779b4b35064L ^ mixed);
      Checks.validateInt(new Object[]{level, levelCheckKey, levelMessage});
      String suffixMessage = decrypt(1351, 0x7d55bdb398208d53L ^ mixed);
      Checks.validateText(new Object[]{suffixCheckKey, suffix, suffixMessage});
      // Locale.ROOT keeps the lowercasing independent of the default locale. Under a Turkish
      // locale, for example, "I" would otherwise become a dotless i.
      this.code = code.toLowerCase(Locale.ROOT);

      try {
         if (token == null) {
            // without a token the level keeps its default
            this.level = 0;
            this.suffix = "";
            this.active = active;
         } else {
            this.level = level;
            // A blank suffix becomes empty and active is kept as given. A non-blank suffix is
            // stored, and active then also requires mixed to be positive.
            if (TextUtil.isBlank(new Object[]{blankKey, suffix})) {
               this.suffix = "";
               this.active = active;
            } else {
               this.suffix = suffix;
               this.active = mixed > 0L && active;
            }
         }
      } catch (RuntimeException e) {
         throw unwrap(e);
      }

      try {
         // Runs after all fields are assigned: a positive mixed with the ArgBuffer flag clear sets
         // the environment token to the empty string.
         if (mixed > 0L && !ArgBuffer.getFlag()) {
            EnvironmentInfo.setValue("");
         }
      } catch (RuntimeException e) {
         throw unwrap(e);
      }
   }

   public String getCode(Object[] args) {
      return this.code;
   }

   public String getSuffix(Object[] args) {
      return this.suffix;
   }

   public int getLevel(Object[] args) {
      return this.level;
   }

   public boolean isActive(Object[] args) {
      return this.active;
   }

   @Override
   public String toString() {
      // With no token the result is just "[". With a token it is an optional decrypted prefix when
      // active, then code:level, the suffix and "]". For example, an inactive instance with code
      // "abc", level 3 and suffix "x" gives "[abc:3x]".
      long key = KEY ^ 0x7c3255744fbeL;
      String token = EnvironmentInfo.getValue();
      StringBuilder builder = new StringBuilder();
      builder.append('[');
      String result;
      boolean flag;

      try {
         if (token != null) {
            if (this.active) {
               builder.append(decrypt(18105, 0x740c5ce6385a1050L ^ key));
            }
            builder.append(this.code)
               .append(':')
               .append(Integer.toString(this.level))
               .append(this.suffix)
               .append(']');
         }

         result = builder.toString();
         if (token != null) {
            return result;
         }
         // On the tokenless path the ArgBuffer flag is read and written back unchanged before the
         // result is returned.
         flag = ArgBuffer.getFlag();
      } catch (RuntimeException e) {
         throw unwrap(e);
      }

      ArgBuffer.setFlag(flag);
      return result;
   }

   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   /**
    * Decodes modified UTF-8. Bytes below 192 map straight to a char, 192–223 lead a two-byte pair,
    * and higher bytes lead a three-byte sequence, which is dropped if it starts too near the end.
    * For example, 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      int count = 0;
      int length = bytes.length;
      char[] chars = new char[length];

      for (int i = 0; i < length; i++) {
         int first = 0xff & bytes[i];
         if (first < 192) {
            chars[count++] = (char) first;
         } else if (first < 224) {
            char high = (char) ((char) (first & 0x1f) << 6);
            i++;
            chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
         } else if (i < length - 2) {
            char high = (char) ((char) (first & 0xf) << 12);
            i++;
            char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
            i++;
            chars[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
         }
      }

      return new String(chars, 0, count);
   }

   private static String decrypt(int id, long key) {
      try {
         // The table index comes from id xor the low 15 bits of key xor a constant, and the same
         // key then becomes this entry's DES key.
         int index = id ^ (int) (key & 0x7fffL) ^ 0x6d1c;
         // An entry is decrypted on its first request and then served from decoded.
         if (decoded[index] == null) {
            Object[] cipherState;
            try {
               Long threadId = Thread.currentThread().getId();
               cipherState = (Object[]) ciphersByThread.get(threadId);
               if (cipherState == null) {
                  cipherState = new Object[]{
                     Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])
                  };
                  ciphersByThread.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("Brinotia/kf", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
            ((Cipher) cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherState[2]);
            // Each char below 256 becomes exactly one byte, which restores the stored ciphertext.
            byte[] encrypted = strings[index].getBytes("ISO-8859-1");
            decoded[index] = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(encrypted));
         }

         return decoded[index];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
