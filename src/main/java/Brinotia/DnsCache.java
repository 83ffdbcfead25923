/*
 * Keeps a concurrent map from host name to an address array, filled by store and read by
 * resolveAddresses. Both methods take their inputs as an untyped Object array that carries a long
 * key. That key is XORed with constants to derive the keys passed to Checks, the log session and
 * decrypt. Argument names and log text come from a five-entry DES-encrypted string table, which
 * the static initializer unpacks once and decrypt decodes on demand and caches. Each lookup may be
 * logged, and a host with no entry throws UnknownHostException unless Environment.mode() returns
 * zero.
 */
package Brinotia;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DnsCache
  implements AddressResolver
{
  private final Session log;
  private final Map<String, InetAddress[]> addressCache;
  
  /**
   * Expects args as host String, caller key Long, then address array; a wrong type or a shorter
   * array fails with ClassCastException or ArrayIndexOutOfBoundsException before anything is
   * stored.
   */
  public void store(Object... args)
  {
    String host = (String)args[0];
    long callerKey = ((Long)args[1]).longValue();
    InetAddress[] addresses = (InetAddress[])args[2];
    
    // Mixing the caller key with the class key makes every derived key depend on both; storing the
    // same host again replaces the earlier array.
    long mixed = key ^ callerKey;
    Checks.requireNonNull(new Object[] { Long.valueOf(mixed ^ 0x75DBBE016972L), host, decrypt(22965, 0x548A9C9EEF994BDCL ^ mixed) });
    Checks.requireNonNull(new Object[] { Long.valueOf(mixed ^ 0x75DBBE016972L), addresses, decrypt(16883, 0x2A5E286C34585398L ^ mixed) });
    this.addressCache.put(host, addresses);
  }
  
  @Override
  public InetAddress[] resolveAddresses(Object[] args) throws UnknownHostException
  {
    // The order here is key first, then host, the reverse of store's first two arguments.
    long callerKey = ((Long)args[0]).longValue();
    String host = (String)args[1];
    
    long writeKey = callerKey ^ 0x3908A12C6A1CL;
    long loggableKey = callerKey ^ 0x3BE85071BC52L;
    int mode = Environment.mode();
    

    // ConcurrentHashMap rejects null keys, so a null host makes this get throw
    // NullPointerException.
    InetAddress[] addresses = this.addressCache.get(host);
    // Logs the lookup when the mode is zero or the session allows it
    if ((mode == 0) || (this.log.isLoggable(new Object[] { Long.valueOf(loggableKey) })))
    {
      // Arrays.deepToString prints "null" when the host has no entry, so misses are logged as
      // well.
      String message = decrypt(25872, 0x288CBA1C1C0E689L ^ callerKey) + host + decrypt(23372, 0x6BCFEF89AD7758D7L ^ callerKey) + Arrays.deepToString(addresses);
      this.log.write(new Object[] { Long.valueOf(writeKey), message });
    }
    // With mode zero a missing host returns null instead of throwing; otherwise only a cached
    // array is returned.
    if ((mode == 0) || (addresses != null)) {
      return addresses;
    }
    // unwrap returns its argument unchanged, so this throws the new exception, whose message is
    // the host followed by a decrypted suffix.
    throw unwrap(new UnknownHostException(host + decrypt(15513, 0x71E8B08A282F3F07L ^ callerKey)));
  }
  
  private static final String[] encryptedStrings;
  /**
   * Parallel to encryptedStrings; an entry stays null until decrypt first decodes that index.
   */
  private static final String[] decryptedStrings;
  /**
   * Computed once at class load and XORed into every key this class derives.
   */
  private static final long key = BitShuffleKey.combine(-5594549207686561998L, -5023985875478300172L, null).step(44239729896607L);
  /**
   * Maps a thread id to a reusable cipher, key factory and IV, so each thread inits its own Cipher
   * instance.
   */
  private static final Map cipherByThread = new HashMap(13);
  
  public DnsCache(long callerKey)
  {
    this.log = ContextFactory.create(new Object[] { DnsCache.class, Long.valueOf(callerKey ^ key ^ 0x509B0F579C52L) });
    this.addressCache = new ConcurrentHashMap();
  }
  
  // Decodes modified UTF-8 bytes into a string
  private static String decodeUtf8(byte[] bytes)
  {
    int count = 0;
    int length = bytes.length;
    char[] chars = new char[length];
    for (int index = 0; index < length; index++)
    {
      int lead;
      // Lead bytes below 192 are copied as is; 192–223 join the next byte, so 0xC3 0xA9 gives (3
      // << 6) | 0x29 = 0xE9.
      if ((lead = 0xFF & bytes[index]) < 192)
      {
        chars[count++] = ((char)lead);
      }
      else if (lead < 224)
      {
        char c = (char)((char)(lead & 0x1F) << 6);
        chars[count++] = ((char)(c | (char)(bytes[(++index)] & 0x3F)));
      }
      else if (index < length - 2)
      {
        char c = (char)((char)(lead & 0xF) << 12);
        c = (char)(c | (char)(bytes[(++index)] & 0x3F) << 6);
        chars[count++] = ((char)(c | (char)(bytes[(++index)] & 0x3F)));
      }
    }
    return new String(chars, 0, count);
  }
  
  private static UnknownHostException unwrap(UnknownHostException exception)
  {
    return exception;
  }
  
  // Decrypts one entry of the string table and caches it
  private static String decrypt(int id, long stringKey)
  {
    try
    {
      // The id and the low 15 bits of stringKey together select the table slot, which must land
      // within the five entries.
      int index = id ^ (int)(stringKey & 0x7FFF) ^ 0x115A;
      if (decryptedStrings[index] == null) {
        Object[] cipherSet;
        try
        {
          Long threadId = Long.valueOf(Thread.currentThread().getId());
          if ((cipherSet = (Object[])cipherByThread.get(threadId)) == null)
          {
            cipherSet = new Object[3];
            cipherSet[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipherSet[1] = SecretKeyFactory.getInstance("DES");
            cipherSet[2] = new IvParameterSpec(new byte[8]);
            cipherByThread.put(threadId, cipherSet);
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException("Brinotia/cB", e);
        }
        byte[] keyBytes = new byte[8];
        // Key bytes are stringKey in big-endian order, so 0x0102030405060708 gives bytes 01
        // through 08.
        keyBytes[0] = ((byte)(stringKey >>> 56));
        for (int j = 1; j < 8; j++) {
          keyBytes[j] = ((byte)(stringKey << j * 8 >>> 56));
        }
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory)cipherSet[1]).generateSecret(keySpec);
        ((Cipher)cipherSet[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherSet[2]);
        byte[] encryptedBytes = encryptedStrings[index].getBytes("ISO-8859-1");
        // Caching the decoded text means later calls with the same index skip the cipher entirely.
        decryptedStrings[index] = decodeUtf8(((Cipher)cipherSet[0]).doFinal(encryptedBytes));
      }
      return decryptedStrings[index];
    }
    catch (Throwable thrown)
    {
      // Rethrows checked failures such as BadPaddingException without declaring them.
      throw sneakyThrow(thrown);
    }
  }
  
  // Unpacks the string table used by decrypt
  static
  {
    try
    {
      // The packed data is read as chunks. The first chunk's length is the initial chunkLength,
      // and each later chunk is preceded by one char giving its length. Every chunk is decrypted
      // with the table key, interned and appended to the table.
      long tableKey = key ^ 0x3FC5BE6E1844L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(tableKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(tableKey << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] table = new String[5];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '(';
      int position = -1;
      outer: for (;;) {
        position++;
        String chunk = packed.substring(position, position + chunkLength);
        int state = -1;
        for (;;) {
          String decrypted = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          switch (state)
          {
          case 0:
            table[count++] = decrypted;
            if ((position += chunkLength) < packedLength) {
              chunkLength = packed.charAt(position);
              break;
            }
            encryptedStrings = table;
            decryptedStrings = new String[5];
            break outer;
          // In the first pass, reaching the end switches to a second packed segment and moves to
          // state 0. In state 0, reaching the end publishes the table and leaves both loops.
          default:
            table[count++] = decrypted;
            if ((position += chunkLength) < packedLength) {
              chunkLength = packed.charAt(position);
              continue outer;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = ' ';
            position = -1;
            break;
          }
          position++;
          chunk = packed.substring(position, position + chunkLength);
          state = 0;
        }
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }
  
  /**
   * The cast to T is erased, so the original Throwable is thrown unchanged; the return type lets
   * callers write throw sneakyThrow(t).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
