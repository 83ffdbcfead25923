/*
 * Adapts a Tally to CacheEntry by reporting the tally's current count field.
 */
package Brinotia;

class CountProvider implements CacheEntry {
   final Tally tally;

   CountProvider(Tally tally) {
      this.tally = tally;
   }

   @Override
   public int getCount(Object[] args) {
      ((Long) args[0]).longValue();
      CacheKey key = (CacheKey) args[1];
      // Reads the field at call time, so every call sees the tally's latest count.
      return this.tally.count;
   }
}
