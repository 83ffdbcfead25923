/*
 * Runs a sync step over configuration and challenge-session objects fetched from a Context, and
 * reports or flushes each one through a Gradient depending on the session state and the run mode.
 * process derives its per-call keys by XORing the caller's long with constants and checks its
 * arguments. It gates on checkName, then passes the chosen Config2 and the session's handler to
 * reportChange or flushTask. Every lookup name and message text comes from decryptString, which
 * DES-decrypts entries of the static strings table built in the static initializer and memoizes
 * them in stringCache. The per-instance Session in store decides whether status messages are sent.
 */
package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import Brinotia.gradient.Gradient;

/**
 * The only instance state is the Session in store; the string tables and the per-thread cipher map
 * are static and shared by every instance.
 */
@Deprecated
@Immutable(value = Mutability.IMMUTABLE)
public class SyncTask2 implements Operation {
    /**
     * Built once in the constructor from the class and the adjusted key, then queried with exists
     * and written with send by process, reportChange and flushTask.
     */
    private final Session store;
    /**
     * Class-wide base key that the static initializer, the constructor, checkName, reportChange
     * and flushTask XOR into their own keys before use.
     */
    private static final long stringKey = KeyDerivation.combine(-7988557445073370654L, 1502728211222345007L, null).step(18166644452130L);
    /**
     * Encrypted string table with 17 slots, filled by the static initializer and read by
     * decryptString through a computed slot index.
     */
    private static final String strings[];
    /**
     * Decrypted strings memoized by slot, so each slot is decrypted at most once unless two
     * threads race on the same empty slot.
     */
    private static final String stringCache[];
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so decryptString never
     * calls init or doFinal on a Cipher that another thread is using.
     */
    private static final Map threadCiphers = new HashMap(13);

    static {
        try {
            long key = stringKey ^ 0x27342bc745cdL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory fact = SecretKeyFactory.getInstance("DES");
            byte desKey[] = new byte[8];
            // The long is split into eight big-endian bytes; for example 0x0102030405060708L gives
            // the key bytes 1, 2, 3, 4, 5, 6, 7, 8.
            desKey[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++)
                desKey[i] = (byte)(key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, fact.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            String stringBuffer[] = new String[17];
            int stringIndex = 0;
            // each packed chunk is prefixed by its length; two packed tables are read in turn
            String encString = "";
            int encLength = "".length();
            char chunkLength = ' ';
            int position = -1;
            // Each pass reads a length char, then that many chars of ciphertext, decrypts them and
            // appends the result to stringBuffer; the outer label lets the default case restart
            // the read loop for the first table.
            outer: while (true) {
                position++;
                String chunk = encString.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    String decryptedString = bytesToString(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (pass) {
                        case 0:
                            stringBuffer[stringIndex++] = decryptedString;
                            if ((position += chunkLength) < encLength) {
                                chunkLength = encString.charAt(position);
                                break;
                            }
                            strings = stringBuffer;
                            stringCache = new String[17];
                            break outer;
                        // The first table is read with pass -1; when it runs out, the state is
                        // reset to the second table and pass switches to 0, whose case publishes
                        // strings and stringCache and leaves both loops.
                        default:
                            stringBuffer[stringIndex++] = decryptedString;
                            if ((position += chunkLength) < encLength) {
                                chunkLength = encString.charAt(position);
                                continue outer;
                            }
                            encString = "";
                            encLength = "".length();
                            chunkLength = '0';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = encString.substring(position, position + chunkLength);
                    pass = 0;
                }
            }
        }

        catch (Throwable t) {
            // Any failure during class setup is rethrown unchanged, so the class fails to
            // initialize rather than leaving strings null.
            throw rethrow(t);
        }
    }

    public SyncTask2(long key) {
        // Mixing stringKey and a constant into the caller's key means the same argument always
        // yields the same Session key for this class.
        key ^= stringKey ^ 0x23edee05d200L;
        store = Factory.create(new Object[] {
            getClass(), Long.valueOf(key)
        });
    }

    @Override
    public void process(Object args[]) throws DecodeException, IOException {
        try {
        Key key = (Key)args[0];
        Context context = (Context)args[1];
        long key2 = ((Long) args[2]).longValue();

        long rk_key = key2 ^ 0x598c8c6c4f21L;
        long sync_key = key2 ^ 0x4fa019eed73bL;
        long message_key = key2 ^ 0x2aacab8b23eaL;
        long authorised_key = key2 ^ 0x437b9055c885L;
        long set_synced_key = key2 ^ 0x1b4f0f818220L;
        long flush_name_key = key2 ^ 0x7d033fd3da1eL;
        long flush_task_name_key = key2 ^ 0x5f47e85660cdL;
        long checksum_key = key2 ^ 0x2755c9592e4aL;
        long bytes_a_key = key2 ^ 0x4837a9712c6bL;
        // Keeps the low 32 bits of bytes_a_key, while remapped_key takes the high 32 bits; for
        // 0x0000123400005678 these are 0x5678 and 0x1234.
        long bytes_b_key = bytes_a_key << 32 >>> 32;
        long bytes_c_key = key2 ^ 0x538cb0d00153L;
        long remapped_name_key = key2 ^ 0x12463c69696dL;
        long state_key = key2 ^ 0x3b034ad92fc1L;
        long remapped_key = bytes_a_key >>> 32;
        // Both argument checks run before any lookup, so a null Key or Context fails here with a
        // decrypted message rather than deeper in the method.
        Checks.notNull(new Object[] {
            Long.valueOf(rk_key), key, decryptString(7301, key2 ^ 0x35a17c9939544073L)
        });
        Checks.notNull(new Object[] {
            Long.valueOf(rk_key), context, decryptString(28538, key2 ^ 0x484b8b7c4c4bb38eL)
        });
        int mode = ServiceLocator.getMode();

        int stage = mode;
        Gradient gradient = (Gradient)context.lookup(new Object[] {
            decryptString(11988, key2 ^ 0x4d7ae7bca65df229L), Long.valueOf(bytes_c_key)
        });
        Config2 config = (Config2)context.lookup(new Object[] {
            decryptString(29611, key2 ^ 0x21082c91337c2f4fL), Long.valueOf(bytes_c_key)
        });
        ChallengeSession challengeSession = (ChallengeSession)context.lookup(new Object[] {
            decryptString(4604, key2 ^ 0x50a79a6e4261cd0bL), Long.valueOf(bytes_c_key)
        });

        Config2 current;
        // With stage 0 the looked-up config is used directly and the first pass below is skipped;
        // otherwise the first pass runs and current is then replaced by a second lookup.
        if (stage == 0) {
            current = config;
        } else {
            if (config != null && challengeSession != null) {
                // A status message is sent only when the Session already holds an entry for
                // sync_key.
                if (store.exists(new Object[] {
                    Long.valueOf(sync_key)
                })) {
                    String msg = decryptString(9850, key2 ^ 0x3a368b0e54d87a8aL) + challengeSession.getState(new Object[0]);
                    store.send(new Object[] {
                        Long.valueOf(set_synced_key), msg
                    });
                }
                if (checkName(new Object[] {
                    challengeSession, Long.valueOf(message_key)
                })) {
                    Bucket bucket = (Bucket)context.lookup(new Object[] {
                        decryptString(11353, key2 ^ 0x2e78ccc97369f0a5L), Long.valueOf(bytes_c_key)
                    });
                    // a negative index is remapped through the bucket
                    if (config.getIndex(new Object[0]) < 0) {
                        Segment original = bucket.get(new Object[] {
                            Long.valueOf(remapped_name_key), config
                        });
                        String name = config.getName(new Object[0]);
                        int index = config.getIndex(new Object[0]);
                        config = new Config2(remapped_key, name, original.getSize(new Object[] {
                            Integer.valueOf(index), Long.valueOf(state_key)
                        }), config.getOwner(new Object[0]), (int)bytes_b_key);
                    }
                    // The Gradient is created lazily and stored back into the Context, so later
                    // calls and the second pass reuse the same instance.
                    if (gradient == null)
                    {
                        gradient = new SerializedObjectCache(flush_name_key);
                        context.put(new Object[] {
                            decryptString(32430, key2 ^ 0x21024ecfe1c0225cL), Long.valueOf(flush_task_name_key), gradient
                        });
                    }
                    int i = stage;
                    // When key2 is not positive, i stays at stage and the table entry at that
                    // position picks the branch instead of the session state.
                    if (key2 > 0L)
                        i = challengeSession.getState(new Object[0]).ordinal();
                    int branch = StateMapping.table[i];
                    sync: {
                        if (key2 > 0L) {
                            switch (branch)
                            {
                            case 1: // '\001'
                                Record handler = challengeSession.getHandler(new Object[0]);
                                reportChange(new Object[] {
                                    Long.valueOf(authorised_key), gradient, config, handler
                                });
                                // After a report, branch becomes stage, which is non-zero on this
                                // path, so the flush below is skipped.
                                branch = stage;
                                break;

                            case 2: // '\002'
                                flushTask(new Object[] {
                                    Long.valueOf(checksum_key), gradient, config, challengeSession.getHandler(new Object[0])
                                });
                                break sync;

                            default:
                                break sync;
                            }
                        }
                        // This is reached when key2 is not positive, or after case 1; a zero
                        // branch then flushes the config.
                        if (branch == 0) {
                            boolean flag = DecodeException.flag();
                            DecodeException.setFlag(flag);
                            flushTask(new Object[] {
                                Long.valueOf(checksum_key), gradient, config, challengeSession.getHandler(new Object[0])
                            });
                        }
                    }
                }
            }
            current = (Config2)context.lookup(new Object[] {
                decryptString(28882, key2 ^ 0x3703cd423d86ac2bL), Long.valueOf(bytes_c_key)
            });
        }

        Config2 synced = current;
        ChallengeSession session = (ChallengeSession)context.lookup(new Object[] {
            decryptString(32622, key2 ^ 0x163691a20a83a394L), Long.valueOf(bytes_c_key)
        });
        // Without both a config and a session there is nothing to sync, so the call ends quietly.
        if (synced == null || session == null)
            return;
        boolean matched = store.exists(new Object[] {
            Long.valueOf(sync_key)
        });
        // With stage 0 the earlier exists result alone decides matched; otherwise checkName must
        // also accept the session.
        if (key2 >= 0L && stage != 0) {
            if (matched) {
                String msg = decryptString(2799, key2 ^ 0x6fe213a76bcfd614L) + session.getState(new Object[0]);
                store.send(new Object[] {
                    Long.valueOf(set_synced_key), msg
                });
            }
            matched = checkName(new Object[] {
                session, Long.valueOf(message_key)
            });
        }
        if (!matched)
            return;
        if (gradient == null)
        {
            gradient = new SerializedObjectCache(flush_name_key);
            context.put(new Object[] {
                decryptString(32430, key2 ^ 0x21024ecfe1c0225cL), Long.valueOf(flush_task_name_key), gradient
            });
        }
        // The session state's ordinal indexes StateMapping.table: 1 reports, 2 flushes and ends,
        // and any other value ends when key2 is positive.
        int branch = StateMapping.table[session.getState(new Object[0]).ordinal()];
        if (key2 > 0L) {
            switch (branch)
            {
            case 1: // '\001'
                Record handler = session.getHandler(new Object[0]);
                reportChange(new Object[] {
                    Long.valueOf(authorised_key), gradient, synced, handler
                });
                // If stage is 0, branch becomes 0 and the report is followed by a flush of the
                // same config; otherwise the method returns at the next check.
                branch = stage;
                break;

            case 2: // '\002'
                flushTask(new Object[] {
                    Long.valueOf(checksum_key), gradient, synced, session.getHandler(new Object[0])
                });
                return;

            default:
                return;
            }
        }
        if (branch != 0)
            return;
        flushTask(new Object[] {
            Long.valueOf(checksum_key), gradient, synced, session.getHandler(new Object[0])
        });
        } catch (Throwable t) {
            // Checked and unchecked throwables alike propagate unchanged, because rethrow bypasses
            // the throws clause.
            throw rethrow(t);
        }
    }

    /**
     * Takes {ChallengeSession, Long} and returns whether the handler's record text equals,
     * ignoring case, one accepted string (when mode is non-zero) or either of two (when mode is
     * 0).
     */
    private boolean checkName(Object args[]) {
        try {
        ChallengeSession session = (ChallengeSession)args[0];
        long key = ((Long) args[1]).longValue();
        key ^= stringKey;

        long checksum_key = key ^ 0x56af48ffd8d2L;
        long message_key = key ^ 0x16bb8b00213L;

        int mode = ServiceLocator.modeCode();
        Record handler = session.getHandler(new Object[0]);

        // Only in mode 0 is the handler null-checked and required to pass its getBoolean test
        // before the text comparison.
        if (mode == 0)
        {
            if (handler == null)
                return false;
            if (!handler.getBoolean(new Object[] {
                Long.valueOf(checksum_key)
            }))
                return false;
        }
        String checksum = handler.getRecordOfClass(new Object[] {
            Long.valueOf(message_key)
        });
        boolean matchA = checksum.equalsIgnoreCase(decryptString(7729, key ^ 0x63706c672f8cffc2L));
        if (mode != 0)
            return matchA;
        if (matchA)
            return true;
        boolean matchB = checksum.equalsIgnoreCase(decryptString(23519, key ^ 0x3806e4646b93ba2aL));
        if (matchB)
            return true;
        return false;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Takes {Long, Gradient, Config2, Record}; it does nothing unless modeCode returns 0, and then
     * sends an optional status message before gradient.report.
     */
    private void reportChange(Object args[]) {
        try {
        long key = ((Long) args[0]).longValue();
        Gradient gradient = (Gradient)args[1];
        Config2 setName = (Config2)args[2];
        Record namer = (Record)args[3];
        key ^= stringKey;

        long set_synced_key = key ^ 0x6dee8c8d8154L;
        long authorised_key = key ^ 0x39019ae2d44fL;
        long sync_key = key ^ 0x68bc836ee97cL;
        long message_key = key ^ 0x1b47bd44456aL;

        int mode;
        mode = ServiceLocator.modeCode();
        if (mode != 0)
            return;
        if (store.exists(new Object[] {
        Long.valueOf(set_synced_key)
        })) {
            // The message is built as decrypted prefix, the record text, a decrypted separator,
            // then the Config2's string form.
            String msg = (new StringBuilder()).append(decryptString(24510, key ^ 0x1aa8ca6e2dbb552fL)).append(namer.getRecordOfClass(new Object[] {
            Long.valueOf(sync_key)
            })).append(decryptString(7384, key ^ 0x21b64f4c50fe9648L)).append(setName).toString();
            store.send(new Object[] {
            Long.valueOf(authorised_key), msg
            });
        }
        gradient.report(new Object[] {
        setName, Long.valueOf(message_key), namer
        });
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Mirror of reportChange with the opposite gate: it returns when getMode is 0, and otherwise
     * may send a message and then calls gradient.flush with the config.
     */
    private void flushTask(Object args[]) {
        try {
        long key = ((Long) args[0]).longValue();
        Gradient gradient = (Gradient)args[1];
        Config2 setName = (Config2)args[2];
        Record namer = (Record)args[3];
        key ^= stringKey;

        long set_synced_key = key ^ 0x9c0d581679bL;
        long sync_key = key ^ 0x5d2fc3ee3280L;
        long authorised_key = key ^ 0xc92da620fb3L;
        long message_key = key ^ 0x7dae421b0244L;

        int mode = ServiceLocator.getMode();
        if (mode == 0)
            return;
        String msg;
        if (store.exists(new Object[] {
            Long.valueOf(set_synced_key)
        })) {
            msg = (new StringBuilder()).append(decryptString(29095, key ^ 0x7d15305c38b41df6L)).append(namer.getRecordOfClass(new Object[] {
                Long.valueOf(authorised_key)
            })).append(decryptString(24111, key ^ 0x5aa948f3d3593277L)).append(setName).toString();
            store.send(new Object[] {
                Long.valueOf(sync_key), msg
            });
        }
        gradient.flush(new Object[] {
            setName, Long.valueOf(message_key)
        });
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

	/**
	 * Decodes a UTF-8-style byte sequence: a byte below 0xC0 is a char by itself, 0xC0 to 0xDF
	 * starts a two-byte char, and anything higher a three-byte one; for example C3 A9 gives (0x03
	 * << 6) | 0x29 = 0xE9.
	 */
	private static String bytesToString(final byte[] bytes) {
        // The output never has more chars than there are bytes, so bytes.length is a safe upper
        // bound and j marks the used length.
        char[] chars = new char[bytes.length];

        int i = 0;
        int j = 0;

        while (i < chars.length) {
            int bits = 0xff & bytes[i];

            if (bits < 0xc0) {
                chars[j++] = (char) bits;

                i += 1;
            } else if (bits < 0xe0) {
                chars[j++] = (char) (((char) (bits & 0x1f) << 6) | 
                              (char) (bytes[i + 1] & 0x3f));
                
                i += 2;
            } else {
                // A three-byte lead with fewer than two bytes after it is dropped alone rather
                // than reading past the array.
                if (i < chars.length - 2) {
                    chars[j++] = (char) (((char) (bits & 0x0f) << 12) |
                              ((char) (bytes[i + 1] & 0x3f) << 6) |
                              (char) (bytes[i + 2] & 0x3f));

                    i += 3;
                } else {
                    i += 1;
                }
            }
        }

        return new String(chars, 0, j);
    }

    /**
     * Returns the decrypted string for a slot chosen by mixing the low 15 bits of key with index
     * and a constant; the result must land in 0..16, the size of both tables.
     */
    private static String decryptString(final int index, final long key) {
        try {
        int cIndex = ((int) (key & 0x7fff)) ^ index;
        cIndex ^= 0x7996;

        if (stringCache[cIndex] == null) {
            Object cipherData[];

            try {
                final Long threadId = Long.valueOf(Thread.currentThread().getId());
                cipherData = (Object[]) threadCiphers.get(threadId);

                if (cipherData == null) {
                    cipherData = new Object[3];
                    cipherData[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cipherData[1] = SecretKeyFactory.getInstance("DES");
                    cipherData[2] = new IvParameterSpec(new byte[8]);

                    threadCiphers.put(threadId, cipherData);
                }
            } catch (Exception e) {
                throw new RuntimeException("Brinotia/ig", e);
            }

            // Unlike the cache slot, the DES key uses all 64 bits of key, packed big-endian as in
            // the static initializer.
            final byte[] desKey = new byte[8];

            desKey[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (key << (i * 8) >>> 56);
            }

            final DESKeySpec dks = new DESKeySpec(desKey);

            final SecretKey secretKey = ((SecretKeyFactory) cipherData[1]).generateSecret(dks);

            ((Cipher) cipherData[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherData[2]);

            final byte[] tb = strings[cIndex].getBytes("ISO-8859-1");

            stringCache[cIndex] = bytesToString(((Cipher) cipherData[0]).doFinal(tb));
        }

        return stringCache[cIndex];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, escape without being declared;
     * the RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
