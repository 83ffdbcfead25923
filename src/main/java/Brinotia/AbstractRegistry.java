/*
 * Keeps a concurrent map from names to Resource objects that subclasses fill through their
 * constructors or register, and read through find, lookupEntry and all. Messages for the argument
 * checks are stored as DES-encrypted strings. The static block splits a combined string into
 * chunks and decrypts them into strings. decryptString later decrypts one indexed slot on demand,
 * using a key derived from the caller's long, and caches the text in strings2. Keyed methods XOR
 * their long argument with stringKey before deriving check keys and string keys, so callers must
 * pass the matching long.
 */
package Brinotia;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Concurrency(level = Mutability.SAFE)
public abstract class AbstractRegistry implements Catalog {
   /**
    * Every constructor assigns a ConcurrentHashMap here, so concurrent put and get calls need no
    * extra locking; null names or resources are rejected by ConcurrentHashMap itself.
    */
   private final Map<String, Resource> registry;
   /**
    * Computed once at class load; XORed with fixed constants and with callers' longs to form both
    * DES keys and the check keys passed to the validators.
    */
   private static final long stringKey = KeyDerivation.combine(-1465342414785718297L, -2082948117300039341L, null).step(183573320641050L);
   /**
    * Encrypted texts by slot index, assigned only after the static block has decrypted every
    * chunk.
    */
   private static final String[] strings;
   /**
    * Decrypted-text cache parallel to strings; a null slot means that slot has not been decrypted
    * yet.
    */
   private static final String[] strings2;
   /**
    * Maps a thread id to an array of cipher, key factory and IV, so each thread reuses its own
    * Cipher rather than sharing one.
    */
   private static final Map cipherCache = new HashMap(13);

   static {
      try {
         // The key for the bulk decryption comes from stringKey alone, so it is the same on every
         // load.
         long keyLong = stringKey ^ 0x3aeba22c2775L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // The long is unpacked big-endian: byte 0 holds the top 8 bits, and byte i holds bits
         // shifted left by 8*i and then down by 56. For example, 0x0102030405060708 gives the
         // bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (keyLong >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // There are five slots, filled in chunk order across both data blocks.
         String[] decrypted = new String[5];
         int index = 0;
         String encrypted = "";
         int length = ""
                 .length();
         // The first chunk is 40 chars long (the value of '('); each later chunk length is read
         // from the char just before that chunk.
         char chunkSize = '(';
         int pos = -1;

         // Each chunk is prefixed by its length; the second block of data follows once the first is used up
         chunks: while (true) {
            pos++;
            String chunk = encrypted.substring(pos, pos + chunkSize);
            int stage = -1;

            while (true) {
               String value = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               // Stage -1 handles chunks of the first block; once it runs out, encrypted, length
               // and pos are reset to the second block and stage 0 handles the rest, publishing
               // the results when that block ends.
               switch (stage) {
                  case 0:
                     decrypted[index++] = value;
                     if ((pos += chunkSize) < length) {
                        chunkSize = encrypted.charAt(pos);
                        break;
                     }
                     // strings is published only here, after every chunk is decrypted, with a
                     // cache array of the same five slots.
                     strings = decrypted;
                     strings2 = new String[5];
                     break chunks;
                  default:
                     decrypted[index++] = value;
                     if ((pos += chunkSize) < length) {
                        chunkSize = encrypted.charAt(pos);
                        continue chunks;
                     }
                     encrypted = "";
                     length = ""
                             .length();
                     // The second block's first chunk is 32 chars long, the value of a space.
                     chunkSize = ' ';
                     pos = -1;
                     break;
               }
               pos++;
               chunk = encrypted.substring(pos, pos + chunkSize);
               stage = 0;
            }
         }
      } catch (Throwable t) {
         // rethrow lets any checked exception escape unchanged, so a failure here fails class
         // initialization.
         throw rethrow(t);
      }
   }

   public AbstractRegistry() {
      // Starts empty with an initial capacity of 10; subclasses add entries through register.
      this.registry = new ConcurrentHashMap(10);
   }

   protected AbstractRegistry(short keyHigh, HashMap entries, short keyMid, int keyLow) {
      // Rejoins the key: keyHigh fills the top 16 bits, keyMid is shifted into bits 32 to 47 (the
      // <<48>>>16 drops its sign extension), and keyLow fills the low 32 bits unsigned. For
      // example, parts 1, 2 and 3 give 0x0001000200000003 before the XOR with stringKey.
      long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ stringKey;
      long checkKey = key ^ 0x6153f1bf14baL;
      // Text for the null check; the slot is chosen from 27227 and the key, so a wrong key picks a
      // wrong or out-of-range slot.
      String message = decryptString(27227, 0x116eb47166df73dcL ^ key);
      Object[] checkArgs = new Object[3];
      checkArgs[2] = message;
      checkArgs[1] = entries;
      checkArgs[0] = checkKey;
      // The argument array follows the layout used throughout this document: check key at 0,
      // checked value at 1, message at 2.
      Checks.checkNotNull(checkArgs);
      // Copies the map, so later changes to the passed HashMap do not reach the registry.
      this.registry = new ConcurrentHashMap(entries);
   }

   protected AbstractRegistry(long keyArg, Expirable... entries) {
      // The name key combines stringKey, the caller's long and a constant, and is passed to each
      // entry's getName.
      long nameKey = stringKey ^ keyArg ^ 0x57c7e56a3071L;
      int[] table = ArrayStateHolder.getTable();
      this.registry = new ConcurrentHashMap(entries.length);
      Expirable[] all = entries;
      int count = all.length;
      int index = 0;

      while(true) {
         if (index < count) {
            Expirable entry = all[index];
            // Entries are keyed by the name they report; when two share a name, the later put
            // replaces the earlier one.
            this.registry.put(entry.getName(new Object[]{nameKey}), entry);
            ++index;
            if (table == null) {
               continue;
            }
         }

         return;
      }
   }

   /**
    * Takes name, resource and key as positional arguments. Both the name and the resource are
    * validated before an insert, which silently replaces any existing mapping for that name.
    */
   @Deprecated
   public void register(Object[] args) {
      String name = (String) args[0];
      Resource resource = (Resource) args[1];
      long keyArg = (Long) args[2];
      long key = stringKey ^ keyArg;
      long checkKey = key ^ 0x4b576e8c3a7aL;
      // Each check message comes from its own slot, 17398 for the name and 23923 for the resource,
      // under the same key.
      String nameMessage = decryptString(17398, 0x5be7b7c9928ce80bL ^ key);
      Object[] nameCheck = new Object[3];
      nameCheck[2] = nameMessage;
      nameCheck[1] = name;
      nameCheck[0] = checkKey;
      Arguments.requireNonNull(nameCheck);
      String resourceMessage = decryptString(23923, 0x4b8ef62cdabaf68fL ^ key);
      Object[] resourceCheck = new Object[3];
      resourceCheck[2] = resourceMessage;
      resourceCheck[1] = resource;
      resourceCheck[0] = checkKey;
      Arguments.requireNonNull(resourceCheck);
      this.registry.put(name, resource);
   }

   /**
    * A plain lookup that returns null for an unknown name; args[0] must be a String.
    */
   protected Resource find(Object[] args) {
      String name = (String) args[0];
      return this.registry.get(name);
   }

   /**
    * Takes name and key as positional arguments. The lookup result is passed to Checks.checkState
    * as a boolean, with a message that wraps the name between two decrypted fragments, and is then
    * returned.
    */
   protected Resource lookupEntry(Object[] args) {
      String name = (String) args[0];
      long keyArg = (Long) args[1];
      long key = stringKey ^ keyArg;
      long checkKey = key ^ 0x5192bbac2827L;
      Resource found = this.find(new Object[]{name});
      // The message is built on every call, even when the entry exists; after the first call both
      // fragments come from the strings2 cache.
      String message = decryptString(29817, 0x7516ac309ce6946dL ^ key) + name + decryptString(8366, 0x70b841ff2e9b40bfL ^ key);
      Object[] checkArgs = new Object[3];
      checkArgs[2] = message;
      checkArgs[1] = checkKey;
      checkArgs[0] = found != null;
      Checks.checkState(checkArgs);
      return found;
   }

   protected Collection all(Object[] args) {
      // Returns the map's live values view, so later register calls show up in it; args is not
      // read.
      return this.registry.values();
   }

   private static RuntimeException passThrough(RuntimeException e) {
      return e;
   }

   /**
    * Decodes bytes as UTF-8-style sequences. Leads below 192 become a single char, leads from 192
    * to 223 take one continuation byte, and higher leads take two. For example, C3 A9 gives
    * (0x03<<6)|0x29 = 0xE9, and E2 82 AC gives 0x2000|0x80|0x2C = 0x20AC.
    */
   private static String decode(byte[] bytes) {
      int count = 0;
      int length = bytes.length;
      char[] chars = new char[length];

      for (int pos = 0; pos < length; pos++) {
         int lead;
         if ((lead = 0xff & bytes[pos]) < 192) {
            chars[count++] = (char) lead;
         } else if (lead < 224) {
            char high = (char) ((char) (lead & 0x1f) << 6);
            pos++;
            chars[count++] = (char) (high | (char) (bytes[pos] & 0x3f));
         } else if (pos < length - 2) {
            char high = (char) ((char) (lead & 0xf) << 12);
            pos++;
            char mid = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
            pos++;
            chars[count++] = (char) (mid | (char) (bytes[pos] & 0x3f));
         }
      }

      // count can be smaller than the byte length, because multi-byte sequences yield a single
      // char.
      return new String(chars, 0, count);
   }

   // Decrypts the string in the slot chosen by index and key, caching the result
   private static String decryptString(int index, long keyLong) {
      try {
         // The slot is index XOR the low 15 bits of keyLong XOR 31687, so only the matching key
         // lands inside the five slots.
         index = (int) (index ^ (keyLong & 0x7FFF));
         index ^= 31687;

         // Decryption happens only on the first request for a slot; later calls return the cached
         // text.
         if (strings2[index] == null) {
            Object cipherEntry;
            long threadId;
            try {
               // Cipher objects are cached per thread because a Cipher instance holds mutable
               // state and is not meant to be shared between threads.
               threadId = Thread.currentThread().getId();
               cipherEntry = cipherCache.get(Long.valueOf(threadId));

               if (cipherEntry == null) {
                  cipherEntry = new Object[3];

                  Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                  IvParameterSpec iv = new IvParameterSpec(new byte[8]);

                  ((Object[]) cipherEntry)[0] = cipher;
                  ((Object[]) cipherEntry)[1] = keyFactory;
                  ((Object[]) cipherEntry)[2] = iv;

                  cipherCache.put(Long.valueOf(threadId), cipherEntry);
               }
            } catch (Exception e) {
               // Failing to obtain the DES cipher or key factory is wrapped in a RuntimeException
               // carrying the cause.
               throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/d8", e);
            }

            // The variable now holds the string key, which is unpacked into eight big-endian bytes
            // as in the static block.
            threadId = keyLong;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (threadId >>> 56);

            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) ((threadId << (i * 8)) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey originalSecretKey = ((SecretKeyFactory) ((Object[]) cipherEntry)[1]).generateSecret(keySpec);
            ((Cipher) ((Object[]) cipherEntry)[0]).init(Cipher.DECRYPT_MODE, originalSecretKey, (IvParameterSpec) ((Object[]) cipherEntry)[2]);

            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the stored chars
            // turn back into the encrypted bytes.
            byte[] encryptedData = strings[index].getBytes("ISO-8859-1");
            strings2[index] = decode(((Cipher) ((Object[]) cipherEntry)[0]).doFinal(encryptedData));
         }

         return strings2[index];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The unchecked cast to T lets a checked Throwable be thrown without a throws clause; the
    * RuntimeException return type lets callers write throw rethrow(t), though nothing is ever
    * returned.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
