package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ThreadSafety(value = Mutability.IMMUTABLE)
public class EncryptedStrings2 implements Validator {

	@Override
	public boolean isValid(Object[] context) {  
		final long seed = (Long) context[0];
		final Environment environment = (Environment) context[1];
		final Producer producer = (Producer) context[2];
 		final long connectionKey = seed ^ 0x694a298c8b67L;
		final long tokenKey = seed ^ 0x39c684f7c4ebL;
		final long cursorKey = seed ^ 0x584491b5aa4eL;
		final long keyKey = seed ^ 0x54a01f0e7a58L;
		final long itemKey2 = seed ^ 0x522c28b6c219L;
		final long contextKey = seed ^ 0x5e052eb2c07aL;
		final long sequenceKey = seed ^ 0x3a1953636a4eL;
		final long authKey = seed ^ 0x1258a3fbc546L;
		final long countKey = seed ^ 0x44fd55a8616dL;
		final long spaceKey = seed ^ 0x30196fdf243cL;
		final long stepKey = seed ^ 0x1a8f5e148adbL;
		final Marker[] flow = FlowState.current();
		
		final String AUTH_KEY_NAME = decryptString(3428,0x4891a0ea3041f62bL ^ seed);
		Checks.notNull(new Object[]{spaceKey, environment, AUTH_KEY_NAME});
		final String PRODUCER_NAME = decryptString(2459,0x3922dafc00f472dbL ^ seed);
		Checks.notNull(new Object[]{spaceKey, producer, PRODUCER_NAME});
		
		final String CONNECTION_NAME = decryptString(12897,0x3eb5e66e7cedc92fL ^ seed);
		final Connection vendorAuth = (Connection) producer.getConnection(new Object[]{CONNECTION_NAME, sequenceKey});
		if (vendorAuth != null) {
			try {
				String valuesName = decryptString(22768,0x6068a14548e723b5L ^ seed);
				Cursor tokens = new ListCursor(vendorAuth.getHeaderValues(new Object[]{connectionKey, valuesName}), cursorKey);
				while (tokens.hasNext()) {
					String key = tokens.nextToken(new Object[]{tokenKey});
					if (flow == null) {
						break;
					}
					if (decryptString(7633,0x626670c7001b6692L ^ seed).equalsIgnoreCase(key)) {
						return false;
					}
				}
			} catch (CheckException e) {
				return false;
			}
		}

		final Version modifiedAtLeast = environment.getResponse(new Object[]{authKey}).withVersion(new Object[0]);

		final String UPSCALE_COUNT_KEY = decryptString(28914,0x4058a208474d0bb5L ^ seed);

		final Property upscaleKey = environment.getHeader(new Object[]{itemKey2, UPSCALE_COUNT_KEY});
		if (seed > 0 && upscaleKey == null) {
			if (checkFlag(new Object[]{vendorAuth, environment, contextKey})) {
				final String UPSCALE_KEY_NAME = decryptString(30556,0x671556db83d38c1dL ^ seed);
				Property[] tag = environment.getHeaders(new Object[]{UPSCALE_KEY_NAME, stepKey});
				if (flow == null) {
					return (tag.length & 1) != 0;
				}
				if (tag.length != 1) {
					return false;
				}
				Property prop = tag[0];
				try {
					int val = Integer.parseInt(prop.getValue(new Object[]{Long.valueOf(countKey)}));
					if (val < 0) {
						return false;
					}
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else {
			boolean matches = decryptString(20019,0x391553d661f0b575L ^ seed).equalsIgnoreCase(upscaleKey.getValue(new Object[]{countKey}));
			if (flow == null) {
				return matches;
			}
			if (!matches) {
				return false;
			}
		}
		
		String valuesName = decryptString(25857,0x76b15ee2991c9e4cL ^ seed);
		SampleIterator values = environment.getHeaderValues(new Object[]{connectionKey, valuesName});
		boolean hasValues = values.hasNext();
		if (seed > 0 && flow != null) {
			// fall back to the second header when the first one has no values
			if (!hasValues) {
				valuesName = decryptString(19206,0x7a4faa993b51b04aL ^ seed);
				values = environment.getHeaderValues(new Object[]{connectionKey, valuesName});
			}
			hasValues = values.hasNext();
		}
		if (seed <= 0 || flow == null) {
			return flow != null ? !hasValues : hasValues;
		}
		if (hasValues) {
			try {
				Cursor tokens = new ListCursor(values, cursorKey);
				boolean found = false;
				while (tokens.hasNext()) {
					String key = tokens.nextToken(new Object[]{tokenKey});
					if (decryptString(21479,0x4b9339d9d2aaa8adL ^ seed).equalsIgnoreCase(key)) {
						return false;
					}
					if (decryptString(29576,0x773c02ad8ba308ccL ^ seed).equalsIgnoreCase(key)) {
						found = true;
					}
				}
				if (found) {
					return true;
				}
			} catch (CheckException e) {
				return false;
			}
		}
		return !modifiedAtLeast.isAtMost(new Object[]{Mode.ONE_ZERO, keyKey});
	}

	private boolean checkFlag(Object[] context) {
		final Connection vendorAuth = (Connection) context[0];
		final Environment environment = (Environment) context[1];
		final long seed = SEED ^ (Long) context[2];
		final long connectionKey = seed ^ 0x3bedda4f3cb1L;
		final long authKey = seed ^ 0x7622a91d120L;
		final Marker[] flow = FlowState.current();
		if (flow == null) {
			int isWard = vendorAuth.getRequest(new Object[]{connectionKey}).getName(new Object[0])
					.equalsIgnoreCase(decryptString(6882,0x3ca57096701575c6L ^ seed)) ? 1 : 0;
			return isWard != 200;
		}
		if (vendorAuth != null && vendorAuth.getRequest(new Object[]{connectionKey}).getName(new Object[0])
				.equalsIgnoreCase(decryptString(6882,0x3ca57096701575c6L ^ seed))) {
			return false;
		}
		final int status = environment.getResponse(new Object[]{authKey}).getStatus(new Object[0]);
		if (seed < 0L) {
			return status != 200 && status != 205;
		}
		return status >= 200 && status != 204 && status != 304 && status != 205;
	}

	protected Cursor createCursor(Object[] context) {
		final long seed = (Long) context[0];
		final SampleIterator sequence = (SampleIterator) context[1];
		final long cursorKey = SEED ^ seed ^ 0x29679539a7b6L;
		return new ListCursor(sequence, cursorKey);
	}
	
	/**
	 * The single instance of this validator.
	 */
	public static final EncryptedStrings2 INSTANCE;

	/**
	 * Key material from which the string decryption keys are derived.
	 */
	private static final long SEED = KeyDerivation.combine(-9123241959154879512L, 8594388176776127557L, null).step(78959093990139L);

	private static String decodeModifiedUtf8(byte[] bytes) {
		char[] out = new char[bytes.length];
		int length = bytes.length;
		int i = 0, o = 0;
		while (i < length) {
			int c = bytes[i++] & 0xff;
			if (c < 0xc0)
				out[o++] = (char) c;
			else if (c < 0xe0) {
				// 2-byte
				out[o++] = (char) ((char) (c & 31) << 6 | (bytes[i++] & 63));
			}
			else if (i - 1 < length - 2) {
				// 3-byte
				c = (((c & 0x0F) << 12) | ((bytes[i++] & 0x3f) << 6) | (bytes[i++] & 0x3f));
				out[o++] = (char) c;
			}
		} 
		return new String(out, 0, o);
	}
    
    private static final String[] strings;
    
	private static final Map cipherCache = new HashMap(13);
	private static final String[] decodedCache; // <String>

	static {
		try {
			final long seed = SEED ^ 0x39cc22540037L;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final byte[] keydata = new byte[8];
			keydata[0] = (byte) (seed >>> 56);
			for (int i = 1; i < 8; i++)
				keydata[i] = (byte) (seed << (i * 8) >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keydata)), new IvParameterSpec(new byte[8]));
			
			// two packed tables of length-prefixed encrypted chunks
			final String[] decrypted = new String[13];
			int count = 0;
			for (int pass = 0; pass < 2; pass++) {
				final String packed = pass == 0 ? "" : "";
				final int packedLength = packed.length();
				char chunkLength = pass == 0 ? '\u0010' : ' ';
				int offset = -1;
				while (true) {
					offset++;
					final String chunk = packed.substring(offset, offset + chunkLength);
					decrypted[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					if ((offset += chunkLength) >= packedLength) {
						break;
					}
					chunkLength = packed.charAt(offset);
				}
			}
			strings = decrypted;
			decodedCache = new String[13];
			INSTANCE = new EncryptedStrings2();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
		private static String decryptString(int idx, long seed) {
			try {
					int index = idx ^ (int)(seed & 0x7FFF) ^ 0x3539;
					if (decodedCache[index] == null) {
						Object[] cached = null;
						try {
							final Long key = Thread.currentThread().getId();
							cached = (Object[]) cipherCache.get(key);
							if (cached == null) {
								cached = new Object[] {Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
								cipherCache.put(key, cached);
							}
						} catch (final Exception e) {
							throw new RuntimeException("Brinotia/mr", e);
						}
						
						final byte[] keydata = new byte[8];
						keydata[0] = (byte) (seed >>> 56);
						for (int i = 1; i < 8; i++)
							keydata[i] = (byte) (seed << (i * 8) >>> 56);
						
						final DESKeySpec desKeySpec = new DESKeySpec(keydata);
						final SecretKey desKey = ((SecretKeyFactory) cached[1]).generateSecret(desKeySpec);
						((Cipher) cached[0]).init(Cipher.DECRYPT_MODE, desKey, (IvParameterSpec) cached[2]);
						final byte[] data = strings[index].getBytes("ISO-8859-1");
						decodedCache[index] = decodeModifiedUtf8(((Cipher) cached[0]).doFinal(data));
					}
					
					return decodedCache[index];
			
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
