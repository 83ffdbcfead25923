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
    
    public void setExcludedNames(final Object[] array) {
        this.excludedNames = (Collection<String>)array[0];
        this.cachedMatcher = null;
    }
    
    public void setIncludedNames(final Object[] array) {
        this.includedNames = (Collection<String>)array[0];
        this.cachedMatcher = null;
    }
    
    @Override
    public boolean matches(final Object[] array) {
        final Event event = (Event)array[0];
        final Label label = (Label)array[1];
        final long n = (long)array[2];
        final int[] flags = FlowFlags.current();
        final boolean matched = this.lazyMatch(new Object[] { event, n ^ 0x4645635A317BL });
        if (flags != null) {
            return matched;
        }
        // A hit in the name matcher rejects the event without asking the delegate.
        return !matched && this.delegate.matches(new Object[] { event, label, n ^ 0x35AE68366B05L ^ 0x35AE68366B05L });
    }
    
    @Override
    public void deliverValue(final Object[] array) throws CacheException {
        final long n = (long)array[0];
        final ExpiryHolder expiryHolder = (ExpiryHolder)array[1];
        final String s = (String)array[2];
        this.delegate.deliverValue(new Object[] { n ^ 0x35AE68366B05L ^ 0x35AE68366B05L, expiryHolder, s });
    }
    
    @Override
    public void deliverBatch(final Object[] array) throws CacheException {
        final Event event = (Event)array[0];
        final long n = (long)array[1];
        final Label label = (Label)array[2];
        this.delegate.deliverBatch(new Object[] { event, n ^ 0x35AE68366B05L ^ 0x35AE68366B05L, label });
    }
    
    private boolean lazyMatch(final Object[] array) {
        final Event event = (Event)array[0];
        final long n = (long)array[1];
        final long n2 = n ^ DelegatingFilter.serialSeed;
        final long n3 = n2 ^ 0x47A0A46D7BA6L;
        final int[] flags = FlowFlags.current();
        NameMatcher cachedMatcher;
        if ((cachedMatcher = this.cachedMatcher) == null && flags == null) {
            cachedMatcher = new NameMatcher(this.excludedNames, n2 ^ 0x6917001DFE6BL, this.includedNames);
            this.cachedMatcher = cachedMatcher;
        }
        return cachedMatcher.matches(new Object[] { event.getName(new Object[0]), n3 });
    }
    
    private static final long serialSeed = KeyDerivation.combine(-5479920092165372740L, 4975528951071523134L, null).step(272158822117678L);
}
