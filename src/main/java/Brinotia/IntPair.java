package Brinotia;

/** An immutable pair of ints: a start and an end. */
public final class IntPair {
    private final int start;
    private final int end;

    public IntPair(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntPair && ((IntPair) o).start == start && ((IntPair) o).end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
