/*
 * Keeps an insertion-ordered set of TextBuilder states, starting from one empty builder tied to a
 * Guard. appendToAll extends the states in place, combineWith replaces them with pairings of each
 * state with the context's candidates whose derived guard is non-empty, capped at a limit, and
 * join renders them as one string. Guard.isOpen() is read once per call, and when true each
 * operation stops early.
 */
package Brinotia;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final class StateChainSet {

    /**
     * Each id argument is XORed with this key before its sign is tested, so branches follow the
     * sign of the XORed value, not of the argument.
     */
    private static final long mask =  BitShuffleKey.combine(-7103986143813573359L, 7304713476561571666L, null).step(232785384142398L);

    /**
     * args[0] must be the Guard; the seed builder's text is empty.
     */
    public static StateChainSet create(Object[] args) {
        Guard controller = (Guard)args[0];
        return new StateChainSet(new TextBuilder("", controller));
    }

    private final Set<TextBuilder> states;

    private StateChainSet(TextBuilder seed) {
        this.states = new LinkedHashSet<>();
        states.add(seed);
    }

    /**
     * Adopts the given set as the live state without copying it.
     */
    private StateChainSet(Set<TextBuilder> set) {
        this.states = set;
    }

    /**
     * Appends args[1] to each state in insertion order; with the guard open, only the first state
     * is changed.
     */
    public void appendToAll(Object[] args) {
        long id = (Long) (args[0]);
        CharSequence inputSequence = (CharSequence)args[1];
       id = id ^ mask;
        boolean guardOpen = Guard.isOpen();
        for (TextBuilder state : states) {
            state.append(new Object[]{inputSequence});
            if (guardOpen) {
                break;
            }
        }
    }

    

    /**
     * Expects the candidate context, a seed id and the cap. With a non-positive XORed seed nothing
     * is added, so states ends up empty unless a return fires first.
     */
    public void combineWith(Object[] args) {
        ExecutionContext context = (ExecutionContext)args[0];
        long seedId = (Long) (args[1]);
        int limit = (Integer) (args[2]);
        seedId = seedId ^ mask;
        long subSeed = seedId ^ 0x3ec219aa85a0L;
        boolean guardOpen = Guard.isOpen();
        // limit caps the result size as well as sizing the set, and a negative limit throws
        // IllegalArgumentException.
        Set<TextBuilder> nextStates = new LinkedHashSet<>(limit);
        Iterator stateIterator = states.iterator();
        outer:
        while (stateIterator.hasNext()) {
            TextBuilder baseState = (TextBuilder) stateIterator.next();
            if (guardOpen) return;
            for (TextBuilder candidate : (Iterable<TextBuilder>) context.getCandidates(new Object[]{})) {
                Guard controller = baseState.getOwner(new Object[]{});
                Guard candidateController = candidate.getOwner(new Object[]{});
                Guard combined = controller.derive(new Object[]{subSeed, candidateController});
                // combinations whose derived guard is empty are dropped
                if (!combined.isEmpty(new Object[]{})) {
                    TextBuilder newState = new TextBuilder(baseState, candidate, combined);
                    int size = nextStates.size();
                    // With limit 0, every pairing reaches the continue, so the loops finish and
                    // states becomes empty.
                    if (seedId > 0 && !guardOpen) {
                        if (size >= limit) {
                            continue;
                        }
                        nextStates.add(newState);
                        size = nextStates.size();
                    }
                    // stop once the result holds limit states
                    if (size >= limit) {
                        // Returning here leaves states unchanged; break outer installs the new set
                        // instead.
                        if (seedId < 0) {
                            return;
                        }
                        break outer;
                    }
                }
            }
        }
        states.clear();
        states.addAll(nextStates);
    }

    /**
     * Returns the live set, so a caller's changes alter this object's states.
     */
    public Set getStates(Object[] args) {
        return states;
    }

    /**
     * States "ab" then "c" give "ab|c" when the XORed seqId is positive, "abc" otherwise, and ""
     * when the guard is open.
     */
    public String join(Object[] args) {
        long seqId = (Long) (args[0]);
        seqId = seqId ^ mask;
        StringBuilder seqBuilder = new StringBuilder();
        boolean guardOpen = Guard.isOpen();
        Iterator stateIterator = states.iterator();
        while (stateIterator.hasNext()) {
            TextBuilder state = (TextBuilder) stateIterator.next();
            if (guardOpen) return seqBuilder.toString();
            if (seqId > 0 && seqBuilder.length() > 0) {
                seqBuilder.append("|");
            }
            seqBuilder.append(state.getSequence(new Object[]{}));
        }
        return seqBuilder.toString();
    }

    

}
