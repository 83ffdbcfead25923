package Brinotia;

/** What a session's streams are opened in. */
public class SessionContext {
}
