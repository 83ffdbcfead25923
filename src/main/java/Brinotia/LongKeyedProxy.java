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
    public synchronized Object lookup(Object[] objectArray) {
        String string = (String)objectArray[0];
        long l = (Long)objectArray[1];
        return super.lookup(new Object[]{string, l ^ 0L});
    }

    @Override
    public synchronized void store(Object[] objectArray) {
        String string = (String)objectArray[0];
        long l = (Long)objectArray[1];
        Object object = (Object)objectArray[2];
        super.store(new Object[]{string, l ^ 0L, object});
    }

    @Override
    public synchronized Object fetch(Object[] objectArray) {
        long l = (Long)objectArray[0];
        String string = (String)objectArray[1];
        return super.fetch(new Object[]{l ^ 0L, string});
    }

    @Override
    public synchronized void reset(Object[] objectArray) {
        super.reset(new Object[0]);
    }
}
