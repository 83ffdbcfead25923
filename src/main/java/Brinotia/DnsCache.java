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
  
  public void store(Object... paramVarArgs)
  {
    String str = (String)paramVarArgs[0];
    long l1 = ((Long)paramVarArgs[1]).longValue();
    InetAddress[] arrayOfInetAddress = (InetAddress[])paramVarArgs[2];
    
    long l2 = key ^ l1;
    Checks.requireNonNull(new Object[] { Long.valueOf(l2 ^ 0x75DBBE016972L), str, decrypt(22965, 0x548A9C9EEF994BDCL ^ l2) });
    Checks.requireNonNull(new Object[] { Long.valueOf(l2 ^ 0x75DBBE016972L), arrayOfInetAddress, decrypt(16883, 0x2A5E286C34585398L ^ l2) });
    this.addressCache.put(str, arrayOfInetAddress);
  }
  
  @Override
  public InetAddress[] resolveAddresses(Object[] paramVarArgs) throws UnknownHostException
  {
    long l1 = ((Long)paramVarArgs[0]).longValue();
    String str = (String)paramVarArgs[1];
    
    long l2 = l1 ^ 0x3908A12C6A1CL;
    long l3 = l1 ^ 0x3BE85071BC52L;
    int j = Environment.mode();
    

    InetAddress[] arrayOfInetAddress = (InetAddress[])this.addressCache.get(str);
    // Logs the lookup when the mode is zero or the session allows it
    if ((j == 0) || (this.log.isLoggable(new Object[] { Long.valueOf(l3) })))
    {
      String str1 = decrypt(25872, 0x288CBA1C1C0E689L ^ l1) + str + decrypt(23372, 0x6BCFEF89AD7758D7L ^ l1) + Arrays.deepToString(arrayOfInetAddress);
      this.log.write(new Object[] { Long.valueOf(l2), str1 });
    }
    if ((j == 0) || (arrayOfInetAddress != null)) {
      return arrayOfInetAddress;
    }
    throw unwrap(new UnknownHostException(str + decrypt(15513, 0x71E8B08A282F3F07L ^ l1)));
  }
  
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;
  private static final long key = BitShuffleKey.combine(-5594549207686561998L, -5023985875478300172L, null).step(44239729896607L);
  private static final Map cipherByThread = new HashMap(13);
  
  public DnsCache(long paramLong)
  {
    this.log = ContextFactory.create(new Object[] { DnsCache.class, Long.valueOf(paramLong ^ key ^ 0x509B0F579C52L) });
    this.addressCache = new ConcurrentHashMap();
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
  
  private static UnknownHostException unwrap(UnknownHostException paramUnknownHostException)
  {
    return paramUnknownHostException;
  }
  
  // Decrypts one entry of the string table and caches it
  private static String decrypt(int paramInt, long paramLong)
  {
    try
    {
      int i = paramInt ^ (int)(paramLong & 0x7FFF) ^ 0x115A;
      if (decryptedStrings[i] == null) {
        Object[] arrayOfObject;
        try
        {
          Long localLong = Long.valueOf(Thread.currentThread().getId());
          if ((arrayOfObject = (Object[])cipherByThread.get(localLong)) == null)
          {
            arrayOfObject = new Object[3];
            arrayOfObject[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            arrayOfObject[1] = SecretKeyFactory.getInstance("DES");
            arrayOfObject[2] = new IvParameterSpec(new byte[8]);
            cipherByThread.put(localLong, arrayOfObject);
          }
        }
        catch (Exception localException)
        {
          throw new RuntimeException("Brinotia/cB", localException);
        }
        byte[] arrayOfByte = new byte[8];
        arrayOfByte[0] = ((byte)(paramLong >>> 56));
        for (int j = 1; j < 8; j++) {
          arrayOfByte[j] = ((byte)(paramLong << j * 8 >>> 56));
        }
        DESKeySpec localDESKeySpec = new DESKeySpec(arrayOfByte);
        SecretKey localSecretKey = ((SecretKeyFactory)arrayOfObject[1]).generateSecret(localDESKeySpec);
        ((Cipher)arrayOfObject[0]).init(Cipher.DECRYPT_MODE, localSecretKey, (IvParameterSpec)arrayOfObject[2]);
        byte[] arrayOfByte2 = encryptedStrings[i].getBytes("ISO-8859-1");
        decryptedStrings[i] = decodeUtf8(((Cipher)arrayOfObject[0]).doFinal(arrayOfByte2));
      }
      return decryptedStrings[i];
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  // Unpacks the string table used by decrypt
  static
  {
    try
    {
      long l = key ^ 0x3FC5BE6E1844L;
      Cipher localCipher2;
      Cipher localCipher1 = localCipher2 = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = ((byte)(l >>> 56));
      for (int m = 1; m < 8; m++) {
        arrayOfByte[m] = ((byte)(l << m * 8 >>> 56));
      }
      localCipher1.init(Cipher.DECRYPT_MODE, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      String[] arrayOfString1 = new String[5];
      int i = 0;
      String str = "";
      int j = "".length();
      char c2 = '(';
      int k = -1;
      outer: for (;;) {
        k++;
        String str1 = str.substring(k, k + c2);
        int state = -1;
        for (;;) {
          String str2 = decodeUtf8(localCipher2.doFinal(str1.getBytes("ISO-8859-1"))).intern();
          switch (state)
          {
          case 0:
            arrayOfString1[(i++)] = str2;
            if ((k += c2) < j) {
              c2 = str.charAt(k);
              break;
            }
            encryptedStrings = arrayOfString1;
            decryptedStrings = new String[5];
            break outer;
          default:
            arrayOfString1[(i++)] = str2;
            if ((k += c2) < j) {
              c2 = str.charAt(k);
              continue outer;
            }
            str = "";
            j = "".length();
            c2 = ' ';
            k = -1;
            break;
          }
          k++;
          str1 = str.substring(k, k + c2);
          state = 0;
        }
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T
  {
    throw (T)paramThrowable;
  }
}
