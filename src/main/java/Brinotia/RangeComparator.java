/*
 * Compares two Connection objects and returns an int code, choosing between an address comparison
 * and a segment-by-segment comparison based on their segment counts. compare reads two connections
 * and a long key from an argument array and logs the call. It then gives each helper its own
 * value, the key XORed with a constant. The helpers mix the class-wide seed into that value, and
 * its sign, together with ConnectionResult switches, selects which checks run. The static
 * initializer must finish first, because it fills the logged tag from the seed.
 */
package Brinotia;

import java.net.InetAddress;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Immutable(value = Mutability.IMMUTABLE)
public class RangeComparator implements Evaluator {
    /**
     * Computed once at class load and XORed into the key material of probe, compareAddresses,
     * compareRange and the static initializer.
     */
    private static final long seed = KeyDerivation.combine(-9115351549587364266L, -4952360268270536834L, null).step(207966198918755L);
    /**
     * Assigned once in the static initializer and included in every log record compare writes.
     */
    private static final String tag;

    @Override
    public int compare(Object[] args) {
        // args must be [first connection, second connection, Long key]; a wrong type fails with
        // ClassCastException before anything is logged.
        Connection a = (Connection)args[0], b = (Connection)args[1];
        long ha = ((Long)args[2]).longValue();
        // Each derived value feeds one kind of call: epsilon the log record, beta the segment
        // counts, alpha probe, gamma compareRange and delta compareAddresses.
        long epsilon = ha ^ 0x7AA1FF75FC94L;
        long gamma = ha ^ 0x763FC643C71L;
        long beta = ha ^ 0x170D70A1A9B9L;
        long alpha = ha ^ 0x7D18A304E19CL;
        long delta = ha ^ 0x1A3868C752DCL;
        // In short-circuit mode no comparison runs, and the result comes from the key's sign or
        // the first connection's segment count alone.
        int flag = ConnectionResult.isShortCircuit() ? 1 : 0;
        Object[] objectArray = new Object[3];
        objectArray[2] = tag;
        objectArray[1] = a;
        objectArray[0] = epsilon;
        // Logging happens before any branch, so the call is recorded even if a later query throws.
        Logger.log(objectArray);
        int n;
        try {
            if (flag != 0) {
                if (ha <= 0L) return flag;
                return a.segmentCount(new Object[]{beta});
            }
            // A missing second connection, or one with no segments, sends only the first to probe;
            // a non-positive key discards that result and returns 0.
            if (b == null || b.segmentCount(new Object[]{beta}) < 1) {
                Object[] objectArray2 = new Object[2];
                objectArray2[1] = a;
                objectArray2[0] = alpha;
                n = this.probe(objectArray2);
                if (ha <= 0L) return flag;
                return n;
            }
            // Both sides have at least one segment here. For example, counts 3 and 2 go to
            // compareRange, while 1 and 5 go to compareAddresses.
            if (a.segmentCount(new Object[]{beta}) > 1) {
                Object[] objectArray3 = new Object[3];
                objectArray3[2] = b;
                objectArray3[1] = gamma;
                objectArray3[0] = a;
                n = this.compareRange(objectArray3);
                if (ha < 0L) return flag;
                return n;
            }
            Object[] objectArray4 = new Object[3];
            objectArray4[2] = b;
            objectArray4[1] = delta;
            objectArray4[0] = a;
            n = this.compareAddresses(objectArray4);
            return n;
        }
        catch (RuntimeException e1) {
            RuntimeException e2;
            try {
                // unwrap returns its argument unchanged, so the original RuntimeException
                // propagates with its type and stack trace intact.
                throw RangeComparator.unwrap(e1);
            }
            catch (RuntimeException e3) {
                e2 = e3;
                throw RangeComparator.unwrap(e2);
            }
        }
    }

    protected int probe(Object[] args) {
        long n = ((Long)args[0]).longValue();
        Connection a = (Connection)args[1];
        long ha = seed ^ n ^ 0x20E50086110DL;
        boolean bl = ConnectionResult.isCapped();
        try {
            int t = a.segmentCount(new Object[]{ha});
            // caps the count to 1 or 2
            if (bl) {
                // With capping on, a count of 0 becomes 1 and 7 becomes 2; with capping off the
                // raw count is returned.
                t = t > 1 ? 2 : 1;
            }
            return t;
        }
        catch (RuntimeException e1) {
            RuntimeException e2;
            try {
                throw RangeComparator.unwrap(e1);
            }
            catch (RuntimeException e3) {
                e2 = e3;
                throw RangeComparator.unwrap(e2);
            }
        }
    }

    protected int compareAddresses(Object[] o) {
        Connection a = (Connection)o[0];
        long n = ((Long)o[1]).longValue();
        Connection b = (Connection)o[2];
        // The sign of ha decides whether the enabled-state and null-address checks run; with flag
        // off and ha positive, all checks apply in order.
        long ha = seed ^ n;
        long gamma = ha ^ 0x47C5CB45A24DL;
        int flag = ConnectionResult.isShortCircuit() ? 1 : 0;
        try {
            // In normal mode the second connection must have at most one segment and the same name
            // as the first, otherwise the result is -1.
            int current = b.segmentCount(new Object[]{gamma});
            if (flag == 0) {
                if (current > 1) return -1;
                current = a.name(new Object[0]).equals(b.name(new Object[0])) ? 1 : 0;
            }
            int other = flag;
            if (ha > 0L) {
                if (flag == 0) {
                    if (current == 0) return -1;
                    // Both enabled states are reduced to 0 or 1 and must match; when ha is not
                    // positive, other stays at flag.
                    current = a.isEnabled(new Object[0]) ? 1 : 0;
                }
                other = b.isEnabled(new Object[0]) ? 1 : 0;
            }
            if (current != other) return -1;
            InetAddress address = a.address(new Object[0]);
            if (ha > 0L && flag == 0) {
                // A null address on the first connection ends the comparison as a match before
                // address.equals could be called on it.
                if (address == null) return 0;
                address = a.address(new Object[0]);
            }
            int same = address.equals(b.address(new Object[0])) ? 1 : 0;
            if (flag != 0) return same;
            return same != 0 ? 0 : -1;
        }
        catch (RuntimeException e1) {
            RuntimeException e2;
            try {
                throw RangeComparator.unwrap(e1);
            }
            catch (RuntimeException e3) {
                e2 = e3;
                throw RangeComparator.unwrap(e2);
            }
        }
    }

    // Returns 0 on a match, -1 on a mismatch, or 3, 4 or 5 when the first side has something the second lacks.
    protected int compareRange(Object[] o) {
        Connection a = (Connection)o[0];
        long n = ((Long)o[1]).longValue();
        Connection b = (Connection)o[2];
        long ha = seed ^ n;
        long alpha = ha ^ 0x651E48B00B33L;
        long zeta = ha ^ 0x629121DDA570L;
        long epsilon = ha ^ 0x5A9E5FE6CCE0L;
        long delta = ha ^ 0x5596DBB2F4D7L;
        int flag = ConnectionResult.isShortCircuit() ? 1 : 0;
        try {
            int count = b.segmentCount(new Object[]{epsilon});
            if (flag == 0) {
                // The second side needs at least two segments and the same name, and the first
                // must have at least as many segments, or the result is -1.
                if (count <= 1) return -1;
                if (!a.name(new Object[0]).equals(b.name(new Object[0]))) return -1;
                count = a.segmentCount(new Object[]{epsilon});
            }
            int ca = count;
            int cb = b.segmentCount(new Object[]{epsilon});
            int start = ca;
            if (ha < 0L || flag == 0) {
                if (ca < (ha >= 0L ? cb : flag)) return -1;
                start = 0;
            }
            // Compares endpoints 0 through cb-2 pairwise and returns -1 on the first difference;
            // with cb = 3, endpoints 0 and 1 are checked, then equals takes ca.
            int i = start;
            int equals;
            while (true) {
                if (i < cb - 1 || ha < 0L) {
                    equals = a.endpoint(new Object[]{i, zeta}).equals(b.endpoint(new Object[]{i, zeta})) ? 1 : 0;
                    if (ha <= 0L || flag != 0) break;
                    if (equals == 0) return -1;
                    ++i;
                    continue;
                }
                equals = ca;
                break;
            }
            if (flag != 0) {
                if (ha > 0L) return equals;
                return equals == flag ? 0 : -1;
            }
            if (ha >= 0L) {
                // Example: ca = 4 and cb = 3 with matching shared endpoints returns 4.
                if (equals > cb) return 4;
                equals = b.isMarked(new Object[]{alpha}) ? 1 : 0;
            }
            if (ha > 0L) {
                // A marked second side requires a marked first side, or the result is -1.
                if (equals != 0 && !a.isMarked(new Object[]{alpha})) return -1;
                equals = b.isTagged(new Object[]{delta}) ? 1 : 0;
            }
            if (equals == 0) {
                equals = a.isMarked(new Object[]{alpha}) ? 1 : 0;
            } else {
                equals = a.isTagged(new Object[]{delta}) ? 1 : 0;
                if (ha >= 0L) {
                    // Likewise, a tagged second side requires a tagged first side.
                    if (equals == 0) return -1;
                    equals = a.isMarked(new Object[]{alpha}) ? 1 : 0;
                }
            }
            if (equals == 0) {
                equals = a.isTagged(new Object[]{delta}) ? 1 : 0;
            } else {
                equals = b.isMarked(new Object[]{alpha}) ? 1 : 0;
                if (ha >= 0L) {
                    // A marked first side with an unmarked second side returns 3.
                    if (equals == 0) return 3;
                    equals = a.isTagged(new Object[]{delta}) ? 1 : 0;
                }
            }
            if (equals == 0) {
                equals = a.isEnabled(new Object[0]) ? 1 : 0;
            } else {
                equals = b.isTagged(new Object[]{delta}) ? 1 : 0;
                if (ha > 0L) {
                    // A tagged first side with an untagged second side returns 5.
                    if (equals == 0) return 5;
                    equals = a.isEnabled(new Object[0]) ? 1 : 0;
                }
            }
            int other = flag;
            if (ha > 0L) {
                other = b.isEnabled(new Object[0]) ? 1 : 0;
            }
            // Once the marked and tagged states agree, the result is 0 only when both enabled
            // states match.
            return equals == other ? 0 : -1;
        }
        catch (RuntimeException e1) {
            RuntimeException e2;
            try {
                throw RangeComparator.unwrap(e1);
            }
            catch (RuntimeException e3) {
                e2 = e3;
                throw RangeComparator.unwrap(e2);
            }
        }
    }

    private static RuntimeException unwrap(RuntimeException cause) {
        return cause;
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        int i = 0;
        // Each char consumes at least one byte, so bytes.length chars always suffice; only the
        // first i are kept.
        char[] chars = new char[bytes.length];
        int index = 0;
        while (index < bytes.length) {
            int a = bytes[index] & 0xFF;
            // Bytes below 0xC0 become one char as they are; leads up to 0xDF take one continuation
            // byte, and higher leads take two.
            if (a < 192) {
                chars[i++] = (char)a;
            } else if (a < 224) {
                // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                char a2 = (char)((char)(a &= 0x1F) << 6);
                char b = (char)(bytes[++index] & 0x3F);
                chars[i++] = (char)(a2 | b);
            } else if (index < bytes.length - 2) {
                char a2 = (char)((char)(a &= 0xF) << 12);
                char b = (char)((char)(bytes[++index] & 0x3F) << 6);
                char c = (char)(bytes[++index] & 0x3F);
                chars[i++] = (char)(a2 | b | c);
            }
            ++index;
        }
        return new String(chars, 0, i);
    }

    static {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            long l = seed ^ 0x6F92F8616D4CL;
            SecretKeyFactory fifthDf = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            // The key holds l's eight bytes in big-endian order; key[1], for example, is bits 55
            // to 48.
            key[0] = (byte)(l >>> 56);
            int i = 1;
            while (i < 8) {
                key[i] = (byte)(l << i * 8 >>> 56);
                ++i;
            }
            cipher.init(Cipher.DECRYPT_MODE, fifthDf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            tag = RangeComparator.decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        }
        catch (Throwable excep) {
            // Any failure aborts class initialization, so tag stays unset and the class cannot be
            // used.
            throw RangeComparator.sneakyThrow(excep);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets a checked Throwable escape without a throws clause; the return
        // type only lets callers write throw, since nothing is returned.
        throw (T) t;
    }
}
