/*
 * Holds a fixed key and value behind the Map.Entry interface, and setValue always throws an
 * UnsupportedOperationException whose message is built once by the static initializer. equals and
 * hashCode first ask FlowState.current() for a token. When a token is present, they follow the
 * usual Map.Entry rules: key and value are compared with null-aware equals, and their hashes are
 * combined with XOR.
 */
package Brinotia;

import java.util.Map;

final class ImmutableEntry<K, V> implements Map.Entry<K, V> {
   private final K key;
   private final V value;
   private static final String unsupportedMessage;
   private static final long mask = BitShuffleKey.combine(283192427065673927L, 4312885815283265626L, null).step(161800500899546L);

   static {
      // decodes the message with a rotating XOR key
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;

      int shift;
      do {
         // The shift repeats every seven characters; for example, index 9 gives 9 % 7 = 2, so that
         // character uses shift 60.
         switch(index % 7) {
         case 0:
            shift = 14;
            break;
         case 1:
            shift = 8;
            break;
         case 2:
            shift = 60;
            break;
         case 3:
            shift = 50;
            break;
         case 4:
            shift = 25;
            break;
         case 5:
            shift = 12;
            break;
         default:
            shift = 6;
         }

         // Each character is XORed with its position's shift and then with 25, so running the same
         // step again restores the input.
         chars[index] = (char)(chars[index] ^ shift ^ 25);
         ++index;
      } while(index < length);

      // Interning makes every entry share one canonical message instance.
      unsupportedMessage = (new String(chars)).intern();
   }

   private ImmutableEntry(K key, V value) {
      this.key = key;
      this.value = value;
   }

   @Override
   public K getKey() {
      return this.key;
   }

   @Override
   public V getValue() {
      return this.value;
   }

   @Override
   public V setValue(V value) {
      long flowKey = mask ^ 0x66dad59b5075L;
      throw new UnsupportedOperationException(unsupportedMessage);
   }

   @Override
   public boolean equals(Object other) {
      long flowKey = mask ^ 0x51a6c339f222L;
      Marker[] flow = FlowState.current();
      if (flow == null) {
         // without a flow token only the type is compared
         return other instanceof Map.Entry;
      }

      if (other instanceof Map.Entry) {
         Map.Entry<?, ?> entry = (Map.Entry<?, ?>)other;
         // Null-aware on both sides, so an entry whose key and value are both null equals any
         // other entry whose key and value are null.
         return (this.getKey() == null ? entry.getKey() == null : this.getKey().equals(entry.getKey())) && (this.getValue() == null ? entry.getValue() == null : this.getValue().equals(entry.getValue()));
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      long flowKey = mask ^ 0x174616d7e238L;
      Marker[] flow = FlowState.current();
      // without a flow token null parts are not checked
      int keyHash = flow != null && this.getKey() == null ? 0 : this.getKey().hashCode();
      int valueHash = flow != null && this.getValue() == null ? 0 : this.getValue().hashCode();
      // With a key hash of 6 and a value hash of 3, the result is 6 ^ 3 = 5.
      return keyHash ^ valueHash;
   }

   /**
    * The marker is accepted but not stored; only key and value are kept.
    */
   ImmutableEntry(K key, V value, Marker marker) {
      this(key, value);
   }

   /**
    * Returns its argument unchanged.
    */
   private static UnsupportedOperationException unwrap(UnsupportedOperationException exception) {
      return exception;
   }
}
