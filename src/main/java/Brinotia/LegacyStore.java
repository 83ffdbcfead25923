/*
 * Makes each DataStore operation it overrides synchronized on the instance, so those calls run one
 * at a time, and forwards each one to the superclass. Most rebuild the argument array with the
 * same values in the same order.
 */
package Brinotia;

@Deprecated
@MutabilityLevel(value = Mutability.SAFE)
public class LegacyStore extends DataStore
{
    private static final long serialVersionUID = 5387834869062660642L;

    @Override
    public synchronized boolean remove(Object[] args) {
        String key = (String) args[0];
        return super.remove(new Object[]{key, Long.valueOf(((Long) args[1]).longValue())});
    }

    @Override
    public synchronized Context2 put(Object[] args) {
        String key = (String) args[0];
        long callerKey = ((Long) args[1]).longValue();

        Object value = args[2];
        return super.put(new Object[]{key, Long.valueOf(callerKey), value});
    }

    @Override
    public synchronized Object get(Object[] args) {
        long callerKey = ((Long) args[0]).longValue();
        String key = (String) args[1];
        return super.get(new Object[]{Long.valueOf(callerKey), key});
    }

    @Override
    public synchronized boolean containsKey(Object[] args) {
        String key = (String) args[0];
        long callerKey = ((Long) args[1]).longValue();
        return super.containsKey(new Object[]{key, Long.valueOf(callerKey)});
    }

    @Override
    public synchronized boolean hasEntry(Object[] args) {
        int argX = ((Integer) args[0]).intValue();
        int argY = ((Integer) args[1]).intValue();
        String key = (String) args[2];
        int argZ = ((Integer) args[3]).intValue();

        // X goes into bits 48 to 63, Y into bits 16 to 47, and the low 16 bits of Z into bits 0 to
        // 15, so the fields never overlap.
        long packed = ((long) argX << 48) | (((long) argY << 32) >>> 16) | ((((long) argZ << 48) >>> 48) & 65535);

        int unpackedX = (int) (packed >>> 48);
        int unpackedY = (int) ((packed << 16) >>> 32);
        int unpackedZ = (int) (((packed << 48) >>> 48) & 65535);

        // After unpacking, X arrives as its low 16 bits read unsigned and Z as its low 16 bits
        // sign-extended, while Y is unchanged; for X=70000 and Z=40000 the superclass sees 4464
        // and -25536.
        return super.hasEntry(new Object[]{Integer.valueOf((int) ((char) unpackedX)), Integer.valueOf(unpackedY), key, Integer.valueOf((int) ((short) unpackedZ))});
    }

    @Override
    public synchronized void putAllKeys(Object[] args) {
        String[] keys = (String[]) args[0];
        Object value = args[1];
        long callerKey = ((Long) args[2]).longValue();
        super.putAllKeys(new Object[]{keys, value, Long.valueOf(callerKey)});
    }

    @Override
    public synchronized void clear(Object[] args) {
        // Any arguments passed in are dropped, and the superclass receives an empty array.
        super.clear(new Object[0]);
    }

    @Override
    public synchronized Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
