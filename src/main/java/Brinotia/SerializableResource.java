/*
 * Holds a Serializable payload and exposes it as Java-serialized bytes through the openStream,
 * getContentLength, isEmpty and writeTo overrides of DensityGradientBase. Bytes are made eagerly
 * in the constructor when debug is true, or lazily on the first openStream call. writeTo streams
 * straight from the payload while nothing is cached. Both constructors and writeTo pass a derived
 * long, the argument and a string from decrypt to Arguments.check. Those strings come from a
 * DES/CBC table decrypted in the static initializer, then decrypted again per index on demand and
 * cached.
 */
package Brinotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SerializableResource
    extends DensityGradientBase
{
    /**
     * Null until serializePayload runs; isEmpty and getContentLength report on this state, not on
     * the payload.
     */
    private byte[] serializedBytes;

    private Serializable payload;

    /**
     * Base value XORed with the seq arguments of the constructors to derive their per-call keys.
     */
    private static final long KEY = KeyChain.create(5856530948387587971L, -2049742286841570461L, null).derive(69682841288637L);

    private static final String[] ENCRYPTED_STRINGS;

    private static final String[] STRING_CACHE;

    // per-thread cipher, key factory and IV used to decrypt the string table
    private static final Map CIPHER_CACHE = new HashMap<>(13);

    static
    {
        try
        {
            long stringKey = KEY ^ 0x638c191fd1f3L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: keyBytes[n] is byte n from the most significant end, so
            // 0x0102030405060708 gives 01 02 03 04 05 06 07 08; shifting left n*8 and then
            // unsigned right 56 isolates that byte.
            keyBytes[0] = (byte) (stringKey >>> 56);
            for (int n = 1; n < 8; n++)
            {
                keyBytes[n] = (byte) (stringKey << n * 8 >>> 56);
            }
            // A zero IV is used here and in decrypt, so both decrypt the same way.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // the packed table holds length-prefixed encrypted chunks
            String[] strings = new String[3];
            int count = 0;
            String packed = "";
            int length = "".length();
            char chunkLength = ' ';
            int pos = -1;
            while (true)
            {
                pos++;
                // The first char of each chunk gives its length and is skipped by the pos++ above;
                // ISO-8859-1 maps each char to exactly one byte before decryption.
                strings[count++] = decodeChars(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((pos += chunkLength) >= length)
                {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            ENCRYPTED_STRINGS = strings;
            // Same size as the table, so each index from decrypt has its own cache slot.
            STRING_CACHE = new String[3];
        }
        catch (Throwable t)
        {
            // A non-Error throwable escaping a static initializer surfaces as
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    public SerializableResource(long seq, Serializable payload, boolean debug)
        throws IOException
    {
        // Both the check value and the decrypt key depend on seq through mixedKey.
        long mixedKey = KEY ^ seq;
        long checkKey = mixedKey ^ 0x6dfb9904e610L;
        Arguments.check(new Object[]{checkKey, payload, decrypt(21971, 0x163b6e84ad177c44L ^ mixedKey)});
        // With debug the length is known at once; otherwise serialization waits for openStream.
        if (debug)
        {
            serializePayload(payload);
        }
        else
        {
            this.payload = payload;
        }
    }

    public SerializableResource(Serializable payload, long seq)
    {
        long mixedKey = KEY ^ seq;
        long checkKey = mixedKey ^ 0xc6c1b181f99L;
        Arguments.check(new Object[]{checkKey, payload, decrypt(5543, 0x1123c36445f545baL ^ mixedKey)});
        this.payload = payload;
    }

    private void serializePayload(Serializable payload)
        throws IOException
    {
        // Flushing before toByteArray pushes the ObjectOutputStream's buffered block data into
        // buf.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        ObjectOutputStream oos = new ObjectOutputStream(buf);
        oos.writeObject(payload);
        oos.flush();

        serializedBytes = buf.toByteArray();
    }

    /**
     * Opens an input stream to the resource's content, serializing the payload first if that has not happened yet.
     *
     * @return The input stream to the resource content.
     * @throws IOException If the payload could not be serialized.
     */
    @Override
    public InputStream openStream(Object[] args)
        throws IOException, IllegalStateException
    {
        ((Long) args[0]).longValue();
        // After the first call the same byte array backs every returned stream.
        if (serializedBytes == null)
        {
            serializePayload(payload);
        }

        return new ByteArrayInputStream(serializedBytes);
    }

    @Override
    public long getContentLength(Object[] args)
    {
        ((Long) args[0]).longValue();
        // -1 signals an unknown length until the payload has been serialized.
        return (serializedBytes == null) ? -1 : serializedBytes.length;
    }

    @Override
    public boolean isReusable(Object[] args)
    {
        return true;
    }

    @Override
    public boolean isEmpty(Object[] args)
    {
        ((Long) args[0]).longValue();
        // Empty here means not yet serialized, not zero-length content.
        return serializedBytes == null;
    }

    @Override
    public void writeTo(Object[] args)
        throws IOException
    {
        // args[0] must be the stream and args[1] a Long, or the casts throw ClassCastException.
        OutputStream os = (OutputStream) args[0];
        long seq = (Long) args[1];
        // Unlike the constructors, seq is used without XOR with KEY.
        long checkKey = seq ^ 0x39633d59d1e1L;
        Arguments.check(new Object[]{checkKey, os, decrypt(31806, 0x74a84f1fe384625aL ^ seq)});

        if (serializedBytes == null)
        {
            // Nothing is cached on this path, so each call serializes the payload anew; the stream
            // is flushed but left open for the caller.
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(payload);
            oos.flush();
        }
        else
        {
            os.write(serializedBytes);
            os.flush();
        }
    }

    // decodes the modified UTF-8 form produced by the string table
    private static String decodeChars(byte[] bytes)
    {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int n = 0; n < length; n++)
        {
            // Masking gives the unsigned value 0 to 255; anything below 192 becomes one char as
            // is.
            int value = 0xff & bytes[n];
            if (value < 192)
            {
                chars[count++] = (char) value;
            }
            else if (value < 224)
            {
                // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                n++;
                chars[count++] = (char) (high | (char) (bytes[n] & 0x3f));
            }
            else if (n < length - 2)
            {
                char high = (char) ((char) (value & 0xf) << 12);
                n++;
                char mid = (char) (high | (char) (bytes[n] & 0x3f) << 6);
                n++;
                chars[count++] = (char) (mid | (char) (bytes[n] & 0x3f));
            }
        }
        // count can be below length because multi-byte sequences yield one char.
        return new String(chars, 0, count);
    }

    private static String decrypt(int id, long key)
    {
        try
        {
            // Only the low 15 bits of key affect the index.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x25c6;
            if (STRING_CACHE[index] == null)
            {
                Object[] cipherParts;
                try
                {
                    // Cipher objects keep state and are re-initialised below, so each thread id
                    // gets its own set.
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) CIPHER_CACHE.get(threadId);
                    if (cipherParts == null)
                    {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        CIPHER_CACHE.put(threadId, cipherParts);
                    }
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/j4", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int n = 1; n < 8; n++)
                {
                    keyBytes[n] = (byte) (key << n * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] bytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
                // Cached by index, so later calls for that index return this string without
                // decrypting again.
                STRING_CACHE[index] = decodeChars(((Cipher) cipherParts[0]).doFinal(bytes));
            }
            return STRING_CACHE[index];
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    // throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The cast is erased, so the original throwable propagates unchanged; returning
        // RuntimeException lets callers write throw rethrow(t) to end the path for the compiler.
        throw (T) thrown;
    }
}
