package Brinotia;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Fraction} from the text of a block: "name=value; attr=value; ...".
 */
public class Builder {
    public static final Builder INSTANCE = new Builder();

    /** Arguments: block, range, key. Reads the block from the range's position to its upper bound. */
    public Fraction build(Object[] args) {
        ByteBlock block = (ByteBlock) args[0];
        ByteRange range = (ByteRange) args[1];
        // The whole span from pos to the upper bound is parsed as one element.
        int start = range.getPos(new Object[0]);
        int end = range.getUpperBound(new Object[0]);
        // Takes a fresh char copy of the whole block; start and end must lie inside it, or the
        // String constructor throws.
        String text = new String(block.toChars(new Object[0]), start, end - start);
        // Marks the range consumed up to its upper bound; args[2] is the key.
        range.updatePos(new Object[]{args[2], end});
        // For example, "a=1; Path=/; Secure" gives head a=1 and children Path=/ and Secure, whose
        // value is null. Blank parts are skipped.
        String[] parts = text.split(";");
        Attribute head = pair(parts[0]);
        List children = new ArrayList();
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].trim().isEmpty()) {
                children.add(pair(parts[i]));
            }
        }
        return new Element(head, (Attribute[]) children.toArray(new Attribute[0]));
    }

    private static Attribute pair(String text) {
        // Splits at the first '=', so a value may itself contain '='. Text with no '=' gives a
        // null value.
        int eq = text.indexOf('=');
        return eq < 0 ? new NamedValue(0L, text.trim(), null)
                : new NamedValue(0L, text.substring(0, eq).trim(), text.substring(eq + 1).trim());
    }

    private static final class Element implements Fraction {
        private final Attribute head;
        private final Attribute[] children;

        Element(Attribute head, Attribute[] children) {
            this.head = head;
            this.children = children;
        }

        @Override
        public String getName(Object[] args) {
            return this.head.getName(args);
        }

        @Override
        public String getValue(Object[] args) {
            return this.head.getValue(args);
        }

        @Override
        public String content(Object[] args) {
            return getName(args);
        }

        @Override
        public String detail(Object[] args) {
            return getValue(args);
        }

        public Attribute[] getChildren(Object[] args) {
            // Returns a copy, so callers cannot change this element's children.
            return this.children.clone();
        }

        /** Arguments: name, key. */
        @Override
        public Object lookup(Object[] args) {
            for (Attribute child : this.children) {
                // Names match ignoring case; the first match wins, and null means no match.
                if (child.getName(new Object[0]).equalsIgnoreCase((String) args[0])) {
                    return child;
                }
            }
            return null;
        }
    }
}
