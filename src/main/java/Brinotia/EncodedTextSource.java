/*
 * Resolves a source item into a list holding one content fragment, and a list of attributes into a
 * text block wrapped as one result item. Every fixed message, label and default value comes from a
 * table of DES-encrypted strings. The static initializer fills that table once, and decryptString
 * decrypts and caches single entries on demand. All keys are a per-call identity or seed XORed
 * with constants, combined with the class seed.
 */
package Brinotia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GraphLoader
@ComponentRegistry(mutability = Mutability.SAFE)
public class EncodedTextSource extends AbstractResolver {
	protected static final String description;
	/**
	 * Each key in the class, including constructor seeds and the DES key, is XORed with this
	 * value, so every decryption depends on it.
	 */
	private static final long seed = Lock.createSeed(1108027138299339543L, -1240287372415572624L, null).derive(160685492921977L);
	/**
	 * Encrypted entries, one per slot, which decryptString reaches through its computed index;
	 * each char is one ciphertext byte.
	 */
	private final static String[] cipherTexts;
	/**
	 * Same length as cipherTexts; a slot stays null until decryptString first decrypts that entry.
	 */
	private final static String[] decryptCache;
	/**
	 * Maps a thread ID to an Object[3] of Cipher, SecretKeyFactory and IvParameterSpec, so each
	 * thread reuses its own Cipher instead of sharing one.
	 */
	private final static Map cipherStateByThread = new HashMap(13);
	// Decrypts the string table with a DES key derived from the seed.
	static {
		try {
			final long key = seed ^ 0x1baf0bccbc09L;
			final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
			final javax.crypto.SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
			final byte[] bigEndianBytes = new byte[8];
			bigEndianBytes[0] = (byte) (key >>> 56);
			// Writes the key most significant byte first, for example i=1 shifts out the top byte
			// and keeps the second-highest one.
			for (int i = 1; i < 8; i++) bigEndianBytes[i] = (byte) (key << i * 8 >>> 56);
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(bigEndianBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			// Both tables decrypt into this one array, and count keeps running from the first
			// table into the second.
			final String[] temp = new String[12];
			int count = 0;
			String encodedText = "";
			int textLength = encodedText.length();
			char chunkLength = 16;
			// Starts at -1 because the loop increments before reading, so the first chunk begins
			// at position 0.
			int textPos = -1;
			// Each chunk is preceded by its length; a second table follows the first one.
			decryptLoop: while (true) {
				textPos++;
				// The char right after a chunk holds the next chunk's length: a first chunk at
				// 0..15 moves textPos to 16, chunkLength becomes charAt(16), and the increment
				// starts the next chunk at 17.
				String chunk = encodedText.substring(textPos, textPos + chunkLength);
				int stage = -1;
				while (true) {
					// Each char maps to one byte under ISO-8859-1, so the chunk is rebuilt as the
					// exact ciphertext bytes before decryption.
					final String decStr = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					// Stage -1 reads the first table and stage 0 reads the second one; only stage
					// 0 ends the loop.
					switch (stage) {
						case 0:
							temp[count++] = decStr;
							if ((textPos += chunkLength) < textLength) {
								chunkLength = encodedText.charAt(textPos);
								break;
							}
							// The tables are published only after the last chunk of the second
							// table, so decryptString cannot run on a half-filled table.
							cipherTexts = temp;
							decryptCache = new String[12];
							// This must come after the two assignments above, because
							// decryptString reads both arrays.
							description = decryptString(31038, 0x586ba264d5603755L ^ key);
							break decryptLoop;
						default:
							temp[count++] = decStr;
							if ((textPos += chunkLength) < textLength) {
								chunkLength = encodedText.charAt(textPos);
								continue decryptLoop;
							}
							// Resets the position state to read the second table, whose first
							// chunk length is 24.
							encodedText = "";
							textLength = encodedText.length();
							chunkLength = 24;
							textPos = -1;
							break;
					}
					textPos++;
					chunk = encodedText.substring(textPos, textPos + chunkLength);
					stage = 0;
				}
			}
		} catch (final Throwable t) {
			// Rethrows any failure unchanged, so class loading fails with the original error.
			throw sneakyThrow(t);
		}
	}
	public EncodedTextSource(final String[] in, final long seed) {
		// A null in gets a one-element array holding a decrypted default; otherwise a clone is
		// passed, so later changes to the caller's array do not reach the DateResolver.
		super(EncodedTextSource.seed^seed^0x43ee5ca2b9bcL,new EventListener(),new TokenHandler(),new ParserStageE(), new ParserStageF(),new DateResolver(in != null ? in.clone() : new String[]{ decryptString(31997, 0x12f2b5dde795995dL^EncodedTextSource.seed^seed) }, seed^EncodedTextSource.seed^0x6d014984fe0fL));
	}
	EncodedTextSource(final int seed32, final int transientSeed16, final int seed16, final Handler... handlers) {
		// Packs the three values into one long: seed32 fills bits 63..32, the low 16 bits of
		// transientSeed16 fill bits 31..16 and those of seed16 fill bits 15..0. A seed16 of -1
		// adds only 0xFFFF, because the shift pair drops sign extension.
		super(	(((long)seed32 << 32) |
				((long)transientSeed16 << 48 >>> 32) |
				((long)seed16 << 48 >>> 48)) ^ EncodedTextSource.seed^0x2789582202f2L, handlers);
	}
	public EncodedTextSource(final short entityIndex, final int fileIndex, final short entityNumber) {
		// Packs entityIndex into bits 63..48, the 32 bits of fileIndex into bits 47..16 and
		// entityNumber into bits 15..0.
		this((String[]) null, (((long)entityIndex << 48)|((long)fileIndex << 32 >>> 16)|((long)entityNumber << 48 >>> 48))^EncodedTextSource.seed^0x5a4c923f7119L);
	}
	/**
	 * Unboxing arguments[0] makes a missing or non-Long first argument throw before null is
	 * returned.
	 */
	@Override public SourceItem getDefaultSource(final Object[] arguments) {
		((Long)arguments[0]).longValue();
		return null;
	}
	@Override public int getFlags(final Object[] arguments) {
		return 0;
	}
	/**
	 * Expects arguments [identity as Long, SourceItem, Label].
	 */
	@Override public List serialize(final Object[] arguments) throws CacheException {
		try {
			final long identity = ((Long)arguments[0]).longValue();
			final SourceItem source = (SourceItem)arguments[1];
			final Label reflectionLabel = (Label)arguments[2];
			final long checkKey = identity^0x42aa19ec6baeL;
			final long reflectionHash = identity^0x64e2e82d95b6L;
			final long contentHash = identity^0xeacaa8f9ec9L;
			// Splits contentHash into its upper 56 bits and its low byte, for example 0x1234 gives
			// blockKey 0x12 and blockTag 0x34.
			final long blockKey = contentHash >>> 8;
			final int blockTag = (int)(contentHash << 56 >>> 56);
			final long rangeKey = identity^0x42e13f3bae5fL;
			final long appendKey = identity^0x8e882785b27L;
			final long textKey = identity^0x364e239b2effL;
			final long fragmentKey = identity^0x4413abb2d81eL;
			final int[] table = ArrayStateHolder.getTable();
			Checks.requireNonNull(new Object[]{checkKey, source, decryptString(6033, 0x7120c116c081c013L^identity)});
			try {
				Checks.requireNonNull(new Object[]{checkKey, reflectionLabel, decryptString(14247, 0x74c74362309be026L^identity)});
				// The type is compared without regard to case; on a mismatch the message quotes
				// source.toString().
				if (!source.getType(new Object[0]).equalsIgnoreCase(decryptString(17531, 0x36c31a226bb613f3L^identity))) throw new CacheException(decryptString(4485, 0x648eb7da2db0c609L^identity)+source.toString()+"'");
			} catch (final CacheException t) {
				// passThrough returns the same exception, so the CacheException leaves unchanged.
				throw passThrough(t);
			}
			final SourceSystem sourceSystem = SourceSystem.DEFAULT;
			final ByteBlock contentBlock;
			final ByteRange contentRange;
			// Uses the buffered block directly only when the table is null, the source is buffered
			// and identity is positive; any other case copies the text into a new block.
			if (table == null && source instanceof BufferedSourceItem && identity > 0L) {
				contentBlock = ((BufferedSourceItem)source).getBlock(new Object[0]);
				contentRange = new ByteRange(rangeKey, ((BufferedSourceItem)source).getOffset(new Object[0]), contentBlock.length());
			} else {
				final String contentString = source.getText(new Object[]{textKey});
				try {
					// A source that yields no text is rejected here, before a block is sized from
					// it.
					if (contentString == null) throw new CacheException(decryptString(32620, 0xf94b5ac942ca8e3L^identity));
				} catch (final CacheException t) {
					throw passThrough(t);
				}
				contentBlock = new ByteBlock(blockKey, (byte)blockTag, contentString.length());
				contentBlock.append(new Object[]{appendKey, contentString});
				// The copied text fills the new block from its start, so the range covers 0 to its
				// length.
				contentRange = new ByteRange(rangeKey, 0, contentBlock.length());
			}
			final Fraction[] fragments = new Fraction[]{sourceSystem.create(new Object[]{contentBlock, contentRange, fragmentKey})};
			// buildResult gets exactly one fragment, plus the reflection hash and label.
			return buildResult(new Object[]{fragments, reflectionHash, reflectionLabel});
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}
	@Override public List serializeAttributes(final Object[] arguments) {
		try {
			// Expects arguments [List of Attribute, identity as Long]; the list must not be empty.
			final List attributes = (List)arguments[0];
			final long identity = ((Long)arguments[1]).longValue();
			final long blockSeed = identity^0x6e92da4921dbL;
			final long blockKey = blockSeed >>> 8;
			final int blockTag = (int)(blockSeed << 56 >>> 56);
			final long checkKey = identity^0x32ea29e5197fL;
			final long resultKey = identity^0x1379397a9553L;
			final long appendKey = identity^0x68d6f2bee435L;
			Checks.requireNonEmptyCollection(new Object[]{checkKey, attributes, decryptString(27667, 0x7543fb4e93460482L^identity)});
			// The starting size allows 20 per attribute.
			final ByteBlock sourceCode = new ByteBlock(blockKey, (byte)blockTag, 20*attributes.size());
			sourceCode.append(new Object[]{appendKey, decryptString(7719, 0x5ca8b19c612a76bbL^identity)});
			final int[] table = ArrayStateHolder.getTable();
			sourceCode.append(new Object[]{appendKey, decryptString(21253, 0x6af18da081cd3b9dL^identity)});
			int index = 0;
			// Appends each attribute as name or name=value, with a separator before all but the first.
			while (true) {
				Object item = null;
				boolean finished;
				if (index < attributes.size()) {
					item = attributes.get(index);
					finished = false;
				} else {
					finished = true;
				}
				while (true) {
					if (finished) {
						item = new ArrayList(1);
						if (identity >= 0L) {
							((List)item).add(new ResultItem(sourceCode, resultKey));
							return (List)item;
						}
						finished = false;
						continue;
					}
					final Attribute attribute = (Attribute)item;
					if (table == null) {
						if (index > 0) sourceCode.append(new Object[]{appendKey, decryptString(26030, 0x6b5900df7a348d35L^identity)});
						sourceCode.append(new Object[]{appendKey, attribute.getName(new Object[0])});
					}
					final String value = attribute.getValue(new Object[0]);
					if (identity > 0L && table == null) {
						// An attribute with a null value is written as its name alone.
						if (value != null) {
							sourceCode.append(new Object[]{appendKey, "="});
							sourceCode.append(new Object[]{appendKey, value});
						}
						index++;
					}
					if (table == null) break;
					finished = true;
				}
			}
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}
	@Override public String toString() {
		// The result depends only on the class seed, so every instance returns the same text.
		return decryptString(25240, 0x1d82fea98904af1eL^(seed^0x4a7781533fefL));
	}
	private static Exception passThrough(final Exception t) {
		return t;
	}
	private static String decryptString(final int index, final long key) {
		try {
			// The slot comes from index XOR a constant XOR the key's low 15 bits, and it has to
			// land inside the 12-entry arrays.
			final int i = (index ^ 0x5667) ^ (int)(key&0x7fffL);
			if (decryptCache[i] == null) {
				final Object[] cipherState;
				try {
					// Cipher objects keep state between init and doFinal, so each thread gets its
					// own.
					final Long currentThreadId = Thread.currentThread().getId();
					final Object[] storedCipherState = (Object[])cipherStateByThread.get(currentThreadId);
					if(storedCipherState==null) {
						final Object[] newCipherState = new Object[3];
						newCipherState[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
						newCipherState[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
						newCipherState[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
						cipherStateByThread.put(currentThreadId, newCipherState);
						cipherState = newCipherState;
					} else {
						cipherState = storedCipherState;
					}
				} catch (final Exception e) {
					// A failure to create the cipher objects is rethrown as a RuntimeException
					// with the original as cause.
					throw new RuntimeException("Brinotia/de",e);
				}
				final byte[] bigEndianBytes=new byte[8];
				bigEndianBytes[0]=(byte)(key >>> 56);
				for (int j=1; j<8; j++) bigEndianBytes[j]=(byte)(key << j*8 >>> 56);
				final javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(bigEndianBytes);
				final javax.crypto.SecretKey secretKey = ((javax.crypto.SecretKeyFactory)cipherState[1]).generateSecret(keySpec);
				((javax.crypto.Cipher)cipherState[0]).init(javax.crypto.Cipher.DECRYPT_MODE,secretKey,(javax.crypto.spec.IvParameterSpec)cipherState[2]);
				final byte[] encryptedBytes=(cipherTexts[i]).getBytes("ISO-8859-1");
				decryptCache[i] = decodeModifiedUtf8(((javax.crypto.Cipher)cipherState[0]).doFinal(encryptedBytes));
			}
			return decryptCache[i];
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}
	/**
	 * Bytes below 192 are copied as chars. Bytes 192..223 start a two-byte char, for example C3 A9
	 * gives (0x03<<6)|0x29 = 0xE9. Higher bytes start a three-byte char only when two bytes
	 * follow, and are dropped otherwise.
	 */
	private static String decodeModifiedUtf8(final byte[] bytes) {
		int charIndex = 0;
		final int length = bytes.length;
		// One char per byte is the most the input can produce, and charIndex marks how much is
		// used.
		final char[] c = new char[length];
		for (int byteIndex=0; byteIndex<length; byteIndex++) {
			final int digit = 0xFF & bytes[byteIndex];
			if (digit < 192) {
				c[charIndex++] = (char)digit;
			} else if (digit < 224) {
				c[charIndex++] = (char)((char)((digit & 0x1f) << 6) | (char)(bytes[++byteIndex] & 0x3f));
			} else if (byteIndex < length-2) {
				c[charIndex++] = (char)((char)((digit & 0x0F) << 12) | (char)((bytes[++byteIndex] & 0x3F) << 6) | (char)(bytes[++byteIndex] & 0x3F));
			}
		}
		return new String(c,0,charIndex);
	}
	/**
	 * The cast to the type parameter is not checked at runtime, so a checked exception is thrown
	 * without being declared. The return type lets callers write throw sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
