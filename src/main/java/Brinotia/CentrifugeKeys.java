/*
 * Builds Segment nodes: create takes a Long key and a Binding from its argument array and hands
 * Segment that key xored with a constant, plus the stored fallback resolver. DEFAULT comes from
 * the short/int/char constructor, which passes a null resolver, so its fallback is
 * Defaults2.defaultInstance.
 */
package Brinotia;

@Immutability(value = Mutability.IMMUTABLE_CONDITIONAL)
public class CentrifugeKeys implements Factory2<Key> {
   public static final CentrifugeKeys DEFAULT;
   private final Resolver fallback;
   private static final long seed = KeyDerivation.combine(7926236578264152455L, 3073318451683557697L, null).step(245187225234810L);

   static {
      long packed = seed ^ 0x17248620e987L ^ 0x3100609c8d86L;
      // Splits packed into its top 16, middle 32 and bottom 16 bits, which the three-part
      // constructor shifts back into one long.
      DEFAULT = new CentrifugeKeys((short) (int) (packed >>> 48), (int) (packed << 16 >>> 32), (char) (int) (packed << 48 >>> 48));
   }

   public CentrifugeKeys(long key, Resolver resolver) {
      key ^= seed;
      this.fallback = resolver != null ? resolver : Defaults2.defaultInstance;
   }

   public CentrifugeKeys(short high, int middle, char low) {
      this(((long) high << 48 | (long) middle << 32 >>> 16 | (long) low << 48 >>> 48) ^ seed ^ 0x2b1f1d718a09L, null);
   }

   @Override
   public Node2 create(Object[] args) {
      long key = (Long) args[0];
      Binding binding = (Binding) args[1];
      return new Segment(key ^ 0x238479092e8bL, binding, this.fallback);
   }
}
