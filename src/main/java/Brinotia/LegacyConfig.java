package Brinotia;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLException;

/**
 * <p>
 * Immutable runtime configuration with a shared instance.
 * </p>
 *
 */
@Deprecated
@ClassInfo(Mutability.IMMUTABLE)
public class LegacyConfig extends RuntimeConfig {
  
  public static final LegacyConfig INSTANCE;
  
  private static final long key =
      KeySource.create(-9042354443763613658l, 2404160997790396857l, null)
          .derive(110793059206117l);
  
  private static final String label;
  
  static {
    try {
      long deflected = key ^ 0x556ab4669989l;
      long seed = deflected ^ 0x26c99d267709l;
      int seedHigh = (int) (seed >>> 32);
      int seedMid = (int) ((seed << 32) >>> 48);
      int seedLow = (int) ((seed << 48) >>> 48);
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (deflected >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((deflected << i * 8) >>> 56);
      }
      
      cipher.init(Cipher.DECRYPT_MODE, 
          factory.generateSecret(new DESKeySpec(keyBytes)), 
          new IvParameterSpec(new byte[8]));
      label = decodeUtf8(cipher.doFinal(
          "".getBytes("ISO-8859-1")
      )).intern();
      
      INSTANCE = new LegacyConfig(seedHigh, (short) seedMid, (char) seedLow);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }
  
  /**
   * <p>
   * Constructs a new configuration.
   * </p>
   * 
   * @param seedHigh high bytes of seed
   * @param seedMid mid bytes of seed
   * @param seedLow low bytes of seed
   */
  public LegacyConfig(
      int seedHigh, 
      short seedMid, 
      char seedLow) {
    super((((long) seedHigh << 32)
        | (((long) seedMid << 48) >>> 32)
        | (((long) seedLow << 48) >>> 48)) 
            ^ key ^ 0x5398f4150df3l);
  }

  /**
   * <p>
   * Repacks the arguments with a derived constant and stores them.
   * </p>
   */
  @Override
  public final void apply(Object[] args) throws SSLException {
    String host = (String) args[0];
    long callerKey = (Long) args[1];
    String[] first = (String[]) args[2];
    String[] second = (String[]) args[3];
    long checkKey = callerKey ^ 0x7cad2f8780eal;
    store(new Object[] {
        host, 
        first, 
        checkKey, 
        second,
        true});
  }
  
  @Override
  public final String toString() {
    long deflected = key ^ 0x614232231c33l;
    return label;
  }
  
  /**
   * <p>
   * Decodes a UTF-8 text into a string.
   * </p>
   * 
   * @param bytes the encoded text
   * @return the decoded text
   */
  private static String decodeUtf8(byte[] bytes) {
    char[] chars = new char[bytes.length];
    int i = 0;
    for (int j = 0; j < chars.length;) {
      int b = bytes[j] & 0xff;
      if (b < 0xc0) {
        chars[i++] = (char) b;
      } else if (b < 0xe0) {
        chars[i++] = (char) (((b & 0x1f) << 6)
            | (bytes[++j] & 0x3f));
      } else if (j < chars.length - 2) {
        chars[i++] = (char) (((b & 0xf) << 12)
            | ((bytes[++j] & 0x3f) << 6)
            | ((bytes[++j] & 0x3f)));
      }
      j++;
    }

    return new String(chars, 0, i);
  }
}
