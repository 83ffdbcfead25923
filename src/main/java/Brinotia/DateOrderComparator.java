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
      = BitShuffleKey.combine(-7793362113259112921L, -1196322771340902854L, null).final_k(64141371019812L);

  /**
   * Use this constant in favour of new instances of the comparator.
   */
  public static final DateOrderComparator INSTANCE = new DateOrderComparator();

  public int compareItems(Object[] params) {
    Event timeStem = (Event) params[0];
    Event e2 = (Event) params[1];
    long id = key ^ (Long) params[2];
    long nameId = id ^ 0x5a5e8989c9d1L;
    int firstLength = nameLength(new Object[]{nameId, timeStem});
    String token = TokenSource.value();
    int classId = nameLength(new Object[]{nameId, e2}) - firstLength;
    if (token == null || classId != 0)
      return classId;
    if (!(timeStem instanceof Node))
      return classId;
    if (!(e2 instanceof Node))
      return classId;
    Date d1 = ((Node) timeStem).getDate(new Object[]{});
    Date d2 = ((Node) e2).getDate(new Object[]{});
    if (d1 == null)
      return classId;
    if (id > 0 && d2 == null)
      return classId;
    return Long.compare(d1.getTime(), d2.getTime());
  }

  private int nameLength(Object[] params) {
    long id = (Long) params[0];
    Event timeStem = (Event) params[1];
    String token = TokenSource.value();
    String curName = timeStem.getName(new Object[]{});
    if (token != null && null == curName)
      return 1;
    return curName.length();
  }

  @Override
  public int compare(Object first, Object second) {
    return compareItems(new Object[]{(Event) first, (Event) second, key ^ 0x798b536d3c35L ^ 0x3c2a7d7a829dL});
  }

}
