/*
 * Wraps two Containers. find reads the wrapped one first and consults the fallback only when
 * EnvironmentFlags is enabled and the first read gave null; findOrNull and store touch only the
 * wrapped container. Labels and messages are kept encrypted. The static initializer DES-decrypts a
 * packed string into three entries, and decryptString later decrypts one entry on demand with a
 * caller-supplied key, caching the plain text in decodedNames. Cipher objects for that second step
 * are cached per thread id.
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
 * Wrapper for two {@link Container}s that causes the second to be
 * consulted when the first does not have the requested mapping and
 * {@link EnvironmentFlags} is enabled.
 * Updates do not fall back to the second level.
 *
 */
@Deprecated
public final class FallbackKeyedStore implements Container {

	private final Container wrapped;
	private final Container fallback;

	/**
	 * Class seed; the constructor and toString mix it into the keys handed to decryptString.
	 */
	private static final long seed = KeyDerivation.combine(-5553393451041695752L, 5585243775968559490L, null).step(21233857158651L);
	/**
	 * First-stage results from the packed string; decryptString decrypts each entry again with its
	 * own key.
	 */
	private static final String[] encodedNames;
 		/**
 		 * Lazily filled cache that runs parallel to encodedNames, so index k here holds the plain
 		 * form of encodedNames[k].
 		 */
 		private static final String[] decodedNames;

	static {
		try {
			long key = seed ^ 0x3caf1a8e3e60L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keybytes = new byte[8]; keybytes[0] = (byte) (key >>> 56); for (int i = 1; i < 8; i++) { keybytes[i] = (byte) ((key << (i * 8)) >>> 56); }
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keybytes)), new IvParameterSpec(new byte[8]));
			// packed entries; the length of each following entry is stored in the char before it
			String[] names = new String[3];
			int count = 0;
			String packed = "";
			int length = packed.length();
			// The first entry's length is this initial value; each later length is the char just
			// after the previous entry. Example: with length 8 and then a char of value 16, the
			// entries are chars 0 to 7 and 9 to 24, and the loop ends when pos reaches 25.
			char chunkLength = ' ';
			int pos = -1;
			while (true) {
				pos++;
				// pos++ steps over the length char (or, on the first pass, moves from -1 to 0)
				// before the entry is cut out and decrypted.
				names[count++] = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
				if ((pos += chunkLength) >= length) {
					break;
				}
				chunkLength = packed.charAt(pos);
			}
			encodedNames = names;
			// Starts with every slot null, so each entry is decrypted on first use only.
			decodedNames = new String[3];
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}



	public FallbackKeyedStore(long key, final Container wrapped, final Container fallback) {
		// The key is unmasked with the seed. The error message is decrypted from it, and wrapped
		// goes through Logger.requireNonNull together with that message, with the returned value
		// kept. fallback is stored without any check.
		key ^=seed;long checkKey = key ^ 0x7344e2702785L;String message = decryptString(8685, 0x4832e26a26343a3fL ^ key);this.wrapped = (Container)Logger.requireNonNull(new Object[] {checkKey, wrapped, message});this.fallback = fallback;
	}



	@Override
	public Object	find(Object[] args) {
		String		name = (String)args[0];
		long		key = (Long)args[1];
		// The flag is read on every call, so changing it affects later lookups without rebuilding
		// the store.
		boolean	enabled = EnvironmentFlags.isEnabled();
		Object		val = wrapped.find(new Object[] {name, key});
		// Order matters: when the flag is disabled, the wrapped result is returned even if it is
		// null. When enabled, a non-null wrapped result wins, and only a null leads on to the
		// fallback.
		if(!enabled)	return val;
		if (val!=null)		return val;
		return fallback.find(new Object[] {name, key});
	}
	
	@Override
	public Object	findOrNull(Object[] args) {
		// findOrNull reads key then name, the reverse of find, and never consults the fallback.
		long		key = (Long)args[0];
		String		name = (String)args[1];
		return wrapped.findOrNull(new Object[] {key, name});
	}

	@Override
	public void 	store(Object[] args) {
		String		name = (String)args[0];
		long		key = (Long)args[1];
		Object		val = args[2];
		// Writes go only to the wrapped container; the fallback is never updated here.
		wrapped.store(new Object[] {name, key, val});
	}

	/**
	 * The argument array is ignored.
	 */
	public Container	getFallback(Object[] args) {
		return fallback;
	}

	@Override
	public String toString() {
		long key = seed;
		key = key ^	   0x727316936e6fL;
		StringBuilder	sb = new StringBuilder();
		// Both labels are decrypted on each call, which is cheap after the first call because
		// decryptString caches them; the output is label, wrapped, label, fallback, and a closing
		// bracket.
		String wrappedLabel = decryptString(13706,0x7c6b7f89bd2622b5L ^ key);String fallbackLabel = decryptString(22559,0x4bdf67d5c9ac4f21L ^ key);
		return sb.append(wrappedLabel).append(wrapped).append(fallbackLabel).append(fallback).append("]").toString();
	}

	/**
	 * Same lead-byte UTF-8 decoding as elsewhere; in the three-byte branch the OR order of the
	 * parts does not change the result.
	 */
	private static String decodeUtf8(final byte[] bytes)          { int i=0;
		final char[] dst=new char[bytes.length];int j=0,x1,b1,b2;while(j<bytes.length){ x1=0xff&bytes[j++];if((x1<192)){dst[i++]=(char)x1;}
		else if(x1<224){b1=bytes[j++];dst[i++]=(char)( (((x1&0x1f)<<6) ) | ( ((b1&0x3f))) ); }
		else if(j<bytes.length-1) {b1=bytes[j++];b2=bytes[j++];dst[i++]=(char)(  ((((x1&0x0f))<<12)) | ( ((b2&0x3f))) | ( ((b1&0x3f)<<6) ) );}}
	return new String(dst,0,i);}

	private static String decryptString(int index, long seed) {
		try {
			// The real slot comes from XORing the index with the low 15 bits of the seed and a
			// constant, so index and seed must be passed as a matching pair that lands in 0 to 2.
			index ^= (int) (seed & 0x7FFF);
			index ^= 0x5616;
			if (decodedNames[index] == null) {
				Object[] cipherAndMore;
				try {
					// Each thread id gets its own Cipher, key factory and zero IV, created once
					// and then reused, because init and doFinal change the Cipher's state.
					long currentThreadId = Thread.currentThread().getId();
					cipherAndMore = (Object[])threadCache.get(currentThreadId);
					if (cipherAndMore == null) {
						cipherAndMore = new Object[3];
						cipherAndMore[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipherAndMore[1] = SecretKeyFactory.getInstance("DES");
						cipherAndMore[2] = new IvParameterSpec(new byte[] { 0,0,0,0,0,0,0,0 });
						threadCache.put(currentThreadId, cipherAndMore);
					}
				} catch (Exception e) {
					// Setup failures are wrapped with a fixed tag.
					throw new RuntimeException("Brinotia/hr", e);
				}
				// The DES key is the seed argument split big-endian into 8 bytes, just as in the
				// static initializer.
				byte[] keybytes = new byte[8]; keybytes[0] = (byte) (seed >>> 56); for (int i = 1; i < 8; i++) { keybytes[i] = (byte) ((seed << (i * 8)) >>> 56); }
				DESKeySpec keySpec = new DESKeySpec(keybytes);
				SecretKey key = ((SecretKeyFactory)cipherAndMore[1]).generateSecret(keySpec);
				((Cipher)cipherAndMore[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)cipherAndMore[2]);
				// ISO-8859-1 maps each char 0 to 255 onto one byte, which turns the stored chars
				// back into raw ciphertext.
				byte[] inputBytes = encodedNames[index].getBytes("ISO-8859-1");
				byte[] outputBytes = ((Cipher)cipherAndMore[0]).doFinal(inputBytes);
				String plainStr = decodeUtf8(outputBytes);
				decodedNames[index] = plainStr;
			}
			return decodedNames[index];
		} catch (Throwable t) {
			// Key and padding errors escape unwrapped through sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	// rethrows any throwable without wrapping it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Maps a thread id to a three-slot array holding the Cipher, the SecretKeyFactory and the
	 * IvParameterSpec; entries are never removed.
	 */
	private static final Map threadCache;
	static {
		threadCache = new HashMap(13);
	}
}
