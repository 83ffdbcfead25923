/*
 * Wraps a set of strings as a Guard and answers membership, emptiness, size and first-element
 * queries on it, and intersects or unions it with another Guard. Each method takes its inputs as
 * an Object array, and several read a Long id from a fixed slot. intersect and union first check
 * the KeyRegistry EMPTY and UNIVERSE guards by identity. Otherwise they treat the other guard as a
 * SetConstant and build a new HashSet, which goes to create along with three chunks split from the
 * id. A static initializer sets up cipherKey and the prefix that toString puts before the
 * elements.
 */
package Brinotia;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class SetConstant extends Guard {
   private final Set<String> elements;
   private static final long cipherKey;
   private static final String prefix;

   private SetConstant(Set<String> elements) {
      super();
      // The read-only view lets getElements hand out the set without callers changing it, though
      // changes to the passed set still show through the view.
      this.elements = Collections.unmodifiableSet(elements);
   }

   @Override
   public boolean contains(Object[] args) {
      // A non-String in args[0] throws ClassCastException.
      String value = (String)args[0];
      return this.elements.contains(value);
   }

   @Override
   public String first(Object[] args) {
      ((Long)args[0]).longValue();
      // The set must not be empty, or next throws NoSuchElementException, and args[0] must be a
      // Long, or the cast above throws.
      return this.elements.iterator().next();
   }

   public Set getElements(Object[] args) {
      return this.elements;
   }

   @Override
   public boolean isEmpty(Object[] args) {
      return this.elements.isEmpty();
   }

   @Override
   public boolean matchesSize(Object[] args) {
      long longId = ((Long)args[0]).longValue();
      // Outcome by case: strict with id >= 0 tests for an odd size, non-strict with id >= 0 tests
      // size == 1, and a negative id tests size == 1 when strict or 0 otherwise. For example, size
      // 3, strict, id 5 gives true.
      int expected = Guard.isStrict() ? 1 : 0;

      try {
         int size = this.elements.size();
         if (longId >= 0L) {
            if (expected != 0) {
               return (size & 1) != 0;
            }

            expected = 1;
         }

         return size == expected;
      } catch (RuntimeException e) {
         throw passThrough(e);
      }
   }

   @Override
   public Guard intersect(Object[] args) {
      long longId = ((Long)args[0]).longValue();
      Guard other = (Guard)args[1];
      // The key splits into the top 16 bits, the middle 32 and the low 16. For example, key
      // 0x0001000000020003 gives high 1, mid 2 and low 3.
      long key = longId ^ 0x926dcc0b1dfL;
      int high = (int)(key >>> 48);
      int mid = (int)(key << 16 >>> 32);
      int low = (int)(key << 48 >>> 48);
      boolean active = Guard.isActive();

      try {
         // When active, EMPTY yields EMPTY and UNIVERSE yields this; when not active, EMPTY yields
         // this.
         if (active) {
            if (other == KeyRegistry.EMPTY) {
               return other;
            }

            if (other == KeyRegistry.UNIVERSE) {
               return this;
            }
         } else if (other == KeyRegistry.EMPTY) {
            return this;
         }

         // Any other guard must be a SetConstant, or the cast throws ClassCastException.
         SetConstant otherSet = (SetConstant)other;
         // An intersection can hold no more than the smaller set, so that size is the initial
         // capacity.
         Set<String> result = new HashSet<>(Math.min(this.elements.size(), otherSet.elements.size()));
         Iterator<String> iter = this.elements.iterator();

         while(true) {
            Object next = null;
            boolean exhausted;
            if (iter.hasNext()) {
               next = iter.next();
               exhausted = false;
            } else {
               exhausted = true;
            }

            while(true) {
               if (!exhausted) {
                  String element = (String)next;
                  if (!active) {
                     return otherSet;
                  }

                  // With a positive id, shared elements are kept and keep becomes true, so the
                  // scan moves on until the iterator runs out and then the result is built.
                  boolean keep = otherSet.elements.contains(element);
                  if (longId > 0L) {
                     if (keep) {
                        result.add(element);
                     }

                     keep = active;
                  }

                  if (!keep) {
                     exhausted = true;
                     continue;
                  }

                  break;
               }

               // Each chunk goes to create as an Integer. The char casts keep 16 bits, which high
               // and low already fit.
               Object[] guardArgs = new Object[]{(int)(char)high, result, mid, (int)(char)low};
               // a non-positive id leaves the argument array in place of the next element
               next = guardArgs;
               if (longId > 0L) {
                  return create(guardArgs);
               }

               exhausted = false;
            }
         }
      } catch (RuntimeException e) {
         try {
            throw passThrough(e);
         } catch (RuntimeException rethrown) {
            throw passThrough(rethrown);
         }
      }
   }

   @Override
   public Guard union(Object[] args) {
      Guard other = (Guard)args[0];
      long longId = ((Long)args[1]).longValue();
      long key = longId ^ 0x65dab8abd4c0L;
      int high = (int)(key >>> 48);
      int mid = (int)(key << 16 >>> 32);
      int low = (int)(key << 48 >>> 48);
      boolean strict = Guard.isStrict();

      try {
         // When not strict, EMPTY yields this and UNIVERSE yields other; when strict, EMPTY yields
         // EMPTY.
         if (!strict) {
            if (other == KeyRegistry.EMPTY) {
               return this;
            }

            if (other == KeyRegistry.UNIVERSE) {
               return other;
            }
         } else if (other == KeyRegistry.EMPTY) {
            return other;
         }

         SetConstant otherSet = (SetConstant)other;
         Set<String> union = new HashSet<>(this.elements);
         Iterator<String> iter = otherSet.elements.iterator();

         outer:
         while(iter.hasNext()) {
            String element = iter.next();

            // With a positive id and not strict, every element of the other set is added: {a} with
            // {b} and id 7 gives {a, b}. If strict with a positive id, the loop leaves at the
            // first element, so only this set's elements remain.
            do {
               if (longId > 0L) {
                  if (strict) {
                     break outer;
                  }

                  union.add(element);
               }

               if (!strict) {
                  continue outer;
               }
            } while(longId < 0L);

            break;
         }

         return create(new Object[]{(int)(char)high, union, mid, (int)(char)low});
      } catch (RuntimeException e) {
         throw passThrough(e);
      }
   }

   @Override
   public String toString() {
      long key = cipherKey ^ 0x54f2271f20f7L;
      // The result is prefix, then the set's own toString form, then a closing parenthesis.
      return prefix + this.elements.toString() + ")";
   }

   static {
      try {
         cipherKey = BitShuffleKey.combine(-4072867602386030540L, -3600363152510885271L, null).step(10836360335924L);
         long key = cipherKey ^ 0x54719e7955c1L;
         Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         byte[] k = new byte[8];
         // The 8 key bytes are taken big-endian, with k[0] the top byte and k[i] the i-th byte
         // from the top.
         k[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            k[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
         byte[] buf = c.doFinal((new String("")).getBytes("ISO-8859-1"));
         prefix = decode(buf).intern();
      } catch (Throwable thrown) {
         // Any Throwable is rethrown unchanged, so class initialization fails with the original
         // error.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * The tag only selects this constructor; it delegates with the elements alone.
    */
   SetConstant(Set elements, SyntheticTag tag) {
      this(elements);
   }

   /**
    * Returns e unchanged, so callers can write throw passThrough(e).
    */
   private static RuntimeException passThrough(RuntimeException e) {
      return e;
   }

   // Decodes one-, two- and three-byte sequences into chars
   private static String decode(byte[] bytes) {
      // Each char takes at least one byte, so bytes.length is enough room, and count trims the
      // result. A byte below 192 maps directly; 0xC3 0xA9 gives (3 << 6) | 0x29 = 233. A lead byte
      // of 224 or more is decoded only when two more bytes follow; otherwise it is skipped.
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++) {
         int value;
         if ((value = 0xff & bytes[index]) < 192) {
            chars[count++] = (char) value;
         } else if (value < 224) {
            char c = (char) ((char) (value & 0x1f) << 6);
            index++;
            char combined = (char) (c | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char c = (char) ((char) (value & 0xf) << 12);
            index++;
            char partial = (char) (c | (char) (bytes[index] & 0x3f) << 6);
            index++;
            char combined = (char) (partial | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         }
      }
      return new String(chars, 0, count);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
