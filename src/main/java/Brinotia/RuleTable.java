/*
 * Loads one list of pattern rules per Category from a classpath text resource and uses a rule list
 * to narrow a registry's key set for a piece of text. The static initializer must finish first: it
 * decrypts the string table, then fills the per-category map through load. Each rule line splits
 * into three fields: a regex, a set of key names and an inclusive flag. match lowercases the text,
 * copies the registry entries, then keeps or removes keys rule by rule, in file order, to build a
 * Guard. getLabel either describes that Guard or returns fixed text when the Guard is not valid.
 */
package Brinotia;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RuleTable {
	
	/**
	 * Holds one table per Category, filled once by the static initializer and only read
	 * afterwards.
	 */
	private static final Map<Category, RuleTable> instances;
	private static final String label;
	private final KeyRegistry source;
	private final List<Rule> rules;
	/**
	 * Every seed passed in is XORed with this value, and the sign of the result picks branches in
	 * load, getLabel and match.
	 */
	private static final long key = KeyDerivation.combine(6205898862356592981L, 4935297534957611377L, null).step(14402506591515L);
	private static final String[] encrypted;
	/**
	 * Parallel to encrypted; slots are decrypted on first use and then reused.
	 */
	private static final String[] decrypted;
	/**
	 * Holds each thread's cipher, key factory and IV, keyed by thread id.
	 */
	private static final Map<Long, Object[]> cache;
	
	// Decrypts the string table, then loads the rule table of every category.
	static {
		try {
			final long n = key ^ 0x1a52100d21a8L;
			final long loadKey = n ^ 0x2bc6e1e5607L;
			cache = new HashMap<Long, Object[]>(13);
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			final byte[] keyBytes = new byte[8];
			// Splits n into eight big-endian key bytes; for i = 1 the left shift by 8 drops the
			// top byte, so the next byte becomes the result.
			keyBytes[0] = (byte)(n >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte)(n << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			final String[] strings = new String[13];
			int count = 0;
			String s = "";
			int length = s.length();
			char chunk = 'X';
			int pos = -1;
			// Each segment is read as the chunk characters after pos, and the character that
			// follows gives the length of the next segment.
			while (true) {
				++pos;
				final String substring = s.substring(pos, pos + chunk);
				strings[count++] = decodeUtf8(cipher.doFinal(substring.getBytes("ISO-8859-1"))).intern();
				pos += chunk;
				if (pos >= length) {
					break;
				}
				chunk = s.charAt(pos);
			}
			s = "";
			length = s.length();
			chunk = '\u0010';
			pos = -1;
			while (true) {
				++pos;
				final String substring = s.substring(pos, pos + chunk);
				strings[count++] = decodeUtf8(cipher.doFinal(substring.getBytes("ISO-8859-1"))).intern();
				pos += chunk;
				if (pos >= length) {
					break;
				}
				chunk = s.charAt(pos);
			}
			encrypted = strings;
			decrypted = new String[13];
			label = decrypt(5783, 0xea56d9b43cd253eL ^ n);
			instances = new EnumMap<Category, RuleTable>(Category.class);
			for (final Category category : Category.values()) {
				// Builds the resource name by formatting the category's name into a decrypted
				// template.
				final String resource = String.format(decrypt(16276, 0x13297c465b158c3fL ^ n), category.getName(new Object[0]));
				final KeyRegistry registry = KeyRegistry.forKind(new Object[] { category });
				RuleTable.instances.put(category, load(new Object[] { loadKey, resource, registry }));
			}
		}
		catch (final Throwable t) {
			// Rethrows the original throwable, so a failure here makes the class fail to
			// initialize.
			throw rethrow(t);
		}
	}
	
	public static RuleTable forCategory(final Object[] args) {
		// args[0] must be a Category, otherwise a ClassCastException is thrown.
		return RuleTable.instances.get((Category)args[0]);
	}
	
	/**
	 * Expects args as {Long seed, String resource name, KeyRegistry}.
	 */
	public static RuleTable load(final Object[] args) {
		final long seed = (Long)args[0];
		final String resourceName = (String)args[1];
		final KeyRegistry keyRegistry = (KeyRegistry)args[2];
		final long mixed = RuleTable.key ^ seed;
		final List<Rule> rules = new ArrayList<Rule>();
		// The class loader resolves the name from the classpath root, so it takes no leading
		// slash.
		final InputStream resourceAsStream = RuleTable.class.getClassLoader().getResourceAsStream(resourceName);
		if (resourceAsStream == null) {
			throw new IllegalStateException(decrypt(18312, 0x50642e4de66414a7L ^ mixed));
		}
		final Scanner scanner = new Scanner(resourceAsStream, decrypt(4587, 0x179ab68b86dec2cfL ^ mixed));
		reading:
		{
			try {
				boolean inBlock = false;
				while (scanner.hasNextLine()) {
					final String nextLine = scanner.nextLine();
					String line = nextLine;
					// The sign of mixed decides how each line is parsed, or whether reading stops
					// at once.
					if (mixed < 0L) {
						break reading;
					}
					int indexOf;
					if (mixed > 0L) {
						if (inBlock) {
							// Inside a block, each line is skipped up to and including the first
							// one that ends with the closing marker.
							if (line.endsWith(decrypt(31940, 0x63680820302eafefL ^ mixed))) {
								inBlock = false;
							}
							continue;
						}
						// The opening line is itself skipped, even if it also ends with the
						// closing marker.
						if (line.startsWith(decrypt(8831, 0x526f7b849c0bf15fL ^ mixed))) {
							inBlock = true;
							continue;
						}
						// Cuts an inline comment off the line, and a line that is blank after
						// trimming is skipped.
						indexOf = line.indexOf(decrypt(9780, 0x642d2d4bbc5af51dL ^ mixed));
						if (indexOf >= 0) {
							line = line.substring(0, indexOf);
						}
						line = line.trim();
						if (line.length() == 0) {
							continue;
						}
					}
					else {
						if (inBlock) {
							break;
						}
						indexOf = line.indexOf(decrypt(9780, 0x642d2d4bbc5af51dL ^ mixed));
						if (indexOf == 0) {
							continue;
						}
					}
					final String[] split = line.split(decrypt(2633, 0x47786a1a23e2d96cL ^ mixed));
					// A line must split into exactly three fields; the error names both the raw
					// line and the resource.
					if (split.length != 3) {
						throw new IllegalArgumentException(decrypt(19322, 0x4aef3f1fb977185cL ^ mixed) + nextLine + decrypt(15100, 0x7144eab3cd1fe9d1L ^ mixed) + resourceName + "'");
					}
					final Pattern pattern = Pattern.compile(split[0]);
					final String[] names = split[1].split(decrypt(31065, 0x5d4c5da6ae232a7eL ^ mixed));
					// The flag field is compared exactly and case-sensitively; any other value
					// makes the rule exclusive.
					final boolean inclusive = split[2].equals(decrypt(28038, 0x74c47d18fa53eacL ^ mixed));
					rules.add(new Rule(pattern, new HashSet<String>(Arrays.asList(names)), inclusive, null));
					if (mixed <= 0L) {
						break;
					}
				}
			}
			catch (final Throwable t) {
				// Closes the scanner before rethrowing, and the normal path closes it below.
				scanner.close();
				throw t;
			}
			scanner.close();
		}
		return new RuleTable(rules, keyRegistry);
	}
	
	private RuleTable(final List<Rule> list, final KeyRegistry source) {
		// The caller's list is wrapped in a read-only view.
		this.rules = Collections.unmodifiableList(list);
		this.source = source;
	}
	
	public String getLabel(final Object[] args) {
		final String text = (String)args[0];
		final long seed = (Long)args[1];
		final long mixed = RuleTable.key ^ seed;
		// Derives three sub-keys from one seed, one each for describe, match and isValid.
		final long describeKey = mixed ^ 0x2eaa3825b706L;
		final long matchKey = mixed ^ 0x1336cd2d099L;
		final long validKey = mixed ^ 0x1d5c0c820d2bL;
		final boolean primary = Guard.primaryFlag();
		final Guard match = this.match(new Object[] { text, matchKey });
		if (!primary) {
			final boolean valid = match.isValid(new Object[] { validKey });
			if (mixed <= 0L) {
				return decrypt(valid ? 1 : 0, 0x5b45832e659289ccL ^ mixed);
			}
			// An invalid Guard gives fixed text instead of a description.
			if (!valid) {
				return decrypt(30693, 0x5b45832e659289ccL ^ mixed);
			}
		}
		return match.describe(new Object[] { describeKey });
	}
	
	public Guard match(final Object[] args) {
		final String text = (String)args[0];
		final long seed = (Long)args[1];
		final long mixed = RuleTable.key ^ seed;
		final long packed = mixed ^ 0x60cc519b9ea4L;
		// Splits packed into its top 16, middle 32 and low 16 bits; for example,
		// 0x0001_00000002_0003 gives high 1, middle 2 and low 3.
		final int high = (int)(packed >>> 48);
		final int middle = (int)(packed << 16 >>> 32);
		final int low = (int)(packed << 48 >>> 48);
		final boolean secondary = Guard.secondaryFlag();
		// Lowercases with a fixed locale so that the default locale cannot change how the rules
		// match.
		final String lowerCase = text.toLowerCase(Locale.ENGLISH);
		// Works on a copy so that the registry's own entries stay unchanged.
		final Set<String> set = new HashSet<String>(this.source.getEntries(new Object[0]));
		for (final Rule rule : this.rules) {
			boolean matched = rule.matches(new Object[] { lowerCase });
			if (!secondary) {
				break;
			}
			if (mixed >= 0L) {
				if (!matched) {
					continue;
				}
				// An inclusive match narrows the set to the rule's keys and an exclusive match
				// removes them; with {a,b,c}, inclusive {a,b} and then exclusive {b}, the result
				// is {a}.
				matched = Rule.isInclusive(rule);
			}
			if (matched) {
				set.retainAll(Rule.getKeys(rule));
			}
			else {
				set.removeAll(Rule.getKeys(rule));
			}
		}
		final Guard result = Guard.of(new Object[] { (int)(char)high, set, middle, (int)(char)low });
		if (!secondary) {
			return result;
		}
		// When the narrowed set equals EMPTY, DEFAULT is returned instead.
		if (!result.equals(KeyRegistry.EMPTY)) {
			return result;
		}
		return KeyRegistry.DEFAULT;
	}
	
	/**
	 * Decodes one-, two- and three-byte sequences into chars, which is why the output never needs
	 * more chars than there are input bytes; for example, 0xC3 0xA9 becomes ((0x03)<<6)|0x29 =
	 * 0xE9.
	 */
	private static String decodeUtf8(final byte[] bytes) {
		int count = 0;
		final int length = bytes.length;
		final char[] chars = new char[length];
		for (int i = 0; i < length; ++i) {
			final int b = bytes[i] & 0xFF;
			if (b < 192) {
				chars[count++] = (char)b;
			}
			else if (b < 224) {
				chars[count++] = (char)(((b & 0x1F) << 6) | (bytes[++i] & 0x3F));
			}
			else if (i < length - 2) {
				chars[count++] = (char)(((b & 0xF) << 12) | ((bytes[++i] & 0x3F) << 6) | (bytes[++i] & 0x3F));
			}
		}
		return new String(chars, 0, count);
	}
	
	private static String decrypt(final int index, final long key) {
		try {
			// The slot comes from the index XORed with the low 15 bits of the key and a constant,
			// so each call site must pass a matching pair.
			final int slot = index ^ (int)(key & 0x7FFFL) ^ 0x2483;
			if (decrypted[slot] == null) {
				Object[] cipherState;
				try {
					final Long threadId = Thread.currentThread().getId();
					cipherState = RuleTable.cache.get(threadId);
					if (cipherState == null) {
						// Each thread gets its own Cipher because a Cipher holds state between
						// init and doFinal.
						cipherState = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
						RuleTable.cache.put(threadId, cipherState);
					}
				}
				catch (final Exception cause) {
					throw new RuntimeException("Brinotia/kc", cause);
				}
				final byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte)(key >>> 56);
				for (int i = 1; i < 8; ++i) {
					keyBytes[i] = (byte)(key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(desKeySpec);
				((Cipher)cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherState[2]);
				final byte[] bytes = encrypted[slot].getBytes("ISO-8859-1");
				decrypted[slot] = decodeUtf8(((Cipher)cipherState[0]).doFinal(bytes));
			}
			return decrypted[slot];
		}
		catch (final Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * The unchecked cast is erased, so the original throwable is thrown unwrapped, and the
	 * RuntimeException return type lets callers write throw rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T)t;
	}
}
