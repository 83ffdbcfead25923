/*
 * Task that adds a sink for messages to a BaseTask, with key-based calls forwarded to a Delegate
 * that getDelegate returns. Each public method takes an Object[] whose longs are XORed with fixed
 * constants and the class seed before they are passed on, so callers must supply the key their
 * caller expects. checkExpired asks the base class first and only writes a log line, through the
 * sink, when the task has expired and the sink is willing. Message texts are held as DES
 * ciphertext, built once in the static block, and turned into text lazily by decrypt, which caches
 * each result by slot.
 */
package Brinotia;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ThreadSafety(level = Mutability.SAFE)
class DelayedRetryTask extends BaseTask<ConnectionResult, Policy> {

	/**
	 * Output channel for messages and errors
	 */
	private final Channel sink;

	/**
	 * Set once the task has been marked closed.
	 */
	private volatile boolean closed;

	/**
	 * The seed enters every derived key here, so the static block, the constructor and forward all
	 * depend on it being set first.
	 */
	private static final long seed = KeyMaterial.of(-2493618021062333327L, 5784778921565596428L, null).derive(66925141291419L);
	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	/**
	 * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decrypt reuses
	 * one cipher per thread.
	 */
	private static final Map cipherCache = new HashMap<>(13);

	static {
		try {
			long key = seed ^ 0x455c1085601bL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			// The key bytes are the long split big-endian, e.g. 0x0102030405060708 gives bytes 01
			// through 08.
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			String[] values = new String[3];
			int count = 0;
			String packed = "";
			int length = packed.length();
			char chunk = '8';
			// Each chunk is preceded by one char holding its length; the initial chunk value
			// serves as the first length, so pos starts one before the data.
			int pos = -1;
			// packed holds length-prefixed encrypted chunks
			while (true) {
				pos++;
				String value = decode(cipher.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
				values[count++] = value;
				if ((pos += chunk) >= length) {
					break;
				}
				// The char just past the chunk becomes the next chunk's length; the loop ends once
				// pos reaches the end of packed.
				chunk = packed.charAt(pos);
			}
			encryptedStrings = values;
			decryptedStrings = new String[3];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The three parts are packed into one long: keyHigh in bits 48 to 63, keyMid in bits 32 to 47,
	 * keyLow in bits 0 to 31. E.g. 1, 2, 3 give 0x0001000200000003, which is XORed with the seed
	 * before it reaches BaseTask.
	 */
	public DelayedRetryTask(short keyHigh, Channel sink, String name, ConnectionResult result, Policy policy, long timeout, TimeUnit unit, short keyMid, int keyLow) {
		super(name, result, policy, timeout, ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ seed ^ 0x620d5bae6934L, unit);
		this.sink = sink;
	}

	/**
	 * Only sets a volatile flag; it does not close the delegate, so isClosed and closeStream are
	 * independent.
	 */
	public void markClosed(Object[] args) {
		closed = true;
	}

	public boolean isClosed(Object[] args) {
		return closed;
	}

	public void closeStream(Object[] args) throws IOException {
		((Delegate) getDelegate(new Object[0])).close();
	}

	public void forward(Object[] args) throws IOException {
		// args[0] must be a Long; a missing or non-Long value throws before the delegate is
		// touched.
		long key = (Long) args[0];
		long delegateKey = seed ^ key ^ 0x21d8135049b3L;
		Object[] forwardArgs = new Object[1];
		forwardArgs[0] = delegateKey;
		((Delegate) getDelegate(new Object[0])).forward(forwardArgs);
	}

	@Override
	public boolean checkExpired(Object[] args) {
		// args[0] is passed unchanged to the base check, and args[1] also yields the separate keys
		// for the sink calls.
		long value = (Long) args[0];
		long key = (Long) args[1];
		long channelKey = key ^ 0x1ea511ffbcd0L;
		long logKey = key ^ 0x4a4a0790e9cbL;
		int mode = RuntimeFlags.get();
		Object[] superArgs = new Object[2];
		superArgs[0] = value;
		superArgs[1] = key;
		boolean expired = super.checkExpired(superArgs);
		// When RuntimeFlags reports a nonzero mode, the base result is returned with no logging.
		if (mode != 0) {
			return expired;
		}
		if (!expired) {
			return expired;
		}
		Object[] loggableArgs = new Object[1];
		loggableArgs[0] = channelKey;
		boolean loggable = sink.isLoggable(loggableArgs);
		if (mode != 0) {
			return loggable;
		}
		if (!loggable) {
			return expired;
		}
		// The log line joins two decrypted texts with this task's toString and the Date of
		// currentTime.
		String message = decrypt(21635, 0x51606d124c6020adL ^ key) + this + decrypt(11106, 0x47303d661c025f4fL ^ key) + new Date(currentTime(new Object[0]));
		Object[] logArgs = new Object[2];
		logArgs[0] = logKey;
		logArgs[1] = message;
		sink.log(logArgs);
		return expired;
	}

	@Override
	public boolean hasPending(Object[] args) {
		// With mode 0 the delegate's completion flag is inverted, so pending means not complete;
		// with any other mode the raw flag is returned.
		long key = (Long) args[0] ^ 0x61b249e52008L;
		int mode = RuntimeFlags.get();
		Delegate delegate = (Delegate) getDelegate(new Object[0]);
		Object[] completeArgs = new Object[1];
		completeArgs[0] = key;
		boolean result = delegate.isComplete(completeArgs);
		if (mode == 0) {
			result = !result;
		}
		return result;
	}

	@Override
	public void closeAndReport(Object[] args) {
		long key = (Long) args[0];
		long logKey = key ^ 0x77253d75dc06L;
		// An IOException from closing is reported through sink.logError, with the message, key and
		// exception, and is not propagated.
		try {
			closeStream(new Object[0]);
		}
		catch (IOException e) {
			String message = decrypt(32121, 0x2e068e29ab297d2dL ^ key);
			Object[] logArgs = new Object[3];
			logArgs[0] = message;
			logArgs[1] = logKey;
			logArgs[2] = e;
			sink.logError(logArgs);
		}
	}

	/**
	 * Decodes a modified UTF-8 style byte array: bytes below 192 map straight to chars, 192 to 223
	 * start a two-byte char, and higher values start a three-byte char only if two bytes follow.
	 * E.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
	 */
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
			// The slot comes from index, the low 15 bits of key and a fixed constant; it must land
			// inside the string arrays or the lookup throws.
			int slot = index ^ (int) (key & 0x7fffL) ^ 0x3aa5;
			// Each slot is decrypted at most once and then served from decryptedStrings, so the
			// key is only used on the first call per slot.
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
					throw new RuntimeException("Brinotia/fS", e);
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
			// Any failure, checked or not, is rethrown as is rather than wrapped.
			throw rethrow(thrown);
		}
	}

	/**
	 * The unchecked cast lets a checked Throwable escape without a throws clause, and the
	 * RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
