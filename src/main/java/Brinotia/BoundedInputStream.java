/*
 * Exposes at most a fixed number of bytes from a ByteSource2 as an InputStream and counts
 * delivered bytes in position. Single and bulk reads stop at the bound and throw
 * OffsetOutOfRangeException when the source ends early; skip and close consume bytes through the
 * bulk read. Exception messages come from decryptString, which DES-decrypts entries of a table
 * filled by the static initializer, using keys derived from keyMask, and caches each result.
 * keyMask and the table must be set up before any decryptString call, which the textual order of
 * the static initializers ensures.
 */
package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BoundedInputStream extends InputStream {
  private static final int BUFFER_SIZE = 2048;

  /**
   * Bound on the bytes this stream delivers; the parameter of the bulk read shadows it, so code
   * there uses this.length.
   */
  private final long length;
  private long position = 0;
  private boolean closed = false;
  private ByteSource2 source = null;
  
  public BoundedInputStream(ByteSource2 source, long length, long seed) {
    // Every message key is keyMask XOR a constant, so the seed affects which table slot and DES
    // key each lookup uses.
    long key = keyMask ^ seed;
    long sourceKey = key ^ 0x249f0dc515e0L;
    long lengthKey = key ^ 0x3dfc8c40b519L;
    String sourceMessage = decryptString(4790, 0x43b35942f810bc2cL ^ key);
    this.source = (ByteSource2)Logger.requireNonNull(
        new Object[] { sourceKey, source, sourceMessage });
    String lengthMessage = decryptString(2703, 0x32d4d5e5202aa416L ^ key);
    this.length = Logger.requireNonNegativeLong(
        new Object[] { length, lengthMessage, lengthKey });
  }

  @Override
  public void close() throws IOException {
    if(!closed) {
      // The stream counts as closed even when draining the rest fails
      try {
        // Draining runs only while bytes remain; reading to -1 moves position to the bound,
        // leaving the source just past this stream's range.
        if(position < length) {
          byte[] buffer = new byte[BUFFER_SIZE];

          while(true)
            if(read(buffer) < 0)
              break;
        }
      } finally {
        closed = true;
      }
    }
  }

  @Override
  public int available() throws IOException {
    // Only a SizedByteSource can report readiness; for example, with 50 remaining in the source
    // and bound 100 at position 90 this yields 10.
    return (source instanceof SizedByteSource)
        ? Math.min(((SizedByteSource)source).remaining(new Object[0]), (int)(length - position))
        : 0;
  }

  @Override
  public int read() throws IOException {
    long key = keyMask ^ 0x4491d2198a4L;
    long readKey = key ^ 0x54ddcb3282f7L;

    if(closed)
      throw new IOException(
          decryptString(18631, 0x21f50b764e0bc2b4L ^ key));

    // At the bound this returns -1 without touching the source.
    if(position < length) {
      int b = source.readByte(new Object[] { readKey });

      // A -1 below the bound means the source held fewer bytes than declared, so the message
      // includes both the bound and position.
      if(b != -1) {
        ++position;

        return b;
      } else {
        throw new OffsetOutOfRangeException(
            decryptString(29243, 0x6cf6610565ea784fL ^ key) + length
            + decryptString(17369, 0x9dc9adefc88c9afL ^ key)
            + position);
      }
    }

    return -1;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    long key = keyMask ^ 0x715dbd9b2493L;
    long readKey = key ^ 0x3137449e5d5eL;

    if(closed)
      throw new IOException(
          decryptString(28809, 0x754c9baabe95c6ceL ^ key));

    if(position >= this.length)
      return -1;

    int bytesToRead = length;

    // Clamps the request to what is left: with bound 100, position 95 and a request of 10, only 5
    // bytes are asked of the source.
    if(position + length > this.length)
      bytesToRead = (int)(this.length - position);

    int n = source.readInto(new Object[] { buffer, offset, readKey, bytesToRead });

    // End of source before the bound is an error; a result of 0 leaves position unchanged and is
    // returned as is.
    if(n == -1) {
      if(position < this.length) {
        throw new OffsetOutOfRangeException(
            decryptString(8689, 0x4d699ed09e997b1L ^ key) + this.length
            + decryptString(27831, 0x361968a125a5daf5L ^ key)
            + position);
      }
    } else if(n > 0) {
      position += n;
    }
    
    return n;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }
  
  @Override
  public long skip(long n) throws IOException {
    if(n <= 0L)
      return 0L;

    byte[] buffer = new byte[BUFFER_SIZE];
    // Skipping reads and discards in chunks of at most BUFFER_SIZE; asking 5000 with 4500 left
    // reads 2048, 2048, then 404.
    n = Math.min(n, length - position);
    long totalBytesSkipped = 0;
    
    while(n > 0L) {
      int bytesSkipped = read(buffer, 0, (int)Math.min(BUFFER_SIZE, n));
      
      if(bytesSkipped == -1)
        break;
      
      totalBytesSkipped += bytesSkipped;
      n -= bytesSkipped;
    }
    
    return totalBytesSkipped;
  }

  private static final long keyMask = KeyDerivation.combine(
      -9154913275077483261L, 4709042327626113607L, null).step(12_248_828_133_420L);
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;

  /**
   * Bytes below 0xC0 map to one char, 0xC0 to 0xDF start a two-byte sequence, and higher bytes
   * start a three-byte sequence only when two bytes follow; otherwise that byte is dropped.
   */
  private static String decodeModifiedUtf8(byte[] bytes) {
    char[] cs = new char[bytes.length];
    int n = 0;

    for(int i = 0, l = bytes.length; i < l; ++i) {
      int b = bytes[i] & 0xFF;

      if(b < 0xC0) {
        cs[n++] = (char)b;
      } else if(b < 0xe0) {
        cs[n++] = (char)(((char)(b & 0x1F)) << 6 | (char)(bytes[++i] & 0x3F));
      } else if(i < l - 2) {
        cs[n++] = (char)(
            ((char)(b & 0x0F)) << 12
            | (char)((bytes[++i] & 0x3F)) << 6
            | (char)(bytes[++i] & 0x3F));
      }
    }

    return new String(cs, 0, n);
  }
  
  /**
   * Holds, per thread id, a Cipher, a SecretKeyFactory and a zero IV, because a Cipher keeps state
   * between init and doFinal.
   */
  private static final Map cipherCache = new HashMap(13);
  
  private static String decryptString(int n, long keyBase) {
    try {
      // The slot index mixes n with the low 15 bits of keyBase and a constant, and must land
      // within the eight-entry table.
      n ^= (((int)keyBase) & 0x7FFF) ^ 0x5138;
      
      // Each slot is decrypted once; later calls return the stored string.
      if(decryptedStrings[n] == null) {
        byte[] keyBytesBigEndian = new byte[8];
        Object[] objects;
        
        try {
          Long threadId = Thread.currentThread().getId();
          objects = (Object[])cipherCache.get(threadId);
          
          if(objects == null) {
            objects = new Object[] {
              Cipher.getInstance("DES/CBC/PKCS5Padding"),
              SecretKeyFactory.getInstance("DES"),
              new IvParameterSpec(new byte[8])
            };

            cipherCache.put(threadId, objects);
          }
        } catch(Exception e) {
          throw new RuntimeException("Brinotia/du", e);
        }
        
        // Key bytes are big-endian: keyBase 0x0102030405060708 gives bytes 01 through 08.
        keyBytesBigEndian[0] = (byte)(keyBase >>> 0x38);
        
        for(int i = 1; i < 8; ++i)
          keyBytesBigEndian[i] = (byte)(keyBase << (i * 8) >>> 0x38);
        
        DESKeySpec keySpecImpl = new DESKeySpec(keyBytesBigEndian); 
        SecretKey secretKey = ((SecretKeyFactory)objects[1]).generateSecret(keySpecImpl);
        
        ((Cipher)objects[0]).init(
            Cipher.DECRYPT_MODE,
            secretKey,
            (IvParameterSpec)objects[2]);
        
        // The ciphertext is stored one char per byte, and ISO-8859-1 maps chars 0 to 255 back to
        // those bytes.
        byte[] bytes = encryptedStrings[n].getBytes("ISO-8859-1");
        decryptedStrings[n] = decodeModifiedUtf8(((Cipher)objects[0]).doFinal(bytes));
      }
      
      return decryptedStrings[n];
    } catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  // Builds the string table that decryptString decrypts on demand
  static {
    try {
      // The table key is derived like the per-call keys but decrypts every entry with one DES
      // instance.
      long key = keyMask ^ 0x60_5623_898c_63L;
      Cipher tdes = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytesBigEndian = new byte[8];
      keyBytesBigEndian[0] = (byte)(key >>> 0x38);
      
      for(int i = 1; i < 8; ++i)
        keyBytesBigEndian[i] = (byte)(key << (i * 8) >>> 0x38);
      
      DESKeySpec keySpecImpl = new DESKeySpec(keyBytesBigEndian); 
      SecretKey secretKey = keyFactory.generateSecret(keySpecImpl);
      
      tdes.init(
          Cipher.DECRYPT_MODE,
          secretKey,
          new IvParameterSpec(new byte[8]));

      String[] strings = new String[8];
      String s = "";
      int l = s.length(), c = '@';
      int i = -1, j = 0;
      
      while(true) {
        // Each segment starts after the current index and spans c chars; after a segment, the char
        // at the new index gives the next segment's length.
        String substring = s.substring(++i, i + c);
        byte[] bytes = substring.getBytes("ISO-8859-1");
        byte[] decryptedBytes = tdes.doFinal(bytes);
        String decryptedString = decodeModifiedUtf8(decryptedBytes).
            intern();

        strings[j++] = decryptedString;
        i += c;
        
        if(i >= l) {
          s = "";
          l = s.length();
          // The second run of entries uses an initial segment length of 32 rather than 64.
          c = ' ';
          i = -1;

          while(true) {
            substring = s.substring(++i, i + c);

            bytes = substring.getBytes("ISO-8859-1");
            decryptedBytes = tdes.doFinal(bytes);
            decryptedString = decodeModifiedUtf8(decryptedBytes).
                intern();
            
            strings[j++] = decryptedString;
            i += c;

            if(i >= l)
              break;
            else
              c = s.charAt(i);
          }

          break;
        }

        c = s.charAt(i);
      }

      encryptedStrings = strings;
      // Plaintexts start empty and are filled lazily by decryptString.
      decryptedStrings = new String[8];
    } catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The unchecked cast lets any Throwable escape without a throws clause; the method never
   * returns, and callers write throw so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
