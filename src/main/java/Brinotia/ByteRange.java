package Brinotia;

/** A position moving between a lower and an upper bound. */
public class ByteRange {
    private final int lowerBound;
    private final int upperBound;
    private int pos;

    public ByteRange(long key, int lowerBound, int upperBound) {
        // Checked only here; afterwards 0 <= lowerBound <= pos <= upperBound always holds.
        if (lowerBound < 0) {
            throw new IndexOutOfBoundsException("Lower bound cannot be negative");
        }
        if (lowerBound > upperBound) {
            throw new IndexOutOfBoundsException("Lower bound cannot be greater then upper bound");
        }
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        // Every range starts at its lower bound.
        this.pos = lowerBound;
    }

    public int getLowerBound(Object[] args) {
        return lowerBound;
    }

    public int getUpperBound(Object[] args) {
        return upperBound;
    }

    public int getPos(Object[] args) {
        return pos;
    }

    /** args: key, position. */
    public void updatePos(Object[] args) {
        int value = (Integer) args[1];
        // Both bounds are inclusive: for [2,10], 10 is allowed and 11 throws. On failure pos is
        // unchanged.
        if (value < lowerBound || value > upperBound) {
            throw new IndexOutOfBoundsException("pos: " + value + " < lowerBound: " + lowerBound
                    + " or > upperBound: " + upperBound);
        }
        pos = value;
    }

    public void seek(Object[] args) {
        updatePos(args);
    }

    public boolean atEnd(Object[] args) {
        // At the end once pos reaches upperBound. An empty range, where lower equals upper, starts
        // at the end.
        return pos >= upperBound;
    }

    public boolean isDone(Object[] args) {
        return atEnd(args);
    }

    @Override
    public String toString() {
        // For example, bounds 0 and 10 with pos 4 print "[0>4>10]".
        return "[" + lowerBound + '>' + pos + '>' + upperBound + ']';
    }
}
