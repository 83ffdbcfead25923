/*
 * Wraps a Socket as a connection. open checks the socket and context, stores the socket, reads a
 * size from the context, builds an input source and an output binding on it, and passes both to
 * initialize before setting the open flag. Most methods take their arguments packed in an Object
 * array and XOR a passed long with the class seed and fixed constants to get per-call keys. Those
 * keys select and decrypt the message strings that decryptString caches. The query methods
 * delegate to the stored socket, while closeSocket and close clear the flag and close it.
 */
package Brinotia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Connection backed by a {@link Socket}. The streams are created by
 * {@link #createInput(Object[])} and {@link #createOutput(Object[])} when
 * {@link #open(Object[])} is called; the socket itself is available through
 * {@link #getSocket(Object[])}.
 */
@Deprecated
public class SocketConnection extends AbstractCentrifugeRun implements SocketInfo {

	/**
	 * Stays null until open stores it; every accessor reads this volatile field rather than
	 * holding its own copy.
	 */
	private volatile Socket socket = null;
	/**
	 * Set true only as the last step of open, so if initialize throws, the connection still
	 * reports not open; closeSocket and close clear it.
	 */
	private volatile boolean open;

	public SocketConnection(final long ctx) {
		// The superclass key mixes the class seed, the caller's value and a constant.
		super(seed ^ ctx ^ 0x4c0fc2f3c36fL);
	}

	protected void ensureOpen(final Object[] args) {
		final long ctx = (Long) args[0];
		final long key = seed ^ ctx;

		final long checkKey = key ^ 0x6cdc49396079L;
		final Guard[] guards = Guards.current();

		final boolean cond;
		try {
			// With Guards.current() non-null the checked condition is the negation of the flag,
			// e.g. open true gives false.
			boolean open = this.open;
			if (guards != null) {
				open = !open;
			}
			cond = open;
		} catch (final UnsupportedOperationException e) {
			throw unwrap(e);
		}
		final String message = decryptString(21057, 0x56a74394560fad92L ^ key);
		final Object[] checkArgs = new Object[] {Boolean.valueOf(cond), Long.valueOf(checkKey), message};
		StateChecks.checkState(checkArgs);
	}

	@Override
	protected void ensureReady(final Object[] args) {
		// Unlike ensureOpen, the key here is the raw caller value without the seed, and the flag
		// is passed as is.
		final long ctx = (Long) args[0];

		final long checkKey = ctx ^ 0xecb11939f8dL;
		final boolean open = this.open;

		final Object[] checkArgs = new Object[] {Boolean.valueOf(open), Long.valueOf(checkKey), decryptString(16765, 0x5dd84429a648c15eL ^ ctx)};
		StateChecks.checkState(checkArgs);
	}

	protected ByteSource2 createInput(final Object[] args)
		throws IOException
	{
		// Argument order is socket, key, size, context; createOutput puts the key last, so callers
		// must match each order exactly.
		final Socket sock = (Socket) args[0];
		final long ctx = (Long) args[1];
		final int min = (Integer) args[2];
		final Context2 in2 = (Context2) args[3];

		final long inputKey = seed ^ ctx ^ 0x69fe99855469L;
		return new SocketByteSource(sock, inputKey, min, in2);
	}

	protected Binding createOutput(final Object[] args)
		throws IOException
	{
		final Socket sock = (Socket) args[0];
		final int min = (Integer) args[1];
		final Context2 out2 = (Context2) args[2];
		final long ctx = (Long) args[3];

		final long outputKey = seed ^ ctx ^ 0x3f37653329b8L;
		return new SocketBinding(sock, min, out2, outputKey);
	}

	protected void open(final Object[] args) throws IOException {
		// Expects socket, context and key; each derived key below is that key XORed with its own
		// constant.
		final Socket sock = (Socket) args[0];
		final Context2 ctx = (Context2) args[1];
		final long key = (Long) args[2];

		final long checkKey = key ^ 0x4a17c29b384fL;
		final long outputKey = key ^ 0x1dacba418450L;
		final long settingKey = key ^ 0x46aa1eca6179L;
		final long initKey = key ^ 0x3f1ccc5c214cL;
		final long inputKey = key ^ 0x43f030ebeff6L;
		Object[] checkArgs = new Object[] {Long.valueOf(checkKey), sock, decryptString(16303, 0x49ede6f6515941feL ^ key)};
		// Both null checks run before the field is written, so a failed check leaves any earlier
		// socket in place.
		ArgumentChecks.requireNonNull(checkArgs);
		checkArgs = new Object[] {Long.valueOf(checkKey), ctx, decryptString(15063, 0x44d95387b71c4487L ^ key)};
		ArgumentChecks.requireNonNull(checkArgs);

		// Stored before the streams are built, so getSocket returns this socket even if a later
		// step throws.
		socket = sock;
		// The value read here is handed to both createInput and createOutput.
		final int min = ctx.requireNonEmptyChars(
			new Object[] {decryptString(32595, 0x3fe99b6545cb8100L ^ key), Long.valueOf(settingKey), -1});
		final ByteSource2 in2 = createInput(new Object[] {sock, Long.valueOf(inputKey), Integer.valueOf(min), ctx});
		final Binding out2 = createOutput(new Object[] {sock, Integer.valueOf(min), ctx, Long.valueOf(outputKey)});
		initialize(new Object[] {in2, Long.valueOf(initKey), out2, ctx});
		// Only reached after initialize returns normally.
		open = true;
	}

	protected Socket getSocket(final Object[] args) {
		return socket;
	}

	@Override
	public boolean isConnected(final Object[] args) {
		final long ctx = (Long) args[0];

		// Reports only the flag; the socket's own state is not consulted and the context value is
		// unused.
		return open;
	}

	@Override
	public InetAddress getLocalAddress(final Object[] args) {
		final long ctx = (Long) args[0];
		final Guard[] guards = Guards.current();

		Socket socket;
		try {
			socket = this.socket;
			// With guards present, a null socket gives null rather than a delegated call.
			if (guards != null) {
				if (socket == null) {
					return null;
				}
				socket = this.socket;
			}
		} catch (final UnsupportedOperationException e) {
			throw unwrap(e);
		}
		return socket.getLocalAddress();
	}

	@Override
	public int getLocalPort(final Object[] args) {
		final long ctx = (Long) args[0];
		final Guard[] guards = Guards.current();

		Socket socket;
		try {
			socket = this.socket;
			if (guards != null) {
				if (socket == null) {
					// As with getLocalAddress, guards plus a null socket give -1.
					return -1;
				}
				socket = this.socket;
			}
		} catch (final UnsupportedOperationException e) {
			throw unwrap(e);
		}
		return socket.getLocalPort();
	}

	@Override
	public InetAddress getInetAddress(
		final Object[] args)
	{
		final long ctx = (Long) args[0];
		final Guard[] guards = Guards.current();

		Socket socket;
		try {
			socket = this.socket;
			if (guards != null) {
				if (socket == null) {
					return null;
				}
				socket = this.socket;
			}
		} catch (final UnsupportedOperationException e) {
			throw unwrap(e);
		}

		return socket.getInetAddress();
	}

	@Override
	public int getPort(final Object[] args) {
		final long ctx = (Long) args[0];
		final Guard[] guards = Guards.current();

		Socket socket;
		try {
			socket = this.socket;
			if (guards != null) {
				if (socket == null) {
					return -1;
				}
				socket = this.socket;
			}
		} catch (final UnsupportedOperationException e) {
			throw unwrap(e);
		}
		return socket.getPort();
	}

	@Override
	public void setSoTimeout(final Object[] args) {
		final int timeout = (Integer) args[0];
		final long ctx = (Long) args[1];

		final long readyKey = ctx ^ 0x10ff55305923L;
		final Guard[] guards = Guards.current();

		// Runs the readiness check before the socket is touched.
		ensureReady(new Object[] {readyKey});

		Socket socket = this.socket;
		if (guards != null) {
			if (socket == null)
				return;
			socket = this.socket;
		}
		try {
			// A SocketException is swallowed, so the caller gets no signal; getSoTimeout can be
			// read back to confirm.
			socket.setSoTimeout(timeout);
		} catch (final SocketException e) {
			// A failure to set the timeout is ignored.
		}
	}

	@Override
	public int getSoTimeout(final Object[] args) {
		final long ctx = (Long) args[0];
		final Guard[] guards = Guards.current();

		Socket socket = this.socket;
		if (guards != null) {
			if (socket == null)
				return -1;
			socket = this.socket;
		}

		try {
			return socket.getSoTimeout();
		} catch (final SocketException e) {
			// -1 therefore means either no socket or a failed read.
			return -1;
		}
	}

	@Override
	protected void closeSocket(final Object[] args)
		throws IOException
	{
		final long ctx = (Long) args[0];
		final Guard[] guards = Guards.current();

		// Cleared before closing, so the connection reports closed even if close throws.
		open = false;

		final Socket socket = this.socket;
		try {
			if (guards != null) {
				if (socket == null)
					return;
			}
			socket.close();
		} catch (final IOException e) {
			// unwrap returns its argument, so the same IOException propagates.
			throw unwrap(e);
		}
	}

	@Override
	public void close() throws IOException {
		// Uses only the seed and constants, since close takes no caller value.
		final long key = seed ^ 0x6ccfc5a402a9L ^ 0xb26aa0bd967L;
		final Guard[] guards = Guards.current();

		if (guards != null) {
			// With guards present a second call returns early; without them every call runs the
			// full shutdown.
			if (!open) {
				return;
			}
			open = false;
		}
		final Socket sock = socket;

		try {
			// shutdown runs first, then output and input are shut one at a time, each failure
			// ignored; the finally still closes the socket if shutdown throws.
			shutdown(new Object[] {Long.valueOf(key)});
			try {
				try {
					sock.shutdownOutput();
				}
				catch (final IOException exc) {
					// NB: An error here is OK.
				}
				try {
					sock.shutdownInput();
				}
				catch (final IOException exc) {
					// NB: An error here is OK.
				}
			}
			catch (final UnsupportedOperationException exc) {
				// NB: An error here is OK.
			}
		}
		finally {
			sock.close();
		}
	}

	// -- Helper methods --

	private static void appendAddress(final Object[] args) {
		// Arguments are builder, key and address.
		final StringBuilder sb = (StringBuilder) args[0];
		final long ctx = (Long) args[1];
		final SocketAddress addr = (SocketAddress) args[2];

		final long key = seed ^ ctx;
		final Guard[] guards = Guards.current();

		if (guards == null || addr instanceof InetSocketAddress) {
			final InetSocketAddress inetAddr = (InetSocketAddress) addr;
			final Object host;
			if (guards != null && inetAddr.getAddress() != null) {
				host = inetAddr.getAddress().getHostAddress();
			}
			else {
				host = inetAddr.getAddress();
			}
			sb.append(host).append(':').append(inetAddr.getPort());
			// Returns after host and port when guards exist or the derived key is not positive;
			// otherwise the address's own text is appended as well.
			if (key <= 0L || guards != null) {
				return;
			}
		}
		sb.append(addr);
	}

	@Override
	public String toString() {
		final long key = seed ^ 0xef5af73c6d5L;
		final long appendKey = key ^ 0x7adfda9a5e53L;
		final Guard[] guards = Guards.current();

		try {
			// Falls back to the superclass text when there are no guards or no socket yet.
			if (guards == null || socket == null) {
				return super.toString();
			}
			final StringBuilder sb = new StringBuilder();
			final SocketAddress remoteAddr = socket.getRemoteSocketAddress();
			final SocketAddress localAddr = socket.getLocalSocketAddress();

			// Only written when both ends are known.
			if (remoteAddr != null && localAddr != null) {
				appendAddress(new Object[] {sb, appendKey, localAddr});
				// Decrypted separator placed between the local and remote address.
				sb.append(decryptString(28820, 0x121f23a6a1c89092L ^ key));
				appendAddress(new Object[] {sb, appendKey, remoteAddr});
			}

			return sb.toString();
		} catch (final UnsupportedOperationException e) {
			throw unwrap(e);
		}
	}

	/**
	 * Class-wide seed; every key in this class is XORed from it.
	 */
	private static final long seed = Seeds.of(-3120516492926526448L, -2767542999585345259L, null).derive(246867971190662L);

	/**
	 * Filled by the static initializer in chunk order; decryptString indexes it.
	 */
	private static final String[] encryptedStrings;

	/**
	 * Same indexing as the encrypted table; an entry stays null until first decrypted.
	 */
	private static final String[] decodedStrings;
	/**
	 * Maps a thread id to that thread's Cipher, key factory and zero IV, so threads reuse their
	 * own Cipher instead of sharing one.
	 */
	private static final Map cipherCache = new HashMap(13);

	private static <E extends Exception> E unwrap(final E e) {
		// Returns its argument unchanged, so throw unwrap(e) rethrows the same exception.
		return e;
	}

	static {
		try {
			final long l = seed ^ 0xa538cd8188aL;

			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory skFactory = SecretKeyFactory.getInstance("DES");
			final byte[] bytes = new byte[8];
			bytes[0] = (byte) (l >>> 56);
			for (int i = 1; i < 8; ++i) {
				// Builds the key big-endian: shifting left by 8i and then right by 56 takes byte
				// i, so bytes[1] is the second-highest byte of l.
				bytes[i] = (byte) (l << (i * 8) >>> 56);
			}
			final DESKeySpec dks = new DESKeySpec(bytes);
			final SecretKey desKey = skFactory.generateSecret(dks);
			cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));

			final String[] strArr = new String[6];
			int i = 0;
			String s = "";
			int len = s.length();
			// The first chunk has a fixed length of 32; each later chunk is preceded by one char
			// holding its length, which the ++j at loop start steps over.
			int n = 32;
			int j = -1;
			// The data comes in two blocks; each chunk is preceded by its length.
			boolean secondBlock = false;

			while (true) {
				++j;
				final byte[] data = s.substring(j, j + n).getBytes("ISO-8859-1");
				final String str = decodeModifiedUtf8(cipher.doFinal(data));
				// i is not reset between blocks, so both blocks fill one six-entry array in order.
				strArr[i++] = str.intern();
				j += n;
				if (j < len) {
					n = s.charAt(j);
					continue;
				}
				if (secondBlock) {
					encryptedStrings = strArr;
					decodedStrings = new String[6];
					break;
				}
				s = "";
				len = s.length();
				n = 16;
				j = -1;
				secondBlock = true;
			}
		}
		catch (final Throwable throwable) {
			// Any failure escapes as is, without a checked-exception declaration.
			throw rethrowUnchecked(throwable);
		}
	}

	private static String decodeModifiedUtf8(final byte[] utfBytes) {
		// Modified UTF-8 writes NUL as the two bytes 0xC0 0x80.
		final char[] chars = new char[utfBytes.length];
		int count = 0;
		// The char array is sized to the byte count, an upper bound since each char consumes at
		// least one byte.
		for (int index = 0, n = utfBytes.length; index < n; index++) {
			final int nextByte = 0x00ff & utfBytes[index];
			// Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC, and C0 80 gives 0.
			if (nextByte < 0xc0) {
				// 1 byte, 7 bits: 0xxxxxxx
				chars[count++] = (char) nextByte;
			}
			else if (nextByte < 0xe0) {
				// 2 bytes, 11 bits: 110xxxxx 10xxxxxx
				chars[count++] = (char) (((nextByte & 0x1f) << 6) | //
					((char) (utfBytes[++index] & 0x3f)));
			}
			else if (index < (n - 2)) {
				// 3 bytes, 16 bits: 1110xxxx 10xxxxxx 10xxxxxx
				chars[count++] = (char) (((nextByte & 0x0f) << 12) | //
					((char) (utfBytes[++index] & 0x3f) << 6) | //
					((char) (utfBytes[++index] & 0x3f)));
			}
			// else: ignore extra bytes and always return a String
		}

		return new String(chars, 0, count);
	}

	/** Decrypts the string selected by the given values and caches the result. */
	private static String decryptString(final int stringId, final long key) {
		try {
			// The low 15 bits of the key and a constant turn the id into a table index, which must
			// land within the six entries.
			final int index = stringId ^ (int) (key & 0x7fff) ^ 0x2c5f;
			// Decrypts only on first use; later calls return the cached string.
			if (decodedStrings[index] == null) {
				Object[] ciphers;
				try
				{
					final Long id = Thread.currentThread().getId();
					ciphers = (Object[]) cipherCache.get(id);
					if (ciphers == null) {
						ciphers = new Object[3];
						ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						ciphers[1] = SecretKeyFactory.getInstance("DES");
						ciphers[2] = new IvParameterSpec(new byte[8]);
						cipherCache.put(id, ciphers);
					}
				} catch (final Exception e) {
					throw new RuntimeException("Brinotia/jp", e);
				}
				// The same long serves as both the index selector and the big-endian DES key.
				final byte[] bytes = new byte[8];
				bytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; ++i) {
					bytes[i] = (byte) (key << (i * 8) >>> 56);
				}
				final DESKeySpec dks = new DESKeySpec(bytes);

				final SecretKeyFactory skFactory = (SecretKeyFactory) ciphers[1];
				final SecretKey desKey = skFactory.generateSecret(dks);
				final Cipher cipher = (Cipher) ciphers[0];
				cipher.init(Cipher.DECRYPT_MODE, desKey, (IvParameterSpec) ciphers[2]);

				// ISO-8859-1 maps each char to exactly one byte, turning the stored text back into
				// ciphertext.
				final byte[] encryptedBytes = encryptedStrings[index].getBytes("ISO-8859-1");
				final byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
				decodedStrings[index] = decodeModifiedUtf8(decryptedBytes);
			}
			return decodedStrings[index];
		} catch (final Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	/**
	 * The unchecked generic cast lets a checked Throwable escape undeclared; it never returns, and
	 * the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T {
		throw (T) throwable;
	}
}
