package Brinotia;

import java.util.Collection;

/** Something that has members. */
public interface MemberSource {
    /**
     * Returns a raw Collection, so the compiler checks no element type.
     */
    Collection getMembers(Object[] args);
}
