/*
 * Holds a name and tag and builds a Cursor2 delegate, an ImmutableTriple, from them the first time
 * getDelegate runs, unless AbstractEndpoint.mode() is zero. In that case the field is returned as
 * it stands, possibly null. createConnection goes through getDelegate and returns the delegate's
 * version. One constructor adopts an existing cursor and reads its name and tag; another builds a
 * cursor from a given version and passes it to that constructor. Argument names come from a
 * three-entry DES-encrypted string table decoded on demand.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LazyEndpoint
  extends AbstractEndpoint
  implements Context
{
  private final String tag;
  private final String name;
  /**
   * Stays null until getDelegate builds it, unless the cursor constructor set it.
   */
  private Cursor2 delegate;
  
  @Override
  public Version createConnection(Object[] args)
  {
    long callerKey = ((Long)args[0]).longValue();
    
    long delegateKey = callerKey ^ 0x6FD996C4CF2BL;
    // If mode is zero and no delegate exists yet, getDelegate returns null and this call raises
    // NullPointerException.
    return getDelegate(new Object[] { Long.valueOf(delegateKey) }).getVersion(new Object[0]);
  }
  
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;
  /**
   * Computed once at class load and XORed into every key this class derives.
   */
  private static final long key = BitShuffleKey.combine(7465756892713147994L, -1598658926827987443L, null).step(245622714108881L);
  private static final Map cipherByThread = new HashMap(13);
  
  public LazyEndpoint(long callerKey, String name, String tag)
  {
    long mixed = key ^ callerKey;
    // Name is checked before tag, and the delegate is left null so it is built on first use.
    this.name = (String)Checks.requireNonNull(new Object[] { Long.valueOf(mixed ^ 0x65FCAF8B197L), name, decrypt(5097, 0xF3103348F11E194L ^ mixed) });
    this.tag = (String)Checks.requireNonNull(new Object[] { Long.valueOf(mixed ^ 0x65FCAF8B197L), tag, decrypt(13060, 0x36E87A88C81FC17BL ^ mixed) });
    this.delegate = null;
  }
  
  // Decodes modified UTF-8 bytes into a string
  private static String decodeUtf8(byte[] paramArrayOfByte)
  {
    int i = 0;
    int k = paramArrayOfByte.length;
    char[] arrayOfChar = new char[k];
    for (int j = 0; j < k; j++)
    {
      int m;
      // Bytes below 192 map directly; 0xC2 0xA7 gives (2 << 6) | 0x27 = 0xA7; a three-byte lead
      // needs two following bytes.
      if ((m = 0xFF & paramArrayOfByte[j]) < 192)
      {
        arrayOfChar[i++] = ((char)m);
      }
      else if (m < 224)
      {
        char c = (char)((char)(m & 0x1F) << 6);
        arrayOfChar[i++] = ((char)(c | (char)(paramArrayOfByte[(++j)] & 0x3F)));
      }
      else if (j < k - 2)
      {
        char c = (char)((char)(m & 0xF) << 12);
        c = (char)(c | (char)(paramArrayOfByte[(++j)] & 0x3F) << 6);
        arrayOfChar[i++] = ((char)(c | (char)(paramArrayOfByte[(++j)] & 0x3F)));
      }
    }
    return new String(arrayOfChar, 0, i);
  }
  
  public LazyEndpoint(String name, String tag, long callerKey, Version version)
  {
    // The cursor constructor XORs key in again, so key cancels and it sees callerKey ^
    // 0x1E57951C3E73.
    this(key ^ callerKey ^ 0x1E57951C3E73L, new ImmutableTriple(name, tag, key ^ callerKey ^ 0x6F4631F854B6L, version));
  }
  
  // Decrypts one entry of the string table and caches it
  private static String decrypt(int index, long seed)
  {
    try
    {
      // The slot is chosen from index and the low 15 bits of seed and must fall within the three
      // entries.
      int i = index ^ (int)(seed & 0x7FFF) ^ 0x29AB;
      if (decryptedStrings[i] == null) {
        Object[] cipherParts;
        try
        {
          Long threadId = Long.valueOf(Thread.currentThread().getId());
          if ((cipherParts = (Object[])cipherByThread.get(threadId)) == null)
          {
            cipherParts = new Object[3];
            cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipherParts[1] = SecretKeyFactory.getInstance("DES");
            cipherParts[2] = new IvParameterSpec(new byte[8]);
            cipherByThread.put(threadId, cipherParts);
          }
        }
        catch (Exception cause)
        {
          throw new RuntimeException("Brinotia/cC", cause);
        }
        byte[] keyBytes = new byte[8];
        // Key bytes are seed in big-endian order, the most significant byte first.
        keyBytes[0] = ((byte)(seed >>> 56));
        for (int j = 1; j < 8; j++) {
          keyBytes[j] = ((byte)(seed << j * 8 >>> 56));
        }
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(keySpec);
        ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
        byte[] encrypted = encryptedStrings[i].getBytes("ISO-8859-1");
        // The decoded string is cached, so each slot is decrypted at most once while it stays set.
        decryptedStrings[i] = decodeUtf8(((Cipher)cipherParts[0]).doFinal(encrypted));
      }
      return decryptedStrings[i];
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  @Override
  public Cursor2 getDelegate(Object[] args)
  {
    long callerKey = ((Long)args[0]).longValue();
    
    long delegateKey = callerKey ^ 0x6C6BA7585ADEL;
    // In mode zero nothing is built; the current field, possibly null, is returned.
    int mode = AbstractEndpoint.mode();
    if (mode == 0) {
      return this.delegate;
    }
    // Builds the delegate on first use
    if (this.delegate == null)
    {
      // Later calls reuse this instance, built with Mode.ONE_ONE and a key derived from the
      // caller's.
      this.delegate = new ImmutableTriple(this.name, this.tag, delegateKey, Mode.ONE_ONE);
    }
    return this.delegate;
  }
  
  @Override
  public String toString()
  {
    // Joins name, tag and info with single spaces.
    return this.name + ' ' + this.tag + ' ' + this.info;
  }
  
  private static RuntimeException unwrap(RuntimeException exception)
  {
    return exception;
  }
  
  public LazyEndpoint(long mixed, Cursor2 cursor)
  {
    // Undoes the class-key mixing applied by the other constructor, recovering the caller's part
    // of the key.
    mixed ^= key;
    this.delegate = ((Cursor2)Checks.requireNonNull(new Object[] { Long.valueOf(mixed ^ 0x5693FBD1D29BL), cursor, decrypt(21543, 0x3F8C779F02C1C555L ^ mixed) }));
    // The cursor is null-checked first, then its name and tag are read once here and not refreshed
    // later.
    this.name = cursor.getName(new Object[0]);
    this.tag = cursor.getTag(new Object[0]);
  }
  
  // Unpacks the string table used by decrypt
  static
  {
    try
    {
      // Chunks are read from the packed string. The first chunk's length is the initial char, and
      // each later chunk is preceded by a length char. Each chunk is decrypted, interned and
      // stored in order until the packed string ends.
      long l = key ^ 0x3D2963350F52L;
      Cipher localCipher2;
      Cipher localCipher1 = localCipher2 = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = ((byte)(l >>> 56));
      for (int m = 1; m < 8; m++) {
        arrayOfByte[m] = ((byte)(l << m * 8 >>> 56));
      }
      localCipher1.init(Cipher.DECRYPT_MODE, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      String[] arrayOfString1 = new String[3];
      int i = 0;
      String str = "";
      int j = "".length();
      char c2 = '\030';
      int k = -1;
      for (;;) {
        k++;
        String str1 = decodeUtf8(localCipher2.doFinal(str.substring(k, k + c2).getBytes("ISO-8859-1"))).intern();
        arrayOfString1[(i++)] = str1;
        if ((k += c2) >= j) {
          break;
        }
        c2 = str.charAt(k);
      }
      encryptedStrings = arrayOfString1;
      decryptedStrings = new String[3];
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * The cast to T is erased, so the original Throwable is thrown unchanged without being declared.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T
  {
    throw (T)paramThrowable;
  }
}
