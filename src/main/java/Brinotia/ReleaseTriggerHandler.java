/*
 * Adapts a ReleaseTrigger to ReleaseCondition: tryRelease passes a key derived from its argument
 * to the trigger and reports whether the release finished without an IOException.
 */
package Brinotia;

import java.io.IOException;

class ReleaseTriggerHandler implements ReleaseCondition {
   final ReleaseTrigger releaseTrigger;
   final ReleaseManager manager;

   ReleaseTriggerHandler(ReleaseManager manager, ReleaseTrigger releaseTrigger) {
      this.manager = manager;
      this.releaseTrigger = releaseTrigger;
   }

   @Override
   public boolean tryRelease(Object[] args) {
      // The caller's key is XORed with a constant before it reaches the trigger.
      long keyLong = (Long) args[0] ^ 0x428d5769c6f3L;
      try {
         this.releaseTrigger.release(new Object[]{keyLong});
         return true;
      } catch (IOException e) {
         // Only IOException becomes false; any other exception propagates to the caller.
         return false;
      }
   }
}
