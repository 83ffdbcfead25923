/*
 * Orders FileEntry objects by path prefix through a shared immutable INSTANCE. compare derives a
 * key from KEY and calls compareEntries, which normalizes both paths with getPathWithSlash before
 * testing equality and prefixes. The sign of the derived keys and whether
 * EnvironmentInfo.getSeparator() returns null select which branch decides the result.
 */
package Brinotia;

import java.io.Serializable;
import java.util.Comparator;

@MutabilityHint(value = Mutability.IMMUTABLE)
public class PathComparator2
        implements Serializable, Comparator {

    public static final PathComparator2 INSTANCE;
    private static final long serialVersionUID = 7523645369616405818L;
    private static final long KEY = KeyDerivation.combine(-6400634409792932596L, -2454887380007111790L, null).step(279604698489346L);

    static {
        INSTANCE = new PathComparator2();
    }

    // Returns the entry's path with a trailing slash
    private String getPathWithSlash(final Object[] args) {
        final FileEntry entry = (FileEntry) args[0];
        final long key = ((long) args[1]) ^ KEY;
        final String delimiter = EnvironmentInfo.getSeparator();
        String path = entry.getPath(new Object[0]);
        // With a separator present, a null path becomes "/".
        if (delimiter != null) {
            path = path == null ? "/" : path;
        }
        final String suffix;
        // A positive key always checks for "/"; otherwise the separator is checked, yet '/' is
        // what gets appended.
        if (key > 0) {
            if (delimiter == null) {
                return path;
            }
            suffix = "/";
        } else {
            suffix = delimiter;
        }
        if (!path.endsWith(suffix)) {
            path = path + '/';
        }
        return path;
    }

    public int compareEntries(final Object[] args) {
        final long key = ((long) args[0]) ^ KEY;
        final long pathKey = key ^ 0x6DB6851D59C1L;
        final FileEntry fileEntry1 = (FileEntry) args[1];
        final FileEntry fileEntry2 = (FileEntry) args[2];
        final String delimiter = EnvironmentInfo.getSeparator();
        // The trailing slash keeps sibling names apart: "/ab/" does not start with "/a/", though
        // "/ab" starts with "/a".
        final String path1 = getPathWithSlash(new Object[] {fileEntry1, pathKey});
        final String path2 = getPathWithSlash(new Object[] {fileEntry2, pathKey});
        // Without a separator the result only flags equality: 1 for equal paths, 0 otherwise.
        if (delimiter == null) {
            return path1.equals(path2) ? 1 : 0;
        }
        if (path1.equals(path2)) {
            return 0;
        }
        if (key <= 0) {
            return path1.startsWith(path2) ? 1 : 0;
        }
        // A deeper path sorts first: "/a/b/" against "/a/" gives -1, and unrelated paths give 0.
        if (path1.startsWith(path2)) {
            return -1;
        }
        return path2.startsWith(path1) ? 1 : 0;
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        final long compareKey = KEY ^ 0x219DE442C8EDL ^ 0x7501FA75BF06L;
        final FileEntry fileEntry1 = (FileEntry) o1;
        final FileEntry fileEntry2 = (FileEntry) o2;
        return compareEntries(new Object[] {compareKey, fileEntry1, fileEntry2});
    }

}
