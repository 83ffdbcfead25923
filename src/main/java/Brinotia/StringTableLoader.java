/*
 * Implements a Loader that wraps a Delegate, adding a verification step and a per-Context cache on
 * top of it. Each method unpacks its inputs from an Object[] and derives per-call long keys by
 * XORing a caller-supplied id with constants. Those keys go to collaborators and also select and
 * decrypt labels, names and messages from a DES-encrypted string table held in static fields.
 * collectPending asks the delegate for a record, binds it to its definition and to the config's
 * host and port, and queues a Job if one is produced. resolveAndApply and applyUpdate find a
 * Gradient in the given Context and apply or release it.
 */
package Brinotia;

import Brinotia.api.Delegate;
import Brinotia.api.Gradient;
import Brinotia.api.Loader;
import Brinotia.api.Reagent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
@Concurrency(value = ConcurrencyKind.IMMUTABLE)
class StringTableLoader implements Loader
{
    /**
     * Computed once at class load. Static initializers run in textual order, so this field is
     * already set when the static block below uses it to derive the table key.
     */
    private static final long seed = SeedSource.create(4868601263290265591L, -8020343691560653309L, null).derive(152966483602522L);
    private final Delegate delegate;
    private final Session log;

    public StringTableLoader(final long id, final Delegate delegate)
    {
        // Mixes the class seed, the caller's id and a constant. The result only seeds the log
        // session and is not kept afterwards.
        final long key = StringTableLoader.seed ^ id ^ 0x6503133819dbL;
        this.log = ContextFactory.create(new Object[]{this.getClass(), key});
        this.delegate = delegate;
    }

    /**
     * Returns whether the record's name matches a table string, ignoring case. args[1] is XORed
     * with the class seed to form the key that selects and decrypts that string, and the same key
     * yields the contains and name keys.
     */
    private boolean isSameName(final Object[] args)
    {
        try
        {
            final Record item = (Record) args[0];
            final long key = seed ^ (Long) args[1];
            final long containsKey = key ^ 0x1c49399a7f86L;
            final long nameKey = key ^ 0x4b8dc9d5a547L;
            final DecodeException[] errorHandlers = ErrorHandlers.current();
            // A null item returns false only when no error-handler array is current.
            if (errorHandlers == null && item == null)
            {
                return false;
            }
            // A non-positive key skips the contains check and reads the name by passing the
            // handler array directly.
            if (key <= 0L)
            {
                return item.getName(errorHandlers).equalsIgnoreCase(decryptString(9038, 0x141de03153e61455L ^ key));
            }
            // With no handlers, a record that fails the contains check is treated as a mismatch
            // and never has its name read.
            if (errorHandlers == null && !item.contains(new Object[]{containsKey}))
            {
                return false;
            }
            return item.getName(new Object[]{nameKey}).equalsIgnoreCase(decryptString(9038, 0x141de03153e61455L ^ key));
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean shouldProcess(final Object[] args)
    {
        final Config config = (Config) args[0];
        final Scope scope = (Scope) args[1];
        final Context pool = (Context) args[2];
        // The delegate receives scope, pool and this adjusted id, in that order.
        final long id = ((Long) args[3]) ^ 0x22bb60df0976L;
        return this.delegate.shouldProcess(new Object[]{scope, pool, id});
    }

    @Override
    public Map lookupEntries(final Object[] args)
            throws LookupException
    {
        final Config config = (Config) args[0];
        final Scope entries = (Scope) args[1];
        final long callKey = (Long) args[2];
        final Context pool = (Context) args[3];
        // The config argument is not forwarded. The call key is XORed with a constant before it
        // reaches the delegate.
        final long key = callKey ^ 0x7a78cbc708c5L;
        return this.delegate.lookupEntries(new Object[]{entries, pool, key});
    }

    @Override
    public Queue collectPending(final Object[] args)
            throws LookupException
    {
        try
        {
            final long id = (Long) args[0];
            final Map entries = (Map) args[1];
            final Config config = (Config) args[2];
            final Scope scope = (Scope) args[3];
            final Context pool = (Context) args[4];
            // Each key is the id XORed with a distinct constant. For example, id 0 gives a
            // checkKey of 0x4042ed81e1d2 and a jobKey of 0x2124b85a5d68.
            final long checkKey = id ^ 0x4042ed81e1d2L;
            final long timestampKey = id ^ 0x2e1d79471aefL;
            final long missingKey = id ^ 0x2816e6c2cd3L;
            final long setItemKey = id ^ 0x22f7d603d0dfL;
            final long nameKey = id ^ 0x533c77e011e0L;
            final long warnCheckKey = id ^ 0x2139dc894cecL;
            final long descriptorKey = id ^ 0x7ee270474c71L;
            final long warnKey = id ^ 0x6279ccc44217L;
            final long applyKey = id ^ 0x5c4d0339efe0L;
            final long collectKey = id ^ 0x2130098d3cbbL;
            final long jobKey = id ^ 0x2124b85a5d68L;
            final long findKey = id ^ 0x4a42d13dafa0L;
            final String entriesLabel = decryptString(1388, 0x4506dcc1947a06dbL ^ id);
            // Each of the four inputs is checked in turn: entries, config, scope, pool. Each check
            // passes the shared check key and a decrypted label.
            Checks.notNull(new Object[]{checkKey, entries, entriesLabel});
            final DecodeException[] errorHandlers = ErrorHandlers.current();
            final String configLabel = decryptString(3569, 0xb91d8c1360a0e47L ^ id);
            Checks.notNull(new Object[]{checkKey, config, configLabel});
            final String scopeLabel = decryptString(16248, 0x2a2146b928d8bcc3L ^ id);
            Checks.notNull(new Object[]{checkKey, scope, scopeLabel});
            final String poolLabel = decryptString(24991, 0x408febf1702fe221L ^ id);
            Checks.notNull(new Object[]{checkKey, pool, poolLabel});
            // Created before any early return, so every exit below hands back an empty queue
            // rather than null.
            final Queue pending = new LinkedList();
            final String verifierName = decryptString(21964, 0x4856e131c279d676L ^ id);
            final Reagent dataVerifier = (Reagent) pool.find(new Object[]{verifierName, findKey});
            // A current error-handler array ends the call here, before the verifier is checked or
            // the delegate is called.
            if (errorHandlers != null)
            {
                return pending;
            }
            if (dataVerifier == null)
            {
                // A missing verifier is logged as an error and yields an empty queue, not an
                // exception.
                final String errorMsg = decryptString(32586, 0x684bb710ea38fcffL ^ id);
                log.logError(new Object[]{missingKey, errorMsg});
                return pending;
            }
            final Record item;
            try
            {
                item = this.delegate.collectPending(new Object[]{entries, scope, collectKey, pool});
            }
            catch (ResolveException exception)
            {
                // A ResolveException from the delegate never escapes. A negative id logs with the
                // handler array. Otherwise the message is logged only when warnings are active or
                // handlers exist.
                if (id < 0L)
                {
                    log.logWarning(errorHandlers);
                    return pending;
                }
                if (errorHandlers == null && !log.isWarnActive(new Object[]{warnCheckKey}))
                {
                    return pending;
                }
                log.logWarning(new Object[]{exception.getMessage(), exception, warnKey});
                return pending;
            }
            // The entries map is keyed by lower-cased names under Locale.ROOT, so a record named
            // "Alpha" is looked up as "alpha". When no entry exists, null is still set on the
            // record.
            final Item definition = (Item) entries.get(item.getName(new Object[]{nameKey}).toLowerCase(Locale.ROOT));
            item.setItem(new Object[]{definition, setItemKey});
            // The binding carries the config's host and port plus the record's timestamp and name.
            // The verifier then turns it into a Cursor.
            final Descriptor binding = new Descriptor(config.getHost(new Object[0]), config.getPort(new Object[0]), item.getTimestamp(new Object[]{timestampKey}), descriptorKey, item.getName(new Object[]{nameKey}));
            final Cursor resolver = dataVerifier.apply(new Object[]{applyKey, binding});
            try
            {
                // A job is added only for a non-negative id and a non-null resolver. pending.add
                // runs at most once, so the queue holds zero or one element.
                if (id >= 0L && resolver != null)
                {
                    pending.add(new Job(item, jobKey, resolver));
                }
                return pending;
            }
            catch (ResolveException exception)
            {
                // unwrap returns its argument, so the same exception is rethrown.
                throw unwrap(exception);
            }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void resolveAndApply(final Object[] args)
    {
        try
        {
            final long id = (Long) args[0];
            final Config config = (Config) args[1];
            final Record item = (Record) args[2];
            final Context mapping = (Context) args[3];
            final long debugCheckKey = id ^ 0x42bebbdc0e59L;
            final long cacheKey = id ^ 0x701d9de1037cL;
            final long storeKey = id ^ 0x52594a64b9afL;
            final long logKey = id ^ 0x1651adb35b42L;
            final long nameKey = id ^ 0x47ecb43f6671L;
            final long matchKey = id ^ 0x7dc492f71082L;
            final long findKey = id ^ 0x5e9212e2d831L;
            final long applyKey = id ^ 0x34178a15ca67L;
            final DecodeException[] errorHandlers = ErrorHandlers.current();
            final String viewerName = decryptString(13979, 0x5e7d2fbab9f142b3L ^ id);
            // The lookup happens before the name check, but a new viewer is created and stored
            // only after a match.
            Gradient viewer = (Gradient) mapping.find(new Object[]{viewerName, findKey});
            try
            {
                // Records whose name does not match return without touching the mapping or the
                // log.
                if (!this.isSameName(new Object[]{item, matchKey}))
                {
                    return;
                }
            }
            catch (RuntimeException exception)
            {
                throw unwrap(exception);
            }
            if (viewer == null)
            {
                // No viewer is registered yet, so a cache built from cacheKey is created and
                // stored in the mapping under a decrypted name.
                viewer = new SerializedObjectCache(cacheKey);
                final String storeName = decryptString(20030, 0x6d6d53eec3c3ba1eL ^ id);
                mapping.store(new Object[]{storeName, storeKey, viewer});
            }
            // A negative id passes the handler array to logError. Otherwise a message is built
            // only when handlers exist or debug logging is active. The message joins two table
            // strings, the item name and config's toString.
            if (id < 0L)
            {
                log.logError(errorHandlers);
            }
            else if (errorHandlers != null || log.isActive(new Object[]{debugCheckKey}))
            {
                final String message = decryptString(24290, 0x496d74222d3b2acbL ^ id) + item.getName(new Object[]{nameKey}) + decryptString(22653, 0xf525b81bd0bac58L ^ id) + config;
                log.logError(new Object[]{logKey, message});
            }
            // The viewer receives the config, the apply key and the record, whether it was found
            // or newly created.
            viewer.apply(new Object[]{config, applyKey, item});
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void applyUpdate(final Object[] args)
    {
        try
        {
            // This local shadows the static seed, so every key in this method comes from the
            // argument alone.
            final long seed = (Long) args[0];
            final Config config = (Config) args[1];
            final Record item = (Record) args[2];
            final Context mapping = (Context) args[3];
            final long debugCheckKey = seed ^ 0x1561cb788982L;
            final long logKey = seed ^ 0x418edd17dc99L;
            final long nameKey = seed ^ 0x1033c49be1aaL;
            final long releaseKey = seed ^ 0x610f5ce2ec5dL;
            final long findKey = seed ^ 0x94d62465feaL;
            final DecodeException[] errorHandlers = ErrorHandlers.current();
            final String debugInfo = decryptString(20030, 0x6d6d0431b3673dc5L ^ seed);
            final Gradient viewer = (Gradient) mapping.find(new Object[]{debugInfo, findKey});
            // With no viewer in the mapping there is nothing to release, and the call returns
            // silently.
            if (viewer == null)
            {
                return;
            }
            if (seed <= 0L)
            {
                log.logError(errorHandlers);
            }
            else if (errorHandlers != null || log.isActive(new Object[]{debugCheckKey}))
            {
                final String message = decryptString(25282, 0x43ab37927d661135L ^ seed) + item.getName(new Object[]{nameKey}) + decryptString(14067, 0x250f88f5537ec506L ^ seed) + config;
                log.logError(new Object[]{logKey, message});
            }
            // Only the config and release key reach the viewer. The record is used solely in the
            // log message.
            viewer.release(new Object[]{config, releaseKey});
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The args array is ignored. The same delegate given to the constructor is returned.
     */
    public Delegate getDelegate(final Object[] args)
    {
        return this.delegate;
    }

    /**
     * Identity: the given exception is returned unchanged.
     */
    private static Exception unwrap(final Exception e)
    {
        return e;
    }

    /**
     * Decodes bytes as one-, two- or three-byte UTF-8 sequences into UTF-16 chars.
     */
    private static String decodeUtf8Bytes(final byte[] utf8)
    {
        // Sized to the byte count, which always suffices because each char consumes at least one
        // byte.
        final char[] chars = new char[utf8.length];
        int strLen = 0;
        for (int i = 0; i < utf8.length; ++i)
        {
            final int lead = utf8[i] & 0xFF;
            // Bytes below 0xC0, continuation bytes included, are copied as single chars.
            if (lead < 192)
            {
                chars[strLen++] = (char) lead;
            }
            else if (lead < 224)
            {
                // Two-byte form. For example, C3 A9 gives ((0xC3 & 31) << 6) | (0xA9 & 63) = 192 +
                // 41 = 233.
                chars[strLen++] = (char) (((lead & 31) << 6) | (utf8[++i] & 63));
            }
            else if (i < utf8.length - 2)
            {
                chars[strLen++] = (char) (((lead & 15) << 12) | ((utf8[++i] & 63) << 6) | (utf8[++i] & 63));
            }
        }
        return new String(chars, 0, strLen);
    }

    // Decrypts the table entry selected by index and key, caching the result
    private static String decryptString(int index, final long key)
    {
        try
        {
            // The slot is the index XORed with the low 15 bits of the key and 0x82c. It must land
            // in 0..12 for the 13-slot arrays, or indexing throws.
            index ^= (int) (key & Short.MAX_VALUE) ^ 0x82c;
            // Each slot is decrypted once and then served from decryptedCache on later calls.
            if (StringTableLoader.decryptedCache[index] == null)
            {
                Object[] context;
                try
                {
                    // Cipher objects are cached per thread id because a Cipher keeps state between
                    // init and doFinal.
                    final Long tid = Thread.currentThread().getId();
                    context = (Object[]) StringTableLoader.cipherCache.get(tid);
                    if (context == null)
                    {
                        context = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        StringTableLoader.cipherCache.put(tid, context);
                    }
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Brinotia/jN", e);
                }
                // The key's bytes are taken most significant first. For example,
                // 0x0102030405060708 gives bytes 01 through 08, since shifting left by i*8 and
                // then right by 56 isolates byte i.
                final byte[] hash = new byte[8];
                hash[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i)
                {
                    hash[i] = (byte) (key << i * 8 >>> 56);
                }
                final DESKeySpec spec = new DESKeySpec(hash);
                final SecretKey secretKey = ((SecretKeyFactory) context[1]).generateSecret(spec);
                ((Cipher) context[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) context[2]);
                // The stored strings are ISO-8859-1 text, so each char maps back to exactly one
                // byte.
                final byte[] encrypted = StringTableLoader.encryptedStrings[index].getBytes("ISO-8859-1");
                StringTableLoader.decryptedCache[index] = decodeUtf8Bytes(((Cipher) context[0]).doFinal(encrypted));
            }
            return StringTableLoader.decryptedCache[index];
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // The cast is erased, so the original throwable propagates unchanged, checked or not. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy flow
        // analysis.
        throw (T) thrown;
    }

    /**
     * Maps a thread id to a three-element array of Cipher, SecretKeyFactory and IvParameterSpec,
     * filled lazily by decryptString.
     */
    private static final Map cipherCache;
    /**
     * Parallel to encryptedStrings. A slot stays null until decryptString first decrypts that
     * index.
     */
    private static final String[] decryptedCache;
    private static final String[] encryptedStrings;

    // Splits the packed table into length-prefixed chunks and decrypts each one
    static
    {
        cipherCache = new HashMap(13);
        try
        {
            // The table key comes from the class seed, with its bytes laid out the same way as in
            // decryptString.
            final long k = StringTableLoader.seed ^ 0x68e630378503L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            final byte[] hash = new byte[8];
            hash[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i)
            {
                hash[i] = (byte) (k << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(hash)), new IvParameterSpec(new byte[8]));
            final String[] strings = new String[13];
            int count = 0;
            String s = "";
            int end = ""
                    .length();
            // The first chunk's length is the char '(' (40). Each later length is read from the
            // char just before its chunk, which is why start is incremented before every
            // substring.
            char chunkLength = '(';
            int start = -1;
            outer:
            while (true)
            {
                start++;
                String encrypted = s.substring(start, start + chunkLength);
                int phase = -1;
                while (true)
                {
                    // Each chunk is decrypted and interned. The switch then decides whether to
                    // take the next chunk from this segment or move on.
                    final String decoded = decodeUtf8Bytes(cipher.doFinal(encrypted.getBytes("ISO-8859-1"))).intern();
                    switch (phase)
                    {
                        case 0:
                        {
                            // In the second segment, running past its end breaks out of both
                            // loops. More than 13 chunks in total would overflow the strings
                            // array.
                            strings[count++] = decoded;
                            if ((start += chunkLength) < end)
                            {
                                chunkLength = s.charAt(start);
                                break;
                            }
                            break outer;
                        }
                        default:
                        {
                            // The first segment continues while chunks remain. When it runs out,
                            // the loop moves to a second segment with a fixed chunk length of 16
                            // and sets phase 0.
                            strings[count++] = decoded;
                            if ((start += chunkLength) < end)
                            {
                                chunkLength = s.charAt(start);
                                continue outer;
                            }
                            s = "";
                            end = ""
                                    .length();
                            chunkLength = '\u0010';
                            start = -1;
                            break;
                        }
                    }
                    start++;
                    encrypted = s.substring(start, start + chunkLength);
                    phase = 0;
                }
            }
            // These first-pass results are not final text. decryptString decrypts them again with
            // the per-call key, after converting them back to bytes.
            encryptedStrings = strings;
            decryptedCache = new String[13];
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
}
