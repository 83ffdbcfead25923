/*
 * Puts a name filter in front of another Resource. matches checks the event's name against a
 * NameMatcher first, and deliverValue and deliverBatch pass their arguments straight to the
 * wrapped resource. The NameMatcher is built lazily from the included and excluded name
 * collections and cached, and each setter clears that cache.
 */
package Brinotia;

import java.util.Collection;

@Deprecated
public class DelegatingFilter implements Resource
{
    private final Resource delegate;
    private Collection<String> includedNames;
    private Collection<String> excludedNames;
    private NameMatcher cachedMatcher;
    
    public DelegatingFilter(final Resource delegate) {
        this.delegate = delegate;
    }
    
    public void setExcludedNames(final Object[] args) {
        this.excludedNames = (Collection<String>)args[0];
        // Clearing the cache makes the next lazyMatch build a matcher from the new excluded names.
        // Without it, an older matcher would keep being reused.
        this.cachedMatcher = null;
    }
    
    public void setIncludedNames(final Object[] args) {
        this.includedNames = (Collection<String>)args[0];
        this.cachedMatcher = null;
    }
    
    @Override
    public boolean matches(final Object[] args) {
        final Event event = (Event)args[0];
        final Label label = (Label)args[1];
        final long key = (long)args[2];
        final int[] flags = FlowFlags.current();
        final boolean matched = this.lazyMatch(new Object[] { event, key ^ 0x4645635A317BL });
        // When FlowFlags.current() is non-null, the raw name-matcher result is returned and the
        // delegate is never asked.
        if (flags != null) {
            return matched;
        }
        // A hit in the name matcher rejects the event without asking the delegate.
        return !matched && this.delegate.matches(new Object[] { event, label, key });
    }
    
    @Override
    public void deliverValue(final Object[] args) throws CacheException {
        final long key = (long)args[0];
        final ExpiryHolder expiryHolder = (ExpiryHolder)args[1];
        final String value = (String)args[2];
        this.delegate.deliverValue(new Object[] { key, expiryHolder, value });
    }
    
    @Override
    public void deliverBatch(final Object[] args) throws CacheException {
        final Event event = (Event)args[0];
        final long key = (long)args[1];
        final Label label = (Label)args[2];
        this.delegate.deliverBatch(new Object[] { event, key, label });
    }
    
    private boolean lazyMatch(final Object[] args) {
        final Event event = (Event)args[0];
        final long key = (long)args[1];
        // The caller's key is mixed with the class seed. One further constant gives the key passed
        // to NameMatcher.matches, and another gives the key used to construct the matcher.
        final long mixed = key ^ DelegatingFilter.seed;
        final long matchKey = mixed ^ 0x47A0A46D7BA6L;
        final int[] flags = FlowFlags.current();
        NameMatcher cachedMatcher;
        // A matcher is built only when none is cached and FlowFlags.current() is null. Otherwise
        // the cached one is reused.
        if ((cachedMatcher = this.cachedMatcher) == null && flags == null) {
            cachedMatcher = new NameMatcher(this.excludedNames, mixed ^ 0x6917001DFE6BL, this.includedNames);
            this.cachedMatcher = cachedMatcher;
        }
        return cachedMatcher.matches(new Object[] { event.getName(new Object[0]), matchKey });
    }
    
    /**
     * Computed once at class load and shared by every instance.
     */
    private static final long seed = KeyDerivation.combine(-5479920092165372740L, 4975528951071523134L, null).step(272158822117678L);
}
