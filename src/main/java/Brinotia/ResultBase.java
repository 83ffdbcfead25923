package Brinotia;

/** Base of the search results; holds the text comparison its matchers share. */
public abstract class ResultBase {
    protected final String workspaceName;
    protected final String documentName;
    protected final String documentURL;
    protected final ExecutionContext executionContext;

    /** A result found in a document of a workspace. */
    protected ResultBase(String workspaceName, String documentName, String documentURL, ExecutionContext executionContext, long key) {
        this.workspaceName = workspaceName;
        this.documentName = documentName;
        this.documentURL = documentURL;
        this.executionContext = executionContext;
    }

    /** Tells whether the text holds exactly the chars of content. */
    static boolean contentEquals(CharSequence text, String content) {
        // Compares char by char, so any CharSequence type can equal the String; a null content or
        // text throws NullPointerException.
        return content.contentEquals(text);
    }
}
