/*
 * Translates class descriptors, method names and field names into stored replacement names by
 * hashing a key built from them and looking that hash up in a table. While digest is null, or when
 * nothing matches, each public method returns its input. mapTypeDescriptor, mapMethodName and
 * mapFieldName build keys from internal class names joined by separator. lookupDigest hashes each
 * key and fetches the stored text from digestToName, and unscrambleName XORs that text with a
 * second hash of the key plus salt. Member lookups that miss on the given class retry on its
 * supertypes, and static caches keep results across calls.
 */
package Brinotia;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

// Maps type descriptors, method names and field names to their obfuscated forms, with the
// supertype lookup they rely on and the string decoding used to fill the lookup tables.
public class ReflectionNameResolver {

  /**
   * Shared by lookupDigest and unscrambleName, so each resets it before hashing. While it is null,
   * the three public map methods return their input unchanged.
   */
  private static MessageDigest digest;
  /**
   * Used for every key-to-bytes conversion. An unsupported charset is swallowed, and lookupDigest
   * then hashes no input at all.
   */
  private static String charsetName;
  /**
   * Appended to the key only in unscrambleName, so the XOR bytes differ from the hash used to find
   * the entry.
   */
  private static String salt;
  /**
   * Joins class name, member name and each parameter type in lookup keys, and ends a bare type
   * key.
   */
  private static String separator;
  /**
   * Maps BigInteger hash values to stored names that are still XORed; loadMappings fills tables of
   * this shape.
   */
  private static Hashtable digestToName;
  /**
   * Keyed by Class; a String value found here replaces that class's internal name in method keys.
   */
  private static Hashtable classNames;
  /**
   * Keyed by the full lookup key, holding the unscrambled name for a hit or "" for a miss.
   */
  private static Hashtable resolvedCache;
  /**
   * Keyed by Class.getName(), holding the Vector built by collectSupertypes.
   */
  private static Hashtable supertypeCache;

  private static final boolean verbose = false;

  private static int index;
  private static final long seed = KeyProvider.create( 3725062608427893301L, 7275018738660151084L, null ).derive( 224272516413027L );

  private static void addDefaultMappings( final Hashtable mapping ) {

    // Only the low 32 bits of seed XOR the constant survive the cast; decodeString combines this
    // value with its first two arguments to pick each string and its decoder bytes.
    final int key = ( int )( seed ^ 0x2c003511a6e8L );
    // The eight calls load in order, so a hash value repeated in a later string overwrites the
    // earlier name.
    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32125, -1432726170 + -( char ) -21587, key ) );

    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32130, 1432726170 + ( char ) -13488, key ) );

    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32126, 1432726170 + ( char ) -21529, key ) );

    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32129, -1432726170 + -( char ) -17291, key ) );

    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32123, -1432726170 + -( char ) -25168, key ) );

    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32128, 1432726170 + ( char ) -32302, key ) );

    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32127, -1432726170 - 27475, key ) );

    ReflectionNameResolver.loadMappings( mapping, ReflectionNameResolver.decodeString( 1432726170 + ( char ) -32124, 1432726170 + ( char ) -24987, key ) );

  }


  private static void addObjectMappings( final Hashtable mapping ) {

  }


  private static void addStringMappings( final Hashtable mapping ) {

  }


  private static void addArrayMappings( final Hashtable mapping ) {

  }


  private static void addNumberMappings( final Hashtable mapping ) {

  }


  private static void addBooleanMappings( final Hashtable mapping ) {

  }


  private static void addCharMappings( final Hashtable mapping ) {

  }


  private static void addVoidMappings( final Hashtable mapping ) {

  }


  private static void addIoMappings( final Hashtable mapping ) {

  }


  private static void addNetMappings( final Hashtable mapping ) {

  }


  private static void addReflectMappings( final Hashtable mapping ) {

  }


  // Each entry is a length-prefixed name followed by a length-prefixed base-36 digest.
  private static void loadMappings( final Hashtable mapping, final String key ) {

    final int length = key.length();
    int remaining = 0;
    do {
      final char originalLength = key.charAt( remaining++ );
      final String originalName = key.substring( remaining, remaining + originalLength );
      remaining += originalName.length();
      final char obfuscatedLength = key.charAt( remaining++ );
      final String obfuscatedNumber = key.substring( remaining, remaining + obfuscatedLength );
      remaining += obfuscatedNumber.length();
      // A repeated hash value replaces the name stored earlier.
      mapping.put( new BigInteger( obfuscatedNumber, 36 ), originalName );
    } while( remaining < length );

  }


  public static String mapTypeDescriptor( final String desc ) {

    if( ReflectionNameResolver.digest == null ) {
      return desc;
    }
    try {
      // One past the last '[' equals the array depth for a well-formed descriptor: "[[Lp/Q;" gives
      // 2 and "p/Q" gives 0.
      final int dimension = desc.lastIndexOf( "[" ) + 1;
      String typeName = desc.substring( dimension );
      // Primitive arrays such as "[I" leave a one-char type and come back unchanged.
      if( ( dimension > 0 ) && ( typeName.length() == 1 ) ) {
        return desc;
      }
      boolean hasDimension = false;
      // Strips an L...; wrapper, array or not, so the key holds the bare name; the flag restores
      // the wrapper afterwards. An empty type makes charAt throw, and the catch returns desc.
      if( ( typeName.charAt( 0 ) == 'L' ) && ( typeName.charAt( typeName.length() - 1 ) == ';' ) ) {
        hasDimension = true;
        typeName = typeName.substring( 1, typeName.length() - 1 );
      }
      // Dotted input is hashed in slash form and the result is converted back, so the caller gets
      // the same style it passed.
      final boolean useDots = typeName.indexOf( '.' ) > -1;
      if( useDots ) {
        typeName = typeName.replace( '.', '/' );
      }
      // The type key ends in separator, unlike member keys, where separator comes before the
      // member name.
      String mapping = ReflectionNameResolver.lookupDigest( new StringBuffer( typeName ).append( ReflectionNameResolver.separator ).toString() );
      if( mapping != null ) {
        if( useDots ) {
          mapping = mapping.replace( '/', '.' );
        }
        final StringBuffer buffer = new StringBuffer();
        // Rebuilds the same bracket count and wrapper around the mapped name.
        for( int i = 0; i < dimension; i++ ) {
          buffer.append( '[' );
        }
        if( hasDimension ) {
          buffer.append( 'L' );
        }
        buffer.append( mapping );
        if( hasDimension ) {
          buffer.append( ';' );
        }
        return buffer.toString();
      }
      return desc;
    } catch( final Throwable dont ) {
      return desc;
    }

  }


  private static String internalName( final Class dontConvert ) {

    // "p.Q" becomes "p/Q", and an array class such as "[Lp.Q;" becomes "[Lp/Q;".
    return dontConvert.getName().replace( '.', '/' );

  }


  private static String resolveClassName( final Class clazz ) {

    // Same override rule mapMethodName applies to parameter types.
    if( ReflectionNameResolver.classNames.containsKey( clazz ) ) {
      return ( String )ReflectionNameResolver.classNames.get( clazz );
    }
    return ReflectionNameResolver.internalName( clazz );

  }


  public static String mapMethodName( final String methodName, final Class clazz, final Class[] parameterTypes ) {

    if( ( ReflectionNameResolver.digest == null ) || ( clazz == null ) ) {
      return methodName;
    }
    try {
      // With separator "#", method f(int, String) on String gives
      // "java/lang/String#f#int#java/lang/String#". A null and an empty parameterTypes give the
      // same "cls#f#" key.
      final String className = ReflectionNameResolver.internalName( clazz );
      final StringBuffer mid = new StringBuffer();
      mid.append( ReflectionNameResolver.separator );
      mid.append( methodName );
      mid.append( ReflectionNameResolver.separator );
      if( ( parameterTypes != null ) && ( parameterTypes.length > 0 ) ) {
        for( int i = 0; i < parameterTypes.length; i++ ) {
          final Class parameterType = parameterTypes[ i ];
          mid.append( ReflectionNameResolver.classNames.containsKey( parameterType ) ? ( String )ReflectionNameResolver.classNames.get( parameterType ) : ReflectionNameResolver.internalName( parameterType ) );
          mid.append( ReflectionNameResolver.separator );
        }
      }
      // This suffix, without the class name, is reused unchanged for every supertype probe.
      final String classDigest = mid.toString();
      final String mapping = ReflectionNameResolver.lookupDigest( new StringBuffer( className ).append( classDigest ).toString() );
      if( mapping != null ) {
        return mapping;
      }
      // Supertypes are tried only after the declared class misses, and the first match in
      // collected order wins.
      final String scanMapping = ReflectionNameResolver.findInSupertypes( clazz, classDigest );
      if( scanMapping != null ) {
        return scanMapping;
      }
      return methodName;
    } catch( final Throwable dont ) {
      return methodName;
    }

  }


  public static String mapFieldName( final Class clazz, final String fieldName ) {

    if( ( ReflectionNameResolver.digest == null ) || ( clazz == null ) ) {
      return fieldName;
    }
    try {
      // A field key has no trailing separator, so field x ("p/Q#x") never collides with
      // zero-argument method x ("p/Q#x#").
      final String className = ReflectionNameResolver.internalName( clazz );
      final StringBuffer mid = new StringBuffer();
      mid.append( ReflectionNameResolver.separator );
      mid.append( fieldName );
      final String classDigest = mid.toString();
      final String mapping = ReflectionNameResolver.lookupDigest( new StringBuffer( className ).append( classDigest ).toString() );
      if( mapping != null ) {
        return mapping;
      }
      final String scanMapping = ReflectionNameResolver.findInSupertypes( clazz, classDigest );
      if( scanMapping != null ) {
        return scanMapping;
      }
      return fieldName;
    } catch( final Throwable dont ) {
      return fieldName;
    }

  }


  private static Vector getSupertypes( final Class clazz ) {

    final String className = clazz.getName();
    // Every caller for the same class name receives the same cached Vector instance.
    final Vector cacheResult = ( Vector )ReflectionNameResolver.supertypeCache.get( className );
    if( cacheResult != null ) {
      return cacheResult;
    }
    final Vector result = new Vector();
    // A fresh table per computation keeps an interface reached through several paths from being
    // listed twice.
    ReflectionNameResolver.collectSupertypes( clazz, result, new Hashtable() );
    ReflectionNameResolver.supertypeCache.put( className, result );
    return result;

  }


  private static void collectSupertypes( final Class clazz, final Vector result, final Hashtable sampled ) {

    final Class superclass = clazz.getSuperclass();
    if( ( superclass != null ) && !sampled.containsKey( superclass ) ) {
      result.addElement( superclass.getName().replace( '.', '/' ) );
      sampled.put( superclass, superclass );
      ReflectionNameResolver.collectSupertypes( superclass, result, sampled );
    }
    final Class[] interfaces = clazz.getInterfaces();
    for( int i = 0; i < interfaces.length; i++ ) {
      final Class intrface = interfaces[ i ];
      if( !sampled.containsKey( intrface ) ) {
        result.addElement( intrface.getName().replace( '.', '/' ) );
        sampled.put( intrface, intrface );
        ReflectionNameResolver.collectSupertypes( intrface, result, sampled );
      }
    }

  }


  private static String findInSupertypes( final Class clazz, final String classDigest ) {

    final Vector supertypes = ReflectionNameResolver.getSupertypes( clazz );
    final int size = supertypes.size();
    for( int i = 0; i < size; i++ ) {
      final String className = ( String )supertypes.elementAt( i );
      // Each probe goes through lookupDigest, so misses on supertypes are cached too.
      final String methodMapping = ReflectionNameResolver.lookupDigest( new StringBuffer( className ).append( classDigest ).toString() );
      if( methodMapping != null ) {
        return methodMapping;
      }
    }
    return null;

  }


  // Hashes the key and looks the digest up; hits and misses are both cached, misses as "".
  private static String lookupDigest( final String key ) {

    String mapped = ( String )ReflectionNameResolver.resolvedCache.get( key );
    if( ( mapped == null ) && ( mapped != "" ) ) {
      // Reset is needed because unscrambleName may have used the same instance in between.
      ReflectionNameResolver.digest.reset();
      try {
        ReflectionNameResolver.digest.update( key.getBytes( ReflectionNameResolver.charsetName ) );
      } catch( final UnsupportedEncodingException ignored ) {

      }
      final byte[] keyDigest = ReflectionNameResolver.digest.digest();
      // This reads the digest as a signed two's-complement number. The base-36 keys parsed in loadMappings
      // therefore carry a leading '-' when the digest's top bit is set.
      final BigInteger digestNumber = new BigInteger( keyDigest );
      // Hashtable lookup uses BigInteger.equals, so a value parsed from base 36 matches a hash
      // with the same numeric value.
      mapped = ( String )ReflectionNameResolver.digestToName.get( digestNumber );
      if( mapped != null ) {
        // The key is passed along because the XOR bytes are derived from it.
        mapped = ReflectionNameResolver.unscrambleName( key, mapped );
        ReflectionNameResolver.resolvedCache.put( key, mapped );
      } else {
        // Caching the miss means a repeated failing key is not hashed again.
        ReflectionNameResolver.resolvedCache.put( key, "" );
      }
    }
    // This compares references. It matches the "" cached for a miss because string literals are
    // interned. The marker turns back into null so callers see a miss.
    if( mapped == "" ) {
      mapped = null;
    }
    return mapped;

  }


  // XORs the stored name with the digest of the key and the salt.
  private static String unscrambleName( final String key, final String ciphertext ) {

    ReflectionNameResolver.digest.reset();
    byte[] seed = null;
    try {
      seed = new StringBuffer( key ).append( ReflectionNameResolver.salt ).toString().getBytes( ReflectionNameResolver.charsetName );
    } catch( final UnsupportedEncodingException ignored ) {

    }
    ReflectionNameResolver.digest.update( seed );
    final byte[] originalSeed = ReflectionNameResolver.digest.digest();
    final char[] encryptedName = ciphertext.toCharArray();
    final StringBuffer plaintext = new StringBuffer( encryptedName.length );
    for( int i = 0; i < encryptedName.length; i++ ) {
      final char encryptedChar = encryptedName[ i ];
      final char seedByte;
      // Both branches pick byte i mod hash length, so with a 20-byte hash the char at position 25
      // uses byte 5.
      if( i < ( originalSeed.length - 1 ) ) {
        seedByte = ( char )originalSeed[ i ];
      } else {
        seedByte = ( char )originalSeed[ i % originalSeed.length ];
      }
      final char plainChar = ( char )( encryptedChar ^ seedByte );
      plaintext.append( plainChar );
    }
    return plaintext.toString();

  }


  private static String decodeString( final int identifier, final int sourceIndex, final int destinationIndex ) {

    // The slot index also keys the decodedStrings cache, so each slot is decoded once and reused.
    final int stringIndex = ( identifier ^ destinationIndex ^ 0x23EF ) & 0xffff;
    final int decoderIndex = ( sourceIndex ^ destinationIndex ) & 0xffff;
    if( ReflectionNameResolver.decodedStrings[ stringIndex ] == null ) {
      final char[] undecoded = ReflectionNameResolver.encodedStrings[ stringIndex ].toCharArray();
      // The first encoded char picks the keyTable entry and is itself XORed in the loop below.
      final char decoder = undecoded[ 0 ];
      // substitution table for the low byte of the first character
      final int[] keyTable = {
        128, 158, 49, 199, 36, 215, 85, 97, 181, 76,
        38, 190, 62, 230, 26, 194, 72, 35, 137, 224,
        169, 68, 242, 129, 136, 168, 207, 246, 210, 221,
        240, 123, 1, 13, 23, 7, 102, 218, 103, 166,
        82, 223, 31, 27, 71, 113, 16, 160, 244, 17,
        22, 131, 227, 172, 145, 108, 11, 196, 33, 52,
        59, 140, 5, 219, 112, 192, 126, 133, 106, 179,
        80, 229, 6, 47, 147, 21, 55, 88, 163, 208,
        65, 243, 151, 206, 78, 50, 95, 200, 121, 162,
        186, 241, 61, 12, 32, 64, 39, 83, 54, 79,
        228, 217, 249, 251, 99, 255, 81, 152, 193, 101,
        73, 24, 10, 124, 191, 105, 58, 45, 139, 232,
        67, 204, 41, 91, 86, 159, 2, 178, 247, 15,
        134, 202, 29, 8, 187, 146, 165, 198, 98, 93,
        9, 180, 214, 107, 3, 28, 222, 63, 226, 157,
        90, 66, 149, 234, 225, 57, 14, 161, 138, 60,
        84, 220, 135, 150, 25, 70, 20, 233, 127, 174,
        118, 238, 94, 116, 92, 216, 164, 43, 253, 18,
        114, 34, 235, 254, 100, 153, 236, 37, 132, 176,
        252, 154, 111, 125, 44, 74, 117, 89, 170, 87,
        119, 185, 171, 96, 0, 167, 250, 4, 42, 197,
        239, 141, 205, 231, 46, 237, 213, 144, 177, 104,
        182, 195, 53, 115, 77, 109, 248, 75, 173, 56,
        143, 48, 122, 142, 130, 69, 51, 203, 212, 19,
        148, 120, 245, 184, 175, 183, 209, 189, 188, 155,
        156, 40, 30, 211, 110, 201
      };
      // The low byte of decoderIndex minus the table entry, wrapped into 0..255: a low byte of 10
      // with entry 200 gives -190 + 256 = 66.
      int value1 = decoderIndex & 0xff;
      final int key = keyTable[ decoder & 0xff ];
      value1 -= key;
      if( value1 < 0 ) {
        value1 += 256;
      }
      // The same subtraction for the high byte seeds the key for odd positions.
      int value2 = ( decoderIndex & 0xffff ) >>> 8;
      value2 -= key;
      if( value2 < 0 ) {
        value2 += 256;
      }
      // Even and odd positions keep separate keys. After each char, its key becomes the old key
      // rotated right by 3 within 8 bits, XORed with the decoded char. For key 1 and decoded 'A'
      // (65), the next key is 32 ^ 65 = 97, so each char depends on all earlier chars of the same
      // parity.
      for( int i = 0; i < undecoded.length; i++ ) {
        if( ( i % 2 ) == 0 ) {
          undecoded[ i ] ^= value1;
          value1 = ( ( ( value1 >>> 3 ) | ( value1 << 5 ) ) ^ undecoded[ i ] ) & 0xff;
        } else {
          undecoded[ i ] ^= value2;
          value2 = ( ( ( value2 >>> 3 ) | ( value2 << 5 ) ) ^ undecoded[ i ] ) & 0xff;
        }
      }
      // Interning makes equal decoded strings share one instance.
      ReflectionNameResolver.decodedStrings[ stringIndex ] = new String( undecoded ).intern();
    }
    return ReflectionNameResolver.decodedStrings[ stringIndex ];

  }


  private static final String[] encodedStrings = new String[0];
  /**
   * Parallel to encodedStrings by slot; each entry stays null until its first decodeString call
   * fills it.
   */
  private static final String[] decodedStrings = new String[0];

}
