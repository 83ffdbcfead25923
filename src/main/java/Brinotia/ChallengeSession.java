/*
 * Keeps one challenge session: a Challenge state plus either a handler and transport pair, set
 * together by attach, which drops the pending queue, or a pending queue set by setPending, which
 * drops the handler and transport. Every public method except toString takes an Object[] of
 * arguments, and several XOR a long from it with the static key to get the seed passed to decrypt
 * for message text. The static initializer fills encryptedStrings with the output of a first
 * DES/CBC pass. decrypt runs a second pass on one entry, with a key taken from the seed, and
 * caches the result in decryptedStrings. reset returns every field to its starting value.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * ChallengeSession holds a challenge state together with its handler, transport and pending queue.
 */
public class ChallengeSession {

    /**
     * The challenge state.
     */
    private Challenge state = Challenge.UNCHALLENGED;

    /**
     * The handler.
     */
    private Record handler;

    /**
     * The options.
     */
    private Descriptor options;

    /**
     * The transport.
     */
    private Cursor transport;

    /**
     * The pending jobs.
     */
    private Queue<Job> pending;
    /**
     * Class-wide base value; methods XOR it with a caller-supplied or fixed long to form the seed
     * that decrypt turns into an index and a DES key.
     */
    private static final long key = BitShuffleKey.combine(890654314818943034L, 3740847983861795489L, null).step(135811570632428L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV array; decrypt fills it on a
     * thread's first use.
     */
    private static final Map threadCiphers = new HashMap<>(13);

    static {
        try {
            // The initializer's DES key is key XOR a fixed constant, cut into eight bytes with the
            // most significant byte first, and is used with an all-zero CBC IV.
            final long seed = key ^ 0x456c94ff5c35L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            final byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            final String[] array = new String[6];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // The first chunk's length is fixed at 16 rather than read from the data; every later
            // length is the char just before its chunk.
            char step = '\u0010';
            int pos = -1;
            // Each chunk is prefixed by its length; two data blocks are read one after the other.
            outer:
            while (true) {
                pos++;
                String chunk = data.substring(pos, pos + step);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 turns each char of the chunk into exactly one byte for the
                    // cipher, and intern makes equal results share one String instance.
                    final String plain = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    if (stage == 0) {
                        array[count++] = plain;
                        // In the second block, the position moves past the chunk; reaching the end
                        // publishes the filled array as encryptedStrings and allocates an empty
                        // cache of the same size, six entries.
                        if ((pos += step) >= length) {
                            encryptedStrings = array;
                            decryptedStrings = new String[6];
                            break outer;
                        }
                        step = data.charAt(pos);
                    } else {
                        array[count++] = plain;
                        if ((pos += step) < length) {
                            step = data.charAt(pos);
                            continue outer;
                        }
                        // When the first block runs out, reading switches to the second block,
                        // whose first chunk length is the char ' ', which is 32.
                        data = "";
                        length = ""
                                .length();
                        step = ' ';
                        pos = -1;
                    }
                    pos++;
                    chunk = data.substring(pos, pos + step);
                    stage = 0;
                }
            }
        } catch (final Throwable t) {
            // Any exception escaping class initialization is wrapped by the JVM in
            // ExceptionInInitializerError, and later uses of the class then fail with
            // NoClassDefFoundError.
            throw rethrow(t);
        }
    }

    /**
     * Reset legacy.
     */
    @Deprecated
    public void resetLegacy(Object[] args) {
        // Both this method and reset ignore their arguments, so passing an empty array here
        // changes nothing.
        reset(new Object[] {});
    }

    /**
     * Resets the state and clears the handler, options, transport and pending queue.
     */
    public void reset(Object[] args) {
        // Options are cleared here too, though attach and setPending never touch them.
        state = Challenge.UNCHALLENGED;
        pending = null;
        handler = null;
        options = null;
        transport = null;
    }

    /**
     * Gets the state.
     *
     * @return the state
     */
    public Challenge getState(Object[] args) {
        return state;
    }

    /**
     * Sets the state.
     */
    public void setState(Object[] args) {
        final Challenge flag = (Challenge) args[0];
        // Packs the three int arguments into one long before the XOR: args[1] fills bits 48–63,
        // the low 16 bits of args[2] fill bits 32–47, and args[3] fills bits 0–31; for example 1,
        // 2, 3 give 0x0001000200000003.
        final long seed = key ^ ((long)(int) args[1] << 48 | (long)(int) args[2] << 48 >>> 16 | (long)(int) args[3] << 32 >>> 32);
        int sw = ExecutionFault.state();
        // A non-null flag is stored as given; a null flag becomes UNCHALLENGED unless
        // ExecutionFault.state() returns 0, in which case null is stored.
        state = sw == 0 || flag != null ? flag : Challenge.UNCHALLENGED;
    }

    /**
     * Gets the handler.
     *
     * @return the handler
     */
    public Record getHandler(Object[] args) {
        return handler;
    }

    /**
     * Gets the transport.
     *
     * @return the transport
     */
    public Cursor getTransport(Object[] args) {
        return transport;
    }

    /**
     * Associates a handler and transport with this session and clears the pending queue.
     */
    public void attach(Object[] args) {
        final Record handler = (Record) args[0];
        final Cursor transport = (Cursor) args[1];
        final long seed = key ^ (long) args[2];
        final long wr = seed ^ 0x7af369dfe7b8L;
        // Both checks run before any field is written, each with wr and its own decrypted message
        // alongside the value checked.
        Objects.requireNonNull(new Object[] {wr, handler, decrypt(18867, seed ^ 0x63f26dae4e9e5eecL)});
        Objects.requireNonNull(new Object[] {wr, transport, decrypt(27148, seed ^ 0x6d2d91f6b8ffd54L)});
        this.handler = handler;
        this.transport = transport;
        // Attaching drops any pending queue, the reverse of what setPending does to handler and
        // transport.
        this.pending = null;
    }

    /**
     * Gets the pending.
     *
     * @return the pending
     */
    public Queue getPending(Object[] args) {
        return pending;
    }

    /**
     * Checks for pending.
     *
     * @return true, if successful
     */
    public boolean hasPending(Object[] args) {
        final long seed = key ^ (long) args[0];
        int sw = ExecutionFault.flag();
        if (sw != 0) {
            return pending.isEmpty();
        }
        // On this path a null queue, as left by reset or attach, counts as nothing pending instead
        // of being dereferenced.
        return pending != null && !pending.isEmpty();
    }

    /**
     * Sets the pending queue and clears the handler and transport.
     */
    public void setPending(Object[] args) {
        final long seed = key ^ (long) args[0];
        final Queue challenge = (Queue) args[1];
        Objects.requireNonEmptyCollection(new Object[] {seed ^ 0x60490c45c0baL, challenge, decrypt(23539, seed ^ 0x5a594a76b951a66bL)});
        this.pending = challenge;
        this.handler = null;
        this.transport = null;
    }

    /**
     * Checks for handler.
     *
     * @return true, if successful
     */
    @Deprecated
    public boolean hasHandler(Object[] args) {
        final long seed = key ^ (long) args[0];
        return handler != null;
    }

    /**
     * Sets the handler; a null handler resets the session.
     */
    @Deprecated
    public void setHandler(Object[] args) {
        final long seed = key ^ (long) args[0];
        final Record handler = (Record) args[1];
        int sw = ExecutionFault.state();
        if (sw == 0) {
            return;
        }
        // A null handler only reaches here when ExecutionFault.state() is nonzero; it then clears
        // the whole session through reset, losing state, options, transport and pending as well.
        if (handler == null) {
            reset(new Object[] {});
            return;
        }
        this.handler = handler;
    }

    /**
     * Sets the transport.
     */
    @Deprecated
    public void setTransport(Object[] args) {
        this.transport = (Cursor) args[0];
    }

    /**
     * Gets the options.
     *
     * @return the options
     */
    @Deprecated
    public Descriptor getOptions(Object[] args) {
        return options;
    }

    /**
     * Sets the options.
     */
    @Deprecated
    public void setOptions(Object[] args) {
        this.options = (Descriptor) args[0];
    }

    /**
     * To string.
     *
     * @return String representation
     */
    @Override
    public String toString() {
        final long seed = key ^ 0x170bfeb739c2L;
        final long ws = seed ^ 0x46074136a544L;
        int sw = ExecutionFault.state();
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(decrypt(9659, seed ^ 0x1def314f9f75802eL)).append(state).append(";");
        // The handler segment needs a nonzero ExecutionFault.state() and a set handler; the
        // transport adds only a fixed label, never the transport's own text.
        if (sw != 0 && handler != null) {
            sb.append(decrypt(7860, seed ^ 0x6439b83a609abb20L)).append(handler.describe(new Object[] {ws})).append(";");
        }
        if (transport != null) {
            sb.append(decrypt(18779, seed ^ 0x4091db3773beeccbL));
        }
        return sb.toString();
    }

    private static String decodeUtf8(final byte[] textBytes) {
        int pos = 0;
        final int length = textBytes.length;
        final char[] chars = new char[length];
        for (int k = 0; k < length; k++) {
            final int value = textBytes[k] & 0xFF;
            // Bytes below 192, including stray continuation bytes 128–191, become the char of the
            // same value; two-byte leads combine five and six bits, e.g. 0xC3 0xA9 gives (3 << 6)
            // | 0x29 = 233.
            if (value < 192) {
                chars[pos++] = (char) value;
            } else if (value < 224) {
                chars[pos++] = (char) (((char) (value & 0x1F) << 6) | ((char) (textBytes[++k] & 0x3F)));
            } else if (k < length - 2) {
                final char high = (char) ((char) (value & 0xF) << 12);
                final char middle = (char) (high | (char) (textBytes[++k] & 0x3F) << 6);
                chars[pos++] = (char) (middle | (char) (textBytes[++k] & 0x3F));
            }
        }
        return new String(chars, 0, pos);
    }

    private static String decrypt(final int num, final long key) {
        try {
            // The index is num XOR the low 15 bits of key XOR 0x1AA0, so each call site's num and
            // seed constant together pick one of six entries; an index outside 0–5 throws
            // ArrayIndexOutOfBoundsException, which is rethrown unchanged.
            final int index = num ^ (int) (key & 0x7FFF) ^ 0x1AA0;
            if (decryptedStrings[index] == null) {
                Object[] cph;
                try {
                    // The cipher, factory and IV are built once per thread id and reused, while
                    // the Cipher is reinitialised with a fresh key for every index not yet cached.
                    final Long id = Thread.currentThread().getId();
                    cph = (Object[]) threadCiphers.get(id);
                    if (cph == null) {
                        cph = new Object[3];
                        cph[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cph[1] = SecretKeyFactory.getInstance("DES");
                        cph[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(id, cph);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/k2", e);
                }
                // Takes the eight bytes of key with the most significant first, e.g.
                // 0x0102030405060708L gives bytes 01 to 08.
                final byte[] key64 = new byte[8];
                key64[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    key64[i] = (byte) (key << i * 8 >>> 56);
                }
                final DESKeySpec keySpec = new DESKeySpec(key64);
                final SecretKey secretKey = ((SecretKeyFactory) cph[1]).generateSecret(keySpec);
                ((Cipher) cph[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cph[2]);
                final byte[] data64 = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeUtf8(((Cipher) cph[0]).doFinal(data64));
            }
            return decryptedStrings[index];
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws the given throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the original throwable, even a checked one,
        // propagates unwrapped; the RuntimeException return type lets callers write throw
        // rethrow(t) to end a path.
        throw (T) thrown;
    }
}
