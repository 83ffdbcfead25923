package Brinotia;

import java.util.Comparator;

/**
 * Orders events (cookies) by path: a path that lies under another comes first; paths where
 * neither lies under the other are equal.
 */
class PathOrderComparator implements Comparator<Object> {
    static final PathOrderComparator INSTANCE = new PathOrderComparator();

    @Override
    public int compare(Object firstEvent, Object secondEvent) {
        String first = pathOf((Event) firstEvent);
        String second = pathOf((Event) secondEvent);
        if (first.equals(second)) {
            return 0;
        }
        // Deeper paths sort first, so "/a/b/" comes before "/a/".
        if (first.startsWith(second)) {
            return -1;
        }
        // Unrelated paths compare equal, so only a stable sort keeps their input order.
        return second.startsWith(first) ? 1 : 0;
    }

    /** The path with a trailing slash; "/" when there is none. */
    private static String pathOf(Event event) {
        String path = event.getScope(new Object[0]);
        if (path == null) {
            return "/";
        }
        // The added '/' keeps "/ab" from counting as lying under "/a".
        return path.endsWith("/") ? path : path + '/';
    }
}
