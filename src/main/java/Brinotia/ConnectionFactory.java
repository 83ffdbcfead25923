/*
 * Creates SocketSession objects around a given Socket, using settings plus an optional encoder,
 * decoder, listeners and handlers that are fixed at construction. Every long key is XORed with a
 * class-wide seed. Each call's key is then split into separate derived keys for the decoder and
 * encoder factories, the bind step and three packed numeric session parameters. process reorders
 * its arguments and adjusts the key before delegating to create. create builds the session and
 * binds it to the socket before returning it.
 */
package Brinotia;

import java.io.IOException;
import java.net.Socket;

@Classification(mutability = Mutability.IMMUTABLE_CONDITIONAL)
public class ConnectionFactory implements Processor<SocketSession> {
	public static final ConnectionFactory DEFAULT;
	private final Settings config;
	private final Coder encoder;
	private final Coder decoder;
	private final ListenerList<Payload> listeners;
	private final Factory2<Key> handlers;
	/**
	 * Class-wide value that is XORed into every key. It is computed once in the static block from
	 * fixed inputs.
	 */
	private static final long seed;
	
	static
	{
		seed = DeterministicKeyStream.create(-8859237258969102655L, -4912474314885195514L, null).deriveKey(102322207308200L);
		long key = seed ^ 0x3b9360d3cec6L ^ 0x4d64d70f55f1L;
		// Unpacks the 64-bit key into an int holding bits 32–63, a short holding bits 16–31 and an
		// int holding bits 0–15. This matches the packing done by the (int, short, int)
		// constructor.
		DEFAULT = new ConnectionFactory((int)(key >>> 32), (short)(key << 32 >>> 48), (int)(key << 48 >>> 48));
	}
	
	public ConnectionFactory(
			Settings config,
			Coder encoder,
			Coder decoder,
			ListenerList listeners,
			Factory2 handlers,
			int keyHigh,
			int keyLow
	)
	{
		// The shift pair keyLow << 32 >>> 32 zero-extends keyLow, so a negative int cannot set the
		// upper 32 bits through sign extension.
		long key = ((long) keyHigh << 32 | (long) keyLow << 32 >>> 32) ^ ConnectionFactory.seed;
		
		// A null config falls back to Settings.DEFAULT, so create can call its getters directly.
		// The other collaborators stay null when the chained constructors omit them.
		this.config = config != null ? config : Settings.DEFAULT;
		
		this.encoder = encoder;
		this.decoder = decoder;
		this.listeners = listeners;
		this.handlers = handlers;
	}
	
	public ConnectionFactory(Settings config, ListenerList listeners, Factory2 handlers, long xorKey0)
	{
		// Splits seed ^ xorKey0 ^ the constant into its upper and lower 32-bit halves, which the
		// designated constructor takes as keyHigh and keyLow.
		this(config, null, null, listeners, handlers,
				(int)((ConnectionFactory.seed ^ xorKey0 ^ 0x22c037a737aaL) >>> 32),
				(int)((ConnectionFactory.seed ^ xorKey0 ^ 0x22c037a737aaL) << 32 >>> 32));
	}

	public ConnectionFactory(short keyHigh, int keyMiddle, short keyLow, Settings config)
	{
		// Places keyHigh in bits 48–63, the sign-extended keyMiddle in bits 16–47 and keyLow in
		// bits 0–15. It then XORs the result and splits it into two ints.
		this(config, null, null, null, null,
				(int)((((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ ConnectionFactory.seed ^ 0x1ec2ee646328L) >>> 32),
				(int)((((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ ConnectionFactory.seed ^ 0x1ec2ee646328L) << 32 >>> 32));
	}

	public ConnectionFactory(int keyHigh, short keyMiddle, int keyLow)
	{
		// Uses the same layout as DEFAULT: keyHigh in bits 32–63, keyMiddle in bits 16–31 and
		// keyLow in bits 0–15. For example, keyMiddle = -1 contributes 0xFFFF0000. Config is null
		// here, so it becomes Settings.DEFAULT.
		this(null, null, null, null, null,
				(int)((((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ ConnectionFactory.seed ^ 0x4221977ff48cL) >>> 32),
				(int)((((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ ConnectionFactory.seed ^ 0x4221977ff48cL) << 32 >>> 32));
	}

	/**
	 * Expects {Socket, Long}. A wrong type throws ClassCastException, and a null key throws
	 * NullPointerException on unboxing.
	 */
	public SocketSession create(Object[] arguments) throws IOException
	{
		Socket socket = (Socket)arguments[0];
		long xorKey0 = ((Long)arguments[1]).longValue();
		long key = ConnectionFactory.seed ^ xorKey0;
		long encoderKey = key ^ 0x34a6125f2c27L;
		long bindKey = key ^ 0x36ad92d461ccL;
		long decoderKey = key ^ 0xe965c6e0798L;
		// packed is split the same way as DEFAULT: high is bits 32–63, middle is bits 16–31 and
		// low is bits 0–15. low is later narrowed to a char, which loses nothing because it fits
		// in 16 bits.
		long packed = key ^ 0x7734acd39eb6L;
		int high = (int)(packed >>> 32);
		int middle = (int)(packed << 32 >>> 48);
		int low = (int)(packed << 48 >>> 48);
		
		// Capacity, limit and options are read from config. The decoder and encoder created here
		// each get their own derived key, and the constructor-supplied encoder, decoder, listeners
		// and handlers are passed along unchanged.
		SocketSession session = new SocketSession(config.getCapacity(new Object[0]),
									  config.getLimit(new Object[0]),
									  Codecs.createDecoder(new Object[]{config, decoderKey}),
									  high,
									  middle,
									  Codecs.createEncoder(new Object[]{encoderKey, config}),
									  (char)low,
									  config.getOptions(new Object[0]),
									  encoder,
									  decoder,
									  listeners,
									  handlers
		);
		
		// Binding happens after construction and before return, so callers receive a session
		// already tied to the socket.
		session.bind(new Object[]{bindKey, socket});
		
		return session;
	}

	/**
	 * Takes {Long key, Socket}, which is the reverse of create's order, and XORs the key with a
	 * fixed constant before delegating.
	 */
	@Override
	public MessageChannel process(Object[] arguments) throws IOException
	{	
		long xorKey0 = ((Long)arguments[0]).longValue();
		Socket socket = (Socket)arguments[1];
		return this.create(new Object[]{socket, xorKey0 ^ 0x6a87e980c973L});
	}
}
