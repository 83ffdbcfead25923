/*
 * Wraps DefaultContext so that each override runs under the instance lock. Each method rebuilds
 * the argument array in the same order and delegates to the superclass. reset drops any caller
 * arguments and passes an empty array instead.
 */
package Brinotia;

@Deprecated
public class LongKeyedProxy
extends DefaultContext {
    public LongKeyedProxy(Context context) {
        super(context);
    }

    public LongKeyedProxy() {
    }

    @Override
    public synchronized Object lookup(Object[] args) {
        String name = (String)args[0];
        long key = (Long)args[1];
        return super.lookup(new Object[]{name, key});
    }

    @Override
    public synchronized void store(Object[] args) {
        String name = (String)args[0];
        long key = (Long)args[1];
        Object value = args[2];
        super.store(new Object[]{name, key, value});
    }

    @Override
    public synchronized Object fetch(Object[] args) {
        long key = (Long)args[0];
        String name = (String)args[1];
        return super.fetch(new Object[]{key, name});
    }

    @Override
    public synchronized void reset(Object[] args) {
        super.reset(new Object[0]);
    }
}
