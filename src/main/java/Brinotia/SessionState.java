package Brinotia;

/** Per-session state, put into a locator that has none yet. */
public class SessionState {
}
