package Brinotia;

@Deprecated
@MutabilityLevel(value = Mutability.SAFE)
public class LegacyStore extends DataStore
{
    private static final long serialVersionUID = 5387834869062660642L;

    @Override
    public synchronized boolean remove(Object[] args) {
        String argStr = (String) args[0];
        return super.remove(new Object[]{argStr, Long.valueOf(((Long) args[1]).longValue() ^ 0)});
    }

    @Override
    public synchronized Context2 put(Object[] args) {
        String argStr = (String) args[0];
        long argId = ((Long) args[1]).longValue();

        Object valueObj = (Object) args[2];
        long argIdMask = argId ^ 0;
        return super.put(new Object[]{argStr, Long.valueOf(argIdMask), valueObj});
    }

    @Override
    public synchronized Object get(Object[] args) {
        long argId0 = ((Long) args[0]).longValue();
        String argStr = (String) args[1];
        return super.get(new Object[]{Long.valueOf(argId0 ^ 0), argStr});
    }

    @Override
    public synchronized boolean containsKey(Object[] args) {
        String argStr = (String) args[0];
        long argId = ((Long) args[1]).longValue();
        return super.containsKey(new Object[]{argStr, Long.valueOf(argId ^ 0)});
    }

    @Override
    public synchronized boolean hasEntry(Object[] args) {
        int argX = ((Integer) args[0]).intValue();
        int argY = ((Integer) args[1]).intValue();
        String argStr = (String) args[2];
        int argZ = ((Integer) args[3]).intValue();

        long argsPacked = ((long) argX << 48) | (((long) argY << 32) >>> 16) | ((((long) argZ << 48) >>> 48) & 65535);
        long paddedPackedArgs = argsPacked ^ 0;

        int unpackedX = (int) (paddedPackedArgs >>> 48);
        int unpackedY = (int) ((paddedPackedArgs << 16) >>> 32);
        int unpackedZ = (int) (((paddedPackedArgs << 48) >>> 48) & 65535);

        return super.hasEntry(new Object[]{Integer.valueOf((int) ((char) unpackedX)), Integer.valueOf(unpackedY), argStr, Integer.valueOf((int) ((short) unpackedZ))});
    }

    @Override
    public synchronized void putAllKeys(Object[] args) {
        String[] argArr = (String[]) args[0];
        Object valueObj = (Object) args[1];
        long argId = ((Long) args[2]).longValue();
        super.putAllKeys(new Object[]{argArr, valueObj, Long.valueOf(argId ^ 0)});
    }

    @Override
    public synchronized void clear(Object[] args) {
        super.clear(new Object[0]);
    }

    @Override
    public synchronized Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
