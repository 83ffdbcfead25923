package Brinotia;

import java.io.IOException;

import Brinotia.exceptions.ReadException;

/**
 * Reads {@link String string values}.
 */
@Classification(mutability = Mutability.IMMUTABLE)
public class StringResultHandler extends TypedReader<String> {
    private static final long seed = BitShuffleKey
            .combine(4977280123915229310L, 4554784979167088748L, null).step(168249097630827L);

    /**
     * Reads a string from the given input, using a key packed from three ints.
     * 
     * @throws IOException
     *             If an I/O error occurs while attempting the operation.
     */
    public String readPackedString(Object[] args) throws IOException {
        final ByteSource input = (ByteSource) args[0];
        final int type = (Integer) args[1];
        final int version = (Integer) args[2];
        final int coding = (Integer) args[3];

        long key = ((long) type << 48 | (long) version << 48 >>> 16 | (long) coding << 32 >>> 32) ^ seed
                ^ 0x522741d47384L;
        return StringDecoder.readString(new Object[] { key, input });
    }

    /**
     * Reads a string from the given context.
     * 
     * @throws ReadException
     *             If the value cannot be read from the context.
     * @throws IOException
     *             If an I/O error occurs while attempting the operation.
     */
    public String readTaggedString(Object[] args) throws ReadException, IOException {
        long callKey = (Long) args[0];
        Context2 context = (Context2) args[1];
        long key = (seed ^ callKey ^ 0x5a0d74a29acfL);
        return (String) super.readValue(new Object[] { context, key });
    }

    /**
     * Unpacks the key and delegates to {@link #readPackedString(Object[])}.
     */
    @Override
    public Object readValueWithContext(final Object[] args) throws IOException {
        final ByteSource input = (ByteSource) args[0];
        final long callKey = (Long) args[1];

        final long key = callKey ^ 0x52a2cc94e983L;
        final int key0 = (int) (key >>> 48);
        final int key1 = (int) (key << 16 >>> 48);
        final int key2 = (int) (key << 32 >>> 32);

        return readPackedString(new Object[] { input, key0, key1, key2 });
    }

    /**
     * Delegates to {@link #readTaggedString(Object[])}.
     */
    @Override
    public Object readValue(final Object[] args) throws ReadException, IOException {
        final Context2 context = (Context2) args[0];
        final long callKey = (Long) args[1];
        return readTaggedString(new Object[] { callKey ^ 0x449e546a08bfL, context });
    }
}
