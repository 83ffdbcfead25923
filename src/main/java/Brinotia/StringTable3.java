package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Statische Zugriffe auf Werte eines {@link Context2}, deren Schluessel als DES-verschluesselte Strings abgelegt sind
 */
@Deprecated
public final class StringTable3 implements Dispatchable2 {

    /**
     * Der 64-Bit-Basisschluessel, aus dem die Schluessel der String-Tabelle abgeleitet werden
     */
    private static final long keySeed = KeyDerivation.combine(-3562885083473760618L, 2093729478856171958L, null).step(100226671429160L);

    /**
     * Die verschluesselte String-Tabelle
     */
    private static final String[] encodedStrings;

    /**
     * Die Tabelle fuer die bereits entschluesselten Strings
     */
    private static final String[] decodedStrings;

    /**
     * Cache fuer die DES-Ciphers je Thread, welcher auf die String-Tabelle zugreift
     */
    private static final Map threadCipherCache = new HashMap(13);

    static {
        try {
            // Cipher mit dem String-Tabellen-Schluessel initialisieren
            long tableKey = keySeed ^ 0x7931D19C59C9L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keySeedBytes = new byte[8];

            keySeedBytes[0] = (byte) (tableKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keySeedBytes[i] = (byte) ((tableKey << i * 8) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keySeedBytes);

            SecretKey secretKey = keyFactory.generateSecret(keySpec);

            byte[] ivSeed = new byte[8];

            IvParameterSpec iv = new IvParameterSpec(ivSeed);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // String-Tabelle aus den mit dem DES-Algorithmus verschluesselten Strings erzeugen
            String[] strings = new String[18];
            int index = 0;

            String enc = "";

            int len = "".length();

            char len2 = '(';
            int i0 = -1;

            outer:
            while (true) {
                // String der Laenge len2 auslesen
                i0++;
                String label = enc.substring(i0, i0 + len2);

                int labelIndex = -1;

                while (true) {
                    // String mit dem DES-Algorithmus entschluesseln
                    String string = decodeModifiedUtf8(cipher.doFinal(label.getBytes("ISO-8859-1"))).intern();

                    switch (labelIndex) {
                        case 0:

                            strings[index++] = string;

                            if ((i0 += len2) < len) {
                                len2 = enc.charAt(i0);

                                break;
                            }

                            encodedStrings = strings;
                            decodedStrings = new String[18];

                            break outer;
                        default:

                            strings[index++] = string;

                            if ((i0 += len2) < len) {
                                len2 = enc.charAt(i0);

                                continue outer;
                            }

                            enc = "";

                            len = "".length();

                            len2 = '(';
                            i0 = -1;

                            break;
                    }

                    i0++;

                    label = enc.substring(i0, i0 + len2);

                    labelIndex = 0;
                }
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    private StringTable3() {}

    /**
     * Liest einen Int-Wert (Standardwert 0) aus dem Kontext
     * <p>
     * Argumente: {@code Context2 comm, long enc}
     *
     * @return Der gelesene Wert
     */
    public static int readCountWithTrace(Object[] args) {
        Context2 comm = (Context2) args[0];
        long enc = (long) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x3930947B8D5L;
        long lookupKey = key ^ 0xF2ED516E1E3L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C999FD559E5AF0L ^ key)});

        return comm.getInt(new Object[]{lookupString(0xEC5, 0x1510137144213E97L ^ key), lookupKey, 0});
    }

    /**
     * Schreibt einen Int-Wert in den Kontext
     * <p>
     * Argumente: {@code long enc, Context2 comm, int value}
     */
    public static void storeInt(Object[] args) {
        long enc = (long) args[0];
        Context2 comm = (Context2) args[1];
        int value = (int) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x62204AE9FE15L;
        long lookupKey = key ^ 0x4323437263E8L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9F84E16301C30L ^ key)});

        comm.setInt(new Object[]{lookupString(0x60A9, 0x70C51251DFEF9635L ^ key), value, lookupKey});
    }

    /**
     * Liest einen Wahrheitswert (Standardwert false) aus dem Kontext
     * <p>
     * Argumente: {@code Context2 comm, long enc}
     *
     * @return Der gelesene Wert
     */
    public static boolean checkFlag(Object[] args) {
        Context2 comm = (Context2) args[0];
        long enc = (long) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x7CC710F5F992L;
        long lookupKey = key ^ 0x258F17B40AD3L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9E6A94C2C1BB7L ^ key)});

        return comm.getBoolean(new Object[]{lookupKey, lookupString(0x4EE5, 0x749A5243A3FFBFF3L ^ key), false});
    }

    /**
     * Schreibt einen Wahrheitswert in den Kontext
     * <p>
     * Argumente: {@code Context2 comm, long enc, boolean value}
     */
    public static void setFlag(Object[] args) {
        Context2 comm = (Context2) args[0];
        long enc = (long) args[1];
        boolean value = (boolean) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x3912C0ABC45CL;
        long lookupKey = key ^ 0x25DC5DD83417L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9A37C9C722679L ^ key)});

        comm.setBoolean(new Object[]{lookupString(0x1DDE, 0x681FB302B561D115L ^ key), lookupKey, value});
    }

    /**
     * Liest einen Wahrheitswert (Standardwert true) aus dem Kontext
     * <p>
     * Argumente: {@code Context2 comm, long enc}
     *
     * @return Der gelesene Wert
     */
    public static boolean checkEnabled(Object[] args) {
        Context2 comm = (Context2) args[0];
        long enc = (long) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x7F58732B97BEL;
        long lookupKey = key ^ 0x2610746A64FFL;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9E5362FF2759BL ^ key)});

        return comm.getBoolean(new Object[]{lookupKey, lookupString(0x4B9A, 0x47D4CD355BCFD4A7L ^ key), true});
    }

    /**
     * Schreibt einen Wahrheitswert in den Kontext
     * <p>
     * Argumente: {@code Context2 comm, boolean value, long enc}
     */
    public static void setEnabled(Object[] args) {
        Context2 comm = (Context2) args[0];
        boolean value = (boolean) args[1];
        long enc = (long) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x17557311CA65L;
        long lookupKey = key ^ 0xB9BEE623A2EL;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C98D3B2FC82840L ^ key)});

        comm.setBoolean(new Object[]{lookupString(0x5587, 0x244AA5A8A00976DL ^ key), lookupKey, value});
    }

    /**
     * Liest einen Int-Wert (Standardwert -1) aus dem Kontext
     * <p>
     * Argumente: {@code long enc, Context2 comm}
     *
     * @return Der gelesene Wert
     */
    public static int getStatus(Object[] args) {
        long enc = (long) args[0];
        Context2 comm = (Context2) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x6EFD6620E488L;
        long lookupKey = key ^ 0x6240BA71BDBEL;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x25B3, 0xD7EEFD333DE49BAL ^ key)});

        return comm.getInt(new Object[]{lookupString(0x2243, 0x219AA8DB44CC4E40L ^ key), lookupKey, -1});
    }

    /**
     * Schreibt einen Int-Wert in den Kontext
     * <p>
     * Argumente: {@code Context2 comm, long enc, int value}
     */
    public static void storeValue(Object[] args) {
        Context2 comm = (Context2) args[0];
        long enc = (long) args[1];
        int value = (int) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0xD6023E33ACEL;
        long lookupKey = key ^ 0x2C632A78A733L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9970E7F3AD8EBL ^ key)});

        comm.setInt(new Object[]{lookupString(0x6799, 0x58111854DCC8D5D1L ^ key), value, lookupKey});
    }

    /**
     * Liest einen Int-Wert (Standardwert -1) aus dem Kontext
     * <p>
     * Argumente: {@code long enc, Context2 comm}
     *
     * @return Der gelesene Wert
     */
    public static int readStatus(Object[] args) {
        long enc = (long) args[0];
        Context2 comm = (Context2) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x578BBB62B4A5L;
        long lookupKey = key ^ 0x5B366733ED93L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9CDE5E7BB5680L ^ key)});

        return comm.getInt(new Object[]{lookupString(0x28EE, 0x52B66EBCC55214CEL ^ key), lookupKey, -1});
    }

    /**
     * Schreibt einen Int-Wert in den Kontext
     * <p>
     * Argumente: {@code Context2 comm, long enc, int value}
     */
    public static void storeCount(Object[] args) {
        Context2 comm = (Context2) args[0];
        long enc = (long) args[1];
        int value = (int) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x51A1FE96B55CL;
        long lookupKey = key ^ 0x70A2F70D28A1L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9CBCFA24F5779L ^ key)});

        comm.setInt(new Object[]{lookupString(0x163, 0x1FAC73F2D2AABCB3L ^ key), value, lookupKey});
    }

    /**
     * Liest einen Int-Wert (Standardwert 0) aus dem Kontext
     * <p>
     * Argumente: {@code long enc, Context2 comm}
     *
     * @return Der gelesene Wert
     */
    public static int readCount(Object[] args) {
        long enc = (long) args[0];
        Context2 comm = (Context2) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x43030070637DL;
        long lookupKey = key ^ 0x4FBEDC213A4BL;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9D96D5CA98158L ^ key)});

        return comm.getInt(new Object[]{lookupString(0x3260, 0x5DF6D25AFEE0599DL ^ key), lookupKey, 0});
    }

    /**
     * Schreibt einen Int-Wert in den Kontext
     * <p>
     * Argumente: {@code long enc, Context2 comm, int value}
     */
    public static void storeLimit(Object[] args) {
        long enc = (long) args[0];
        Context2 comm = (Context2) args[1];
        int value = (int) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x72E306935A15L;
        long lookupKey = key ^ 0x53E00F08C7E8L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9E88D5A4AB830L ^ key)});

        comm.setInt(new Object[]{lookupString(0x4A39, 0x3855BE3E2F7F98A4L ^ key), value, lookupKey});
    }

    /**
     * Liest einen Wahrheitswert (Standardwert true) aus dem Kontext
     * <p>
     * Argumente: {@code Context2 comm, long enc}
     *
     * @return Der gelesene Wert
     */
    public static boolean isActive(Object[] args) {
        Context2 comm = (Context2) args[0];
        long enc = (long) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0xA80F2572D55L;
        long lookupKey = key ^ 0x53C8F516DE14L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C990EEAE8ECF70L ^ key)});

        return comm.getBoolean(new Object[]{lookupKey, lookupString(0x8FC, 0x530CD05E43A82D23L ^ key), true});
    }

    /**
     * Schreibt einen Wahrheitswert in den Kontext
     * <p>
     * Argumente: {@code Context2 comm, boolean value, long enc}
     */
    public static void applyFlag(Object[] args) {
        Context2 comm = (Context2) args[0];
        boolean value = (boolean) args[1];
        long enc = (long) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x1975F2C31CA6L;
        long lookupKey = key ^ 0x5BB6FB0ECEDL;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9831BAE1AFE83L ^ key)});

        comm.setBoolean(new Object[]{lookupString(0x3854, 0x5F73CCB0F16F2C7FL ^ key), lookupKey, value});
    }

    /**
     * Liest einen Wahrheitswert (Standardwert false) aus dem Kontext
     * <p>
     * Argumente: {@code long enc, Context2 comm}
     *
     * @return Der gelesene Wert
     */
    public static boolean isReady(Object[] args) {
        long enc = (long) args[0];
        Context2 comm = (Context2) args[1];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x6D7551C5C664L;
        long lookupKey = key ^ 0x343D56843525L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C9F71B0D1C2441L ^ key)});

        return comm.getBoolean(new Object[]{lookupKey, lookupString(0x700, 0x1C5D6E8B898349F2L ^ key), false});
    }

    /**
     * Schreibt einen Wahrheitswert in den Kontext
     * <p>
     * Argumente: {@code long enc, Context2 comm, boolean value}
     */
    public static void applyOption(Object[] args) {
        long enc = (long) args[0];
        Context2 comm = (Context2) args[1];
        boolean value = (boolean) args[2];

        long key = keySeed ^ enc;

        long checkKey = key ^ 0x1E29AEC3E70EL;
        long lookupKey = key ^ 0x2E733B01745L;

        Logger.requireNonNull(new Object[]{checkKey, comm, lookupString(0x6AA7, 0x44C98447F21A052BL ^ key)});

        comm.setBoolean(new Object[]{lookupString(0x25F1, 0x755AD3975FD64A71L ^ key), lookupKey, value});
    }

    // Dekodiert Bytes im modifizierten UTF-8-Format (1 bis 3 Bytes je Zeichen)
    private static String decodeModifiedUtf8(byte[] s) {

        final char[] c = new char[s.length];

        int pos = 0;

        for (int i = 0, len = s.length; i < len; i++) {
            int a = s[i] & 0xff;
            if (a < 0xc0) {
                c[pos++] = (char) a; // 1 Byte
            } else if (a < 0xe0) {
                c[pos++] = (char) ((a & 0x1f) << 6 | s[++i] & 0x3f); // 2 Byte
            } else if (i < len - 2) {
                c[pos++] = (char) ((a & 0xf) << 12 | (s[++i] & 0x3f) << 6 | s[++i] & 0x3f); // 3 Byte
            }
        }

        return new String(c, 0, pos);
    }

    /**
     * Gibt den String mit dem gegebenen Index von {@code encodedStrings} in einer entschluesselten Form zurueck
     *
     * @param index Der verschleierte Index des Strings in {@code encodedStrings}
     * @param key   Der Schluessel fuer Index und Entschluesselung
     * @return Der String
     */
    private static String lookupString(int index, long key) {
        try {
            // Index aus dem Schluessel ableiten
            index ^= key & 32767;

            index ^= 25284;

            if (decodedStrings[index] == null) {
                Object[] threadCiphers;

                try {
                    Long threadId = Thread.currentThread().getId();

                    threadCiphers = (Object[]) threadCipherCache.get(threadId);

                    if (threadCiphers == null) {
                        threadCiphers = new Object[3];
                        threadCiphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        threadCiphers[1] = SecretKeyFactory.getInstance("DES");

                        byte[] ivSeed = new byte[8];

                        threadCiphers[2] = (new IvParameterSpec(ivSeed));

                        threadCipherCache.put(threadId, threadCiphers);
                    }

                } catch (Exception ex) {
                    throw new RuntimeException("Brinotia/lf", ex);
                }

                byte[] keySeedBytes = new byte[8];

                keySeedBytes[0] = (byte) (key >>> 56);

                for (int i = 1; i < 8; i++) {
                    keySeedBytes[i] = (byte) ((key << i * 8) >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keySeedBytes);

                SecretKey secretKey = ((SecretKeyFactory) threadCiphers[1]).generateSecret(keySpec);

                ((Cipher) threadCiphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) threadCiphers[2]);

                // String aus Tabelle entschluesseln
                byte[] bytes = encodedStrings[index].getBytes("ISO-8859-1");

                decodedStrings[index] = decodeModifiedUtf8(((Cipher) threadCiphers[0]).doFinal(bytes));
            }

            return decodedStrings[index];
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    // Wirft die Ausnahme ungeprueft weiter
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
