/*
 * Keeps Event objects in a TreeSet sorted by EventComparator, with one read-write lock guarding
 * it. updateEntry takes an event out and puts it back under the write lock, leaving it out when it
 * has expired by the current time or the key is negative. updateAll feeds an array of events
 * through updateEntry one at a time. removeMatching purges entries that have expired at a given
 * date, snapshot and toString read under the read lock, and clear empties the set under the write
 * lock.
 */
package Brinotia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import Brinotia.events.Notification;

@Protection(level = ProtectionLevel.SAFE)
public class ConcurrentSortedSet implements Notification, Serializable {
   private static final long serialVersionUID = -7581093305228232025L;
   /**
    * A TreeSet places an element when it is added and does not move it later, so an event whose
    * ordering changes must be removed and added again, as updateEntry does. Equality for add and
    * remove comes from EventComparator rather than equals.
    */
   private final TreeSet<Event> entries = new TreeSet<>(new EventComparator());
   /**
    * updateEntry, removeMatching and clear take the write lock, while snapshot and toString take
    * the shared read lock, so reads do not interleave with a locked remove-and-re-add.
    */
   private final ReadWriteLock lock = new ReentrantReadWriteLock();
   /**
    * Class-wide mask computed once at load from BitShuffleKey; updateAll folds it into the key it
    * hands to updateEntry.
    */
   private static final long keyMask = BitShuffleKey.combine(-516105046278450034L, 7256878978093545635L, null).step(47284724733504L);

   // Removes the entry and puts it back unless it has expired by now
   @Override
   public void updateEntry(Object[] args) {
      long key = (Long)args[0];
      Event event = (Event)args[1];
      // Key passed to Event.isExpired, derived from the caller's key with a fixed XOR.
      long checkKey = key ^ 0x2267cff8a681L;
      // The null-event return and the lock-and-remove step below run only when getHandlers returns
      // null.
      ArgBuffer[] handlers = AbstractSession.getHandlers();

      if (handlers == null) {
         if (event == null) {
            return;
         }

         this.lock.writeLock().lock();

         try {
            this.entries.remove(event);
         } catch (Throwable e) {
            this.lock.writeLock().unlock();
            throw e;
         }
      }

      try {
         // Expiry is judged against the current time, not against a caller-supplied date as in
         // removeMatching.
         boolean expired = event.isExpired(new Object[]{checkKey, new Date()});
         // The event goes back only for a non-negative key and an unexpired event; otherwise it
         // stays removed. Example: key 5 with an expired event leaves the set one entry smaller.
         if (key >= 0L && !expired) {
            this.entries.add(event);
         }
      } finally {
         this.lock.writeLock().unlock();
      }
   }

   public void updateAll(Object[] args) {
      long key = (Long)args[0];
      Event[] events = (Event[])args[1];
      // Each updateEntry call gets keyMask ^ key ^ a constant, not the raw key.
      long entryKey = keyMask ^ key ^ 0x1fe823b32706L;
      ArgBuffer[] handlers = AbstractSession.getHandlers();

      // A null array returns quietly only when there are no handlers.
      if (handlers == null && events == null) {
         return;
      }

      for(Event event : events) {
         this.updateEntry(new Object[]{entryKey, event});
         // With handlers present only the first event is processed; without them every event is
         // processed, in array order.
         if (handlers != null) {
            break;
         }
      }
   }

   @Override
   public List snapshot(Object[] args) {
      this.lock.readLock().lock();

      try {
         // Returns a copy in comparator order, so callers can iterate it after the lock is
         // released and do not see later changes.
         return new ArrayList<>(this.entries);
      } finally {
         this.lock.readLock().unlock();
      }
   }

   // Removes every entry that has expired at the given date
   @Override
   public boolean removeMatching(Object[] args) {
      Date date = (Date)args[0];
      long key = (Long)args[1];
      long checkKey = key ^ 0x7a7611ecd8eL;
      // With null handlers the method locks and purges; otherwise it takes no lock and, for a
      // non-negative key, only reports whether the first entry has expired.
      ArgBuffer[] handlers = AbstractSession.getHandlers();

      if (handlers == null) {
         if (date == null) {
            return false;
         }

         this.lock.writeLock().lock();
      }

      try {
         boolean removed = false;
         // Removal goes through iterator.remove, since removing from the TreeSet directly while
         // iterating would make the next step throw ConcurrentModificationException.
         Iterator iterator = this.entries.iterator();
         boolean exhausted = !iterator.hasNext();

         while (true) {
            if (!exhausted) {
               Event event = (Event)iterator.next();
               boolean expired = event.isExpired(new Object[]{checkKey, date});
               if (key >= 0L && handlers != null) {
                  return expired;
               }

               if (handlers == null) {
                  if (!expired) {
                     exhausted = !iterator.hasNext();
                     continue;
                  }

                  iterator.remove();
                  expired = true;
               }

               // removed becomes true only after an actual removal, so the result tells whether
               // any entry was removed. Example: A expired and B live at the date gives A removed,
               // B kept, result true.
               removed = expired;
               exhausted = handlers != null || !iterator.hasNext();
               continue;
            }

            // Once the last entry is passed, a positive key returns the result.
            if (key > 0L) {
               return removed;
            }

            exhausted = false;
         }
      } finally {
         this.lock.writeLock().unlock();
      }
   }

   @Override
   public void clear(Object[] args) {
      this.lock.writeLock().lock();

      try {
         this.entries.clear();
      } finally {
         this.lock.writeLock().unlock();
      }

   }

   @Override
   public String toString() {
      this.lock.readLock().lock();

      try {
         // Built under the read lock, so the text reflects one consistent state of the set.
         return this.entries.toString();
      } finally {
         this.lock.readLock().unlock();
      }
   }
}
