package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathComparator2Test {
    private static FileEntry path(String p) {
        return new FileEntry() {
            public String getName(Object[] args) {
                return null;
            }

            public String getPath(Object[] args) {
                return p;
            }

            public String getCategory(Object[] args) {
                return null;
            }
        };
    }

    @Test
    public void morePreciseSubpathComesFirst() {
        PathComparator2 comparator = PathComparator2.INSTANCE;
        // A path nested under another sorts before it, and a trailing slash makes no difference.
        assertEquals(-1, comparator.compare(path("/a/b"), path("/a")));
        assertEquals(1, comparator.compare(path("/a"), path("/a/b/")));
        assertEquals(0, comparator.compare(path("/a/"), path("/a")));
        // Paths that are not nested compare as equal. That covers siblings, and "/ab" against
        // "/a", which share letters but not a segment.
        assertEquals(0, comparator.compare(path("/a"), path("/b")));
        assertEquals(0, comparator.compare(path("/ab"), path("/a")));
        // A null path sorts after a real one.
        assertEquals(1, comparator.compare(path(null), path("/x")));
    }
}
