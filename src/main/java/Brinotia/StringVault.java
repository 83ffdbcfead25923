/*
 * Assembles a chain of seven named handlers whose names are decrypted on demand from a
 * DES-encrypted string table. The static initializer decrypts the table parts into enc.
 * decryptString picks a slot from a per-call key, decrypts that entry once with a DES key built
 * from the same key, and keeps the result in cache. The public entry points XOR their caller's
 * long with SEED and fixed constants, fetch a Context if needed, and delegate to buildChain, which
 * registers the entries. SEED and pool are declared before the static block, so they are set when
 * it runs.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

// Builds the handler chain whose entries are registered under encrypted names.
public final class StringVault {

  private StringVault() {}

  // Mixed into every call key before it is used.
  private static final long SEED = KeyDerivation.create(-2772497929655890420L, 2409881718246105900L, null).derive(105152250503218L);

  // Encrypted strings, filled in the static initializer.
  private static final String[] enc;

  // Decrypted strings, filled on first use.
  private static final String[] cache;

  // Per-thread cipher state, keyed by thread id.
  private static final Map pool = new HashMap<>(13);

  static {
    try {
      // The table key is SEED XORed with a constant, and its eight bytes, most significant first,
      // become the DES key.
      long nonce = SEED ^ 0x4772651eb34fL;
      var cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      var keyFact = SecretKeyFactory.getInstance("DES");
      var keyBytes = new byte[8];
      keyBytes[0] = (byte) (nonce >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i*8 and then unsigned right by 56 isolates byte i; for
        // 0x0123456789ABCDEF and i = 1 that gives 0x23.
        keyBytes[i] = (byte) (nonce << i * 8 >>> 56);
      }
      // doFinal returns the cipher to its initialized state, so this single init serves every
      // part.
      cipher.init(Cipher.DECRYPT_MODE, keyFact.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      var parts = new String[7];
      int count = 0;
      String blob = "";
      int length = ""
          .length();
      // Each encrypted part is preceded by a character holding its length.
      char partLength = ' ';
      int pos = -1;
      // Parts come from two segments: while stage is -1 they are read from the first blob; when it
      // ends, blob and length are reloaded, partLength is reset and stage becomes 0, and the inner
      // loop reads the rest until the second segment ends.
      outer:
      while (true) {
        pos++;
        String part = blob.substring(pos, pos + partLength);
        int stage = -1;
        while (true) {
          // ISO-8859-1 maps each char 0–255 to one byte, giving back the ciphertext bytes; intern
          // shares equal strings.
          String field = StringVault.decodeModifiedUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
          switch (stage) {
            case 0:
              parts[count++] = field;
              // pos now sits on the next length character; if it is still inside the segment, that
              // char becomes the next part's length.
              if ((pos += partLength) < length) {
                partLength = blob.charAt(pos);
                break;
              }
              enc = parts;
              cache = new String[7];
              break outer;
            default:
              parts[count++] = field;
              if ((pos += partLength) < length) {
                partLength = blob.charAt(pos);
                continue outer;
              }
              blob = "";
              length = ""
                  .length();
              // The second segment starts with a fixed part length rather than a length character.
              partLength = '\u0018';
              pos = -1;
              break;
          }
          // Steps from the length character, or from -1 at a segment start, to the first character
          // of the part.
          pos++;
          part = blob.substring(pos, pos + partLength);
          stage = 0;
        }
      }
    } catch (Throwable t) {
      // rethrow never returns; writing throw tells the compiler the block ends here.
      throw rethrow(t);
    }
  }

  /**
   * Expects a Context and a Long. All entries share entryKey. The first three share one
   * ContextHandler, the fourth and fifth get relaxed and strict ModeHandlers, and the last two get
   * new BasicHandler and DefaultHandler instances, in this order.
   */
  public static ChainBuilder buildChain(Object[] args) {
    Context context = (Context) args[0];
    long callKey = (Long) args[1];
    long key = SEED ^ callKey;
    long entryKey = key ^ 0x69a0720bd440L;
    long modeKey = key ^ 0xe0055f53058L;
    ContextHandler contextHandler = new ContextHandler(context, key ^ 0x26176acc7e39L);
    ModeHandler relaxed = new ModeHandler(Mode.RELAXED, modeKey, context);
    ModeHandler strict = new ModeHandler(Mode.STRICT, modeKey, context);
    ChainBuilder start = ChainBuilder.create(new Object[0]);
    // Each name's key mixes its own constant with key, so another callKey gives a different slot
    // and DES key.
    String first = decryptString(311, 0x372d4a87c059930cL ^ key);
    ChainBuilder withFirst = start.with(new Object[] { first, entryKey, contextHandler });
    String second = decryptString(22323, 0x5288f078b7d8c50cL ^ key);
    ChainBuilder withSecond = withFirst.with(new Object[] { second, entryKey, contextHandler });
    String third = decryptString(20493, 0x68e33160102a4231L ^ key);
    ChainBuilder withThird = withSecond.with(new Object[] { third, entryKey, contextHandler });
    String fourth = decryptString(25292, 0xb29864fec2bf0f4L ^ key);
    ChainBuilder withFourth = withThird.with(new Object[] { fourth, entryKey, relaxed });
    String fifth = decryptString(30814, 0x15becc8f73316a63L ^ key);
    ChainBuilder withFifth = withFourth.with(new Object[] { fifth, entryKey, strict });
    String sixth = decryptString(9649, 0xdc959abf0b2378fL ^ key);
    BasicHandler basicHandler = new BasicHandler();
    ChainBuilder withSixth = withFifth.with(new Object[] { sixth, entryKey, basicHandler });
    String seventh = decryptString(20005, 0xb8a7e7a5d5cdc1cL ^ key);
    DefaultHandler defaultHandler = new DefaultHandler();
    return withSixth.with(new Object[] { seventh, entryKey, defaultHandler });
  }

  public static ChainBuilder startChain(Object[] args) {
    long callKey = (Long) args[0];
    long key = SEED ^ callKey;
    // buildChain XORs SEED in again, so it cancels and buildChain works with callKey ^
    // 0x41def2f566be.
    long chainKey = key ^ 0x41def2f566beL;
    Context context = ContextProvider.get(new Object[] { key ^ 0x5c443f2e8b2dL });
    return StringVault.buildChain(new Object[] { context, chainKey });
  }

  public static Chain openSession(Object[] args) {
    long callKey = (Long) args[0];
    long key = SEED ^ callKey;
    long sessionKey = key ^ 0x2c90bee3784L;
    Context context = ContextProvider.get(new Object[] { key ^ 0x5e5c3d24a99fL });
    return StringVault.openSessionWith(new Object[] { context, sessionKey });
  }

  public static Chain openSessionWith(Object[] args) {
    Context context = (Context) args[0];
    long callKey = (Long) args[1];
    long key = SEED ^ callKey ^ 0x72f865e4b87fL;
    // build turns the finished builder into a Chain.
    return StringVault.buildChain(new Object[] { context, key }).build(new Object[0]);
  }

  // Decodes modified UTF-8 bytes to a string.
  private static String decodeModifiedUtf8(byte[] raw) {
    int n = raw.length;
    char[] chars = new char[n];
    int k = 0;

    for (int i = 0; i < n; i++) {
      // Masking turns the signed byte into 0–255.
      int b = 255 & raw[i];
      // Bytes below 192 become one char. 0xC0–0xDF lead a two-byte sequence: 0xC3 0xA9 gives
      // (3<<6)|41 = 233.
      if (b < 192) {
        chars[k++] = ((char) b);
      } else if (b < 224) {
        char high = (char) (((char) (b & 31)) << 6);
        chars[k++] = ((char) (high | ((char) (raw[++i] & 63))));
      } else if (i < n - 2) {
        char high = (char) (((char) (b & 15)) << 12);
        char mid = (char) (((char) (raw[++i] & 63)) << 6);
        chars[k++] = ((char) (high | mid | ((char) (raw[++i] & 63))));
      }
    }

    return new String(chars, 0, k);
  }

  // Decrypts the string in the given slot; the DES key is taken from the call key.
  private static String decryptString(int index, long callKey) {
    try {
      // The slot is the low 15 bits of callKey XORed with index and a constant.
      int slot = ((int) (callKey & 32767L) ^ (index ^ 8279));

      // Each slot is decrypted once, and later calls return the cached string.
      if (StringVault.cache[slot] == null) {
        Object[] state;

        try {
          Long currentThread = Thread.currentThread().getId();
          state = (Object[]) StringVault.pool.get(currentThread);
          // Each thread creates its own cipher, factory and IV on first use, because a Cipher
          // keeps state between init and doFinal.
          if (state == null) {
            state = (new Object[] {
                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                SecretKeyFactory.getInstance("DES"),
                new IvParameterSpec(new byte[8])
            });

            StringVault.pool.put(currentThread, state);
          }
        } catch (Exception e) {
          throw new RuntimeException("Brinotia/dI", e);
        }

        var keyBytes = new byte[8];
        keyBytes[0] = (byte) (callKey >>> 56);

        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte) (callKey << i * 8 >>> 56);
        }

        var desKeySpec = new DESKeySpec(keyBytes);
        var desKey = ((SecretKeyFactory) state[1]).generateSecret(desKeySpec);
        ((Cipher) state[0]).init(Cipher.DECRYPT_MODE, desKey, ((IvParameterSpec) state[2]));

        var bytes = StringVault.enc[slot].getBytes("ISO-8859-1");
        StringVault.cache[slot] = (StringVault.decodeModifiedUtf8(((Cipher) state[0]).doFinal(bytes)));
      }

      return StringVault.cache[slot];
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so the original Throwable propagates unchanged, and the return type lets
    // callers write throw rethrow(t).
    throw (T) thrown;
  }
}
