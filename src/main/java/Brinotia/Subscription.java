/*
 * Creates a HashedStreamTransform over a ByteSource with default settings and a key packed from
 * three constructor values.
 */
package Brinotia;

public class Subscription extends HashedStreamTransform {
   private static final long mask = BitShuffleKey.combine(2035302012058009415L, 3465076578536031293L, null).step(211234135932433L);

   public Subscription(int upper, byte marker, int lower, ByteSource source) {
      // packs the three values into one key
      super(source, TransformDefaults.create(new Object[0]), ((long)upper << 32 | (long)marker << 56 >>> 32 | (long)lower << 40 >>> 40) ^ mask ^ 0x773fce659405L);
   }
}
