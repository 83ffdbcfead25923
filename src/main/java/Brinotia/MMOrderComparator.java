package Brinotia;

import java.util.Comparator;

/**
 * Comparator for prefix matchers.
 * Orders prefix matchers by their prefix length, larger values first.
 */
final class MMOrderComparator implements Comparator
{
    public int compareByValue(Object[] args)
    {
        PrefixMatcher pm1 = (PrefixMatcher) args[0];
        PrefixMatcher pm2 = (PrefixMatcher) args[1];
        return pm2.prefixLength(new Object[0x0]) - pm1.prefixLength(new Object[0x0]);
    }

    @Override
    public final int compare(Object obj1, Object obj2)
    {
        final PrefixMatcher pm1 = (PrefixMatcher) obj1;
        final PrefixMatcher pm2 = (PrefixMatcher) obj2;
        return compareByValue(new Object[]{pm1, pm2});
    }
}
