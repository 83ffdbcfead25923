/*
 * Splits three strings into segment arrays by delimiters decrypted from a static DES-encrypted
 * table, then picks one of those arrays per call from a text, a flag and a seed. The static
 * initializer fills the table when the class loads. decryptString decrypts an entry on first use
 * and caches it. select and isVowel combine ControlFlags values with masks derived from keyMask to
 * choose the primary, secondary or tertiary array.
 */
package Brinotia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class PrefixMatcher
{
	private final String prefix;
	private final String[] primarySegments;
	private final String[] secondarySegments;
	private final String[] tertiarySegments;

	protected PrefixMatcher(final String field, long callerKey, final String primary, final String secondary, final String tertiary)
	{
		// Each delimiter key is a constant XORed with this mask, and the key's low 15 bits pick
		// the cache slot in decryptString, so a different callerKey reads a different entry.
		long mask = keyMask ^ callerKey;
		prefix = field;
		final String primaryDelimiter = decryptString(6223, 0x348a5670a7622847L ^ mask);
		// String.split treats the delimiter as a regular expression and drops trailing empty
		// segments.
		primarySegments = primary.split(primaryDelimiter);
		final String secondaryDelimiter = decryptString(28601, 0x10a979d14fd5dfb0L ^ mask);
		secondarySegments = secondary.split(secondaryDelimiter);
		// This uses the same id and constant as the secondary delimiter, so it hits the same cache
		// slot and splits on the same delimiter.
		final String tertiaryDelimiter = decryptString(28601, 0x10a979d14fd5dfb0L ^ mask);
		tertiarySegments = tertiary.split(tertiaryDelimiter);
	}

	public int prefixLength(final Object[] args)
	{
		return prefix.length();
	}

	public String[] select(final Object[] args) {
		final String text = (String) args[0];
		final boolean needsDecryption = (boolean) args[1];
		final long seed = (long) args[2];
		final long mask = keyMask ^ seed;
		final long vowelKey = mask ^ 0x7853e67ba100L;
		// the flag and the sign of the mask switch between the checks below
		final int flag = ControlFlags.selectFlag();
		// With flag 0, checkIndex is 1 or 0 from needsDecryption; a nonzero flag either returns
		// primarySegments at once or uses the prefix length as the index into text.
		final int checkIndex;
		if (flag == 0)
		{
			checkIndex = needsDecryption ? 1 : 0;
		}
		else if (needsDecryption)
		{
			return primarySegments;
		}
		else
		{
			checkIndex = prefixLength(new Object[0]);
		}
		final boolean vowelRule;
		// With flag 0 and a positive mask, the rule is just needsDecryption. With flag 0 and mask
		// ≤ 0, checkIndex is compared against 0 and always falls to tertiary. With a nonzero flag
		// and a positive mask, the character right after the prefix is tested: prefix "ab" and
		// text "abe" test 'e', but only when text is longer than the prefix.
		if (mask > 0 && flag == 0)
		{
			vowelRule = checkIndex != 0;
		}
		else if (checkIndex < (mask > 0 ? text.length() : flag))
		{
			vowelRule = isVowel(new Object[] { (int) text.charAt(checkIndex), vowelKey });
		}
		else
		{
			vowelRule = false;
		}
		if (vowelRule)
		{
			return secondarySegments;
		}
		else
		{
			return tertiarySegments;
		}
	}

	/**
	 * Only when charFlag() is 0 and the mask is positive does this match exactly the five
	 * lowercase vowels. Otherwise it mostly falls back to the character's low bit, so 'c' (99) is
	 * true and 'b' (98) false. With charFlag() 0, 'a' still matches at any mask and 'e' also at
	 * mask 0.
	 */
	private boolean isVowel(final Object[] args)
	{
		final int ch = (int) args[0];
		final long mask = keyMask ^ (long) args[1];
		if (ControlFlags.charFlag() != 0)
		{
			return (ch & 1) != 0;
		}
		if (ch == 'a')
		{
			return true;
		}
		if (mask < 0)
		{
			return (ch & 1) != 0;
		}
		if (ch == 'e')
		{
			return true;
		}
		if (mask <= 0)
		{
			return (ch & 1) != 0;
		}
		switch (ch)
		{
			case 'i':
			case 'o':
			case 'u':
				return true;
			default:
				return false;
		}
	}

	// @formatter:off
	public boolean matchesPrefix(final Object[] args) { return ((String) args[0]).startsWith(prefix); }
	// @formatter:on

	@Override
	public String toString()
	{
		return String.format(decryptString(23645, 0x419f057672c6069aL ^ (keyMask ^ 0x54d679a0f152L)), prefix, Arrays.asList(primarySegments), Arrays.asList(secondarySegments), Arrays.asList(tertiarySegments));
	}

	// @formatter:off
	static String prefixOf(final PrefixMatcher matcher) { return matcher.prefix; }
	// @formatter:on

	private static final long keyMask = KeySource.combine(-235327354776703447L, -7411237051768219625L, null).step(50401454478506L);
	private static final String[] plainStrings;
	private static final String[] decodedCache = new String[3];

	static {
		try {
			long tableKey = keyMask ^ 0x2d1dd5e19b1aL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			// The long is split big-endian into the 8 DES key bytes, so 0x0102030405060708 gives
			// bytes 01 through 08; shifting left by j*8 and then right by 56 isolates byte j.
			byte[] longBytes = new byte[8];
			longBytes[0] = (byte) (tableKey >>> 56);
			for (int j = 1; j < 8; j++) {
				longBytes[j] = (byte) (tableKey << j * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(longBytes)), new IvParameterSpec(new byte[8]));
			String[] strings = new String[3];
			int count = 0;
			String packed = "";
			int length = ""
					.length();
			// each chunk is preceded by its length; the first length is fixed
			char chunkLength = '\u0010';
			int pos = -1;
			while (true) {
				pos++;
				strings[count++] = decodeModifiedUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
				if ((pos += chunkLength) >= length) {
					break;
				}
				chunkLength = packed.charAt(pos);
			}
			plainStrings = strings;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Lead bytes below 0xC0 map straight to chars. 0xC0–0xDF start two-byte forms, so C3 A9 gives
	 * 0xE9. Higher lead bytes take three bytes only when two more remain and are dropped
	 * otherwise. The char array is sized by byte count because no form yields more chars than
	 * bytes.
	 */
	private static String decodeModifiedUtf8(final byte[] modUtf8) {
		final char[] unicodes = new char[modUtf8.length];
		int outIndex = 0;

		for (int i = 0; i < modUtf8.length; i++) {
			final int firstByte = 0x0ff & modUtf8[i];
			if (firstByte < 0xc0) {
				unicodes[outIndex++] = (char) firstByte;
			} else if (firstByte < 0xe0) {
				unicodes[outIndex++] = (char) (((char) (firstByte & 0x1f) << 6) | (char) (modUtf8[++i] & 0x3f));
			} else if (i < modUtf8.length - 2) {
				unicodes[outIndex++] = (char) (((char) (firstByte & 0x0f) << 12) | ((char) (modUtf8[++i] & 0x3f) << 6) | ((char) (modUtf8[++i] & 0x3f)));
			}
		}
		return new String(unicodes, 0, outIndex);
	}

	private static final int keyDeduper = 0x3a03;
	/**
	 * Holds a Cipher, a SecretKeyFactory and an IV per thread, keyed by Thread.getId(), so each
	 * thread reuses its own cipher objects.
	 */
	private static final Map threadCipherState = new HashMap(13);

	private static String decryptString(final int id, final long k) {
		try {
			// The slot mixes id, the key's low 15 bits and keyDeduper; it must land in 0..2 or the
			// array access throws.
			int slot = id ^ (int) (k & 0x7fff) ^ keyDeduper;

			// Once a slot is decoded, later calls return it without using the key at all.
			if (decodedCache[slot] == null) {
				Object[] threadLocalState;
				try {
					Long threadId = Thread.currentThread().getId();
					threadLocalState = (Object[]) threadCipherState.get(threadId);
					if (threadLocalState == null) {
						threadLocalState = new Object[3];
						threadLocalState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						threadLocalState[1] = SecretKeyFactory.getInstance("DES");
						threadLocalState[2] = new IvParameterSpec(new byte[8]);
						threadCipherState.put(threadId, threadLocalState);
					}
				} catch (Exception t) {
					throw new RuntimeException("Brinotia/mM", t);
				}
				byte[] longBytes = new byte[8];
				longBytes[0] = (byte) (k >>> 56);
				for (int j = 1; j < 8; j++) {
					longBytes[j] = (byte) (k << j * 8 >>> 56);
				}
				DESKeySpec desKeySpec = new DESKeySpec(longBytes);
				SecretKey desKey = ((SecretKeyFactory) threadLocalState[1]).generateSecret(desKeySpec);
				((Cipher) threadLocalState[0]).init(Cipher.DECRYPT_MODE, desKey, (IvParameterSpec) threadLocalState[2]);
				byte[] encString = plainStrings[slot].getBytes("ISO-8859-1");
				decodedCache[slot] = decodeModifiedUtf8(((Cipher) threadLocalState[0]).doFinal(encString));
			}

			return decodedCache[slot];
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows any Throwable, checked ones included, without declaring it; the RuntimeException
	 * return type only lets callers write throw sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
