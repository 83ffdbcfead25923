package Brinotia;

import org.apache.commons.codec.language.bm.NameType;
import org.apache.commons.codec.language.bm.PhoneticEngine;
import org.apache.commons.codec.language.bm.RuleType;

/**
 * The settings a {@link DefaultDecryptor} decodes with: category, precision, exactness and depth.
 * Decoding hands on to the phonetic engine of commons-codec built from them.
 */
public final class Snapshot {
    private final long key;
    private final Category category;
    private final Precision precision;
    private final boolean exact;
    private final PhoneticEngine engine;

    /** Keeps the engine's default depth. */
    public Snapshot(long key, Category category, Precision precision, boolean exact) {
        // The engine types are looked up by constant name, so Category and Precision must share
        // names with NameType and RuleType, or valueOf throws IllegalArgumentException.
        this(key, category, precision, exact, new PhoneticEngine(NameType.valueOf(category.name()),
                RuleType.valueOf(precision.name()), exact));
    }

    /**
     * Category and key trade places compared with the four-argument form; depth goes to the
     * engine.
     */
    public Snapshot(Category category, long key, Precision precision, boolean exact, int depth) {
        this(key, category, precision, exact, new PhoneticEngine(NameType.valueOf(category.name()),
                RuleType.valueOf(precision.name()), exact, depth));
    }

    private Snapshot(long key, Category category, Precision precision, boolean exact, PhoneticEngine engine) {
        this.key = key;
        this.category = category;
        this.precision = precision;
        this.exact = exact;
        this.engine = engine;
    }

    public Category getCategory(Object[] args) {
        return category;
    }

    public Precision getPrecision(Object[] args) {
        return precision;
    }

    public boolean isExact(Object[] args) {
        return exact;
    }

    public int getDepth(Object[] args) {
        // Read back from the engine, so it reports the default depth when none was given.
        return engine.getMaxPhonemes();
    }

    /** args: key, text. Gives the engine's encoding of the text. */
    public String evaluate(Object[] args) {
        // The text is in args[1]; args[0] holds the key.
        return engine.encode((String) args[1]);
    }
}
