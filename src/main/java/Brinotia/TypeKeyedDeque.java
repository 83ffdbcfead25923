/*
 * Keeps elements in a LinkedList in the order they are inserted, while a HashMap points from each
 * element's runtime class to the element last indexed for it. When CipherBackedStore is enabled,
 * adding an element first drops the earlier element of the same class from both structures, so one
 * element per class remains. addFirst and addLast each do a single insert through putByClass. The
 * collection and array variants loop over their input and call them for each element, and
 * toLinkedList hands out a copy.
 */
package Brinotia;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

final class TypeKeyedDeque<E> {
   private final LinkedList<E> items = new LinkedList<>();
   /**
    * Maps each class to the element last indexed for it; putByClass keeps this map in step with
    * items.
    */
   private final Map<Class<?>, E> typeIndex = new HashMap<>();
   /**
    * Computed once at load; each public add method folds it into the key it passes on.
    */
   private static final long keyMask = BitShuffleKey.combine(-7709563514213220250L, 4389104056639445481L, null).step(234573004080622L);

   public TypeKeyedDeque() {
   }

   // Indexes the element by its class, dropping an earlier element of the same class
   private void putByClass(Object[] args) {
      Object element = args[0];
      long key = (Long)args[1];
      boolean enabled = CipherBackedStore.isEnabled();
      // The map entry for the class is removed even when the method returns early below.
      E previous = this.typeIndex.remove(element.getClass());

      // When not enabled, the earlier element stays in items and the class has no map entry until
      // the next enabled add.
      if (!enabled) {
         return;
      }

      if (previous != null) {
         // LinkedList.remove(Object) drops the first equal element after a linear scan.
         this.items.remove(previous);
      }

      this.typeIndex.put(element.getClass(), (E) element);
   }

   public TypeKeyedDeque addFirst(Object[] args) {
      Object element = args[0];
      long key = (Long)args[1];
      long indexKey = keyMask ^ key ^ 0x69008b94412fL;
      boolean disabled = CipherBackedStore.isDisabled();

      // A null element or a disabled store leaves the deque unchanged; this is returned for
      // chaining.
      if (disabled || element == null) {
         return this;
      }

      // Indexing first matters: if the old element equals the new one, the removal takes the old
      // copy before the new one is inserted.
      this.putByClass(new Object[]{element, indexKey});
      this.items.addFirst((E) element);
      return this;
   }

   public TypeKeyedDeque addLast(Object[] args) {
      // Unlike addFirst, args holds the key first and the element second.
      long key = (Long)args[0];
      Object element = args[1];
      long indexKey = keyMask ^ key ^ 0xea696b63b9eL;
      boolean disabled = CipherBackedStore.isDisabled();

      if (disabled || element == null) {
         return this;
      }

      this.putByClass(new Object[]{element, indexKey});
      this.items.addLast((E) element);
      return this;
   }

   public TypeKeyedDeque addCollectionFirst(Object[] args) {
      Collection collection = (Collection)args[0];
      long key = (Long)args[1];
      long mixedKey = keyMask ^ key;
      long elementKey = mixedKey ^ 0x3109c4cb669aL;
      boolean enabled = CipherBackedStore.isEnabled();

      if (enabled && collection == null) {
         return this;
      }

      elements:
      for(Object element : collection) {
         do {
            if (mixedKey >= 0L) {
               TypeKeyedDeque result = this.addFirst(new Object[]{element, elementKey});
               if (!enabled) {
                  return result;
               }
            }

            if (enabled) {
               continue elements;
            }
         } while(mixedKey < 0L);

         break;
      }

      return this;
   }

   public TypeKeyedDeque<E> addAllFirst(E... args) {
      long key = (Long)args[0];
      // args[0] is read as the key and args[1] as the element array, whatever E is.
      Object[] elements = (Object[])args[1];
      long mixedKey = keyMask ^ key;
      long elementKey = mixedKey ^ 0x2b54096f5f33L;
      boolean disabled = CipherBackedStore.isDisabled();

      if (!disabled && elements == null) {
         return this;
      }

      int length = elements.length;
      int index = 0;

      outer:
      while(index < length) {
         Object element = elements[index];

         do {
            // Each element is added at the front and the index advanced; as in addCollectionFirst,
            // [a, b, c] ends up reversed as c, b, a.
            if (mixedKey > 0L) {
               TypeKeyedDeque result = this.addFirst(new Object[]{element, elementKey});
               if (disabled) {
                  return result;
               }

               ++index;
            }

            if (!disabled) {
               continue outer;
            }
         } while(mixedKey <= 0L);

         break;
      }

      return this;
   }

   public TypeKeyedDeque addCollectionLast(Object[] args) {
      Collection collection = (Collection)args[0];
      long key = (Long)args[1];
      long mixedKey = keyMask ^ key;
      long elementKey = mixedKey ^ 0x6955dda65d72L;
      boolean enabled = CipherBackedStore.isEnabled();

      if (enabled && collection == null) {
         return this;
      }

      elements:
      for(Object element : collection) {
         do {
            // Appending keeps input order: [a, b, c] adds a, then b, then c at the end.
            if (mixedKey >= 0L) {
               TypeKeyedDeque result = this.addLast(new Object[]{elementKey, element});
               if (!enabled) {
                  return result;
               }
            }

            if (enabled) {
               continue elements;
            }
         } while(mixedKey <= 0L);

         break;
      }

      return this;
   }

   public TypeKeyedDeque<E> addAllLast(E... args) {
      long key = (Long)args[0];
      Object[] elements = (Object[])args[1];
      long mixedKey = keyMask ^ key;
      long elementKey = mixedKey ^ 0x20d7c3beeefeL;
      boolean enabled = CipherBackedStore.isEnabled();

      if (enabled && elements == null) {
         return this;
      }

      int length = elements.length;
      int index = 0;

      outer:
      while(index < length) {
         Object element = elements[index];

         do {
            if (mixedKey >= 0L) {
               TypeKeyedDeque result = this.addLast(new Object[]{elementKey, element});
               // When not enabled, the first element's addLast result is returned at once.
               if (!enabled) {
                  return result;
               }

               ++index;
            }

            if (enabled) {
               continue outer;
            }
         } while(mixedKey < 0L);

         break;
      }

      return this;
   }

   public LinkedList toLinkedList(Object[] args) {
      // A fresh copy, so changes to it do not touch this deque.
      return new LinkedList<>(this.items);
   }
}
