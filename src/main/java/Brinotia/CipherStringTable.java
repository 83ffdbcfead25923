/*
 * Stores lists of non-negative integer levels on a holder and checks whether an event's levels
 * include a label's level. Message text comes from a static table of DES-encrypted entries, which
 * decryptString decrypts with a seed-derived key and caches by slot. update parses a
 * comma-separated string through parseNonNegativeInts and hands the ints to a LevelListHolder;
 * validate throws when the level check fails, while isAllowed returns the outcome. Every method
 * takes its arguments packed in an Object[] and passes any Throwable to rethrow, and most branches
 * run only when ArrayStateHolder.getTable() returns null.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@MutabilityInfo(value = Mutability.IMMUTABLE)
public class CipherStringTable implements Expirable {

    /**
     * Base key value; the static block and parseNonNegativeInts XOR it with a seed or constant to
     * form their keys.
     */
    private static final long key = BitShuffleKey.combine(2264265452458570670L, 3020902890128428572L, null).step(137969200685154L);

    /**
     * Ciphertext entries, stored as ISO-8859-1 chars and filled by the static block.
     */
    private final static String[] strings;
    /**
     * Decrypted text, filled lazily at the same slot as its ciphertext in strings.
     */
    private final static String[] cache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so each thread reuses its
     * own cipher objects.
     */
    private final static Map threadCiphers;

    static {
        threadCiphers = new HashMap(13);

        strings = new String[9];
        try
        {
            long decryptionKey=key^0xdb2326acf4fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most-significant first: byte i is the value shifted left i*8
            // bits, keeping the top 8, so 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0]=(byte)(decryptionKey>>>56);
            for (int i = 1; i < 8; i++)
                keyBytes[i]=(byte)(decryptionKey<<(i*8)>>>56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            int count=0;
            String string = "";
            int length = string.length();
            // The first chunk is 16 chars long. i starts at -1 so the increment lands on 0; after
            // a chunk, i points at the next length char and the increment steps past it, so a
            // 16-char chunk at 0..15 has its length char at 16 and the next chunk starts at 17.
            int decoded = 16;
            int i = -1;
            // each encrypted entry is a chunk whose length is given by the char before it
            while (true)
            {
                i++;
                String fragment = string.substring(i, i + decoded);
                // count carries on into the second loop, so the second group fills the slots after
                // the first.
                strings[count++] = decodeBytes(cipher.doFinal(fragment.getBytes("ISO-8859-1"))).intern();
                if ((i += decoded) < length)
                {
                    decoded = string.charAt(i);
                    continue;
                }
                break;
            }
            string = "";
            length = string.length();
            // The second group's first chunk is 24 chars and uses the same initialised cipher.
            decoded = 24;
            i = -1;
            while (true)
            {
                i++;
                String fragment = string.substring(i, i + decoded);
                strings[count++] = decodeBytes(cipher.doFinal(fragment.getBytes("ISO-8859-1"))).intern();
                if ((i += decoded) < length)
                {
                    decoded = string.charAt(i);
                    continue;
                }
                break;
            }
        }
        catch (Throwable t){throw rethrow(t);}

        cache = new String[9];
    }

    /**
     * Parses args[1], a comma-separated list, into ints after trimming each token, so "3, 7,12"
     * gives {3,7,12}. The array is sized by countTokens, and StringTokenizer skips empty tokens,
     * so "1,,2" gives {1,2}. A negative value raises a CacheException, and a token that is not a
     * number, such as the blank one in "1, ,2", raises one with the parser's message appended.
     */
    private static int[] parseNonNegativeInts(Object[] args)throws CacheException {
        try {
            long seed=(Long)args[0];
            String s=(String)args[1];
            long decryptionKey=key^seed;
            StringTokenizer st=new StringTokenizer(s,",");
            int[] table=ArrayStateHolder.getTable();
            int[] values = new int[st.countTokens()];
            try {
                int i=0;
                while (true) {
                    if (st.hasMoreTokens()) {
                        values[i] = Integer.parseInt(st.nextToken().trim());
                        if (decryptionKey > 0L && table == null) {
                            if (values[i] < 0)
                                throw new CacheException(decryptString(8552,0x1e716967278c0268L^decryptionKey));
                            i++;
                        }
                        if (table == null)
                            continue;
                    }
                    if (decryptionKey >= 0L)
                        return values;
                }
            } catch (NumberFormatException ex) {
                throw new CacheException(decryptString(9899,0x4d4d149dbc4b05a7L^decryptionKey)+ex.getMessage());
            }
        } catch(Throwable t){throw rethrow(t);}
    }

    /**
     * Scans args[2] in order for args[0] and stops at the first match. An empty array gives false.
     */
    private static boolean containsInt(Object[] args) {
        try {
            int value=(Integer)args[0];
            long seed=(Long)args[1];
            int[] ints=(int[])args[2];
            long decryptionKey=key^seed;
            int[] table=ArrayStateHolder.getTable();
            boolean result=false;
            int i=0;
            while (i < ints.length) {
                int element = ints[i];
                if (decryptionKey >= 0L && table == null) {
                    if (value == element) {
                        result = true;
                        break;
                    }
                    i++;
                }
                if (table != null)
                    break;
            }
            return result;
        } catch(Throwable t){throw rethrow(t);}
    }

    @Override
    public void update(Object[] args)throws CacheException {
        try {
            long seed=(Long)args[0];
            ExpiryHolder holder=(ExpiryHolder)args[1];
            String s=(String)args[2];
            long comparatorSeed=seed^0x7948071e9d56L;
            long decryptionKey=seed^0x10df74f8156dL;
            int[] array=ArrayStateHolder.getTable();
            String holderMessage=decryptString(1408,0x7dcc03ff3188fa3cL^seed);
            EncryptedStrings.requireNonNull(new Object[]{comparatorSeed,holder,holderMessage});
            if (array == null && !(holder instanceof LevelListHolder))
                return;
            LevelListHolder attribute=(LevelListHolder)holder;
            String text = s;
            if (seed >= 0L && array == null) {
                if (text == null)
                    return;
                text = s.trim();
            }
            if (array == null) {
                if (text.isEmpty())
                    return;
                // Restores the untrimmed text, because parseNonNegativeInts trims each token
                // itself.
                text = s;
            }
            // decryptionKey is passed as the seed, which parseNonNegativeInts XORs with key once
            // more.
            int[] ints = parseNonNegativeInts(new Object[]{decryptionKey,text});
            attribute.setLevels(new Object[]{ints});
        } catch(Throwable t){throw rethrow(t);}
    }

    @Override
    public void validate(Object[] args)throws CacheException {
        try {
            Event dataObject=(Event)args[0];
            long seed=(Long)args[1];
            Label userAttributes=(Label)args[2];
            long comparatorSeed=seed^0xb146b46d4f3L;
            long decryptionKey=seed^0x42f1c9ec772aL;
            String eventMessage=decryptString(17418,0x112eb6f5e6087211L^seed);
            EncryptedStrings.requireNonNull(new Object[]{comparatorSeed,dataObject,eventMessage});
            int[] array=ArrayStateHolder.getTable();
            String labelMessage=decryptString(11748,0x7953e117c8881bfaL^seed);
            EncryptedStrings.requireNonNull(new Object[]{comparatorSeed,userAttributes,labelMessage});
            int level=userAttributes.getLevel(new Object[0]);
            boolean allowed = dataObject instanceof NamedSource;
            if (array == null) {
                if (!allowed)
                    return;
                String attributeName = decryptString(24092,0x2a473dfb7a0ee804L^seed);
                allowed = ((NamedSource)dataObject).hasAttribute(new Object[]{attributeName});
            }
            if (seed >= 0L && array == null) {
                if (!allowed)
                    return;
                int[] ints = dataObject.getLevels(new Object[0]);
                allowed = containsInt(new Object[]{level,decryptionKey,ints});
            }
            if (!allowed)
                throw new SyntaxException(decryptString(25980,0x30c10b9d2929d366L^seed));
        } catch(Throwable t){throw rethrow(t);}
    }

    @Override
    public boolean isAllowed(Object[] args) {
        try {
            Event dataObject=(Event)args[0];
            Label userAttributes=(Label)args[1];
            long seed=(Long)args[2];
            long comparatorSeed=seed^0x55c84c3128f4L;
            long decryptionKey=seed^0x1c2dee9b8b2dL;
            int[] array=ArrayStateHolder.getTable();
            String eventMessage=decryptString(17418,0x112ee829c17f8e16L^seed);
            EncryptedStrings.requireNonNull(new Object[]{comparatorSeed,dataObject,eventMessage});
            String labelMessage=decryptString(5350,0x644e93fcdc805efeL^seed);
            EncryptedStrings.requireNonNull(new Object[]{comparatorSeed,userAttributes,labelMessage});
            int level=userAttributes.getLevel(new Object[0]);
            boolean allowed = dataObject instanceof NamedSource;
            if (array != null)
                return allowed;
            if (!allowed)
                return true;
            String attributeName = decryptString(24092,0x2a4763275d791403L^seed);
            allowed = ((NamedSource)dataObject).hasAttribute(new Object[]{attributeName});
            if (array != null)
                return allowed;
            if (!allowed)
                return true;
            if (seed >= 0L && dataObject.getLevels(new Object[0]) == null)
                return false;
            int[] ints = dataObject.getLevels(new Object[0]);
            allowed = containsInt(new Object[]{level,decryptionKey,ints});
            if (array != null)
                return allowed;
            if (allowed)
                return true;
            return false;
        } catch(Throwable t){throw rethrow(t);}
    }

    @Override
    public String   getLabel(Object[] args){return decryptString(4582,0x2116cee45a85cb97L^(Long)args[0]);}

    private static Exception unwrap(Exception exception)    {return exception;}

    /**
     * Bytes below 192 become one char each; 192 to 223 combine 5 bits with the next byte's 6 bits,
     * so C3 A9 gives 0xE9; higher bytes combine 4+6+6 bits only when two more bytes remain,
     * otherwise they are dropped. The output length counts chars, not bytes.
     */
    private static String decodeBytes(byte[] bytes) {
        int length=0,bytesLength=bytes.length;char[]chars=new char[bytesLength];for(int i=0;i<bytesLength;i++){
            int l;if((l=bytes[i]&0xff)<192)chars[length++] = (char) l;else if(l<224)chars[length++] = (char) ((l &0x1f)<<6|bytes[++i]&0x3f);else if(i<bytesLength-2)chars[length++] = (char) ((l &0x0f)<<12|(bytes[++i]&0x3f)<<6|bytes[++i]&0x3f);}return new String(chars, 0, length);}
    /**
     * idx is mapped to a slot by XOR with the key's low 15 bits and a constant. Once a slot is
     * cached, later calls return it without using the key, so the key only matters on the first
     * call for that slot. A failure to create cipher objects is wrapped in a RuntimeException.
     */
    private static String decryptString(int idx,long decryptionKey){try{idx^=((int)(decryptionKey&0x7fff)^0x8a8);if(cache[idx]==null){Object[]obj;try{Long threadId=Thread.currentThread().getId();
        obj=(Object[]) threadCiphers.get(threadId);if(obj==null){obj=new Object[] {Cipher.getInstance("DES/CBC/PKCS5Padding"),SecretKeyFactory.getInstance("DES"),new IvParameterSpec(new byte[8])};
        threadCiphers.put(threadId,obj);}}catch(Exception ex){throw new RuntimeException("Brinotia/kh",ex);}byte[] keyBytes=new byte[8];
        keyBytes[0]=(byte)(decryptionKey>>>56);for(int j=1;j<8;j++)keyBytes[j]=(byte)(decryptionKey<<(j*8)>>>56);DESKeySpec keySpec=new DESKeySpec(keyBytes);SecretKey secretKey=
        ((SecretKeyFactory)obj[1]).generateSecret(keySpec);((Cipher)obj[0]).init(Cipher.DECRYPT_MODE,secretKey,(IvParameterSpec)obj[2]);byte[] bytes=strings[idx]
        .getBytes("ISO-8859-1");cache[idx]=decodeBytes(((Cipher)obj[0]).doFinal(bytes));}return cache[idx];}catch(Throwable t){throw rethrow(t);}}

    /**
     * The unchecked cast lets a checked Throwable escape without being declared. The method never
     * returns normally, so the throw rethrow(t) form at call sites only gives those methods an
     * ending that needs no return value.
     */
    private static <T extends Throwable>RuntimeException rethrow(Throwable throwable)throws T{throw (T)throwable;}
}
