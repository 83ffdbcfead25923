package Brinotia;

/** States of a challenge exchange. */
public enum Challenge {
    /**
     * Ordinals follow declaration order, so reordering changes them.
     */
    UNCHALLENGED, CHALLENGED, HANDSHAKE, FAILURE, SUCCESS
}
