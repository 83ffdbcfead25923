package Brinotia;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLContext;

/**
 * Provides a mechanism to create an {@link SSLContext}.
 */
public class SslContextFactory {

  private static final long cipherKey;
  private static final String protocol;

  /**
   * Create an {@link SSLContext} for the configured protocol.
   * @return  an initialized {@link SSLContext}; never null.
   * @throws  SslSetupException on error
   */
  public static SSLContext createSslContext(final Object[] p) throws SslSetupException {

    long longId = ((Long) p[0]).longValue();
    long key = cipherKey ^ longId;
    try {
      SSLContext sslContext = SSLContext.getInstance(protocol);
      sslContext.init(null, null, null);
      return sslContext;
    } catch (NoSuchAlgorithmException ex) {
      throw new SslSetupException(ex.getMessage(), ex);
    } catch (KeyManagementException ex) {
      throw new SslSetupException(ex.getMessage(), ex);
    }
  }

  /**
   * Create the default {@link SSLContext}. If a default cannot be determined,
   * {@link #createSslContext(Object[])} is used instead.
   * @return  a default {@link SSLContext} if one can be found, or one from {@link #createSslContext(Object[])} if not; never null.
   *
   * @throws  SslSetupException on error
   */
  public static SSLContext createDefaultSslContext(final Object[] p) throws SslSetupException {
    long key = (((Long) p[0]).longValue() << 16 | (long) ((Integer) p[1]).intValue() << 48 >>> 48) ^ cipherKey ^ 0x50c744461d57L;
    try {
      return SSLContext.getDefault();
    } catch (NoSuchAlgorithmException ex) {
      return createSslContext(new Object[]{Long.valueOf(key)});
    }
  }

  public static OptionalValue empty(final Object[] p) {
    return OptionalValue.empty(new
    Object[0]);
  }

  static {
    try {
      cipherKey = BitShuffleKey.combine(7894732941915182397L, -6685652018345622985L, null).step(135645416756215L);
      long key = cipherKey ^ 0x1c2a7e8d1f20L;
      Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      byte[] k = new byte[8];
      k[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; ++i) {
        k[i] = (byte) (key << i * 8 >>> 56);
      }

      c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
      byte[] buf = c.doFinal((new String("")).getBytes("ISO-8859-1"));
      protocol = decode(buf).intern();
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  // Decodes one-, two- and three-byte sequences into chars
  private static String decode(byte[] bytes) {
    int count = 0;
    int length;
    char[] chars = new char[length = bytes.length];
    for (int index = 0; index < length; index++) {
      int value;
      if ((value = 0xff & bytes[index]) < 192) {
        chars[count++] = (char) value;
      } else if (value < 224) {
        char c = (char) ((char) (value & 0x1f) << 6);
        index++;
        char combined = (char) (c | (char) (bytes[index] & 0x3f));
        chars[count++] = combined;
      } else if (index < length - 2) {
        char c = (char) ((char) (value & 0xf) << 12);
        index++;
        char partial = (char) (c | (char) (bytes[index] & 0x3f) << 6);
        index++;
        char combined = (char) (partial | (char) (bytes[index] & 0x3f));
        chars[count++] = combined;
      }
    }
    return new String(chars, 0, count);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
