/*
 * Formats protocol versions, commands, fields and constants as text in CharSource buffers. The
 * static describe methods pick a resolver, call its createQuery, createBatch, createUpdate or
 * createCursor with a null source, and return the buffer's text. Each instance writer derives its
 * per-call keys by XORing its seed with fixed constants and the static cipherKey, checks its
 * subject with Logger.requireNonNull, obtains a buffer, writes a size header and then the text.
 * Command and field writers append their version through createQuery, and sizeOf gives that
 * version's size. The static initializer fills the string table before it creates the two shared
 * instances.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * {@link Resolver} that writes versions, commands, fields and constants into
 * {@link CharSource} buffers.
 */
@ThreadSafety(value = Mutability.IMMUTABLE)
public class Defaults2 implements Resolver {
  /**
   * Shared instance.
   */
  @Deprecated
  public static final Defaults2 legacyInstance;
  /**
   * Shared instance used when no resolver is given.
   */
  public static final Defaults2 defaultInstance;

  /**
   * Reuses the given buffer, or creates one when none is given.
   */
  protected CharSource createBuffer(final Object[] args) {
    // Arguments are (seed, source). The source may be null.
    final long seed = (Long) args[0];
    final CharSource source = (CharSource) args[1];
    final long key = seed ^ cipherKey;
    
    final long bufferKey = key ^ 0x2922d017b8a0L;
    final long bufferSeed = bufferKey >>> 8;
    // The low byte becomes the tag and the upper 56 bits become the seed; for example, a bufferKey
    // of 0x1234 gives bufferSeed 0x12 and bufferTag 0x34.
    final int bufferTag = (int) (bufferKey << 56 >>> 56);
    
    final int flag = Flags.getMode();
    
    CharSource previousLine;
    try {
      previousLine = source;
      // When Flags.getMode() returns zero, the source is returned unchanged, even if it is null.
      // Otherwise a missing buffer is created with capacity 64, and a given one is flushed only
      // when the derived key is non-negative.
      if (flag != 0) {
        if (previousLine == null) {
          previousLine = new CharSource(bufferSeed, (byte) bufferTag, 64);
        } else if (key >= 0L) {
          previousLine.flush(new Object[0]);
        }
      }
    }
    catch (final RuntimeException e) {
      // passThrough returns the same exception, so it propagates unchanged.
      throw passThrough(e);
    }
    return previousLine;
  }

  /**
   * Returns the text written for the given version by the given resolver,
   * or by the default instance.
   */
  public static String describeType(final Object[] args) {
    // Arguments are (version, seed, resolver), which differs from the order in createQuery.
    final Response2 version = (Response2) args[0];
    final long seed = (Long) args[1];
    final Resolver resolver = (Resolver) args[2];
    
    final long queryKey = seed ^ cipherKey ^ 0x6dad9a647f00L;
    
    final int flag = Flags.getState();
    
    Resolver target;
    try {
      // Fall back to the default instance when no resolver is given.
      target = resolver;
      // The fallback applies only when Flags.getState() returns zero.
      if (flag == 0 && target == null) {
        target = defaultInstance;
      }
    }
    catch (final RuntimeException e) {
      throw passThrough(e);
    }
    // A null source makes the target build its own buffer; the arguments follow createQuery's
    // order (seed, source, version).
    return target.createQuery(new Object[]{queryKey, null, version}).toString();
  }

  /**
   * Writes the name, major and minor number of the given version.
   */
  @Override
  public CharSource createQuery(final Object[] args) {
    // Arguments are (seed, source, version).
    final long seed = (Long) args[0];
    final CharSource source = (CharSource) args[1];
    final Response2 version = (Response2) args[2];
    final long checkKey = seed ^ 0x4063dec32e7L;
    final long charKey = seed ^ 0x5f6a9a916f52L;
    
    final long bufferKey = seed ^ 0x48008e8fc780L;
    final long bufferSeed = bufferKey >>> 8;
    final int bufferTag = (int) (bufferKey << 56 >>> 56);
    final long headerKey = seed ^ 0x4531ec203971L;
    final long stringKey = seed ^ 0x4e44a678026eL;
    final String message = decryptString(31144, 0x5c3de47e4b261b15L ^ seed);
    Logger.requireNonNull(new Object[]{checkKey, version, message});
    
    final int flag = Flags.getMode();
    
    CharSource buffer;
    try {
      buffer = source;
      // The size is the name length plus 4; for example, a name of "HTTP" gives 8.
      final int size = sizeOf(new Object[]{version});
      // A new buffer is made only when the mode flag is non-zero and no source is given, and a
      // negative seed returns it without any text. Every other case writes a header into the given
      // buffer.
      if (flag != 0 && buffer == null) {
        buffer = new CharSource(bufferSeed, (byte) bufferTag, size);
        
        if (seed < 0L) {
          return buffer;
        }
      } else {
        buffer.writeHeader(new Object[]{size, headerKey});
      }
    }
    catch (final RuntimeException err) {
      throw passThrough(err);
    }

    // Writes name/major.minor; for example, name "HTTP", major 1 and minor 1 give HTTP/1.1.
    final String name = version.getName(new Object[0]);
    buffer.writeString(new Object[]{stringKey, name});
    buffer.writeChar(new Object[]{(int) '/', charKey});
    final String major = Integer.toString(version.getMajor(new Object[0]));
    buffer.writeString(new Object[]{stringKey, major});
    buffer.writeChar(new Object[]{(int) '.', charKey});
    final String minor = Integer.toString(version.getMinor(new Object[0]));
    buffer.writeString(new Object[]{stringKey, minor});
    return buffer;
  }

  /**
   * The result is the version name's length plus 4, computed before any text is written so the
   * header can reserve space.
   */
  protected int sizeOf(final Object[] args) {
    final Response2 version = (Response2) args[0];
    return version.getName(new Object[0]).length() + 4;
  }

  /**
   * Returns the text written for the given command by the given resolver,
   * or by the default instance.
   */
  public static String describeMethod(final Object[] args) {
    // Arguments are (seed, command, resolver).
    final long seed = (Long) args[0];
    final Command2 command = (Command2) args[1];
    final Resolver resolver = (Resolver) args[2];
    
    final long batchKey = seed ^ cipherKey ^ 0x3da073dcf2a3L;
    
    final int flag = Flags.getState();
    
    Resolver target;
    try {
      // Fall back to the default instance when no resolver is given.
      target = resolver;
      if (flag == 0 && target == null) {
        target = defaultInstance;
      }
    }
    catch (final RuntimeException e) {
      throw passThrough(e);
    }
    return target.createBatch(new Object[]{batchKey, null, command}).toString();
  }

  /**
   * Writes the keyword, prefix and version of the given command.
   */
  @Override
  public CharSource createBatch(final Object[] args) {
    // Arguments are (seed, source, command). The buffer comes from createBuffer, so its creation
    // depends on the mode flag as described there.
    final long seed = (Long) args[0];
    final CharSource source = (CharSource) args[1];
    final Command2 command = (Command2) args[2];
    final long checkKey = seed ^ 0x4036c134dabL;
    final long memberKey = seed ^ 0x770d8945fdccL;
    
    final long bufferKey = seed ^ 0x174d27f7d97dL;
    final String message = decryptString(8359, 0x64dd2907f369bd55L ^ seed);
    Logger.requireNonNull(new Object[]{checkKey, command, message});
    final CharSource buffer = createBuffer(new Object[]{bufferKey, source});
    // writeMemberInfo takes (buffer, command, key) and writes the whole line into the same buffer.
    writeMemberInfo(new Object[]{buffer, command, memberKey});
    return buffer;
  }

  /**
   * Writes "keyword prefix version", with the version text produced by createQuery into the same
   * buffer.
   */
  protected void writeMemberInfo(final Object[] args) {
    final CharSource buffer = (CharSource) args[0];
    final Command2 command = (Command2) args[1];
    final long seed = (Long) args[2];
    final long key = seed ^ cipherKey;
    final long charKey = key ^ 0x5e086abb34c3L;
    
    final long headerKey = key ^ 0x44531c0a62e0L;
    final long stringKey = key ^ 0x4f26565259ffL;
    final long queryKey = key ^ 0x162f02a5b91L;
    
    String type;
    {
      type = command.getKeyword(new Object[0]);
    }
    final String name = command.getPrefix(new Object[0]);
    final int typeLength = type.length();
    final int nameLength = name.length();
    // Counts the keyword, the prefix and two spaces; for example, "GET" and "/a" give 3 + 1 + 2 +
    // 1 = 7, before the version's size is added.
    final int size = typeLength + 1 + nameLength + 1;
    final Response2 version = command.getVersion(new Object[0]);
    final int versionSize = sizeOf(new Object[]{version});
    final int totalSize = size + versionSize;
    // This header covers the whole line, and createQuery later writes a second header for the
    // version part into the same buffer.
    buffer.writeHeader(new Object[]{totalSize, headerKey});
    buffer.writeString(new Object[]{stringKey, type});
    buffer.writeChar(new Object[]{(int) ' ', charKey});
    buffer.writeString(new Object[]{stringKey, name});
    buffer.writeChar(new Object[]{(int) ' ', charKey});
    final Response2 writtenVersion = command.getVersion(new Object[0]);
    // Passing the buffer makes createQuery append to it instead of creating a new one.
    createQuery(new Object[]{queryKey, buffer, writtenVersion});
  }

  /**
   * Returns the text written for the given field by the given resolver,
   * or by the default instance.
   */
  public static String describeSignature(final Object[] args) {
    // Arguments are (field, seed, resolver). createUpdate instead expects (source, field, key).
    final FieldInfo field = (FieldInfo) args[0];
    final long seed = (Long) args[1];
    final Resolver resolver = (Resolver) args[2];
    
    final long updateKey = seed ^ cipherKey ^ 0x35846fc826b0L;
    
    final int flag = Flags.getState();
    
    Resolver target;
    try {
      // Fall back to the default instance when no resolver is given.
      target = resolver;
      if (flag == 0 && target == null) {
        target = defaultInstance;
      }
    }
    catch (final RuntimeException e) {
      throw passThrough(e);
    }
    return target.createUpdate(new Object[]{null, field, updateKey}).toString();
  }

  /**
   * Writes the given field (args: buffer, field, key) into the buffer.
   */
  @Override
  public ManagedResource resolve(final Object[] args) {
    // Passes the array on unchanged, so callers must use createUpdate's order; the filled buffer
    // is discarded and null is always returned.
    createUpdate(args);
    return null;
  }

  /**
   * Writes the type, index and name of the given field.
   */
  @Override
  public CharSource createUpdate(final Object[] args) {
    // Arguments are (source, field, seed).
    final CharSource source = (CharSource) args[0];
    final FieldInfo field = (FieldInfo) args[1];
    final long seed = (Long) args[2];
    final long checkKey = seed ^ 0x13508b63a08cL;
    final long bodyKey = seed ^ 0x6e7cf14eddb8L;
    
    final long bufferKey = seed ^ 0x1ec087345aL;
    final String message = decryptString(4048, 0x17c76a21ab97ff02L ^ seed);
    Logger.requireNonNull(new Object[]{checkKey, field, message});
    final CharSource buffer = createBuffer(new Object[]{bufferKey, source});
    writeFieldBody(new Object[]{buffer, bodyKey, field});
    return buffer;
  }

  /**
   * Arguments are (buffer, key, field), which differs from createUpdate's order.
   */
  protected void writeFieldBody(final Object[] args) {
    final CharSource buffer = (CharSource) args[0];
    final long seed = (Long) args[1];
    final FieldInfo field = (FieldInfo) args[2];
    final long key = seed ^ cipherKey;
    final long charKey = key ^ 0x502af5c0f990L;
    
    final long headerKey = key ^ 0x4a718371afb3L;
    final long stringKey = key ^ 0x4104c92994acL;
    final long queryKey = key ^ 0xf406f5196c2L;
    
    final int flag = Flags.getState();
    
    final Response2 type = field.getType(new Object[0]);
    // Starts from the type's size plus a fixed 5; the name length is added only on the branch that
    // writes the header.
    int size = sizeOf(new Object[]{type}) + 1 + 3 + 1;
    final String name = field.getName(new Object[0]);
    // Header, type, space and index are written only when Flags.getState() returns zero; otherwise
    // only the name is written.
    if (flag == 0) {
      if (name != null) {
        size += name.length();
      }
      buffer.writeHeader(new Object[]{size, headerKey});
      final Response2 fieldType = field.getType(new Object[0]);
      createQuery(new Object[]{queryKey, buffer, fieldType});
      buffer.writeChar(new Object[]{(int) ' ', charKey});
      final String index = Integer.toString(field.getIndex(new Object[0]));
      buffer.writeString(new Object[]{stringKey, index});
      // A non-positive derived key ends the output after the index, so the name is not written.
      if (key <= 0L) {
        return;
      }
      buffer.writeChar(new Object[]{(int) ' ', charKey});
    }
    // A null name is skipped here and in the size count.
    if (name != null) {
      buffer.writeString(new Object[]{stringKey, name});
    }
  }

  /**
   * Returns the text written for the given constant by the given resolver,
   * or by the default instance.
   */
  public static String describeValue(final Object[] args) {
    // Arguments are (seed, value, resolver).
    final long seed = (Long) args[0];
    final ConstantInfo value = (ConstantInfo) args[1];
    final Resolver resolver = (Resolver) args[2];
    
    final long cursorKey = seed ^ cipherKey ^ 0x2fa4272ea639L;
    
    final int flag = Flags.getMode();
    
    Resolver target;
    try {
      // Fall back to the default instance when no resolver is given.
      target = resolver;
      // Unlike the other describe methods, this fallback depends on Flags.getMode() being
      // non-zero.
      if (flag != 0 && target == null) {
        target = defaultInstance;
      }
    }
    catch (final RuntimeException e) {
      throw passThrough(e);
    }
    return target.createCursor(new Object[]{cursorKey, null, value}).toString();
  }

  /**
   * Writes the class name and descriptor of the given constant; a
   * {@link ConstantRef} may supply its own buffer.
   */
  @Override
  public CharSource createCursor(final Object[] args) {
    // Arguments are (seed, source, value).
    final long seed = (Long) args[0];
    final CharSource source = (CharSource) args[1];
    final ConstantInfo value = (ConstantInfo) args[2];
    final long checkKey = seed ^ 0x3ef12076cae9L;
    final long bufferKey = seed ^ 0x2dbf6b925e3fL;
    final long infoKey = seed ^ 0x319c005d4e78L;
    final int flag = Flags.getMode();
    final String message = decryptString(14145, 0x2899aed76fd8adf3L ^ seed);
    Logger.requireNonNull(new Object[]{checkKey, value, message});
    
    CharSource result;
    try {
      // A non-ConstantRef value with the mode flag set gets a buffer from createBuffer. Otherwise
      // the value is cast to ConstantRef and its own resolve supplies the buffer.
      if (flag != 0 && !(value instanceof ConstantRef)) {
        result = createBuffer(new Object[]{bufferKey, source});
      } else {
        result = ((ConstantRef) value).resolve(new Object[0]);
        
        // With a positive seed, a set mode flag returns the ConstantRef's buffer without writing.
        // A clear flag replaces that buffer with one from createBuffer.
        if (seed > 0L) {
          if (flag != 0) {
            return result;
          }
          result = createBuffer(new Object[]{bufferKey, source});
        }
      }
    }
    catch (final RuntimeException err) {
      throw passThrough(err);
    }
    writeValueInfo(new Object[]{result, value, infoKey});
    return result;
  }

  /**
   * Arguments are (buffer, value, key). Output is the class name, a separator from the string
   * table, then the descriptor.
   */
  protected void writeValueInfo(final Object[] args) {
    final CharSource buffer = (CharSource) args[0];
    final ConstantInfo value = (ConstantInfo) args[1];
    final long seed = (Long) args[2];
    final long key = seed ^ cipherKey;
    final long headerKey = key ^ 0x3830d9775616L;
    final long stringKey = key ^ 0x3345932f6d09L;
    final long descriptorKey = key ^ 0xde332cc18d1L;
    final int flag = Flags.getMode();
    
    String className;
    {
      className = value.getClassName(new Object[0]);
    }
    
    String descriptor;
    {
      descriptor = value.getDescriptor(new Object[]{descriptorKey});
    }
    
    // The size counts the class name plus 2, plus the descriptor if present; for example, "Foo"
    // and "()V" give 3 + 2 + 3 = 8.
    int size = className.length() + 2;
    // Header, class name and separator are written only when the mode flag is non-zero; otherwise
    // only the descriptor is written.
    if (flag != 0) {
      if (descriptor != null) {
        size += descriptor.length();
      }
      buffer.writeHeader(new Object[]{size, headerKey});
      buffer.writeString(new Object[]{stringKey, className});
      
      // A negative derived key stops after the class name.
      if (key < 0L) {
        return;
      }
      
      final String separator = decryptString(26472, 0x9da419e85b66ab0L ^ key);
      buffer.writeString(new Object[]{stringKey, separator});
    }
    
    // A null descriptor writes nothing and was left out of the size.
    if (descriptor != null) {
      buffer.writeString(new Object[]{stringKey, descriptor});
    }
  }

  /**
   * Returns its argument unchanged, so callers can write throw passThrough(e).
   */
  private static RuntimeException passThrough(final RuntimeException e) {
    return e;
  }

  /**
   * Bytes below 192 map to one char, 192 to 223 start a two-byte sequence, and higher bytes start
   * a three-byte sequence if two more bytes remain; otherwise they are skipped. The char array is
   * sized to the byte count because each char uses at least one byte, and offset counts the chars
   * actually produced.
   */
  private static String decodeModifiedUtf8(final byte[] data) {
    final char[] chars = new char[data.length];
    int offset = 0;
    for (int j = 0, length = chars.length; j < length; ++j) {
      final int c = data[j] & 0xff;
      if (c < 192) {
        chars[offset++] = (char) c;
      } else if (c < 224) {
        // For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        char value = (char) ((c & 0x1f) << 6);
        value = (char) (value | (data[++j] & 0x3f));
        chars[offset++] = value;
      } else if (j < length - 2) {
        char value = (char) ((c & 0xf) << 12);
        value = (char) (value | (data[++j] & 0x3f) << 6);
        value = (char) (value | (data[++j] & 0x3f));
        chars[offset++] = value;
      }
    }

    return new String(chars, 0, offset);
  }

  private static String decryptString(final int id, final long seed) {
    try {
      // The slot mixes the seed's low 15 bits with the id and a constant, and indexes the
      // five-entry cache.
      final int pos = (int) (seed & 0x7fff) ^ id ^ 0x3a19;
      // Each slot is decrypted once and then served from decodedCache.
      if (decodedCache[pos] == null) {
        Object[] tuple;
        try {
          // Cipher, key factory and IV are cached per thread.
          final Long key = Thread.currentThread().getId();
          tuple = (Object[]) threadCiphers.get(key);
          if (tuple == null) {
            final Object[] v = new Object[3];
            v[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            v[1] = SecretKeyFactory.getInstance("DES");
            final byte[] iv = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00}; v[2] = new IvParameterSpec(iv);
            threadCiphers.put(key, v);
            tuple = v;
          }
        } catch (final Exception e) {
          throw new RuntimeException("Brinotia/hx", e);
        }

        // The DES key is the seed's eight bytes, most significant first; shifting left by 8*j and
        // then right by 56 isolates byte j.
        final byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (seed >>> 56);
        for (int j = 1; j < 8; ++j) {
          keyBytes[j] = (byte) (seed << 8 * j >>> 56);
        }
        final DESKeySpec keySpec = new DESKeySpec(keyBytes);
        final SecretKey key = ((SecretKeyFactory) tuple[1]).generateSecret(keySpec);
        ((Cipher) tuple[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) tuple[2]);
        // The table entry's chars become bytes one-to-one through ISO-8859-1, and are then
        // decrypted and decoded.
        final byte[] str = encodedStrings[pos].getBytes("ISO-8859-1");
        decodedCache[pos] = decodeModifiedUtf8(((Cipher) tuple[0]).doFinal(str));
      }

      return decodedCache[pos];
    } catch (final Throwable thrown) {
      // Any failure, checked or not, is rethrown unchanged through rethrow.
      throw rethrow(thrown);
    }
  }

  /**
   * Throws the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    // The cast to T is erased, so a checked throwable leaves without being declared.
    throw (T) thrown;
  }

  /**
   * Holds the strings decrypted in the static initializer, which decryptString decrypts again with
   * its own key.
   */
  private static final String[] encodedStrings;
  /**
   * Mixed into every derived key in this class.
   */
  private static final long cipherKey = KeyMaterial.of(667092589283551343L, 3525871234201790346L, null).derive(85971026710724L);
  /**
   * Has five slots, matching the size of the string table.
   */
  private static final String[] decodedCache = new String[5];
  /**
   * Maps a thread id to the cipher objects that thread uses.
   */
  private static final Map threadCiphers = new HashMap(11 + 1 + 1);

  static {
    try {
      // Decrypts the packed string table; each chunk is prefixed by its length.
      final long blobKey = cipherKey ^ 0x612dc5f3b9ffL;
      final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      final byte[] keyBytes = new byte[8];
      // Builds the key bytes the same way decryptString does, from blobKey.
      keyBytes[0] = (byte) (blobKey >>> 56);
      for (int j = 1; j < 8; ++j) {
        keyBytes[j] = (byte) (blobKey << 8 * j >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      final String[] strings = new String[5];
      int count = 0;
      String blob = "";
      int length = ""
              .length();
      // The first chunk's length comes from this char. Offset starts at -1 so that the increment
      // places the first chunk at 0 and later skips each length char.
      char chunkLength = '(';
      int offset = -1;
      boolean lastBlob = false;
      while (true) {
        offset++;
        final String chunk = blob.substring(offset, offset + chunkLength);
        strings[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
        // After a chunk, the char at the new offset gives the next chunk's length.
        if ((offset += chunkLength) < length) {
          chunkLength = blob.charAt(offset);
          continue;
        }
        // A second blob is processed with its own starting length, and the loop ends once that
        // blob is used up.
        if (lastBlob) {
          break;
        }
        blob = "";
        length = ""
                .length();
        chunkLength = ' ';
        offset = -1;
        lastBlob = true;
      }
      // The string table is assigned before the shared instances are created.
      encodedStrings = strings;
      legacyInstance = new Defaults2();
      defaultInstance = new Defaults2();
    } catch (final Throwable thrown) {
      // Any failure here propagates and class initialization fails.
      throw rethrow(thrown);
    }
  }
}
