package Brinotia;

import java.util.List;

/**
 * The rules of one section of a rule list, and the rules marked as exceptions.
 */
public class Rule2 {
    private final Section section;
    private final List rules;
    private final List exceptions;

    /**
     * The lists are stored as given, so later changes to them show in this object.
     */
    public Rule2(Section section, List rules, long key, List exceptions) {
        this.section = section;
        this.rules = rules;
        this.exceptions = exceptions;
    }
}
