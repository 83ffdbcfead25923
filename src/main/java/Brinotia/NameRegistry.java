/*
 * Case-insensitive registry from names to ResultSource2 objects, kept in a ConcurrentHashMap whose
 * keys are always lowercased with Locale.ENGLISH. register, unregister and lookup first pass the
 * name, and for register the source, to Logger.checkNotNull with a decrypted message. lookup
 * resolves the stored source against a Context2 into a Catalog, and lookupByName does the same
 * with a null context. replaceAll swaps in a whole new mapping, but only when EnvironmentInfo
 * reports a name. Message texts are stored encrypted and decrypted lazily, per slot, by the same
 * scheme as the other keyed classes.
 */
package Brinotia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A registry that maps case-insensitive names to {@link ResultSource2} instances.
 * The internal map is concurrent.
 */
@Deprecated
@ThreadSafety(level = Mutability.SAFE)
public final class NameRegistry implements ViewFactory<RegistryView> {

	/**
	 * Keys are lowercased on every put, get and remove, so "Foo" and "FOO" share one entry.
	 */
	private final ConcurrentHashMap<String, ResultSource2> entries = new ConcurrentHashMap<>();
	/**
	 * Mixed into every incoming key; callers' keys only work together with this seed.
	 */
	private static final long seed = KeyMaterial.of(2542059232283087634L, -1460439464311251576L, null).derive(53963503370092L);
	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	private static final Map cipherCache = new HashMap<>(13);

	static {
		try {
			long key = seed ^ 0x43b789ec4dcfL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			String[] values = new String[5];
			int count = 0;
			String packed = "";
			int length = packed.length();
			// The initial chunk value is the first chunk's length.
			char chunk = '\u0010';
			int pos = -1;
			// two packed blocks of length-prefixed encrypted chunks
			outer: while (true) {
				pos++;
				String part = packed.substring(pos, pos + chunk);
				int phase = -1;
				// Phase -1 reads the first packed block; when it runs out, packed is swapped for a
				// second block and phase 0 reads it. The arrays are published only after the last
				// chunk of the second block.
				while (true) {
					String value = decode(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
					switch (phase) {
						case 0:
							values[count++] = value;
							if ((pos += chunk) < length) {
								chunk = packed.charAt(pos);
								break;
							}
							encryptedStrings = values;
							decryptedStrings = new String[5];
							// Leaving by this break is the only way both final arrays get
							// assigned.
							break outer;
						default:
							values[count++] = value;
							if ((pos += chunk) < length) {
								chunk = packed.charAt(pos);
								continue outer;
							}
							packed = "";
							length = packed.length();
							chunk = '\u0010';
							pos = -1;
							break;
					}
					pos++;
					part = packed.substring(pos, pos + chunk);
					phase = 0;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public void register(Object[] args) {
		String name = (String) args[0];
		long key = (Long) args[1];
		ResultSource2 source = (ResultSource2) args[2];
		// keyed feeds both the null-check key and the decryption keys, so a wrong key gives a
		// wrong message or a bad slot.
		long keyed = seed ^ key;
		long checkKey = keyed ^ 0x1febf58aa7b8L;

		String nameMessage = decrypt(15457, 0x395b1c84c4a7b207L ^ keyed);
		Object[] nameCheck = new Object[3];
		nameCheck[0] = checkKey;
		nameCheck[1] = name;
		nameCheck[2] = nameMessage;
		// The name is checked before the source, so with both null the name's message is the one
		// reported.
		Logger.checkNotNull(nameCheck);

		String sourceMessage = decrypt(12540, 0x28380bce02033e98L ^ keyed);
		Object[] sourceCheck = new Object[3];
		sourceCheck[0] = checkKey;
		sourceCheck[1] = source;
		sourceCheck[2] = sourceMessage;
		Logger.checkNotNull(sourceCheck);
		// put replaces any source already held under the lowercased name.
		entries.put(name.toLowerCase(Locale.ENGLISH), source);
	}

	public void unregister(Object[] args) {
		String name = (String) args[0];
		long key = (Long) args[1];
		long keyed = seed ^ key;

		long checkKey = keyed ^ 0x7509a5c1bf56L;
		String message = decrypt(24640, 0x2a581aa5df45f6cbL ^ keyed);
		Object[] nameCheck = new Object[3];
		nameCheck[0] = checkKey;
		nameCheck[1] = name;
		nameCheck[2] = message;
		Logger.checkNotNull(nameCheck);
		// Removing an absent name is a no-op.
		entries.remove(name.toLowerCase(Locale.ENGLISH));
	}

	public Catalog lookup(Object[] args) throws IllegalStateException {
		String name = (String) args[0];
		long key = (Long) args[1];
		Context2 context = (Context2) args[2];
		long keyed = seed ^ key;

		long checkKey = keyed ^ 0x772804dd2402L;
		long resolveKey = keyed ^ 0x46b818768e8fL;
		// Read before the lookup; when it is null, a missing name does not trigger the
		// IllegalStateException below.
		String environment = EnvironmentInfo.getName();
		String message = decrypt(8340, 0x475d1a456995ad4fL ^ keyed);
		Object[] nameCheck = new Object[3];
		nameCheck[0] = checkKey;
		nameCheck[1] = name;
		nameCheck[2] = message;
		Logger.checkNotNull(nameCheck);

		ResultSource2 source = entries.get(name.toLowerCase(Locale.ENGLISH));
		if (environment != null && source == null) {
			// The message is a decrypted prefix followed by the name as given by the caller, not
			// the lowercased key.
			throw new IllegalStateException(decrypt(2369, 0x64a71ec1c290849cL ^ keyed) + name);
		}
		Object[] resolveArgs = new Object[2];
		resolveArgs[0] = resolveKey;
		resolveArgs[1] = context;
		return source.resolve(resolveArgs);
	}

	public Catalog lookupByName(Object[] args) throws IllegalStateException {
		long key = (Long) args[0];
		String name = (String) args[1];
		// The incoming key is turned into the key lookup expects, since lookup XORs it with the
		// seed again.
		long lookupKey = seed ^ key ^ 0x2eb5b824259dL;
		return lookup(
				new Object[] {
					name,
					lookupKey,
					null
				}
			);
	}

	public List names(Object[] args) {
		// Returns a copy of the lowercased keys, so changes to the registry after the call do not
		// alter the list.
		return new ArrayList<>(entries.keySet());
	}

	public void replaceAll(Object[] args) {
		long key = (Long) args[0];
		Map replacement = (Map) args[1];
		long keyed = seed ^ key;

		String environment = EnvironmentInfo.getName();
		// With no environment name, or a null replacement, the current entries are kept as they
		// are.
		if (environment == null) {
			return;
		}
		if (replacement == null) {
			return;
		}
		// Between clear and the last put, concurrent readers can see an empty or partly filled
		// map.
		entries.clear();
		for (Object item : replacement.entrySet()) {
			Map.Entry entry = (Map.Entry) item;
			// Every key must be a String and every value a ResultSource2, or the cast throws
			// midway. Keys that differ only in case collapse, and the last one iterated wins.
			entries.put(((String) entry.getKey()).toLowerCase(Locale.ENGLISH), (ResultSource2) entry.getValue());
		}
	}

	public RegistryView viewFor(Object[] args) {
		String name = (String) args[0];

		// Each call builds a new NameView over this registry; nothing is cached.
		return new NameView(this, name);
	}

	@Override
	public Object openView(Object[] args) {
		((Long) args[0]).longValue();
		String name = (String) args[1];

		return viewFor(
				new Object[] {
					name
				}
			);
	}

	private static String decode(byte[] bytes) {
		int count = 0;
		int length = bytes.length;
		char[] chars = new char[length];
		for (int pos = 0; pos < length; pos++) {
			int value = 0xff & bytes[pos];
			if (value < 192) {
				chars[count++] = (char) value;
			} else if (value < 224) {
				char c = (char) ((char) (value & 0x1f) << 6);
				pos++;
				char c1 = (char) (c | (char) (bytes[pos] & 0x3f));
				chars[count++] = c1;
			} else if (pos < length - 2) {
				char c = (char) ((char) (value & 0xf) << 12);
				pos++;
				char c1 = (char) (c | (char) (bytes[pos] & 0x3f) << 6);
				pos++;
				char c2 = (char) (c1 | (char) (bytes[pos] & 0x3f));
				chars[count++] = c2;
			}
		}
		return new String(chars, 0, count);
	}

	private static String decrypt(int index, long key) {
		try {
			// Same slot scheme as the other keyed classes, with this class's own constant.
			int slot = index ^ (int) (key & 0x7fffL) ^ 0x439e;
			if (decryptedStrings[slot] == null) {
				Object[] state;
				try {
					Long threadId = Thread.currentThread().getId();
					state = (Object[]) cipherCache.get(threadId);
					if (state == null) {
						state = new Object[3];
						state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						state[1] = SecretKeyFactory.getInstance("DES");
						state[2] = new IvParameterSpec(new byte[8]);
						cipherCache.put(threadId, state);
					}
				} catch (Exception e) {
					throw new RuntimeException("Brinotia/fT", e);
				}
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				DESKeySpec spec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
				((Cipher) state[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) state[2]);
				byte[] bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
				decryptedStrings[slot] = decode(((Cipher) state[0]).doFinal(bytes));
			}
			return decryptedStrings[slot];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
