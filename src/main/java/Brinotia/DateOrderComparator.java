/*
 * Orders events by descending name length. When a token is available, it breaks ties between two
 * nodes by ascending date. compare packs both events and a constant into an argument array for
 * compareItems, which measures each name through nameLength and reads node dates only on a tie.
 */
package Brinotia;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders events by the length of their names and, for two nodes of equal
 * name length, by their dates.
 */
@MutabilityHint(value = Mutability.IMMUTABLE)
public class DateOrderComparator implements Comparator {

  private static final long key
      = BitShuffleKey.combine(-7793362113259112921L, -1196322771340902854L, null).finalKey(64141371019812L);

  /**
   * Use this constant in favour of new instances of the comparator.
   */
  public static final DateOrderComparator INSTANCE = new DateOrderComparator();

  public int compareItems(Object[] args) {
    Event first = (Event) args[0];
    Event second = (Event) args[1];
    // Through compare, key cancels out, so mixed is the XOR of two 48-bit constants and is
    // therefore positive.
    long mixed = key ^ (Long) args[2];
    long nameKey = mixed ^ 0x5a5e8989c9d1L;
    int firstLength = nameLength(new Object[]{nameKey, first});
    String token = TokenSource.value();
    // Second minus first: names of length 2 and 4 give 2, which places the first event after the
    // second.
    int lengthDiff = nameLength(new Object[]{nameKey, second}) - firstLength;
    if (token == null || lengthDiff != 0)
      return lengthDiff;
    if (!(first instanceof Node))
      return lengthDiff;
    if (!(second instanceof Node))
      return lengthDiff;
    Date d1 = ((Node) first).getDate(new Object[]{});
    Date d2 = ((Node) second).getDate(new Object[]{});
    if (d1 == null)
      return lengthDiff;
    // Since mixed is positive when reached through compare, a missing second date counts as a tie.
    if (mixed > 0 && d2 == null)
      return lengthDiff;
    return Long.compare(d1.getTime(), d2.getTime());
  }

  private int nameLength(Object[] args) {
    long nameKey = (Long) args[0];
    Event event = (Event) args[1];
    String token = TokenSource.value();
    String curName = event.getName(new Object[]{});
    if (token != null && null == curName)
      return 1;
    return curName.length();
  }

  @Override
  public int compare(Object first, Object second) {
    return compareItems(new Object[]{(Event) first, (Event) second, key ^ 0x798b536d3c35L ^ 0x3c2a7d7a829dL});
  }

}
