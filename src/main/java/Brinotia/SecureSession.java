/*
 * Opens channels for a connection by preparing a service locator, choosing request settings and
 * handing a resolved cache target to a Resolver; it also closes a list of resources on shutdown.
 * openChannel drives the work: it checks the connection, builds a UriResource and context, calls
 * prepare to fill missing locator entries from the constructor's fields, then calls resolveTarget
 * and finally handler.execute. Every long key passed along is derived from the static keySeed
 * XORed with per-call values and constants. Names used for null checks and locator entries come
 * from a DES-encrypted string table, decrypted once in the static initializer and then per entry
 * on demand by decryptString7, which caches each result.
 */
package Brinotia;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import Brinotia.api.Config3;
import Brinotia.api.ConfigSource;
import Brinotia.api.WrappedException;

@Guarded(level = Mutability.SAFE_CONDITIONAL)
class SecureSession
      extends AbstractSession
      implements Resolvable {

   private final Resolver handler;
   private final Session session;
   final Scheduler scheduler;
   private final Connector factory;
   private final Registry<PrimaryEntry> primaryCache;
   private final Registry<SecondaryEntry> secondaryCache;
   private final Config3 options;
   private final Settings settings;
   private final ConfigSource config;
   /**
    * Resources closed by close(); a null list makes close() a no-op.
    */
   private final List<Closeable> closeables;
   // Base value from which the keys for strings and calls are derived.
   private static final long keySeed = KeyDerivation
         .of(
               -5043898010651113122l, 8160081797838307321l, null)
         .derive(242838041085903l);
   /**
    * Holds 19 entries; decodedStrings is its parallel cache, filled by index on first use.
    */
   private static String[] encryptedStrings;
   private static String[] decodedStrings;
   /**
    * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so threads do not
    * share one Cipher's state.
    */
   private static final Map cipherCache = new HashMap(13);

   // Decrypts the encrypted string table into encryptedStrings.
   static {
      try {
         long seed = keySeed ^ 0x2ebaca0f2d7bl;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // The eight key bytes are the seed's bytes from most to least significant: byte i is the
         // seed shifted left by 8*i and then right by 56.
         keyBytes[0] = (byte) (seed >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
               new IvParameterSpec(new byte[8]));
         // Each chunk is preceded by a char giving its length, except the first, whose length is
         // set before the loop; after the first blob is used up, a second blob is read the same
         // way with its own first length of 56.
         String[] table = new String[19];
         int index = 0;
         String blob = "";
         int blobLength = blob.length();
         int chunkLength = 32;
         int offset = -1;
         boolean lastBlob = false;
         while (true) {
            offset++;
            String chunk = blob.substring(offset, offset + chunkLength);
            table[index++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
            offset += chunkLength;
            if (offset < blobLength) {
               chunkLength = blob.charAt(offset);
               continue;
            }
            if (lastBlob) {
               break;
            }
            lastBlob = true;
            blob = "";
            blobLength = blob.length();
            chunkLength = 56;
            offset = -1;
         }
         encryptedStrings = table;
         decodedStrings = new String[19];
      }
      catch (Throwable t) {
         // rethrow lets checked exceptions such as NoSuchAlgorithmException leave the initializer
         // without being wrapped.
         throw rethrow(t);
      }
   }

   /**
    * keyPart1, keyPart2 and keyPart3 are packed into one long as 16, 32 and 16 bits from the top,
    * e.g. 0x0001, 0x00000002 and 0x0003 give 0x0001000000020003, which is XORed with keySeed to
    * form the key.
    */
   public SecureSession(Resolver handler, char keyPart1, Scheduler scheduler,
         Connector factory, int keyPart2, Registry primaryCache, Registry secondaryCache,
         int keyPart3, Config3 options, ConfigSource config, Settings settings,
         List closeables) {
      // The superclass gets the same packed key XORed with another constant and split back into
      // its top 16 bits, middle 32 bits and low 16 bits.
      super((char) ((((long) keyPart1 << 48 | (long) keyPart2 << 32 >>> 16
                  | (long) keyPart3 << 48 >>> 48) ^ keySeed ^ 0x5de431f1a9bcl) >>> 48),
            (int) ((((long) keyPart1 << 48 | (long) keyPart2 << 32 >>> 16
                  | (long) keyPart3 << 48 >>> 48) ^ keySeed ^ 0x5de431f1a9bcl) << 16 >>> 32),
            (int) ((((long) keyPart1 << 48 | (long) keyPart2 << 32 >>> 16
                  | (long) keyPart3 << 48 >>> 48) ^ keySeed ^ 0x5de431f1a9bcl) << 48 >>> 48));
      long key = ((long) keyPart1 << 48 | (long) keyPart2 << 32 >>> 16
            | (long) keyPart3 << 48 >>> 48) ^ keySeed;
      long checkKey = key ^ 0x48f24b6d0c3fl;
      long sessionKey = key ^ 0x13cd7af2ab1fl;
      // The session is created before the checks so that it exists even when a notNull check
      // fails; it is later used by close() for logging.
      this.session = ContextFactory
            .create(new Object[] { getClass(), sessionKey });
      // Handler, scheduler and factory are checked for null here; the caches, options, config,
      // settings and closeables are stored without a check.
      EncryptedStrings
            .notNull(new Object[] { checkKey, handler,
                  decryptString7(3408, 0x63a7f8e9ef790984l ^ key) });
      EncryptedStrings
            .notNull(new Object[] { checkKey, scheduler,
                  decryptString7(8812, 0x4193521de1e626a7l ^ key) });
      EncryptedStrings
            .notNull(new Object[] { checkKey, factory,
                  decryptString7(31781, 0x6714bec894d78f2l ^ key) });
      this.handler = handler;
      this.scheduler = scheduler;
      this.factory = factory;
      this.primaryCache = primaryCache;
      this.secondaryCache = secondaryCache;
      this.options = options;
      this.config = config;
      this.settings = settings;
      this.closeables = closeables;
   }

   /**
    * Expects args as key, host, connection and context; openChannel passes its UriResource as the
    * connection and its locator as the context.
    */
   private CacheKey resolveTarget(Object[] args) throws DecodeException {
      long keyArg = (Long) args[0];
      Config2 host = (Config2) args[1];
      Connection conn = (Connection) args[2];
      Context ctx = (Context) args[3];
      {
         long hostKey = keySeed ^ keyArg;
         long lookupKey = hostKey ^ 0x242f511ef73bl;
         long channelKey = hostKey ^ 0x6c23ba872bb1l;
         long resolveKey = hostKey ^ 0x47ea28e16568l;
         // Without an explicit host, it is looked up from the connection's channel.
         if (host == null) {
            Channel channel = conn.channel(new Object[] { channelKey });
            host = (Config2) channel.lookup(new Object[] { lookupKey,
                  decryptString7(24531, 0x7cbe1086b2cc975el ^ hostKey) });
         }
         // Any DecodeException from the factory propagates to openChannel, which wraps it in
         // WrappedException.
         return factory.resolve(new Object[] { host, resolveKey, conn, ctx });
      }
   }

   // Fills in every entry the locator does not have yet.
   private void prepare(Object[] args) {
      ServiceLocator locator = (ServiceLocator) args[0];
      long keyArg = (Long) args[1];
      {
         long key = keySeed ^ keyArg;
         long getKey = key ^ 0x26611e4b58acl;
         long putKey = key ^ 0x2aaa46cd3932l;
         // Each entry is written only when get returns null, so values already in the locator win
         // over this session's defaults; the two SessionState entries are new objects on each
         // call.
         if (locator.get(new Object[] { decryptString7(5934, 0x7e37ce10b2ad8916l ^ key), getKey }) == null) {
            locator.put(new Object[] { decryptString7(27357, 0x995690edc4774edl ^ key), putKey,
                  new SessionState() });
         }
         if (locator.get(new Object[] { decryptString7(18329, 0x7716543a616e59a7l ^ key), getKey }) == null) {
            locator.put(new Object[] { decryptString7(9936, 0x68019c57d57ab8ecl ^ key), putKey,
                  new SessionState() });
         }
         if (locator.get(new Object[] { decryptString7(408, 0x5011b89f260d9fb3l ^ key), getKey }) == null) {
            locator.put(new Object[] { decryptString7(26097, 0x66036f2ce1befbc6l ^ key), putKey,
                  secondaryCache });
         }
         if (locator.get(new Object[] { decryptString7(13724, 0x591266d53a0baba5l ^ key), getKey }) == null) {
            locator.put(new Object[] { decryptString7(4230, 0x552a72bd28a68eb7l ^ key), putKey,
                  primaryCache });
         }
         if (locator.get(new Object[] { decryptString7(15622, 0x7248dacdd2e0232el ^ key), getKey }) == null) {
            locator.put(new Object[] { decryptString7(10806, 0x7ac779006d90b40dl ^ key), putKey,
                  options });
         }
         if (locator.get(new Object[] { decryptString7(25451, 0x72df16ce4609fd5fl ^ key), getKey }) == null) {
            locator.put(new Object[] { decryptString7(23709, 0x71677252ebc7c2a2l ^ key), putKey,
                  config });
         }
         if (locator.get(new Object[] { decryptString7(6147, 0x636abd309dbe0630l ^ key), getKey }) == null) {
            locator.put(new Object[] { decryptString7(25879, 0x1fbccef173defb25l ^ key), putKey,
                  settings });
         }
      }
   }

   @Override
   protected ManagedResource openChannel(Object[] args)
         throws IOException, WrappedException {
      Config2 host = (Config2) args[0];
      int keyHigh = (Integer) args[1];
      Connection conn = (Connection) args[2];
      long keyLow = (Long) args[3];
      Context ctx = (Context) args[4];
      {
         // Joins keyHigh as the top 32 bits with the low 32 bits of keyLow, e.g. keyHigh 1 and
         // keyLow 0xFFFFFFFF00000005 give 0x0000000100000005.
         long key = (long) keyHigh << 32 | keyLow << 32 >>> 32;
         long checkKey = key ^ 0x690872c3bc21l;
         long resourceKey = key ^ 0x3b8f19457a9fl;
         long locatorKey = key ^ 0x1d632b05cf05l;
         long executeKey = key ^ 0x615f3e64ad2bl;
         long resolveKey = key ^ 0x2514af8caae0l;
         long settingsKey = key ^ 0x1673ba5a563el;
         long channelKey = key ^ 0x3443503d57fel;
         long entriesKey = key ^ 0x32220d629deal;
         long prepareKey = key ^ 0x381d15027c50l;
         long mergeKey = key ^ 0x1c850f6a70a8l;
         EncryptedStrings
               .notNull(new Object[] { checkKey, conn,
                     decryptString7(1134, 0x27e3203b00dab0abl ^ key) });
         // Stays null unless the connection is itself a StreamContext, and is passed that way to
         // handler.execute.
         StreamContext streamContext = null;
         if (conn instanceof StreamContext) {
            streamContext = (StreamContext) conn;
         }
         try {
            UriResource resource = UriResource.of(new Object[] { conn, resourceKey, host });
            // A null ctx is replaced by a new DefaultContext on every call.
            Context context = ctx != null ? ctx : new DefaultContext();
            ServiceLocator locator = ServiceLocator
                  .create(new Object[] { context, locatorKey });
            Settings requestSettings = null;
            // A connection that is Resolvable supplies its own settings first; only a null result
            // falls through to merging.
            if (conn instanceof Resolvable) {
               requestSettings = ((Resolvable) conn).getSettings(new Object[0]);
            }

            // Without own settings, they are merged from the channel unless it is an empty collection.
            if (requestSettings == null) {
               Channel channel = conn.channel(new Object[] { channelKey });
               if (channel instanceof KeyedCollection) {
                  if (!((KeyedCollection) channel).entries(new Object[] { entriesKey }).isEmpty()) {
                     requestSettings = SettingsMerger.merge(new Object[] { channel, this.settings, mergeKey });
                  }
               } else {
                  requestSettings = SettingsMerger.merge(new Object[] { channel, this.settings, mergeKey });
               }
            }

            // The locator keeps its own settings when none were found or merged.
            if (requestSettings != null) {
               locator.setSettings(new Object[] { settingsKey, requestSettings });
            }
            // prepare must run before resolveTarget and execute so the locator already holds the
            // caches, options, config and settings they may read.
            prepare(new Object[] { locator, prepareKey });
            CacheKey target = resolveTarget(new Object[] { resolveKey, host, resource, locator });
            return handler.execute(new Object[] { target, executeKey, resource, locator, streamContext });
         }
         catch (DecodeException ex) {
            throw new WrappedException(ex);
         }
      }
   }

   @Override
   public Settings getSettings(Object[] args) {
      return settings;
   }

   @Override
   public void close() {
      {
         // The key is fixed for every session because it uses only keySeed and constants.
         long logKey = keySeed ^ 0x198271efbe3bl
               ^ 0x49bdfc71baf7l;
         if (closeables == null) {
            return;
         }
         // An IOException from one closeable is logged and the loop goes on; any other exception
         // stops the loop and leaves later entries open.
         for (Closeable closeable : closeables)
            try {
               closeable.close();
            }
            catch (IOException ioe) {
               session.log(new Object[] { ioe.getMessage(), ioe, logKey });
            }
      }
   }

   @Override
   public Channel getChannel(Object[] args) {
      ((Long) args[0]).longValue();
      throw new UnsupportedOperationException();
   }

   @Override
   public Stream openStream(Object[] args) {
      ((Long) args[0]).longValue();
      // Each call returns a new StreamImpl bound to this session.
      return new StreamImpl(this);
   }

   /**
    * T is inferred as an unchecked type, so the cast throws t unchanged without a throws clause;
    * the RuntimeException return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Decodes one-, two- and three-byte UTF-8 sequences into chars; the output never exceeds the
    * byte count, so chars is sized to it and trimmed to outIndex.
    */
   private static String decodeUtf8(byte[] bytes) {
      char[] chars = new char[bytes.length];
      int inIndex = 0;
      int outIndex = 0;
      while (inIndex < chars.length) {
         if ((bytes[inIndex] & 0xff) < 0xc0) {
            {
               chars[outIndex++] = (char) (bytes[inIndex] & 0xff);
            }
         } else if ((bytes[inIndex] & 0xff) < 0xe0) {
            {
               // A two-byte sequence such as 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
               char c = (char) ((char) (bytes[inIndex] & 0xff & 0x1f) << 6);
               c |= (char) (bytes[++inIndex] & 0xff & 0x3f);
               chars[outIndex++] = c;
            }
         } else if (inIndex < chars.length - 2) {
            {
               char c = (char) ((char) (bytes[inIndex] & 0xff & 0xf) << 12);
               c |= (char) (bytes[++inIndex] & 0xff & 0x3f) << 6;
               c |= (char) (bytes[++inIndex] & 0xff & 0x3f);
               chars[outIndex++] = c;
            }
         }
         inIndex++;
      }
      return new String(chars, 0, outIndex);
   }

   // Decrypts the table entry selected by id and key once and caches it.
   private static String decryptString7(int id, long key) {
      try {
         // The index derived from id and the low 15 bits of key must fall within the 19-entry
         // table; otherwise the ArrayIndexOutOfBoundsException is rethrown unchanged.
         int index = id ^ (int) (key & 0x7fff) ^ 0x62a7;
         if (decodedStrings[index] == null) {
            Object[] cipherParts;
            try {
               Long threadId = Thread.currentThread().getId();
               cipherParts = (Object[]) cipherCache.get(threadId);
               if (cipherParts == null) {
                  cipherParts = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        new IvParameterSpec(new byte[8]) };
                  cipherCache.put(threadId, cipherParts);
               }
            }
            catch (Exception e) {
               // Failure to obtain the cipher or key factory is reported as a RuntimeException
               // carrying the cause.
               throw new RuntimeException("Brinotia/ga", e);
            }
            // The DES key bytes are the key's bytes from most to least significant, built the same
            // way as in the static initializer.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
               keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(desKeySpec);
            ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey,
                  (IvParameterSpec) cipherParts[2]);
            byte[] data = encryptedStrings[index].getBytes("ISO-8859-1");
            // The Cipher is re-initialised for every miss because each entry uses its own key;
            // later calls with the same index return the cached string without decrypting.
            decodedStrings[index] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(data));
         }
         return decodedStrings[index];
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }

}
