/*
 * Wraps an input stream and inflates it, reading the first two bytes to decide between
 * zlib-wrapped and raw deflate data and then pushing them back. Every InputStream method delegates
 * to the inner stream. That stream is built only when the key derived from callKey is positive and
 * FlagRegistry.current() returns null. The static initializer decrypts the message used when the
 * header cannot be read.
 */
package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.Key;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ZlibHeaderInputStream extends InputStream {

	// inflating stream, raw or zlib-wrapped depending on the first two bytes
	private final InputStream inflater;

	public ZlibHeaderInputStream(InputStream in, long callKey) throws IOException {
	super();
	long checkKey = key ^ callKey;
	StateFlag[] flags = FlagRegistry.current();

		// Capacity two is needed so both header bytes can be unread.
		PushbackInputStream pis = new PushbackInputStream(in, 2);

		int cmf = pis.read();
		int flgRead = pis.read();
		// the second byte is only checked while no flags are present
		if (cmf == -1 || (flags == null && flgRead == -1))
			throw new ZipException(headerError);

		// both header bytes go back to the stream in every case
		pis.unread(flgRead);
		// Pushback is last-in first-out, so cmf is unread last and is read first again.
		pis.unread(cmf);

		// Defaults to raw deflate, meaning no zlib header is expected.
		int nowrap = 1;
		int cmfByte = cmf & 0xFF;
		int cm = cmfByte & 0x0F;
		int cinfo = (cmfByte >> 4) & 0x0F;
		int flg = flgRead & 0xFF;

		InputStream wrapped = null;
		if (checkKey > 0L && flags == null) {
			// a valid zlib header: deflate method, window size up to 32K, header checksum
			if (cm == Deflater.DEFLATED && cinfo <= 7 && ((cmfByte << 8 | flg) % 31) == 0)
				nowrap = 0;
			// Inflater(true) skips header parsing; with nowrap 0 the Inflater reads the
			// pushed-back header itself.
			wrapped = new InflaterWrapper(pis, new Inflater(nowrap != 0));
		}
		inflater = wrapped;

		if (flags != null)
			StateFlag.set(StateFlag.get());
	}

	/**
	 * Each read and control call goes straight to the inflating stream built in the constructor.
	 */
	public int read() throws IOException { return inflater.read(); }

	public int read(byte[] b) throws IOException { return inflater.read(b); }

	public int read(byte[] b, int off, int len) throws IOException { return inflater.read(b, off, len); }

	public long skip(long n) throws IOException { return inflater.skip(n); }

	public int available() throws IOException { return inflater.available(); }

	public void mark(int readlimit) { inflater.mark(readlimit); }

	public void reset() throws IOException { inflater.reset(); }

	public boolean markSupported() { return inflater.markSupported(); }

	public void close() throws IOException { inflater.close(); }

	private static final long key = BitShuffleKey.combine(1668076298358952654L, 4021488129754183479L, null).step(199662367538821L);

	private static final String headerError;
	static {
		try {
			long dk = key;

			dk ^= 0x360bf3288eb0L;

			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

			SecretKeyFactory sf = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (dk >>> 56);
			for (int i = 1; i < 8; ++i)
				keyBytes[i] = (byte) ((dk << i * 8) >>> 56);
			Key k = sf.generateSecret(new DESKeySpec(keyBytes));

			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			cipher.init(Cipher.DECRYPT_MODE, k, iv);

			// Decrypted once at class load; intern gives every instance the same String object.
			byte[] result = cipher.doFinal("".getBytes("ISO-8859-1"));
headerError = decodeUtf8(result).intern();
		}
		catch (Throwable e) { throw rethrowUnchecked(e); }
	}

	/**
	 * Same decoder as SecurityMechanism.decodeUtf8: up to three-byte sequences, and bytes below
	 * 0xC0 are copied as they are.
	 */
	private static String decodeUtf8(byte[] bytes) {
		int length = bytes.length, i = 0; char[] out = new char[length];
		for (int j = 0; j < length; ) {
			int c;
			if ((c = bytes[j++] & 0xFF) < 0xC0) {
				out[i++] = (char)c;
			} else if (c < 0xE0) {
				out[i++] = (char)(((c & 0x1F) << 6) |
					(bytes[j++] & 0x3F));
			} else if (j < length - 1) {
				out[i++] = (char)(((c & 0xF) << 12) | ((bytes[j++] & 0x3F) << 6) | (bytes[j++] & 0x3F));
			}
		}
		return new String(out, 0, i);
	}

	/**
	 * Lets the static initializer rethrow any Throwable without declaring or wrapping it.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T
	{ throw (T) e; }
}
