/*
 * Turns an Invoker call into a FrameFactory.create call: call XORs the salt with a constant, and
 * encode mixes that with KEY and a second constant, then cuts the result into three ints.
 */
package Brinotia;

import java.io.IOException;

class PacketEncoder implements Invoker<CacheKey, Frame> {
	private final FrameFactory delegate;
	private static final long KEY = KeySource.create(-3969432458650086467L, 4347902207168112188L, null).derive(137325169911419L);

	PacketEncoder(FrameFactory delegate) {
		this.delegate = delegate;
	}

	public Frame encode(Object[] args) throws IOException {
		long salt = (Long) args[0];
		CacheKey cacheKey = (CacheKey) args[1];
		long mixed = KEY ^ salt ^ 0x7a1786da8070L;
		// Split the mixed key into the three values the factory expects
		int high = (int) (mixed >>> 56);
		// high is the top byte sign-extended, middle the next 32 bits, low the bottom 24;
		// 0xFF00000000000001 gives -1, 0 and 1.
		int middle = (int) (mixed << 8 >>> 32);
		int low = (int) (mixed << 40 >>> 40);
		return delegate.create(new Object[]{(int) (byte) high, middle, low});
	}

	@Override
	public Object call(Object[] args) throws IOException {
		long salt = (Long) args[0];
		Object value = args[1];
		long key = salt ^ 0x1bba63da13bdL;
		CacheKey cacheKey = (CacheKey) value;
		return encode(new Object[]{key, cacheKey});
	}
}
