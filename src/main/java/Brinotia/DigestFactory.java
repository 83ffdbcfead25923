package Brinotia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives the message digest the keyed digests run over: MD5.
 */
final class DigestFactory {
    private DigestFactory() {
    }

    /** args[0]: key. */
    static MessageDigest createDigest(Object[] args) {
        try {
            // Each call returns a new instance, since a MessageDigest holds state. Every Java
            // platform must support MD5, so the catch is not expected to run.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
