/*
 * Static accessors that read and write named settings on a Context2, each taking its inputs packed
 * in an Object[] and storing or returning one typed value. Each accessor XORs the caller's seed
 * with seedKey and derives two more keys from it. It then decrypts a tag and a member name through
 * decryptString and passes k1, the context and the tag to ArgChecks.checkNotNull. Finally it calls
 * read, write, test or setFlag on the context with k2 and the decrypted name. The static
 * initializer must finish first: it fills strings with DES-decrypted table entries, which
 * decryptString decrypts a second time and memoizes in cache.
 */
package Brinotia;

import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
public final class StringDecryptor implements Codec {
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private StringDecryptor() {}
	
	/**
	 * Computed once at class initialization and XORed into every per-call key and into the static
	 * block's DES key. Static initializers run in source order, so this must stay declared above
	 * the static block that reads it.
	 */
	private static final long seedKey = KeyDerivation.combine(4666339037705890588L, -3004309645176301681L, null).step(241792922085501L);
	
	/**
	 * Expects args[0] as a Long seed and args[1] as the Context2; a null seed fails at unboxing
	 * and a wrong type fails at the cast, both before the context is used.
	 */
	public static String readName(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 context = (Context2) args[1];
		
		final long key = StringDecryptor.seedKey ^ seed;
		// k1 only feeds the argument check while k2 travels with the read request; both change
		// whenever the seed does.
		final long k1 = key ^ 0x3BFCC012F6DL;
		final long k2 = key ^ 0x16F805661838L;
		
		{
			// The pool is fetched before reading, and only its nullness decides whether a null
			// result is replaced.
			final ArgBuffer[] buf = AbstractTypedStore.getPool();
			final String tag = decryptString(22413, 0x1D5630914AEC73D8L ^ key);
			ArgChecks.checkNotNull(new Object[] { k1, context, tag });
			final String methodKey = decryptString(1376, 0x0B70BF52308DA13AL ^ key);
			// Read requests put k2 first and the member name second. Trace: with no pool and a
			// null result the caller gets NAME_DEFAULT's enum name; with a pool present and a null
			// result it gets null.
			Object result = context.read
					(new Object[] { k2, methodKey });
			
			// Falls back to the default only when no pool is present
			return (String) (buf == null
				? ((result == null) ? CharFilter.NAME_DEFAULT.name() : result)
				: result
			);
		}
	}
	
	/**
	 * Argument order differs from readName: context, then value, then seed, and callers must pack
	 * args exactly so.
	 */
	public static void writeValue(Object[] args) {
		@SuppressWarnings("deprecation")
		final Context2 context = (Context2) args[0];
		final String value = (String) args[1];
		final long seed = ((Long) args[2]).longValue();
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x4D57EB2332B6L;
		final long k2 = key ^ 0x213277594AFDL;
		
		String tag = decryptString(22413, 0x1D567E796DCE6E03L ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, context, tag });
		String methodKey = decryptString(20645, 0x757EF933C5286927L ^ key);
		// Write requests carry the name first, k2 second and the value third.
		context.write
			(new Object[] { methodKey, k2, value });
	}
	
	/**
	 * Same flow as readName, except the pool is fetched after the argument check and the fallback
	 * is MODE_DEFAULT's name.
	 */
	public static String readMode(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 context = (Context2) args[1];
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x5F1E33B0D10FL;
		final long k2 = key ^ 0x4A59FAD7E65AL;
		
		{
			String tag = decryptString(22413, 0x1D566C30B55D8DBAL ^ key);
			ArgChecks.checkNotNull(new Object[] { k1, context, tag });
			final ArgBuffer[] buf = AbstractTypedStore.getPool();
			final String methodKey = decryptString(22348, 0x1C3F097BCED60D7FL ^ key);
			Object result = context.read
					(new Object[] { k2, methodKey });
			
			return (String) (buf == null
				? ((result == null) ? CharFilter.MODE_DEFAULT.name() : result)
				: result
			);
		}
	}
	/**
	 * Takes seed, context, value in that order, unlike writeValue.
	 */
	public static void writeName(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[1];
		final String value = (String) args[2];
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x250F9C5BFF9BL;
		final long k2 = key ^ 0x496A002187D0L;
		
		String tag = decryptString(22413, 0x1D5616211AB6A32EL ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		String patternKey = decryptString(11989, 0x0F7BC32DFCE8DA77L ^ key);
		cx.write
			(new Object[] { patternKey, k2, value });
	}
	
	/**
	 * With no pool and a null result, Mode.ONE_ONE is returned, so that constant must pass the
	 * runtime cast to Response2.
	 */
	public static Response2 readInstance(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[1];
		
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x26BC112E4BABL;
		final long k2 = key ^ 0x33FBD8497CFEL;
		
		{
			final ArgBuffer[] buf = AbstractTypedStore.getPool();
			String tag = decryptString(22413, 0x1D56159297C3171EL ^ key);
			ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
			String patternKey = decryptString(5599, 0x4CA19762DB6ED54AL ^ key);
			Object result = cx.read
					(new Object[] { k2, patternKey });
			
			return (Response2) (buf == null
				? ((result == null) ? Mode.ONE_ONE : result)
				: result
			);
		}
	}
	/**
	 * Packed as context, value, seed.
	 */
	public static void writeInstance(Object[] args) {
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[0];
		final Response2 value = (Response2) args[1];
		final long seed = ((Long) args[2]).longValue();
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x546943809602L;
		final long k2 = key ^ 0x380CDFFAEE49L;
		
		String tag = decryptString(22413, 0x1D566747C56DCAB7L ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		String patternKey = decryptString(17960, 0x117A2592C92EDB1CL ^ key);
		cx.write
			(new Object[] { patternKey, k2, value });
	}
	
	/**
	 * Has no fallback: a null from read is returned as null, and any non-String result throws
	 * ClassCastException at the cast.
	 */
	public static String readString(Object[] args) {
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[0];
		final long seed = ((Long) args[1]).longValue();
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x7645701020D3L;
		final long k2 = key ^ 0x6302B9771786L;
		
		
		String tag = decryptString(22413, 0x1D56456BF6FD7C66L ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		String methodKey = decryptString(13602, 0x1DB982D6DC969ECCL ^ key);
		return (String) cx.read
			(new Object[] { k2, methodKey });
	}
	
	/**
	 * Packed as context, seed, value.
	 */
	public static void writeText(Object[] args) {
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[0];
		final long seed = ((Long) args[1]).longValue();
		
		final String value = (String) args[2];
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x5B1744F1192CL;
		final long k2 = key ^ 0x3772D88B6167L;
		
		String tag = decryptString(22413, 0x1D566839C21C4599L ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		String methodKey = decryptString(11251, 0x04B78B271453B9EFL ^ key);
		cx.write
			(new Object[] { methodKey, k2, value });
	}
	
	public static boolean hasFlag(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[1];
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x6EA1DC2DB626L;
		final long k2 = key ^ 0x37E9DB6C4567L;
		
		
		String tag = decryptString(22413, 0x1D565D8F5AC0EA93L ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		String methodKey = decryptString(4377, 0x458B7F8886C6AC0DL ^ key);
		// Unlike read, test receives a third element, the literal false, and its boolean result is
		// returned unchanged.
		return cx.test
			(new Object[] { k2, methodKey, false });
	}
	
	public static void writeFlag(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[1];
		// Unboxing throws NullPointerException if args[2] is null.
		final boolean value = ((Boolean) args[2]).booleanValue();
		
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x58371CBE14CL;
		final long k2 = key ^ 0x194DECB81107L;
		
		String tag = decryptString(22413, 0x1D5636ADF726BDF9L ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		
		String methodKey = decryptString(6043, 0x1B138C243C747DE2L ^ key);
		// Flags go through setFlag rather than write, with the same name, k2, value layout.
		cx.setFlag
			(new Object[] { methodKey, k2, value });
	}
	
	/**
	 * Falls back to CodingErrorAction.REPORT under the same no-pool, null-result condition as
	 * readName.
	 */
	public static CodingErrorAction readErrorAction(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[1];
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x6890517DC5BBL;
		final long k2 = key ^ 0x7DD7981AF2EEL;
		
		
		{
			final ArgBuffer[] buf = AbstractTypedStore.getPool();
			final String tag = decryptString(22413, 0x1D565BBED790990EL ^ key);
			ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
			
			final String methodKey = decryptString(17253, 0x5FA4738777048DE1L ^ key);
			Object result = cx.read
				(new Object[] { k2, methodKey });
			
			return (CodingErrorAction) (buf == null
				? ((result == null) ? CodingErrorAction.REPORT : result)
				: result
			);
		}
	}
	
	public static void writeAction(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[1];
		final CodingErrorAction value = (CodingErrorAction) args[2];
		
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x187667AE2C0BL;
		final long k2 = key ^ 0x7413FBD45440L;
		
		String tag = decryptString(22413, 0x1D562B58E14370BEL ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		String methodKey = decryptString(15034, 0x1BEC0F9DEF9F1D82L ^ key);
		cx.write
			(new Object[] { methodKey, k2, value });
	}
	
	/**
	 * Same result rule as readErrorAction, but the tag is decrypted with a different first
	 * argument and the pool is fetched after the check.
	 */
	public static CodingErrorAction readActionOrDefault(Object[] args) {
		final long seed = ((Long) args[0]).longValue();
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[1];
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x33070509C9F3L;
		final long k2 = key ^ 0x2640CC6EFEA6L;	
		
		{
			final String tag = decryptString(18557, 0x78DE37CA92F00ABFL ^ key);
			ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
			final ArgBuffer[] buf = AbstractTypedStore.getPool();
			
			final String methodKey = decryptString(4131, 0x67753814A41752EBL ^ key);
			Object result = cx.read(new Object[] { k2, methodKey });
			
			return (CodingErrorAction) (buf == null
				? ((result == null) ? CodingErrorAction.REPORT : result)
				: result
			);
		}
	}

	/**
	 * Packed as context, seed, value, matching writeText's order rather than writeAction's.
	 */
	public static void writeErrorAction(Object[] args) {
		@SuppressWarnings("deprecation")
		final Context2 cx = (Context2) args[0];
		final long seed = ((Long) args[1]).longValue();
		
		final CodingErrorAction value = (CodingErrorAction) args[2];
		
		
		final long key = StringDecryptor.seedKey ^ seed;
		final long k1 = key ^ 0x315E23F92349L;
		final long k2 = key ^ 0x5D3BBF835B02L;
		
		String tag = decryptString(22413, 0x1D560270A5147FFCL ^ key);
		ArgChecks.checkNotNull(new Object[] { k1, cx, tag });
		String methodKey = decryptString(30575, 0x7D90788D907D5F1CL ^ key);
		cx.write
			(new Object[] { methodKey, k2, value });
	}


		/**
		 * Decodes one-, two- and three-byte sequences into chars. Output never exceeds the byte
		 * count, so res is sized to it and then trimmed by length. Example: bytes 0xC3 0xA9 give
		 * (0x03 << 6) | 0x29 = 0xE9. A lead byte of 224 or more in the last two positions is
		 * skipped without output, and a byte from 128 to 191 standing alone becomes the char of
		 * the same value.
		 */
		private static String decodeModifiedUtf8(byte[] chars) {
			int utfLen = chars.length;
			char[] res = new char[utfLen];
			int length = 0;
			for (int i = 0; i < utfLen; i++) {
				int tmp = chars[i] & 0xFF;
				if (tmp < 192)
					res[length++] = (char) tmp;
				else if (tmp < 224)
					res[length++] = (char) ((tmp & 0x1F) << 6 | (char) (chars[++i] & 0x3F));
				else if (i < utfLen - 2)
					res[length++] = (char) ((tmp & 0xF) << 12 | (char) (chars[++i] & 0x3F) << 6 | (char) (chars[++i] & 0x3F));
			}
			return new String(res, 0, length);
		}

		/**
		 * Once-decrypted table entries, held in the order the static block produced them; each
		 * still needs a second decryption in decryptString.
		 */
		private static final String[] strings;
		/**
		 * Results of decryptString by slot. A filled slot is returned for every later call that
		 * reduces to that index, whatever the rest of its key.
		 */
		private static final String[] cache;
		/**
		 * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, because init and
		 * doFinal change a Cipher's state.
		 */
		private static final Map cipherCache = new HashMap(13);

		static {
			String[] tmp = new String[16];
			byte[] buffer;
			try {
				// All table chunks share this one key, seedKey mixed with a fixed constant, and a
				// zero IV.
				long key = seedKey ^ 0x52A10014D6L;
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
				buffer = new byte[8];
				// Splits key into eight big-endian bytes: for key 0x0102030405060708 the buffer
				// becomes 01 02 03 04 05 06 07 08.
				buffer[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++)
					buffer[i] = (byte) (key << i * 8 >>> 56);
				DESKeySpec desKeySpec = new DESKeySpec(buffer);
				SecretKey sk = skf.generateSecret(desKeySpec);
				cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(new byte[8]));
				int count = 0;
				String string = "";
				int length = "".length();
				// chunkLength is taken as a char code, so each chunk's length is the numeric value
				// of the char stored before it.
				int chunkLength = ' ';
				int position = -1;
				// Two data segments, each a run of chunks whose length is stored before the next chunk
				segments:
				while (true) {
					position++;
					String chunk = string.substring(position, position + chunkLength);
					int segment = -1;
					while (true) {
						// Each chunk is decrypted, decoded and interned, filling tmp in order;
						// count must stay below 16 or the store overruns the array.
						tmp[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
						if ((position += chunkLength) < length) {
							chunkLength = string.charAt(position);
							// In the first segment control jumps back to the outer loop, which
							// steps past the length char. In the second segment, segment is 0 and
							// the inner loop continues instead.
							if (segment != 0)
								continue segments;
						} else if (segment == 0) {
							break segments;
						} else {
							// End of the first segment: the second segment's data replaces string,
							// and position -1 makes the next increment land on index 0.
							string = "";
							length = "".length();
							chunkLength = '0';
							position = -1;
						}
						position++;
						chunk = string.substring(position, position + chunkLength);
						segment = 0;
					}
				}
				strings = tmp;
				cache = new String[16];
			} catch (Throwable ex) {
				// Any failure is rethrown unchanged, so a non-Error failure reaches callers
				// wrapped in ExceptionInInitializerError.
				throw sneakyThrow(ex);
			}
		}

		// Decrypts the indexed string lazily, keeping one cipher set per thread
		private static String decryptString(int i, long key) {
			try {
				// Reduces the caller's index with the low 15 bits of key and 0x617b, and the
				// result must fall within 0 to 15. Example: index 5 with those key bits equal to
				// 0x617b gives slot 5.
				i = i ^ (int) (key & 0x00007fffL) ^ 0x0000617b;
				if (cache[i] == null) {
					Object[] res;
					try {
						// The thread id keys the cipher set, so one thread never reinitializes a
						// cipher that another thread is using.
						Long tid = Thread.currentThread().getId();
						res = (Object[]) cipherCache.get(tid);
						if (res == null) {
							Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
							SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
							IvParameterSpec ivps = new IvParameterSpec(new byte[8]);
							res = new Object[]{ cipher, skf, ivps };
							cipherCache.put(tid, res);
						}
					} catch (Exception ex) {
						// Lookup failures are wrapped here; later failures reach callers through
						// sneakyThrow.
						throw new RuntimeException("Brinotia/gN", ex);
					}
					// Same big-endian byte split as the static block, but taken from the per-call
					// key.
					byte[] buffer = new byte[8];
					buffer[0] = (byte) (key >>> 56);
					for (int offset = 1; offset < 8; offset++)
						buffer[offset] = (byte) (key << offset * 8 >>> 56);
					DESKeySpec desKeySpec = new DESKeySpec(buffer);
					SecretKey sk = ((SecretKeyFactory) res[1]).generateSecret(desKeySpec);
					((Cipher) res[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec) res[2]);
					// Second decryption of the stored entry; the plaintext is decoded and cached
					// but not interned.
					cache[i] = decodeModifiedUtf8(((Cipher) res[0]).doFinal(strings[i].getBytes("ISO-8859-1")));
				}
				return cache[i];
			} catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		}

		/**
		 * Erasure turns the cast into a no-op, letting checked exceptions escape undeclared. It
		 * never returns; the RuntimeException return type only lets callers write throw
		 * sneakyThrow(ex).
		 */
		@SuppressWarnings({ "unchecked", "cast" })
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
			throw (T) ex;
		}
	
}
