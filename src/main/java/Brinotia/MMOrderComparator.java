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
        return pm2.prefixLength(new Object[0]) - pm1.prefixLength(new Object[0]);
    }

    @Override
    public final int compare(Object first, Object second)
    {
        final PrefixMatcher pm1 = (PrefixMatcher) first;
        final PrefixMatcher pm2 = (PrefixMatcher) second;
        return compareByValue(new Object[]{pm1, pm2});
    }
}
