package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
public class EncryptedRecordReader extends AbstractDecoder<RecordAccessor> {

    private final ResultSource converter;

    private final ByteBlock buffer;

    private static final long key = KeyDerivation.combine(-6002204087289234317L, -4303793505014928548L, null).step(184517207583290L);

    private static final String[] encryptedStrings;

    private static final String[] decryptedStrings;

    private static final Map map = new HashMap(13);

    @Override
    protected RecordAccessor readRecord(Object[] args) throws IOException, DecodeException, ProcessingException {
        long l = (Long) args[0];
        ByteSource2 source = (ByteSource2) args[1];
        long l5 = l ^ 0x63b663e8258dL;
        long l6 = l ^ 0x3da7af0a9c33L;
        long l7 = l ^ 0x7dc04815dc1L;
        long l8 = l ^ 0x6014ca392af3L;
        buffer.clear(new Object[0]);
        ByteBlock block = buffer;
        int i = source.read(new Object[] {l6, block});
        try {
            if (i == -1) throw new EndOfDataException(decryptString(3411, 0x55a60a918d303f93L ^ l));
        } catch (IOException ex) {
            throw passThrough(ex);
        }
        ByteRange range = new ByteRange(l7, 0, buffer.length());
        Fragment fragment = executionSource.describe(new Object[] {buffer, l8, range});
        return converter.fetchFirst(new Object[] {fragment, l5, null});
    }

    private static IOException passThrough(IOException iOException){
        return iOException;
    }

    private static String decodeModifiedUtf8(byte[] array) {
        int charCount = 0;
        int l = array.length;
        char[] converted = new char[l];

        for(int pos = 0; pos < l; ++pos) {
            int b = 255 & array[pos];
            if (b < 192) {
                converted[charCount++] = (char)b;
            } else if (b < 224) {
                converted[charCount++] = (char)((char)((char)(b & 31) << 6) | (char)(array[++pos] & 63));
            } else if (pos < l - 2) {
                converted[charCount++] = (char)((char)((char)(b & 15) << 12) | (char)((char)(array[++pos] & 63) << 6) | (char)(array[++pos] & 63));
            }
        }

        return new String(converted, 0, charCount);
    }

    private static String decryptString(int n, long l) {
        try {
            int i3 = n ^ (int)(l & 32767L) ^ 16563;
            if (decryptedStrings[i3] == null) {
                Object[] ca;
                try {
                    Long id = Thread.currentThread().getId();
                    ca = (Object[])map.get(id);
                    if (ca == null) {
                        ca = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        map.put(id, ca);
                    }
                } catch (Exception _ex) {
                    throw new RuntimeException("Brinotia/iz", _ex);
                }
                byte[] array = new byte[8];
                array[0] = (byte) (l >>> 56);
                for(int i = 1; i < 8; ++i) {
                    array[i] = (byte) (l << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(array);
                SecretKey secretKey = ((SecretKeyFactory) ca[1]).generateSecret(keySpec);
                ((Cipher) ca[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ca[2]);
                byte[] bytes = encryptedStrings[i3].getBytes("ISO-8859-1");
                decryptedStrings[i3] = decodeModifiedUtf8(((Cipher) ca[0]).doFinal(bytes));
            }
            return decryptedStrings[i3];
        } catch (Throwable t) {
            throw rethrowUnchecked((Throwable)t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }

    public EncryptedRecordReader(ByteSource2 bytesource2, ExecutionSource executionSource, ResultSource resultSource, long l, Channel2 channel) {
        super(bytesource2, executionSource, channel, (key ^ l) ^ 0x7d6cb95a39e1L);
        long l2 = key ^ l;
        long l3 = l2 ^ 0x77a05557a20aL;
        long keyC = l2 ^ 0x3ba6e634576dL;
        long l5 = keyC >>> 8;
        int b0 = (int) (keyC << 56 >>> 56);
        String nameA = decryptString(12196, 0x29f9c3cc37d9a75fL ^ l2);
        this.converter = (ResultSource) Checks.requireNonNull(new Object[]{l3, resultSource, nameA});
        this.buffer = new ByteBlock(l5, (byte) b0, 128);
    }

    static {
        try {
            long l = key ^ 0x4c67083c7e0fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(l >>> 56));
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)((int)(l << i * 8 >>> 56));
                ++i;
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            i = 0;
            String packed = "";
            int length = packed.length();
            // the first entry is 64 chars long; every later entry is preceded by a char holding its length
            char c = '@';
            int pos = -1;
            while (true) {
                ++pos;
                byte[] chunk = packed.substring(pos, pos + c).getBytes("ISO-8859-1");
                byte[] plain = cipher.doFinal(chunk);
                String value = decodeModifiedUtf8(plain).intern();
                strings[i++] = value;
                if ((pos += c) >= length) {
                    break;
                }
                c = packed.charAt(pos);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

}
