/*
 * Turns string inputs into decoded strings by passing them, with a long derived from a caller
 * constant, to a Snapshot that also holds category, precision, exactness and depth. decrypt checks
 * the input type and forwards to decode, which returns early when InlineGuard is enabled or the
 * input is null, and otherwise calls snapshot.evaluate. The class-wide key is derived once from
 * KeySource and XORed with caller constants and fixed masks in the constructor and every setter.
 * Setters never mutate the snapshot; each builds a new one that copies the other attributes. A
 * static initializer DES-decrypts the message used when the input is not a String.
 */
package Brinotia;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>
 * An implementation of <code>Decryptor</code> that can handle strings.
 * </p>
 */
public class DefaultDecryptor implements Decryptor {
  
  private Snapshot snapshot;
  
  private static final long key =
      KeySource.create(1602831179825582806l, 3984945249823720636l, null)
          .derive(7627299529744l);
  
  private static final String message;
  
  static {
    try {
      // The DES key is the class key XORed with a fixed mask, so it stays the same for the life of
      // the class.
      long deflected = key ^ 0x57713cd6499al;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (deflected >>> 56);
      for (int i = 1; i < 8; i++) {
        // Byte i is taken from the top after shifting left by 8*i, giving big-endian order; for
        // example, 0x0102030405060708 with i=1 yields 0x02.
        keyBytes[i] = (byte) ((deflected << i * 8) >>> 56);
      }
      
      cipher.init(Cipher.DECRYPT_MODE, 
          factory.generateSecret(new DESKeySpec(keyBytes)), 
          new IvParameterSpec(new byte[8]));
      message = decodeUtf8(cipher.doFinal(
          "".getBytes("ISO-8859-1")
      )).intern();
    } catch (Exception e) {
      // Any failure here stops the class from loading, and later uses then fail with
      // NoClassDefFoundError.
      throw new ExceptionInInitializerError(e);
    }
  }
  
  private static DecryptionException asDecryptionException(DecryptionException exception) {
    return exception;
  }
  
  /**
   * <p>
   * Constructs a new default decryptor.
   * </p>
   * 
   * @param seed the seed
   */
  public DefaultDecryptor(
      long seed) {
    long deflected = key ^ seed ^ 0x2c4fe0eb0a4bl;
    this.snapshot = new Snapshot(
        deflected, Category.GENERIC, Precision.APPROX, true);
  }

  @Override
  public Object decrypt(Object[] args) 
      throws DecryptionException {
    // A non-Long args[0] throws ClassCastException before the String check runs.
    long constant = (Long) args[0];
    Object input = args[1];
    final long deflected = constant ^ 0x2f54042b672fl;
    try {
      if (input instanceof String) {
        return decode(new Object[] {(String) input, deflected});
      } else {
        throw new DecryptionException(message);
      }
    } catch (DecryptionException exception) {
      // The helper returns its argument, so the same exception propagates unchanged.
      throw asDecryptionException(exception);
    }
  }

  @Override
  public String decode(Object[] args) 
      throws DecryptionException {
    String encoded = (String) args[0];
    final long deflected = (Long) args[1] ^ 0x651077812e8al;
    final boolean passThrough = InlineGuard.isEnabled();
    // the guard returns the input unchanged
    if (passThrough) {
      return encoded;
    }
    // Null is checked after the guard, so with the guard enabled a null input also comes back as
    // null.
    if (encoded == null) {
      return null;
    }
    
    return snapshot.evaluate(new Object[] {deflected, encoded});
  }

  public Category category(Object[] args) {
    // The args array is ignored; this getter and the two after it read the current snapshot.
    return snapshot.getCategory(new Object[0]);
  }

  public Precision precision(Object[] args) {
    return snapshot.getPrecision(new Object[0]);
  }
  
  public boolean exact(Object[] args) {
    return snapshot.isExact(new Object[0]);
  }

  public void setExact(Object[] args) {
    boolean exact = (Boolean) args[0];
    long constant = (Long) args[1];
    long deflected = key ^ constant ^ 0x2f95ff379b07l;
    // Only the exact flag and the long change, while category, precision and depth are copied from
    // the snapshot being replaced.
    snapshot = new Snapshot(
        snapshot.getCategory(new Object[0]),
        deflected,
        snapshot.getPrecision(new Object[0]),
        exact,
        snapshot.getDepth(new Object[0]));
  }

  public void setCategory(Object[] args) {
    Category category = (Category) args[0];
    long constant = (Long) args[1];
    long deflected = key ^ constant ^ 0x7db9a5c89cd0l;
    snapshot = new Snapshot(
        category,
        deflected,
        snapshot.getPrecision(new Object[0]),
        snapshot.isExact(new Object[0]),
        snapshot.getDepth(new Object[0]));
  }

  public void setPrecision(Object[] args) {
    long constant = (Long) args[0];
    Precision precision = (Precision) args[1];
    long deflected = key ^ constant ^ 0x7c091ee06ca1l;
    snapshot = new Snapshot(
        snapshot.getCategory(new Object[0]),
        deflected,
        precision,
        snapshot.isExact(new Object[0]),
        snapshot.getDepth(new Object[0]));
  }

  public void setDepth(Object[] args) {
    int depth = (Integer) args[0];
    long constant = (Long) args[1];
    long deflected = constant ^ key ^ 0xd09ed9a8e06l;
    snapshot = new Snapshot(
        snapshot.getCategory(new Object[0]),
        deflected,
        snapshot.getPrecision(new Object[0]),
        snapshot.isExact(new Object[0]),
        depth);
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
    // Each char uses at least one byte, so bytes.length bounds the count; i counts the chars
    // written, and the result is trimmed to i at the end.
    char[] chars = new char[bytes.length];
    int i = 0;
    for (int j = 0; j < chars.length;) {
      int b = bytes[j] & 0xff;
      // Bytes below 0xC0, including a continuation byte met on its own, become a char with the
      // same value.
      if (b < 0xc0) {
        chars[i++] = (char) b;
      } else if (b < 0xe0) {
        // Two-byte form: C3 A9 gives (0x03<<6)|0x29 = 0xE9.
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
