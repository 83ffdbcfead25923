/*
 * Resolves items into parts, validates event names and turns lists of events into text records
 * written into ByteBlock buffers, passing the work on to the superclass, a chain of parser stages
 * and a date resolver. Every public entry point takes an Object[] of arguments that includes a
 * long mask. It XORs that mask with fixed constants to get the masks it hands to each
 * collaborator. Fixed text lives in a table of DES-encrypted strings that decryptString decrypts
 * on first use and then caches. Each method checks FlowFlags.current(), and a null result selects
 * the full validation, sorting and attribute-writing path. Every method routes any Throwable
 * through rethrow, so exceptions reach callers unwrapped.
 */
package Brinotia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Annotation
@ThreadSafety(value = Mutability.SAFE)
public class EncryptedTextRules extends AbstractResolver
{
	/**
	 * Holds three decrypted entries, filled by the static block; the first constructor uses it
	 * when the caller passes no date rules.
	 */
	static final String[] defaultDatePatterns;

	/**
	 * When true and FlowFlags.current() is null, orderItems merges all items into one record
	 * through buildMinRecord instead of one record per item.
	 */
	private final boolean strict;

	/**
	 * The caller's date rules are cloned, so later changes to the caller's array do not reach the
	 * DateResolver; null selects defaultDatePatterns.
	 */
	public EncryptedTextRules(
		final String[] aDateFormattingRules,
		final long aMask,
		final boolean aStrict)
	{
		super((key ^ aMask) ^ 0x457e1eda5f4L,
			new ParserStageA(),
			new ParserStageB(),
			new ParserStageC(),
			new ParserStageD(),
			new ParserStageE(),
			new ParserStageF(),
			new DateResolver(aDateFormattingRules != null ? aDateFormattingRules.clone() : defaultDatePatterns, (key ^ aMask) ^ 0x2ab8f4cbe247L));

		strict = aStrict;
	}

	/**
	 * The first constructor XORs key in again, so key cancels out: the superclass receives aMask ^
	 * 0x77e946001741L ^ 0x457e1eda5f4L, and the rules are never strict.
	 */
	public EncryptedTextRules(
		final long aMask)
	{
		this(null, (key ^ aMask) ^ 0x77e946001741L, false);
	}

	/**
	 * Packs the three ids into one long before masking: type in bits 48–63, group in bits 32–47,
	 * index in bits 0–31, so type 1, group 2, index 3 gives 0x0001000200000003.
	 */
	protected EncryptedTextRules(
		final short aParserType, final char aParserGroup, final boolean aStrict, final int aParserIndex, final Expirable ... aRules)
	{
		super((((((long) aParserType) << 48) | ((((long) aParserGroup) << 48) >>> 16) | (((long) aParserIndex) << 32) >>> 32)) ^ key ^ 0x4b512425dd21L, aRules);

		strict = aStrict;
	}

	@Override
	public List resolveItems (final Object[] aArguments) throws ResolveException
	{
		try
		{
			// Argument layout is [mask, item, syntax]; a wrong type or a short array fails here
			// and passes out through rethrow.
			final long aMask = (Long) aArguments[0];
			final Item aItem = (Item) aArguments[1];
			final Label aSyntax = (Label) aArguments[2];

			final long adaptersMask = aMask ^ 0x42aa19ec6baeL;
			final long networksMask = aMask ^ 0x64e2e82d95b6L;
			final long contactsMask = aMask ^ 0x24bff7dd982fL;

			Requireable.requireNonNull(new Object[] { adaptersMask, aItem, decryptString(31800, 0x490b9b2fa1387fe3L ^ aMask) });

			final int[] flags = FlowFlags.current();

			Requireable.requireNonNull(new Object[] { adaptersMask, aSyntax, decryptString(23476, 0x497e82a59385873L ^ aMask) });

			// The kind check runs only on the null-flags path and ignores case; the message ends
			// with the item's text followed by a closing quote.
			if (flags == null && !aItem.getKind(new Object[0]).equalsIgnoreCase(decryptString(7666, 0x40960c0e71031e28L ^ aMask)))
			{
				throw new ResolveException(decryptString(21744, 0x25df39f42910d732L ^ aMask) + aItem.toString() + "'");
			}

			// The parts are fetched with contactsMask and resolved with networksMask; the syntax
			// label is passed through unchanged.
			final ItemPart[] parts = aItem.getParts(new Object[] { contactsMask });

			return resolveParts(new Object[] { parts, networksMask, aSyntax });
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	@Override
	public void checkSpec (final Object[] aArguments) throws ResolveException
	{
		try
		{
			// Argument layout is [event, mask, syntax].
			final Event aEvent = (Event) aArguments[0];
			final long aMask = (Long) aArguments[1];
			final Label aSyntax = (Label) aArguments[2];

			final long identifiersMask = aMask ^ 0x2b10217b8fafL;
			final long adaptersMask = aMask;

			final int[] flags = FlowFlags.current();

			Requireable.requireNonNull(new Object[] { identifiersMask, aEvent, decryptString(6218, 0x265a7ceffab4ff83L ^ aMask) });

			final String name = aEvent.getName(new Object[0]);
			int index = name.indexOf(' ');

			// On the null-flags path a name containing a space fails first; otherwise index
			// becomes 1 for a leading "$", so "$x" fails at the next check and "abc" passes.
			if (flags == null)
			{
				if (index != -1)
				{
					throw new SyntaxException(decryptString(22923, 0x41a180d120af3e4eL ^ aMask));
				}

				index = name.startsWith("$") ? 1 : 0;
			}

			if (index != 0)
			{
				throw new SyntaxException(decryptString(14240, 0x12f35825a9a4d06fL ^ aMask));
			}

			// The superclass receives the caller's mask unchanged, unlike the other collaborators,
			// which get XOR-derived masks.
			super.checkSpec(new Object[] { aEvent, adaptersMask, aSyntax });
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	@Override
	public List orderItems (final Object[] aArguments)
	{
		try
		{
			// Argument layout is [list, mask]; the list must be non-empty, which also keeps
			// buildMinRecord from ever reporting Integer.MAX_VALUE.
			final List aList = (List) aArguments[0];
			final long aMask = (Long) aArguments[1];

			final long recordsMask = aMask ^ 0x7798ae469b30L;
			final long identifiersMask = aMask ^ 0x32ea29e5197fL;
			final long arraysMask = aMask ^ 0x5140f12a0261L;

			final int[] flags = FlowFlags.current();

			Requireable.requireNonEmptyCollection(new Object[] { identifiersMask, aList, decryptString(3307, 0x60b9870efff3b035L ^ aMask) });

			// Sorting works on a copy, so the caller's list keeps its order; a one-item list is
			// used as is because there is nothing to sort.
			final List items = (flags == null && aList.size() > 1) ? new ArrayList(aList) : aList;

			if (items != aList)
			{
				Collections.sort(items, PathOrderComparator.INSTANCE);
			}

			// The two builders take their arguments in opposite orders: mask first for
			// buildMinRecord, list first for buildRecords.
			return (flags == null && strict) ? buildMinRecord(arraysMask, items) :
				buildRecords(items, recordsMask);
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	/**
	 * Writes one block for the whole list: three fixed header strings, the lowest priority in
	 * decimal, then for each element a separator and its attributes, all using that lowest
	 * priority; priorities 5, 2, 7 give 2, so values are quoted.
	 */
	private List buildMinRecord (final long aMask, final List aValueList)
	{
		try
		{
			final long mask = key ^ aMask;
			final long backMask = mask ^ 0x7ad8bf266b4cL;
			final long scalarsMask = mask ^ 0x3ee6cdb57fa9L;
			final long executeMask = mask ^ 0x7335c15dfc4L;
			final long identifiersMask = mask ^ 0x7c9c97d1aea2L;

			final int[] flags = FlowFlags.current();

			int minPriority = Integer.MAX_VALUE;

			for (final Event valueItem : (List<Event>) aValueList)
			{
				final int priority = valueItem.getPriority(new Object[0]);

				if (flags != null)
				{
					minPriority = priority;
					break;
				}

				if (priority < minPriority)
				{
					// the priority is read again when it becomes the new minimum
					minPriority = valueItem.getPriority(new Object[0]);
				}
			}

			// The last argument grows with the list at 40 per item, for example 120 for three
			// items; the first two split backMask into its upper 56 bits and its lowest byte.
			final ByteBlock record = new ByteBlock(backMask >>> 8, (byte) (backMask << 56 >>> 56), ((40) * aValueList.size()));

			record.append(new Object[] { identifiersMask, decryptString(19228, 0x33b9352a88ccbd45L ^ mask) });
			record.append(new Object[] { identifiersMask, decryptString(27176, 0x695228f74bd19c6cL ^ mask) });
			record.append(new Object[] { identifiersMask, decryptString(23912, 0x5fc2ee5608bd2b22L ^ mask) });
			record.append(new Object[] { identifiersMask, Integer.toString(minPriority) });

			for (final Event element : (List<Event>) aValueList)
			{
				record.append(new Object[] { identifiersMask, decryptString(20778, 0x53143034b1bba76fL ^ mask) });

				writeElement(new Object[] { record, scalarsMask, element, minPriority });

				if (flags != null)
				{
					break;
				}
			}

			final List result = new ArrayList(1);

			result.add(new ResultItem(record, executeMask));

			return result;
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	/**
	 * Builds one block per item with two fixed strings, the item's own priority, another fixed
	 * string and the item's attributes, each wrapped in a ResultItem; a non-null FlowFlags result
	 * returns before the first record is added.
	 */
	private List buildRecords (final List aValueList, final long aMask)
	{
		try
		{
			final long mask = key ^ aMask;
			final long fieldMask = mask ^ 0x5c00e04af21dL;
			final long scalarsMask = mask ^ 0x183e92d9e6f8L;
			final long recordsMask = mask ^ 0x21eb03794695L;
			final long identifiersMask = mask ^ 0x5a44c8bd37f3L;

			final int[] flags = FlowFlags.current();

			final List records = new ArrayList(aValueList.size());

			for (final Event valueItem : (List<Event>) aValueList)
			{
				final int priority = valueItem.getPriority(new Object[0]);
				final ByteBlock record = new ByteBlock(fieldMask >>> 8, (byte) (fieldMask << 56 >>> 56), ((40)));

				record.append(new Object[] { identifiersMask, decryptString(15116, 0x7897e30cf165415L ^ mask) });
				record.append(new Object[] { identifiersMask, decryptString(24939, 0x69b03f686af0e61L ^ mask) });
				record.append(new Object[] { identifiersMask, Integer.toString(priority) });
				record.append(new Object[] { identifiersMask, decryptString(25950, 0x1a6c89dc1d3e0a4fL ^ mask) });

				writeElement(new Object[] { record, scalarsMask, valueItem, priority });

				if (flags != null)
				{
					return records;
				}

				records.add(new ResultItem(record, recordsMask));
			}

			return records;
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	/**
	 * Writes name=label into the record; a null label stops after the "=", a positive priority
	 * quotes the label, so ("a", "b", 2) gives a="b" and ("a", "b", 0) gives a=b.
	 */
	protected void appendAttribute (final Object[] aArguments)
	{
		try
		{
			final ByteBlock aRecord = (ByteBlock) aArguments[0];
			final long aFlags = (Long) aArguments[1];
			final String aName = (String) aArguments[2];
			final String aLabel = (String) aArguments[3];
			final int aPriority = (Integer) aArguments[4];

			// Combines the caller's mask with key; writeElement passes a mask derived from its own
			// argument, not from key.
			final long mask = key ^ aFlags;
			final long guardedMask = mask ^ 0x2d23b8f749f9L;
			final long identifiersMask = mask ^ 0x3c0d841e24c5L;

			final int[] flags = FlowFlags.current();

			aRecord.append(new Object[] { identifiersMask, aName });
			aRecord.append(new Object[] { identifiersMask, "=" });

			if (aLabel == null)
			{
				return;
			}

			if (aPriority > 0)
			{
				// value enclosed in double quotes
				aRecord.appendCharacter(new Object[] { 34, guardedMask });
				aRecord.append(new Object[] { identifiersMask, aLabel });
				aRecord.appendCharacter(new Object[] { 34, guardedMask });

				if (flags == null)
				{
					return;
				}
			}

			aRecord.append(new Object[] { identifiersMask, aLabel });
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	/**
	 * Argument layout is [record, mask, event, priority]. The method first writes the event's name
	 * and value, then on the null-flags path may add a scope attribute and an origin attribute,
	 * each preceded by a separator and each gated by NamedSource.hasAttribute.
	 */
	protected void writeElement (final Object[] aArguments)
	{
		try
		{
			final ByteBlock aRecord = (ByteBlock) aArguments[0];
			final long aFlags = (Long) aArguments[1];
			final Event aValueItem = (Event) aArguments[2];
			final int aPriority = (Integer) aArguments[3];

			final long identifiersMask = aFlags ^ 0x3b7d4a3fbd38L;
			final long guardedMask = aFlags ^ 0x427a5a64d10bL;

			final int[] flags = FlowFlags.current();

			final String name = aValueItem.getName(new Object[0]);
			final String value = aValueItem.getValue(new Object[0]);

			appendAttribute(new Object[] { aRecord, identifiersMask, name, value, aPriority });

			final String namespaceSource = aValueItem.getScope(new Object[0]);

			if (flags == null)
			{
				if (namespaceSource != null && aValueItem instanceof NamedSource
					&& ((NamedSource) aValueItem).hasAttribute(new Object[] { decryptString(11209, 0x792f99cbbdb62238L ^ aFlags) }))
				{
					aRecord.append(new Object[] { guardedMask, decryptString(20778, 0x53140ed27c0ed8c6L ^ aFlags) });
					appendAttribute(new Object[] { aRecord, identifiersMask, decryptString(3419, 0x10f70ecc90b004a8L ^ aFlags), aValueItem.getScope(new Object[0]), aPriority });
				}

				// Without an origin there is nothing further to write, so the origin attribute
				// below is skipped.
				if (aValueItem.getOrigin(new Object[0]) == null)
				{
					return;
				}
			}
			else if (namespaceSource == null)
			{
				return;
			}

			boolean matches = aValueItem instanceof NamedSource;

			if (flags == null && matches)
			{
				matches = ((NamedSource) aValueItem).hasAttribute(new Object[] { decryptString(25836, 0x7638f2d629b1ed18L ^ aFlags) });
			}

			if (matches)
			{
				aRecord.append(new Object[] { guardedMask, decryptString(20778, 0x53140ed27c0ed8c6L ^ aFlags) });
				appendAttribute(new Object[] { aRecord, identifiersMask, decryptString(5197, 0xc55e27156cb9daaL ^ aFlags), aValueItem.getOrigin(new Object[0]), aPriority });
			}
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	/**
	 * @return  Always 1
	 */
	@Override
	public int getRevision(final Object[] aArguments)
	{
        return 1;
    }

	/**
	 * @return  Always null
	 */
	@Override
	public Item lookupTarget(final Object[] aArguments)
	{
		((Long) aArguments[0]).longValue();
        // The first argument has already been unboxed as a Long, so a null or non-Long value
        // throws before null is returned.
        return null;
    }

	/**
	 * @return  The decrypted name of the rules
	 */
	@Override
	public String toString()
	{
        return decryptString(5087, 0x89855c4bd06f552L ^ (key ^ 0xbe6697b2c55L));
    }

	/**
	 * Derived once at class load; must stay above the static block, which reads it, because static
	 * initializers run in textual order.
	 */
	static final private long key = KeyDerivation.create(-6738426216692954602L, 8705529372414745175L, null).derive(99536142696625L);

	/**
	 * Decodes one-, two- and three-byte sequences into chars, for example 0xC3 0xA9 becomes (0x03
	 * << 6) | 0x29 = 0xE9. Bytes below 0xC0 map to one char each. A three-byte lead with fewer
	 * than two bytes after it is dropped. The output never has more chars than the input has
	 * bytes, so the array suffices and is trimmed to k.
	 */
	static private String decodeBytes(final byte[] aBytes)
	{
		final char[] chars = new char[aBytes.length];

		int i = 0, k = 0;

		while (i < aBytes.length)
		{
			final int first = aBytes[i] & 0xFF;

			if (first < 0xC0)
				chars[k++] = (char) first;

			else if (first < 0xE0)
				chars[k++] = (char) (((first & 0x1F) << 6) | (aBytes[++i] & 0x3F));

			else if (i < aBytes.length-2)
				chars[k++] = (char) (((first & 0x0F) << 12) | ((aBytes[++i] & 0x3F) << 6) | (aBytes[++i] & 0x3F));

			i++;
		}

		return new String(chars, 0, k);
	}

	/**
	 * Holds 23 ciphertexts in ISO-8859-1 form, indexed by the slot that decryptString computes.
	 */
	private final static String[] encryptedStrings;
	/**
	 * Is parallel to encryptedStrings; a null entry means the slot has not been decrypted yet.
	 */
	private final static String[] decryptedCache;

	/**
	 * Maps a thread id to a {Cipher, SecretKeyFactory, zero IV} triple, so each thread reuses its
	 * own cipher objects.
	 */
	private final static Map cipherByThread;

	static
	{
		try
		{
			final long mask = key ^ 0x5f800feec013L;
			cipherByThread = new HashMap(13);

			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			byte[] bytes = new byte[8];

			{
				int i = 0; final int l = 8;
				// Fills the eight key bytes big-endian: byte i is (mask << 8i) >>> 56, so bytes[0]
				// is the top byte of mask.
				switch (0)
				{
				default:
					bytes[i] = (byte)(mask>>>56);
					if (++i < l)
					{
						bytes[i] = (byte)(mask<<(1*8)>>>56);
						if (++i < l)
						{
							bytes[i] = (byte)(mask<<(2*8)>>>56);
							if (++i < l)
							{
								bytes[i] = (byte)(mask<<(3*8)>>>56);
								if (++i < l)
								{
									bytes[i] = (byte)(mask<<(4*8)>>>56);
									if (++i < l)
									{
										bytes[i] = (byte)(mask<<(5*8)>>>56);
										if (++i < l)
										{
											bytes[i] = (byte)(mask<<(6*8)>>>56);
											if (++i < l)
											{
												bytes[i] = (byte)(mask<<(7*8)>>>56);
												++i;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

			final String[] strings = new String[23];

			{
				String encrypted = "";
				int len = encrypted.length();
				int partLength = '@';
				boolean lastPart = false;
				int k = 0;

				// Each part's length is the char just before it: the first part spans [0, 64), its
				// length char sits at 64, and i++ skips it so the next part starts at 65.
				for (int i = -1; ;)
				{
					i++;

					final String part = encrypted.substring(i, i + partLength);

					// ISO-8859-1 maps each char 0–255 to one byte, recovering the raw cipher bytes
					// for doFinal.
					strings[k++] = decodeBytes(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();

					if ((i += partLength) < len)
					{
						partLength = encrypted.charAt(i);
						continue;
					}

					if (lastPart)
					{
						break;
					}

					// the second block starts with a part of 16 characters
					encrypted = "";
					len = encrypted.length();
					partLength = '\u0010';
					i = -1;
					lastPart = true;
				}
			}

			encryptedStrings = strings;
			decryptedCache = new String[23];

			// Runs only after encryptedStrings and decryptedCache are assigned, because
			// decryptString reads both.
			defaultDatePatterns = new String[]
			{
				decryptString(23967, 0x30202b044390d75eL ^ mask)
				,decryptString(14469, 0x7afbe6235a5c324bL ^ mask)
				,decryptString(22328, 0x2145695b0b9f5dfaL ^ mask)
			};
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	private static String decryptString (final int index, final long mask)
	{
		try
		{
			// The slot depends on both arguments: index 6 with mask low bits 0x220 gives 6 ^ 0x220
			// ^ 0x223 = 5.
			final int i = (index ^ (((int) (mask>>>0)) & 0x7FFF) ^ 0x223);

			if (decryptedCache[i] == null)
			{
				final DESKeySpec keySpec;
				final SecretKeyFactory factory;
				Object[] objects;
				{
					try
					{
						// On first use the thread's cipher, factory and zero IV are created and
						// stored, and every later call on that thread reuses them.
						if ((objects = (Object[]) cipherByThread.get(Thread.currentThread().getId())) == null)
						{
							objects = new Object[3];
							objects[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
							objects[1] = SecretKeyFactory.getInstance("DES");
							objects[2] = new IvParameterSpec(new byte[8]);

							cipherByThread.put(Thread.currentThread().getId(), objects);
						}
					}
					catch (final Exception e)
					{
						throw new RuntimeException("Brinotia/dy", e);
					}

					final int l = 8;

					byte[] bytes = new byte[l];

					{
						switch (0)
						{
						default:
							// Builds the DES key from mask big-endian, the same way as the static
							// block.
							bytes[0] = (byte)(mask>>>56);
							bytes[1] = (byte)(mask<<(1*8)>>>56);
							bytes[2] = (byte)(mask<<(2*8)>>>56);
							bytes[3] = (byte)(mask<<(3*8)>>>56);
							bytes[4] = (byte)(mask<<(4*8)>>>56);
							bytes[5] = (byte)(mask<<(5*8)>>>56);
							bytes[6] = (byte)(mask<<(6*8)>>>56);
							bytes[7] = (byte)(mask<<(7*8)>>>56);
						}
					}

					keySpec = new DESKeySpec(bytes);
					factory = (SecretKeyFactory) objects[1];
				}

				// This local key shadows the static key field; the cipher is re-initialized with
				// it on every cache miss.
				SecretKey key = factory.generateSecret(keySpec);

				((Cipher)objects[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)objects[2]);

				decryptedCache[i] = decodeBytes(((Cipher)objects[0]).doFinal(encryptedStrings[i].getBytes("ISO-8859-1")));
			}

			return decryptedCache[i];
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	/**
	 * The unchecked cast lets checked exceptions leave undeclared; the RuntimeException return
	 * type lets callers write throw rethrow(t), although the method itself never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T { throw (T) t; }
}
