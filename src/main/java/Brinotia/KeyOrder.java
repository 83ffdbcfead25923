package Brinotia;

import java.util.Comparator;

/**
 * Orders text builders by their text.
 */
final class KeyOrder implements Comparator<TextBuilder> {
    @Override
    public int compare(TextBuilder first, TextBuilder second) {
        return first.getSequence(new Object[0]).toString().compareTo(second.getSequence(new Object[0]).toString());
    }
}
