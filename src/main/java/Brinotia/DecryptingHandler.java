package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Forwards each call to a wrapped {@link Context}, together with a
 * string that is decrypted on first use and cached.
 */
@Deprecated
public class DecryptingHandler
implements Dispatchable
{
	/*
		This is the dispatcher instance
		which is to be wrapped.
	*/
	private final Context dispatcher;
/**
 * Base value that all key arguments are XOR-ed with.
 */
private static final long seed;
private static final String[] stringTable;
private static final String[] decodedCache;
private static final Map threadCiphers;
static
{
	seed = KeyDerivation.combine(7709524106335826437L, 3773036865135573663L, null).step(145461865159641L);
	threadCiphers = new HashMap(13);
	try
	{
		final long keySeed = DecryptingHandler.seed ^ 0x3fca406f2840L;
	final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	final byte[] keyBytes = new byte[8];
		keyBytes[0] = (byte)(keySeed >>> 56);
	for (int i = 1; i < 8; ++i) {
			keyBytes[i] = (byte)((keySeed << i * 8) >>> 56);
	}
	cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
		final String[] values = new String[5];
		int arrayPtr = 0;
		String sourceStr = "";
		int sourceLen = "".length();
		char substrLen = '8';
		int sourceOffset = -1;
		// Each entry is prefixed by its length; the first one has a fixed length.
		outer:
		while (true) {
			++sourceOffset;
			String substring = sourceStr.substring(sourceOffset, sourceOffset + substrLen);
			int state = -1;
			while (true) {
				final String decoded = decodeBytes(cipher.doFinal(substring.getBytes("ISO-8859-1"))).intern();
				switch (state)	{
					case 0:
						values[arrayPtr++] = decoded;
						if ((sourceOffset += substrLen) < sourceLen) {
							substrLen = sourceStr.charAt(sourceOffset);
							break;
						}
						stringTable = values;
						decodedCache = new String[5];
						break outer;
					default:
						values[arrayPtr++] = decoded;
						if ((sourceOffset += substrLen) < sourceLen) {
							substrLen = sourceStr.charAt(sourceOffset);
							continue outer;
						}
						sourceStr = "";
						sourceLen = "".length();
						substrLen = '8';
						sourceOffset = -1;
						break;
				}
				++sourceOffset;
				substring = sourceStr.substring(sourceOffset, sourceOffset + substrLen);
				state = 0;
			}
		}
	}
	catch (final Throwable t) {
		throw rethrow(t);
	}
}/**
 * Constructor of the Dispatcher class.
 *
 * @param key value mixed with the seed to derive the call keys
 * @param dispatcher the wrapped dispatcher
 */
public DecryptingHandler(final long key, final Context dispatcher) {
	final long mixed = DecryptingHandler.seed ^ key;
	Logger.requireNonNull(new Object[] { mixed ^ 0x501c08e81baeL, dispatcher, decryptString(7995, mixed ^ 0x72be7c57c6fed1f6L) });
	this.dispatcher = dispatcher;
}

/**
 * Conveys an Event to the Dispatcher.
 */
@Override
public void sendEvent(final Object[] args) {
	final long callerKey = (long)args[0];
	final NameRegistry nameRegistry = (NameRegistry)args[1];
	final long mixed = DecryptingHandler.seed ^ callerKey;
	final Context dispatcher = this.dispatcher;
	final long dispatchKey = mixed ^ 0x6a84ec4445d8L;

dispatcher.dispatch(new Object[] { decryptString(4746, mixed ^ 0x175ed1ddff532dd9L), dispatchKey, nameRegistry });
}

/**
 * Conveys a Request to the Dispatcher.
 */
@Override
public void sendRequest(final Object[] args) {
	final Request request = (Request)args[0];
	final long callerKey = (long)args[1];
	final long mixed = DecryptingHandler.seed ^ callerKey;
	final Context dispatcher = this.dispatcher;
	final long dispatchKey = mixed ^ 0x7f725245a33dL;

dispatcher.dispatch(new Object[] { decryptString(2815, mixed ^ 0x5a41471e324d348L), dispatchKey, request });
}

/**
 * Conveys a Notification to the Dispatcher.
 */
@Override
public void sendNotification(final Object[] args) {
	final long callerKey = (long)args[0];
	final Brinotia.message.Notification notification = (Brinotia.message.Notification)args[1];
	final long mixed = DecryptingHandler.seed ^ callerKey;
	final Context dispatcher = this.dispatcher;
	final long dispatchKey = mixed ^ 0x7d2da32d84edL;

dispatcher.dispatch(new Object[] { decryptString(2331, mixed ^ 0x3062d30f660af77fL), dispatchKey, notification });
}

/**
 * Conveys a Response to the Dispatcher.
 */
@Override
public void sendResponse(final Object[] args) {
	final long callerKey = (long)args[0];
	final Brinotia.message.Reagent reagent = (Brinotia.message.Reagent)args[1];
	final long mixed = DecryptingHandler.seed ^ callerKey;
	final Context dispatcher = this.dispatcher;
	final long dispatchKey = mixed ^ 0x4ea84100f253L;

dispatcher.dispatch(new Object[] { decryptString(32720, mixed ^ 0x182544f10385770bL), dispatchKey, reagent });
}

private static String decodeBytes(final byte[] bytes) {
	final char[] chars = new char[bytes.length];
	int i = 0;
	int count = 0;
	while (i < bytes.length) {
		int b;
		if ((b = (0xFF & bytes[i])) < 192) {
			chars[count++] = (char)b;
		}
		else if (b < 224) {
			chars[count++] = (char)((char)((char)(b & 31) << '\u0006') | (char)(bytes[++i] & 63));
		}
		else if (i < bytes.length - 2) {
			chars[count++] = (char)((char)((char)(b & 15) << '\f') | (char)(bytes[++i] & 63) << '\u0006' | (char)(bytes[++i] & 63));
		}
		++i;
	}
	return new String(chars, 0, count);
}

private static String decryptString(final int index, final long key) {
	try {
	final int slot = index ^ (int)(key & 32767L) ^ 16164;
	if (DecryptingHandler.decodedCache[slot] == null) {
		Object[] ciphers;
			try {
			final Long threadId = Thread.currentThread().getId();
				ciphers = (Object[]) DecryptingHandler.threadCiphers.get(threadId);
			if (ciphers == null) {
				ciphers = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
				DecryptingHandler.threadCiphers.put(threadId, ciphers);
					}
				}catch (final Exception cause) {
					throw new RuntimeException("Brinotia/eW",cause);
				}
				final byte[] keyBytes = new byte[8];
					keyBytes[0] = (byte)(key >>> 56);
			int i = 1;
			while (i < 8) {
					keyBytes[i] = (byte)((key << i * 8) >>> 56);
				++i;
			}
			((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, ((SecretKeyFactory) ciphers[1]).generateSecret(new DESKeySpec(keyBytes)), (IvParameterSpec) ciphers[2]);
		DecryptingHandler.decodedCache[slot] = decodeBytes(((Cipher) ciphers[0]).doFinal(DecryptingHandler.stringTable[slot].getBytes("ISO-8859-1")));
			}
	return DecryptingHandler.decodedCache[slot];
	}catch (final Throwable t) {
		throw rethrow(t);
	}
}
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
	throw (T)t;
}
	
}
