/*
 * Maps a name to a Connection by matching it, ignoring case, against four name tables. The table
 * that matches decides whether a LazyEndpoint or an AlternateEndpoint is built, and an unmatched
 * name raises ResolveException. All text is held as DES/CBC ciphertext: the static initializer
 * fills the ciphertext table with a key derived from SEED, and decrypt turns single entries into
 * plain text on demand and caches them. Each long key received through args is XORed with
 * per-purpose constants, giving separate keys for matching, endpoints and messages.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@MutabilityPolicy(Mutability.IMMUTABLE)
public class EncryptedTextResolver implements ResultProvider {
   public static final EncryptedTextResolver INSTANCE;
   private static final String[] PRIMARY_NAMES;
   private static final String[] SECONDARY_NAMES;
   private static final String[] TERTIARY_NAMES;
   private static final String[] QUATERNARY_NAMES;
   private static final long SEED = BitShuffleKey.combine(-3439671188566464651L, -7904046044622789615L, null).step(270481314748938L);
   private static final String[] ENCRYPTED;
   private static final String[] CACHE;
   /**
    * Per-thread cipher state, keyed by thread id. Each value holds a Cipher, a SecretKeyFactory
    * and a zero IV, and decrypt creates it the first time a thread needs it.
    */
   private static final Map CIPHERS;

   static {
      try {
         long key = SEED ^ 0x68cb1559dbf5L;
         CIPHERS = new HashMap<>(13);
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // The long is split big-endian into the eight key bytes, so 0x0102030405060708 becomes
         // 01, 02, …, 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         String[] encrypted = new String[12];
         int count = 0;
         String blob = "";
         int blobLength = "".length();
         char chunkLength = '(';
         int offset = -1;
         boolean secondBlob = false;

         // each chunk is prefixed by its length; the first blob is followed by a second one
         while(true) {
            // The offset starts at -1 and is advanced before each read, which skips the length
            // character in front of every chunk after the first.
            ++offset;
            String chunk = blob.substring(offset, offset + chunkLength);
            encrypted[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
            if((offset += chunkLength) < blobLength) {
               chunkLength = blob.charAt(offset);
               continue;
            }

            if(secondBlob) {
               break;
            }

            blob = "";
            blobLength = "".length();
            chunkLength = '\u0010';
            offset = -1;
            secondBlob = true;
         }

         ENCRYPTED = encrypted;
         CACHE = new String[12];
         INSTANCE = new EncryptedTextResolver();
         // These tables are filled only after ENCRYPTED and CACHE are assigned, because decrypt
         // reads both.
         PRIMARY_NAMES = new String[]{decrypt(19377, 0x37c891bc6ac993e5L ^ key)};
         SECONDARY_NAMES = new String[]{decrypt(11323, 0x41e73622d7967466L ^ key), decrypt(8889, 0x4c9c437b65f3fae7L ^ key)};
         TERTIARY_NAMES = new String[]{decrypt(10321, 0x103efe5cd03bf003L ^ key), decrypt(2193, 0x7103944c33fbd0cdL ^ key),
               decrypt(15702, 0x66a0dfb09d87e506L ^ key), decrypt(29591, 0x170e5a83f221abc0L ^ key),
               decrypt(13791, 0x58a0957e33f7ed8cL ^ key)};
         QUATERNARY_NAMES = new String[]{decrypt(18557, 0x5dfcc1b9b9c4902cL ^ key)};
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns true when a candidate equals name ignoring case. Comparison runs only when key XOR
    * SEED is positive, and a null snapshot ends the search with false.
    */
   private static boolean matches(String[] names, String name, long key) {
      long check = key ^ SEED;
      DecodeException[] markers = StackUtil.snapshot();
      int length = names.length;
      int index = 0;

      while(index < length) {
         String candidate = names[index];
         if(check > 0L) {
            if(markers == null) {
               break;
            }

            if(candidate.equalsIgnoreCase(name)) {
               return true;
            }

            ++index;
         }

         if(markers == null) {
            break;
         }
      }

      return false;
   }

   /**
    * args[0] must be a Cursor2 and args[1] a Long. The cursor is null-checked first. Its name is
    * then tried against the primary, secondary, tertiary and quaternary tables in that order: the
    * first and third give a LazyEndpoint, the second and fourth an AlternateEndpoint.
    */
   @Override
   public Connection fetchPrimary(Object[] args) throws ResolveException {
      Cursor2 cursor = (Cursor2)args[0];
      long key = (Long)args[1];
      long checkKey = key ^ 0x7db1e6c6657fL;
      long lazyKey = key ^ 0x7e05d980598fL;
      long alternateKey = key ^ 0x70bea8e8965eL;
      long matchKey = key ^ 0x2d6d75cf57e3L;
      DecodeException[] markers = StackUtil.snapshot();
      String argumentName = decrypt(5639, 0x1923a7e144a3c582L ^ key);
      Object[] checkArgs = new Object[]{checkKey, cursor, argumentName};
      EncryptedStrings.requireNonNull(checkArgs);
      String name = cursor.getName(new Object[0]);
      boolean matched = matches(PRIMARY_NAMES, name, matchKey);
      if(markers != null) {
         if(matched) {
            return new LazyEndpoint(lazyKey, cursor);
         }

         matched = matches(SECONDARY_NAMES, name, matchKey);
         // When key is not positive, the tertiary table is skipped and a secondary match reaches
         // the LazyEndpoint branch below.
         if(key > 0L) {
            if(matched) {
               return new AlternateEndpoint(cursor, alternateKey);
            }

            matched = matches(TERTIARY_NAMES, name, matchKey);
         }

         if(matched) {
            return new LazyEndpoint(lazyKey, cursor);
         }

         matched = matches(QUATERNARY_NAMES, name, matchKey);
      }

      // With a null snapshot only the primary table has been tried, and a match there is returned
      // here as an AlternateEndpoint.
      if(matched) {
         return new AlternateEndpoint(cursor, alternateKey);
      }

      throw new ResolveException(name + decrypt(18093, 0x7fc15084c8849522L ^ key));
   }

   /**
    * Same table order as fetchPrimary, but it takes the key, name and value directly, with no null
    * check.
    */
   @Override
   public Connection fetchSecondary(Object[] args) throws ResolveException {
      long key = (Long)args[0];
      String name = (String)args[1];
      String value = (String)args[2];
      long lazyKey = key ^ 0x4999487d1b7fL;
      long packed = key ^ 0x1548d0426378L;
      // For the AlternateEndpoint, packed is split into its top 32 bits and two 16-bit fields; for
      // example, 0x0000000A00030004 gives high 10, middle 3 and low 4.
      int high = (int)(packed >>> 32);
      int middle = (int)(packed << 32 >>> 48);
      int low = (int)(packed << 48 >>> 48);
      long matchKey = key ^ 0x4a3dd51b761fL;
      DecodeException[] markers = StackUtil.snapshot();
      boolean matched = matches(PRIMARY_NAMES, name, matchKey);
      if(markers != null) {
         if(matched) {
            return new LazyEndpoint(lazyKey, name, value);
         }

         matched = matches(SECONDARY_NAMES, name, matchKey);
         if(key >= 0L) {
            if(matched) {
               return new AlternateEndpoint(high, name, value, (char)middle, (char)low);
            }

            matched = matches(TERTIARY_NAMES, name, matchKey);
         }

         if(matched) {
            return new LazyEndpoint(lazyKey, name, value);
         }

         matched = matches(QUATERNARY_NAMES, name, matchKey);
      }

      if(matched) {
         return new AlternateEndpoint(high, name, value, (char)middle, (char)low);
      }

      throw new ResolveException(name + decrypt(13273, 0x428fc26dd85c1a3L ^ key));
   }

   private static Exception unwrap(Exception exception) {
      return exception;
   }

   /**
    * Decodes one-, two- and three-byte sequences in the style of modified UTF-8. For example, 0xC3
    * 0xA9 gives (3 << 6) | 0x29 = 0xE9, and 0xE2 0x82 0xAC gives 0x20AC. A three-byte lead byte
    * with fewer than two bytes after it is dropped.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      int length = bytes.length;
      int count = 0;
      char[] chars = new char[length];

      for(int index = 0; index < length; ++index) {
         int value = 0xff & bytes[index];
         if(value < 192) {
            chars[count++] = (char)value;
         } else if(value < 224) {
            index += 1;
            chars[count++] = (char)((value & 31) << 6 | bytes[index] & 63);
         } else if(index < length - 2) {
            index += 1;
            char partial = (char)((value & 15) << 12 | (bytes[index] & 63) << 6);
            index += 1;
            chars[count++] = (char)(partial | bytes[index] & 63);
         }
      }

      return new String(chars, 0, count);
   }

   /**
    * Returns one ENCRYPTED entry as plain text. On first use it decrypts the entry with an
    * eight-byte key taken big-endian from key, and it caches the result in CACHE so later calls
    * skip the cipher.
    */
   private static String decrypt(int id, long key) {
      try {
         // The slot is id XORed with the low 15 bits of key and a constant, so only a matching id
         // and key pair lands inside the twelve-entry tables.
         int index = id ^ (int)(key & 0x7fffL) ^ 0x5cba;
         if(CACHE[index] == null) {
            Object[] state;
            try {
               // A Cipher keeps state between init and doFinal, so each thread uses its own set,
               // looked up by thread id.
               Long threadId = Thread.currentThread().getId();
               state = (Object[])CIPHERS.get(threadId);
               if(state == null) {
                  state = new Object[3];
                  state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  state[1] = SecretKeyFactory.getInstance("DES");
                  state[2] = new IvParameterSpec(new byte[8]);
                  CIPHERS.put(threadId, state);
               }
            } catch (Exception e) {
               throw new RuntimeException("Brinotia/dk", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)state[1]).generateSecret(spec);
            ((Cipher)state[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)state[2]);
            byte[] encryptedBytes = ENCRYPTED[index].getBytes("ISO-8859-1");
            CACHE[index] = decodeModifiedUtf8(((Cipher)state[0]).doFinal(encryptedBytes));
         }

         return CACHE[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to T is erased, so the throwable leaves unchanged whether it is checked or not. The
    * return type only lets callers write throw rethrow(t).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
