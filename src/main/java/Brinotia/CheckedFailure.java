package Brinotia;

import java.io.IOException;

/**
 * An IOException, so it passes through any method that declares IOException.
 */
public class CheckedFailure extends IOException {
    public CheckedFailure(String message) {
        super(message);
    }
}
