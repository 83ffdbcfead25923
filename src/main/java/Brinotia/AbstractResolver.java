package Brinotia;

import java.util.Collections;
import java.util.List;

/**
 * Base of the resolvers: a {@link Catalog} made of the rules it is given. A catalog's size is its
 * count and its selection is its query; what a resolver does not give, it refuses.
 */
public abstract class AbstractResolver implements Catalog {
    private final Object[] rules;

    protected AbstractResolver(long key, Object... rules) {
        // Cloned so later changes to the caller's array do not alter the rules. A null array gives
        // no rules.
        this.rules = rules != null ? rules.clone() : new Object[0];
    }

    protected AbstractResolver() {
        // Made with no rules.
        this(0L);
    }

    /** The rules the resolver was made with. */
    protected List<Object> getRules(Object[] args) {
        // Read-only view: add, remove and set all throw.
        return Collections.unmodifiableList(java.util.Arrays.asList(rules));
    }

    @Override
    public int size(Object[] args) {
        // Delegates to count, which throws unless a subclass overrides it.
        return count(args);
    }

    @Override
    public List select(Object[] args) throws CacheException {
        // Delegates to queryList, which throws unless a subclass overrides it.
        return queryList(args);
    }

    /** Nothing is kept for an attached event. */
    @Override
    public void attach(Object[] args) throws CacheException {
    }

    /**
     * Each member that throws here stays refused until a subclass overrides it.
     */
    public int count(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** args: key, item, label. */
    public List queryList(Object[] args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    /** args: event, label, key. */
    public boolean matches(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** args: list, key. */
    public List filterList(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** args: key. */
    public Item lookup(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public List parseCookies(Object[] args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    public List formatCookies(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public int getVersion(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public Item getOrigin(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public SourceItem getDefaultSource(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public int getFlags(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public List serialize(Object[] args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    public List serializeAttributes(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public List resolveItems(Object[] args) throws ResolveException {
        throw new UnsupportedOperationException();
    }

    /** args: parts, key, label. */
    protected List resolveParts(Object[] args) throws ResolveException {
        throw new UnsupportedOperationException();
    }

    public void checkSpec(Object[] args) throws ResolveException {
        throw new UnsupportedOperationException();
    }

    public List orderItems(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public int getRevision(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public Item lookupTarget(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** args: fractions, key, label. The cookies made of the fractions. */
    protected List parseFractions(Object[] args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    /** args: fractions, key, label. Same as parseFractions. */
    protected List buildResult(Object[] args) throws CacheException {
        // Gives exactly what parseFractions gives, so overriding parseFractions covers both names.
        return parseFractions(args);
    }

    /** args: label, key. The default path for the label. */
    protected String encodeValue(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** args: label. The default domain for the label. */
    protected String encodeFor(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** args: attribute name. The handler of that attribute, or null. */
    protected Handler2 findHandler(Object[] args) {
        // Null means the attribute has no handler; at this level no attribute has one.
        return null;
    }
}
