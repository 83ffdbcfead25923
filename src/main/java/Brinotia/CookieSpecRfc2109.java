/*
 * Parses cookie headers into cookie nodes and formats cookie lists into one header buffer, with
 * the parsing and validation rules handed to AbstractResolver at construction. A static
 * initializer derives a DES key from seed, fills decodedStrings with 27 entries decrypted from
 * packed text, and builds the default date formats. decryptString6 decrypts those entries again
 * with a per-call key and caches the result. Every public method takes its arguments packed in an
 * Object array, and the long key among them is XORed with fixed constants to derive a separate key
 * for each helper call.
 */
package Brinotia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
@SecurityRule(value = Mutability.SAFE)
public class CookieSpecRfc2109 extends AbstractResolver {
	
	private static final String[] defaultDateFormats;
	/**
	 * Computed once from BitShuffleKey; every key in this class is mixed with it by XOR.
	 */
	private static final long seed = BitShuffleKey.combine(-7133779662623665067L, 3041300514421198771L, null)
			.step(165447216583648L);
	private static final String[] decodedStrings;
	private static final String[] decodedCache;
	/**
	 * Maps a thread id to that thread's cipher, key factory and IV, so threads do not share a
	 * Cipher, which keeps state between init and doFinal.
	 */
	private static final Map cipherStates;
	
	static {
		
		try {
			// k keys the bootstrap decrypter and, mixed into each constant below, the default date
			// format lookups.
			long k = seed ^ 0x42c249654381L;
			cipherStates = new HashMap( 13 );
			Cipher decrypter;
			SecretKeyFactory factory;
			IvParameterSpec params;
			Cipher cipher;
			cipher = decrypter = Cipher.getInstance("DES/CBC/PKCS5Padding" );
			factory = SecretKeyFactory.getInstance("DES" );
			params = new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 } );
			byte[] desKey = new byte[8];
			// The DES key is k's eight bytes, most significant first: byte i is (k << 8i) >>> 56,
			// so i = 1 takes bits 55 to 48.
			desKey[0] = (byte) (k >>> 56);
			for (int i = 1; i < 8; i++) {
				desKey[i] = (byte) (k << (i * 8) >>> 56);
			}
			DESKeySpec spec = new DESKeySpec(desKey);
			SecretKey key = factory.generateSecret(spec);
			cipher.init(Cipher.DECRYPT_MODE, key, params);


			{
				String[] a, b;
				a = new String[27];
				b = a;
				int i = 0;
				String enc = (String)"";
				int k2, l;
				l = enc.length();
				char ch = '0';
				k2 = -1;
				// two packed runs; the length of each following chunk is the character just before it
				decrypt:
				while (true) {
					String s = enc.substring(++k2, k2 + ch);
					int stage = -1;
					while (true) {
						String plain = decodeBytes(decrypter.doFinal(s.getBytes("ISO-8859-1"))).intern();
						// Stage -1 means the chunk came from the first run: the default branch
						// keeps reading that run, then switches to the second run with a starting
						// length of '8'. Stage 0 reads the second run and leaves the loop when it
						// ends.
						switch (stage) {
						case 0:
							b[i++] = plain;
							if ((k2 += ch) < l) {
								ch = enc.charAt(k2);
								break;
							}
							break decrypt;
						default:
							b[i++] = plain;
							if ((k2 += ch) < l) {
								ch = enc.charAt(k2);
								continue decrypt;
							}
							enc = (String) "";
							l = enc.length();
							ch = '8';
							k2 = -1;
							break;
						}
						s = enc.substring(++k2, k2 + ch);
						stage = 0;
					}
				}
				decodedStrings = b;
			}
			// Parallel to decodedStrings; slot i is filled on the first decryptString6 call that
			// maps to it.
			decodedCache = new String[27];
			
			defaultDateFormats = new String[] { 
	    		decryptString6(22006, 0x6BEC5625721EFA36L ^ k),
	    		decryptString6(9702, 0x3AFFC68587DC8A39L ^ k),
	    		decryptString6(30858, 0x364813AF4073D74EL ^ k),
	    		decryptString6(29117, 0x4F9D2B3BDB615E7AL ^ k),
	    		decryptString6(15625, 0xD75A27C427492C2L ^ k),
	    		decryptString6(21882, 0x4A405D34E643FAA0L ^ k),
	    		decryptString6(28078, 0x7ABCAE365FDF426CL ^ k),
	    		decryptString6(15837, 0x26C1E76B8899120FL ^ k),
	    		decryptString6(21106, 0x1AC389E7F0DD7DA1L ^ k),
	    		decryptString6(21838, 0x55E0D77789D57A8DL ^ k),
	    		decryptString6(21355, 0x3C0394110BF47CB0L ^ k),
	    		decryptString6(2723, 0x3997BE54C912565L ^ k),
	    		decryptString6(26315, 0x2CB3CA63B04FC903L ^ k),
	    		decryptString6(2411, 0x4A52EF3DFD6426B3L ^ k)
	    	};
			

		} catch (Throwable e) {
			// Any failure during setup is rethrown unchanged, so the class fails to initialize.
			throw sneakyThrow( e );
		}
	}
	
	/**
	 * Creates an instance with the given date formats and security level.
	 * 
	 * @param dateFormats Date formats, or null for the defaults.
	 * @param securityLevel The security level.
	 */
	public CookieSpecRfc2109(final String[] dateFormats, SecurityLevel securityLevel, final long xorKey) {
		// MediumRules is chosen only for SECURITYLEVEL_IE_MEDIUM, and EventListener otherwise. A
		// given format array is cloned, so later changes by the caller do not reach the
		// DateResolver; null selects the shared defaults.
		super( 
			xorKey ^ seed ^ 0x24bdaf97dce3L, 
			new StandardRules(),
			new ValidationRules(),
			(securityLevel == SecurityLevel.SECURITYLEVEL_IE_MEDIUM)
				? new MediumRules()
				: new EventListener(),
			new ParserStageD(),
			new ParserStageE(),
			new ParserStageF(),
			new DateResolver( 
				((dateFormats != null)	
						? dateFormats.clone()
						: defaultDateFormats), xorKey ^ seed ^ 0xa52bab19b50L
			)
		);

	}

	public CookieSpecRfc2109(final String[] dateFormats, long xorKey) {
		// The key is mixed with seed and a constant before it reaches the main constructor, so
		// that constructor never sees the caller's raw value.
		this(dateFormats, SecurityLevel.SECURITYLEVEL_DEFAULT, seed ^ 0x54ceb3c1fd44L ^ xorKey);
	}
	
	/**
	 * Creates a new instance with the default date formats.
	 */
	public CookieSpecRfc2109(long xorKey) {
		this(null, SecurityLevel.SECURITYLEVEL_DEFAULT, seed ^ 0x355442209ccbL ^ xorKey);
	}
	
	/**
	 * Parses the item and returns the resulting cookies.
	 */
	@Override
	public List parseCookies(final Object[] params ) throws CacheException {
		try {
			// Expects [0] a Long key, [1] the Item and [2] the Label; other types raise
			// ClassCastException, which is rethrown.
			long xorKey = ((Long)params[0]).longValue();
			final Item item = ( Item )params[1];
			final Label label = ( Label )params[2];
			long checkKey = xorKey ^ 0x42aa19ec6baeL;
			long lookupKey = xorKey ^ 0x304b2388b7d3L;
			long handlerKey = xorKey ^ 0x3be21ef2f6f8L;
			long cookieKey = xorKey ^ 0x774abc6a0f1cL;
			long defaultPathKey = xorKey ^ 0x22b5d2748619L;
			long rangeKey = xorKey ^ 0x42e13f3bae5fL;
			long blockKeyAndTag = xorKey ^ 0xeacaa8f9ec9L;
			// The upper 56 bits become the block key and the low 8 bits the tag; for example
			// 0x1234 gives key 0x12 and tag 0x34.
			long blockKey = (blockKeyAndTag >>> 8);
			int blockTag = (int)(blockKeyAndTag << 56 >>> 56);
			long domainKey = xorKey ^ 0x2efcf0dd1f33L;
			long itemPathKey = xorKey ^ 0x364e239b2effL;
			long appendKey = xorKey ^ 0x8e882785b27L;
			long parseKey = xorKey ^ 0x64e2e82d95b6L;
			long fractionsKey = xorKey ^ 0x24bff7dd982fL;
			long buildKey = xorKey ^ 0x4413abb2d81eL;
			int[] table;
			table = BaseHandler.getTable();
			// Item and label must both be non-null; the third element is the message.
			Checks.requireNonNull( 
					new Object[] {
						checkKey,
						item,
						decryptString6(24250, 0x4E0473A294872CFAL ^ xorKey)
					}	
			);
			Checks.requireNonNull( 
					new Object[] {
						checkKey,
						label,
						decryptString6(14328, 0x548A5AA13273C5BDL ^ xorKey)
					}	
			);	
			
			String method = item.getMethod( new Object[] { } );
			try {
				// The item's method must match one name, ignoring case; otherwise a CacheException
				// quoting the item is raised.
				if (!method.equalsIgnoreCase( decryptString6(29624, 0x1A8ACA1BD0A001E9L ^ xorKey ) )) {
				throw new CacheException( decryptString6(439, 0x738DF968447473FAL ^ xorKey) + item.toString() + "'" );
			}
			} catch (CacheException ex1) { throw unwrap(ex1); }
	
			final Fraction[] toSort = item.getFractions( new Object[] { fractionsKey } );
			boolean hasCookie = false;
			boolean hasCookie2 = false;

				// Records whether any fraction carries either of two attribute names. When
				// getTable returns non-null, the loop stops before checking anything.
				for ( Fraction row : toSort ) {
					if ( table != null ) {
						break;
					}
					if ( row.lookup( new Object[] { decryptString6(31572, 0x2984BE1A40B0916L ^ xorKey), lookupKey } ) != null ) {
						hasCookie = true;
				}
	
					if ( row.lookup( new Object[] { decryptString6(12347, 0xBA98A360210C265L ^ xorKey), lookupKey } ) != null ) {
						hasCookie2 = true;
				}
					}
	
				// only the first attribute seen: hand the fractions on; otherwise parse the item as one cookie
				if ( xorKey >= 0 && table == null && !hasCookie2 && hasCookie ) {
				return parseFractions(new Object[] { toSort, parseKey , label } );
	
			} else {
				
				final Item theItem = item;
	
					final ByteBlock block;
					final ByteRange range;
					Builder builder = Builder.INSTANCE;
					// A NamedRecord reuses its own block, read from its offset to the block's end.
					// Any other item has its path copied into a new block that is read from 0.
					if ( table == null && (theItem instanceof NamedRecord) ) {
						final NamedRecord namedRecord = ( NamedRecord ) theItem;
						block = namedRecord.getBlock( new Object[] {} );
						range = new ByteRange( rangeKey, namedRecord.getOffset( new Object[] {} ), block.length() );
	
				} else {
						final String path = theItem.getPath( new Object[] { itemPathKey} );
						
						try {
						if ( path == null ) {
							throw new CacheException( decryptString6(25552, 0x7EBB8237236F919AL ^ xorKey) );
					}
						} catch (CacheException ex1) { throw unwrap(ex1); }
						

						block = new ByteBlock(blockKey, (byte)blockTag, path.length() );
						block.append( new Object[] { appendKey, path } ); 
		
						range = new ByteRange( rangeKey, 0, block.length() );
		
				}
				// The builder parses the selected range into one token whose name and value become
				// the cookie.
				final Fraction token = builder.build( new Object[] { block, range, buildKey } );
	
				final String thename = token.getName( new Object[] { } );
					final String thevalue = token.getValue( new Object[] { } );
	
					try {
						// An empty name always raises CacheException; a null name does so when
						// xorKey is positive and table is null.
						if ( ( xorKey > 0 && table == null && thename == null ) || thename.isEmpty() ) {
						throw new CacheException(decryptString6(1758, 0x41DC4C2B39C8F48BL ^ xorKey));
					}
					} catch (CacheException ex1) { throw unwrap(ex1); }
					
		final Node theCookie = new Node(cookieKey, thename, thevalue );
					
					Attribute[] attributes;
					Attribute attribute;


					// Path and domain default from the label before attributes are applied, so an
					// attribute handler can override them.
					String thevalue1 = encodeValue( new Object[] { label, defaultPathKey} );
					theCookie.setPath( new Object[] { thevalue1 } );
					theCookie.setDomain( new Object[] { domainKey, encodeFor( new Object[] {label} ) } );

		
					attributes = token.getChildren( new Object[] { } );
	
					// Attributes are walked last to first, so for a repeated name the first
					// occurrence is stored and handled last. Each one is saved raw on the cookie,
					// then passed to its handler if one exists.
					for ( int ind = attributes.length - 1; ind >= 0; ind--) {
					attribute = attributes[ind];
						final String name = attribute.getName( new Object[] { } ).toLowerCase( Locale.ROOT );
						// With a non-positive key, the cookie is returned as soon as the first
						// attribute (the last one in the array) is reached, before any attribute
						// is applied.
						if ( xorKey <= 0 ) {
							return Collections.singletonList( theCookie );
						}
						final String value = attribute.getValue( new Object[] { } );
	
						theCookie.setAttribute( new Object[] { name, value} );
		
						final Handler2 handler = findHandler( new Object[] { name} );
						if ( table != null ) {
							return Collections.singletonList( theCookie );
						}
						if ( handler != null ) {
							handler.handle( new Object[] { handlerKey, theCookie, attribute.getValue( new Object[] { } )} ); 
						
					}
	
				}
				
				// The cookie's version is reset to 0 when the second attribute name was found in
				// any fraction.
				if ( xorKey >= 0L && hasCookie2 ) {
					theCookie.setVersion( new Object[] { Integer.valueOf( 0 ) } );
				}

				return Collections.singletonList( theCookie );
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Check whether the string is quoted.
	 */
	private static boolean isQuoted(final Object[] params ) {
		try {
			// Expects [0] a Long key and [1] the string.
			long xorKey = ((Long)params[0]).longValue();
			final String value = ( String )params[1];
			long mixed = xorKey ^ seed;
			int[] table = BaseHandler.getTable();
			// A null value gives false only when table is null.
			if ( table == null && value == null ) {
				return false;
			}
			boolean quoted = value.startsWith( "\"" );
			// Normally both quotes are required: "\"abc\"" gives true and "\"abc" gives false.
			// When mixed is non-positive or table is set, a leading quote alone is enough.
			if ( mixed <= 0L || table != null ) {
				return quoted;
			}
			return quoted && value.endsWith( "\"" );
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Render the cookies into a buffer and return it as a single result.
	 */
	@Override
	public List formatCookies( final Object[] params ) {
		try {
			// Expects [0] the list of Event cookies and [1] a Long key; the list must be
			// non-empty.
			final List toFormat = ( List )params[0];
			long xorKey = ((Long)params[1]).longValue();
			long quoteKey = xorKey ^ 0x42af9b2aa67eL;
			long writeKey = xorKey ^ 0x6bb87f50731cL;
			long bufferKeyAndTag = xorKey ^ 0x6e92da4921dbL;
			long bufferKey = (bufferKeyAndTag >>> 8);
			int bufferTag = (int)(bufferKeyAndTag << 56 >>> 56);
			long checkKey = xorKey ^ 0x32ea29e5197fL;
			long valueKey = xorKey ^ 0x5b02ecbfc574L;
			long resultKey = xorKey ^ 0x1379397a9553L;
			long appendKey = xorKey ^ 0x68d6f2bee435L;
			Checks.requireNonEmptyCollection( new Object[] { 
					checkKey,
					toFormat,
					decryptString6(2746, 0x246F56E6F2D1C7E9L ^ xorKey)
			});
			int[] table = BaseHandler.getTable();
		
			// The starting capacity is 20 per cookie, so 3 cookies give 60.
			final ByteBlock buffer = new ByteBlock(bufferKey, (byte)bufferTag, 20 * toFormat.size() );
			// Two fixed pieces open the header before any cookie is written.
			final String prefix =  decryptString6(30029, 0x1648B98BE3613816L ^ xorKey);
			buffer.append( new Object[] { appendKey, prefix } );
			final String prefixEnd =  decryptString6(3816, 0x49C114752B9AC3B2L ^ xorKey);
			buffer.append( new Object[] { appendKey, prefixEnd } );
			
						for ( int i = 0; i < toFormat.size(); i++) {
				final Event cookie = 
							((Event) toFormat.get( i ));
				
					// A separator goes before every cookie except the first, and only when xorKey
					// is positive.
					if ( xorKey > 0 && i > 0 ) {
					final String separator = decryptString6(2800, 0x4FFFAA6A037047A1L ^ xorKey);
					buffer.append( new Object[] { appendKey, separator } );
				}

							final String name = cookie.getName( new Object[] { } );
							final String value = cookie.getValue( new Object[] { } );

							// with a table set, only the first entry is read
							if ( table != null ) {
								break;
							}
	
								// A cookie with a positive size and an unquoted value is written
								// through Write as a NamedValue. Otherwise it is written as
								// name=value, or as "name=" when the value is null.
								if ( (cookie.size( new Object[] { } ) > 0) && !(isQuoted( new Object[] { quoteKey, value})) )
							{
							Write.INSTANCE.write( new Object[] { 
								buffer, 
								writeKey, 
								new NamedValue( valueKey, name, value ),
								false
							});
						} else {
					buffer.append( new Object[] { appendKey, name } );							
					buffer.append( new Object[] { appendKey, "=" } );
					if ( value != null ) {
								buffer.append( new Object[] { appendKey, value } );
							}
						}
							}		

			// All cookies share one buffer, so the list holds exactly one ResultItem.
			final List result = new ArrayList( 1 );
							result.add( new ResultItem(buffer, resultKey));
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the version supported by this specification, which is 0.
	 */
	@Override
	public int getVersion(final Object[] params ) {
		return 0;
	}
	
	/**
	 * Always returns null.
	 */
	@Override
	public Item getOrigin( final Object[] params ) {
		((Long)params[0]).longValue();
		return null;
	}
	
	/**
	 * Return the string representation of this specification.
	 */
	@Override
	public String toString() {
		// The name is decrypted from a fixed entry with a seed-derived key.
		return decryptString6(15262, 0x304B2A07A7D93C7BL ^ (seed ^ 0x1459b92d6bb4L));
	}
	
	/**
	 * Returns its argument unchanged, so throwing the result rethrows the original CacheException.
	 */
	private static Exception unwrap(Exception t) {
		return t;
	}
	
	/**
	 * Decodes UTF-8-style bytes. A byte below 0xC0 maps directly to one char. A lead byte from
	 * 0xC0 to 0xDF joins the next byte: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. A higher lead
	 * forms a three-byte char only when at least two bytes follow, and is otherwise dropped.
	 */
	private static String decodeBytes(byte[] b) {
		int len = b.length;
		char[] c = new char[len];
		int i = 0;
		int limit = len;
		for (int j = 0; (j < limit); j++) {
			int ch;
			if ((ch = (0xFF & b[j])) < 0xC0) {
				c[i++] = (char) ch;
				
			} else if ((ch < 0xE0)
					) {
				c[i++] = (char) (((char)(ch & 0x1F) << 6) | 
						(char) (b[++j] & 0x3F)
						);
			
			} else if ((j < len - 2)
					) {
				
				char d = (char) ((char)(ch & 0x0F) << 12);
			
				c[i++] =               
						(char) ( (char)(d) | (char) (b[++j] & 0x3F) << 6 |
						(char) (b[++j] & 0x3F)
				);
				

			}
		}
		// Only the chars actually produced are kept, since multi-byte sequences make i smaller
		// than len.
		return new String(c, 0, i);
	}
	
	private static String decryptString6(int id, long xorKey) {
		try {
			// The slot is found from id, the key's low 15 bits and a constant, and must land
			// within 0 to 26.
			int i = id ^ (int)(xorKey & 0x7FFFL) ^ 0x73ab;
			if (decodedCache[i] == null) {
				Object[] state = null;
			
				Map map = cipherStates; 
				try {
					// The cipher state is looked up by thread id and created on that thread's
					// first miss.
					Long th = Long.valueOf(Thread.currentThread().getId());
					state = (Object[])map.get(th);
					if (state == null) {
						state = new Object[3];
						state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						state[1] = SecretKeyFactory.getInstance("DES");
						state[2] = new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 } );
						map.put(th, state);
					}
				} catch (Exception e) {
					throw new RuntimeException( "Brinotia/" + "dh", e);
				}
			
				// The key bytes are taken from xorKey in the same order as in the static
				// initializer.
				byte[] desKey = new byte[8];
				desKey[0] = (byte) (xorKey >>> 56);
				for (int i2 = 1; i2 < 8; i2++) {
					desKey[i2] = (byte) (xorKey << (i2 * 8) >>> 56);
				}
				DESKeySpec spec = new javax.crypto.spec.DESKeySpec(desKey);
				SecretKey key = ((SecretKeyFactory)state[1]).generateSecret(spec);
				((Cipher)state[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)state[2]);
				byte[] b = decodedStrings[i].getBytes("ISO-8859-1");
				// The result is stored so later calls for this slot skip the cipher entirely.
				decodedCache[i] = decodeBytes(((Cipher)state[0]).doFinal(b));
			}
			return decodedCache[i];
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}
		
	/**
	 * The unchecked cast to T is erased at runtime, so a checked throwable escapes without being
	 * declared. The method never returns; its return type lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings({"unchecked"})
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
