/*
 * Provides a shared DEFAULT instance of a BaseFilter subclass, built at class load from a
 * DES-decrypted label and a key derived from seed. apply, release, queueFor, mapFor and accepts
 * each unpack their positional arguments and rebuild an array in the same order for the BaseFilter
 * version. The key sits at a different position in each method: first in apply, release and
 * queueFor, third in mapFor and last in accepts. collect returns the members reported by the
 * MemberSource in its first argument.
 */
package Brinotia;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Concurrency(level = Mutability.IMMUTABLE)
public class DefaultGroup extends BaseFilter {
   /**
    * Created in the static block only after emptyLabel is set, because the constructor passes that
    * label to the superclass.
    */
   public static final DefaultGroup DEFAULT;
   private static final long seed = KeyDerivation.combine(-6339050156410068474L,
                   -7943799358329921791L, null)
           .step(244334973986768L);
   /**
    * Label passed to the superclass by every instance.
    */
   private static final String emptyLabel;

   static {
      try {
         long keyLong = seed ^ 0x58A43E57A73DL;
         // The key for DEFAULT is derived from the same keyLong, so DEFAULT always receives the
         // same key.
         long defaultKey = keyLong ^ 0xA59A111975FL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (keyLong >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyLong << (i * 8) >>> 56);
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey originalSecretKey = keyFactory.generateSecret(keySpec);
         cipher.init(Cipher.DECRYPT_MODE, originalSecretKey, new IvParameterSpec(new byte[8]));

         // The decrypted label is interned, so equal text shares a single String instance.
         emptyLabel = decode(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
         // This must follow the emptyLabel assignment; otherwise the constructor would pass null
         // to the superclass.
         DEFAULT = new DefaultGroup(defaultKey);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public DefaultGroup(long keyArg) {
      // The superclass key is seed XOR keyArg XOR a constant; 401 and the label are passed through
      // unchanged.
      super(seed ^ keyArg ^ 0x3fe7f33ff215L, 401, emptyLabel);
   }

   @Override
   Collection collect(Object[] args) {
      // args[0] must be a MemberSource, or the cast throws ClassCastException; its getMembers is
      // called with an empty argument array.
      return ((MemberSource) args[0]).getMembers(new Object[0]);
   }

   @Override
   public void apply(Object[] args) {
      long key = (Long) args[0];
      Config2 config = (Config2) args[1];
      Record record = (Record) args[2];
      Context context = (Context) args[3];
      // A fresh array is built in the incoming order: key, config, record, context.
      Object[] superArgs = new Object[4];
      superArgs[3] = context;
      superArgs[2] = record;
      superArgs[1] = config;
      superArgs[0] = key;
      super.apply(superArgs);
   }

   @Override
   public void release(Object[] args) {
      long key = (Long) args[0];
      Config2 config = (Config2) args[1];
      Record record = (Record) args[2];
      Context context = (Context) args[3];
      // Forwarded in the same order as apply.
      Object[] superArgs = new Object[4];
      superArgs[3] = context;
      superArgs[2] = record;
      superArgs[1] = config;
      superArgs[0] = key;
      super.release(superArgs);
   }

   @Override
   public Queue queueFor(Object[] args) throws LookupException {
      long key = (Long) args[0];
      Map map = (Map) args[1];
      Config2 config = (Config2) args[2];
      Context2 scope = (Context2) args[3];
      Context context = (Context) args[4];
      Object[] superArgs = new Object[5];
      superArgs[4] = context;
      superArgs[3] = scope;
      superArgs[2] = config;
      superArgs[1] = map;
      superArgs[0] = key;
      // Any LookupException from the superclass reaches the caller unchanged.
      return super.queueFor(superArgs);
   }

   @Override
   public Map mapFor(Object[] args) throws LookupException {
      Config2 config = (Config2) args[0];
      Context2 scope = (Context2) args[1];
      long key = (Long) args[2];
      Context context = (Context) args[3];
      // For mapFor the key stays third, after config and scope.
      Object[] superArgs = new Object[4];
      superArgs[3] = context;
      superArgs[2] = key;
      superArgs[1] = scope;
      superArgs[0] = config;
      return super.mapFor(superArgs);
   }

   @Override
   public boolean accepts(Object[] args) {
      Config2 config = (Config2) args[0];
      Context2 scope = (Context2) args[1];
      Context context = (Context) args[2];
      long key = (Long) args[3];
      // For accepts the key stays last, after config, scope and context.
      Object[] superArgs = new Object[4];
      superArgs[3] = key;
      superArgs[2] = context;
      superArgs[1] = scope;
      superArgs[0] = config;
      return super.accepts(superArgs);
   }

   /**
    * Same decoding as AbstractRegistry.decode: one, two or three bytes per char, depending on the
    * lead byte.
    */
   private static String decode(byte[] bytes) {
      int count = 0;
      int length = bytes.length;
      char[] chars = new char[length];

      for (int pos = 0; pos < length; pos++) {
         int lead;
         if ((lead = 0xff & bytes[pos]) < 192) {
            chars[count++] = (char) lead;
         } else if (lead < 224) {
            char high = (char) ((char) (lead & 0x1f) << 6);
            pos++;
            chars[count++] = (char) (high | (char) (bytes[pos] & 0x3f));
         } else if (pos < length - 2) {
            char high = (char) ((char) (lead & 0xf) << 12);
            pos++;
            char mid = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
            pos++;
            chars[count++] = (char) (mid | (char) (bytes[pos] & 0x3f));
         }
      }

      return new String(chars, 0, count);
   }

   /**
    * Throws any Throwable without a throws clause; call sites write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
