/*
 * Decrypts DES-encoded strings on demand and builds short strings from them. Class initialization
 * decrypts the packed data into encryptedStrings with a key taken from the class key. decrypt then
 * decrypts one entry again with a caller-supplied key, caches the result by slot and reuses a
 * cipher set stored per thread id. appendEncoded and randomString draw characters from decrypted
 * strings.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds DES-encrypted strings and decrypts them on demand, keeping one
 * cipher set per thread.
 */
class StringCrypt {

  private static final long key
      = BitShuffleKey.combine(-6961480203472400236L, 8980729627235126829L, null).finalKey(274190093373484L);

  /**
   * Must be initialized before cache and constant, because both read it during class
   * initialization.
   */
  private static final String[] encryptedStrings = loadEncoded();

  private static final String[] cache = new String[encryptedStrings.length];
  /**
   * Maps a thread id to a Cipher, a SecretKeyFactory and an all-zero IV created for that thread.
   */
  private static final Map threadCache = new HashMap(13);

  static final String constant
      = decrypt(30660, 0x30e30b9e58fab73aL ^ key ^ 0x1dc5fbb16001L);

  private static String[] loadEncoded() {
    try {
      long seed = key ^ 0x1dc5fbb16001L;
      Cipher ciph = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory skeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seed >>> (7 * 8));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((seed << (8 * i)) >>> (7 * 8));
      }
      ciph.init(Cipher.DECRYPT_MODE, skeyFactory.
          generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] encryptedStrings = new String[3];
      int count = 0;
      String vals = "";
      int length = ""
          .length();
      // The first chunk's length is the constant 'p' (112). j starts at -1 so the increment lands
      // on 0, and on later passes the same increment steps past the length character read at the
      // loop end.
      char chunkLength = 'p';
      int j = -1;
      // each chunk is prefixed by its length character
      while (true) {
        j++;
        encryptedStrings[count++] = decodeUtf8(ciph.doFinal(vals.substring(j, j + chunkLength).
            getBytes("ISO-8859-1"))).intern();
        if ((j += chunkLength) >= length) {
          break;
        }
        chunkLength = vals.charAt(j);
      }
      return encryptedStrings;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  static void appendEncoded(Object[] args) {
    long callKey = (Long) args[0];
    int first = (Integer) args[1];
    int second = (Integer) args[2];
    int third = (Integer) args[3];
    int blocks = (Integer) args[4];
    StringBuilder builder = (StringBuilder) args[5];
    long seed = key ^ callKey;
    int flags = ControlFlags.current();
    // Packs the low byte of each argument into 24 bits. For first=0, second=0, third=5 the word is
    // 5, so index 5 of the decrypted alphabet is appended first and index 0 next.
    int int24Word = first << 16 & 0xFFFFFF | second << 8 & 0xFFFF | third & 0xFF;
    // the loop exit depends on the runtime flags and on the sign of the key
    while (true) {
      boolean exhausted;
      if (blocks-- > 0) {
        builder.append(decrypt(2788, 0x7e0a9a8aac79908L ^ seed).charAt(int24Word & 0x3F));
        int24Word >>= 6;
        exhausted = false;
      } else {
        exhausted = true;
      }
      while (true) {
        if (exhausted) {
          if (seed > 0L) {
            return;
          }
          exhausted = false;
          continue;
        }
        // With non-zero flags each pass appends one character until blocks runs out. With zero
        // flags and a positive seed it returns after the first character.
        if (flags != 0) {
          break;
        }
        exhausted = true;
      }
    }
  }

  static String randomString(Object[] args) {
    final int length = (Integer) args[0];
    final long callKey = (Long) args[1];
    long seed = callKey ^ key;
    int flags = ControlFlags.current();
    StringBuilder builder = new StringBuilder();
    int i = 1;
    outer:
    while (true) {
      if (i <= length) {
        do {
          // For a non-negative seed and non-zero flags, i counts up to length, so length 3 yields
          // three characters. Zero flags stop after one character, and a length below 1 yields an
          // empty string.
          if (seed >= 0L) {
            builder.append(decrypt(20636, 0x18fa08b198a4b330L ^ seed)
                .charAt(new Random().nextInt(decrypt(2788, 0x7e0f30d8801e949L ^ seed).length())));
            if (flags == 0) {
              break outer;
            }
            i++;
          }
          if (flags != 0) {
            continue outer;
          }
        } while (seed < 0L);
      }
      break;
    }
    return builder.toString();
  }

  private static String decodeUtf8(byte[] c) {
    int k = 0;
    int length = c.length;
    char[] utf16 = new char[length];
    for (int j = 0; j < length; j++) {
      int b = 0xff & c[j];
      // Bytes below 0xC0 become one char each, and 0xC0 to 0xDF start a two-byte sequence. Higher
      // bytes start a three-byte sequence only when two more bytes follow; otherwise the byte is
      // dropped. For example, C3 A9 becomes U+00E9.
      if (b < 0xc0) {
        utf16[k++] = (char) b;
      } else if (b < 0xe0) {
        char high = (char) ((char) (b & 0x1F) << 6);
        j++;
        utf16[k++] = (char) (high | (char) (c[j] & 0x3f));
      } else if (j < length - 2) {
        char high = (char) ((char) (b & 0xf) << 12);
        j++;
        char mid = (char) (high | (char) (c[j] & 0x3f) << 6);
        j++;
        utf16[k++] = (char) (mid | (char) (c[j] & 0x3f));
      }
    }
    return new String(utf16, 0, k);
  }

  private static String decrypt(int id, long desKey) {
    try {
      // The slot depends only on id and the low 15 bits of desKey. Once filled, it is returned for
      // any later key that selects the same slot.
      int index = id ^ (int) (desKey & 0x7fffL) ^ 0x60b3;
      if (cache[index] == null) {
        Object[] cipherData;
        try {
          // ciphers are kept per thread
          Long threadId = Thread.currentThread().getId();
          cipherData = (Object[]) threadCache.get(threadId);
          if (cipherData == null) {
            cipherData = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"),
                SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
            threadCache.put(threadId, cipherData);
          }
        } catch (Exception ex) {
          throw new RuntimeException("Brinotia/mR", ex);
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (desKey >>> (7 * 8));
        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte) ((desKey << (8 * i)) >>> (7 * 8));
        }
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) cipherData[1]).generateSecret(keySpec);
        ((Cipher) cipherData[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherData[2]);
        // Second layer: the entry decrypted at class load is turned back into bytes via ISO-8859-1
        // and decrypted with this call's key.
        byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
        cache[index] = decodeUtf8(((Cipher) cipherData[0]).doFinal(encrypted));
      }
      return cache[index];
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Rethrows any throwable, checked ones included, without declaring it. The RuntimeException
   * return type only lets callers write throw sneakyThrow(e).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
