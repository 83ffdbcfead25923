package Brinotia;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Represents a TLV (Tag-Length-Value) record containing a header, body, and trailer.
 * This class provides methods to read, write, and describe TLV data.
 */
class TlvRecord {

    private static final int FIELD_COUNT = 3;

    private byte[] header;
    private byte[] body;
    private byte[] trailer;

    protected TlvRecord() { }

    // ——————————————————————————————————————————
    // Static factory methods
    // ——————————————————————————————————————————

    /**
     * Creates a TLV record with only the header field populated.
     *
     * @param args Holds the byte array for the header field.
     * @return A TlvRecord instance with the header set.
     */
    public static TlvRecord ofHeader(Object[] args) {
        byte[] headerData = (byte[]) args[0];
        TlvRecord record = new TlvRecord();
        record.header = headerData;
        return record;
    }

    /**
     * Creates a TLV record with only the body field populated.
     *
     * @param args Holds the byte array for the body field.
     * @return A TlvRecord instance with the body set.
     */
    public static TlvRecord ofBody(Object[] args) {
        byte[] bodyData = (byte[]) args[0];
        TlvRecord record = new TlvRecord();
        record.body = bodyData;
        return record;
    }

    /**
     * Parses a TLV record from the provided ByteBuffer.
     *
     * @param args Holds the key and the buffer containing TLV-encoded data.
     * @return Parsed TlvRecord instance.
     */
    public static TlvRecord parse(Object[] args) throws LookupException {
        long callerKey = (Long) args[0];
        ByteBuffer buffer = (ByteBuffer) args[1];
        long readKey = seed ^ callerKey ^ 0x45e66d0678dcL;
        TlvRecord record = new TlvRecord();
        record.read(new Object[] {readKey, buffer});
        return record;
    }

    // ——————————————————————————————————————————
    // Accessors & Mutators
    // ——————————————————————————————————————————

    /**
     * Returns the header field.
     *
     * @return Byte array for the header field.
     */
    public byte[] getHeader(Object[] args) {
        return header;
    }

    /**
     * Sets the header field.
     *
     * @param args Holds the byte array to set as the header.
     */
    public void setHeader(Object[] args) {
        this.header = (byte[]) args[0];
    }

    /**
     * Returns the body field.
     *
     * @return Byte array for the body field.
     */
    public byte[] getBody(Object[] args) {
        return body;
    }

    /**
     * Sets the body field.
     *
     * @param args Holds the byte array to set as the body.
     */
    public void setBody(Object[] args) {
        this.body = (byte[]) args[0];
    }

    /**
     * Returns the trailer field.
     *
     * @return Byte array for the trailer field.
     */
    public byte[] getTrailer(Object[] args) {
        return trailer;
    }

    /**
     * Sets the trailer field.
     *
     * @param args Holds the byte array to set as the trailer.
     */
    public void setTrailer(Object[] args) {
        this.trailer = (byte[]) args[0];
    }

    /**
     * Reads and parses TLV data from the given ByteBuffer.
     *
     * @param args Holds the key and the buffer containing TLV-encoded data.
     * @throws LookupException If the TLV data is malformed or contains unexpected tags.
     */
    public void read(Object[] args) throws LookupException {
        try {
            long callerKey = (Long) args[0];
            ByteBuffer buffer = (ByteBuffer) args[1];
            long key = seed ^ callerKey;
            long lengthKey = key ^ 0x54933347c2ecL;
            long trailerKey = key ^ 0x59da18e282dbL;
            long bodyKey = key ^ 0x2397b1b57396L;
            long footerKey = key ^ 0x6733f9b3dfdL;
            long expectKey = key ^ 0x5968e8501d23L;
            long headerKey = key ^ 0x4d9537ec64b7L;
            long failKey = key ^ 0x5eb227ea9157L;
            long tagKeys = key ^ 0x128995a8542bL;
            long tagKey = tagKeys >>> 16;
            int tagSalt = (int) (tagKeys << 48 >>> 48);
            long prefixKey = key ^ 0x574682edf997L;
            String sessionId = Lookup.getSessionId();
            header = null;
            body = null;
            trailer = null;

            String context = decodeString(23330, 0x67969087ab987a3dL ^ key);
            TlvIo.expect(new Object[] {buffer, 48, context, expectKey});
            TlvIo.readLength(new Object[] {lengthKey, buffer});

            while (buffer.hasRemaining()) {
                String tagContext = decodeString(10227, 0x556f1035580906e1L ^ key);
                int tag = TlvIo.readTag(new Object[] {buffer, tagKey, (int) (char) tagSalt, tagContext});

                String errorMessage = sessionId;
                if (key > 0L) {
                    if (sessionId == null) {
                        TlvIo.readLength(new Object[] {lengthKey, buffer});
                        switch (tag) {
                            case 0:
                                readPrefix(new Object[] {buffer, prefixKey});
                                continue;
                            case 1:
                                readHeader(new Object[] {headerKey, buffer});
                                continue;
                            case 2:
                                readBody(new Object[] {bodyKey, buffer});
                                continue;
                            case 3:
                                readTrailer(new Object[] {buffer, trailerKey});
                                continue;
                            case 4:
                                readFooter(new Object[] {buffer, footerKey});
                                continue;
                            default:
                                break;
                        }
                    }
                    errorMessage = decodeString(27719, 0x74482e3ef4a74d56L ^ key) + tag;
                }
                TlvIo.failWith(new Object[] {buffer, failKey, errorMessage});
                if (sessionId != null) {
                    break;
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reads and validates the prefix of a TlvRecord.
     *
     * @param args Holds the buffer containing the TLV data and the key.
     * @throws LookupException If the prefix is invalid.
     */
    private void readPrefix(Object[] args) throws LookupException {
        ByteBuffer buffer = (ByteBuffer) args[0];
        long callerKey = (Long) args[1];
        long key = seed ^ callerKey;
        long expectKey = key ^ 0x5819716dbe8aL;
        long fieldKey = key ^ 0x31765a8d1ffcL;
        String prefixContext = decodeString(4759, 0x4c958056c8e21026L ^ key);
        TlvIo.expect(new Object[] {buffer, 2, prefixContext, expectKey});
        String fieldContext = decodeString(4035, 0xd656b1b18e88d76L ^ key);
        TlvIo.writeField(new Object[] {buffer, fieldKey, 1, fieldContext});
        String suffixContext = decodeString(25182, 0x475ada59fd64e0e3L ^ key);
        TlvIo.expect(new Object[] {buffer, 3, suffixContext, expectKey});
    }

    /**
     * Reads and validates the header field from the given ByteBuffer.
     * Validates the tag, length, and content of the header field.
     *
     * @param args Holds the key and the buffer containing the TLV data.
     * @throws LookupException If the header field is invalid.
     */
    private void readHeader(Object[] args) throws LookupException {
        try {
            long callerKey = (Long) args[0];
            ByteBuffer buffer = (ByteBuffer) args[1];
            long key = seed ^ callerKey;
            long lengthKey = key ^ 0x4f311f7bfc65L;
            long expectKey = key ^ 0x42cac46c23aaL;
            long failKey = key ^ 0x45100bd6afdeL;

            String headerContext = decodeString(1028, 0x4e9e17665e109b81L ^ key);
            TlvIo.expect(new Object[] {buffer, 48, headerContext, expectKey});
            String sessionId = Lookup.getSessionId();
            TlvIo.readLength(new Object[] {lengthKey, buffer});

            byte tag = buffer.get();
            int value;
            int expected;
            if (sessionId != null) {
                value = tag;
                expected = 48;
            } else {
                if (tag == 48) {
                    TlvIo.readLength(new Object[] {lengthKey, buffer}); // Container within a container.
                    tag = buffer.get();
                }
                value = tag;
                expected = 255;
                if (key > 0L) {
                    value &= expected;
                    expected = 160;
                }
            }
            if (value != expected) {
                String errorMessage = decodeString(13289, 0x6125ab6f164fac73L ^ key)
                                      + String.format(decodeString(679, 0x27a0404be1c09d3bL ^ key), Byte.valueOf(tag));
                TlvIo.failWith(new Object[] {buffer, failKey, errorMessage});
            }
            TlvIo.readLength(new Object[] {lengthKey, buffer}); // Length of the field containing the header.
            headerContext = decodeString(12856, 0x38086db6eb2cadbeL ^ key);
            TlvIo.expect(new Object[] {buffer, 4, headerContext, expectKey});

            // Allocate the header buffer based on the length of the read data.
            header = new byte[TlvIo.readLength(new Object[] {lengthKey, buffer})];
            buffer.get(header);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reads and validates the body field from the given ByteBuffer.
     * Validates the tag and content of the body field.
     *
     * @param args Holds the key and the buffer containing the TLV data.
     * @throws LookupException If the body field is invalid.
     */
    private void readBody(Object[] args) throws LookupException {
        long callerKey = (Long) args[0];
        ByteBuffer buffer = (ByteBuffer) args[1];
        long key = seed ^ callerKey;
        long lengthKey = key ^ 0x21339922eb44L;
        long expectKey = key ^ 0x2cc84235348bL;
        String bodyContext = decodeString(11900, 0x1d36e506c01a6daL ^ key);
        TlvIo.expect(new Object[] {buffer, 4, bodyContext, expectKey});
        body = new byte[TlvIo.readLength(new Object[] {lengthKey, buffer})];
        buffer.get(body);
    }

    /**
     * Reads and validates the trailer field from the given ByteBuffer.
     * Validates the tag and content of the trailer field.
     *
     * @param args Holds the buffer containing the TLV data and the key.
     * @throws LookupException If the trailer field is invalid.
     */
    private void readTrailer(Object[] args) throws LookupException {
        ByteBuffer buffer = (ByteBuffer) args[0];
        long callerKey = (Long) args[1];
        long key = seed ^ callerKey;
        long lengthKey = key ^ 0x5b7e30751a09L;
        long expectKey = key ^ 0x5685eb62c5c6L;
        String trailerContext = decodeString(11878, 0x5e4c6edded6ed794L ^ key);
        TlvIo.expect(new Object[] {buffer, 4, trailerContext, expectKey});
        trailer = new byte[TlvIo.readLength(new Object[] {lengthKey, buffer})];
        buffer.get(trailer);
    }

    /**
     * Reads the footer field from the given ByteBuffer and reports its tag as a failure.
     *
     * @param args Holds the buffer containing the TLV data and the key.
     * @throws LookupException If the footer field is invalid.
     */
    private void readFooter(Object[] args) throws LookupException {
        ByteBuffer buffer = (ByteBuffer) args[0];
        long callerKey = (Long) args[1];
        long key = seed ^ callerKey;
        long fieldKey = key ^ 0x6043e7fbdb96L;
        long expectKey = key ^ 0x92ccc1b7ae0L;
        long failKey = key ^ 0xef603a1f694L;
        String footerContext = decodeString(2964, 0x58ba0cdcbf97cd52L ^ key);
        TlvIo.writeField(new Object[] {buffer, fieldKey, 3, footerContext});
        String prefixContext = decodeString(30781, 0x204797f676ce3ef5L ^ key);
        TlvIo.expect(new Object[] {buffer, 2, prefixContext, expectKey});
        String fieldContext = decodeString(29439, 0x1c9db12aaa8b435L ^ key);
        TlvIo.writeField(new Object[] {buffer, fieldKey, 1, fieldContext});
        byte tag = buffer.get();
        String errorMessage = decodeString(14758, 0x5a0b48608d0fff73L ^ key)
                              + tag;
        TlvIo.failWith(new Object[] {buffer, failKey, errorMessage});
    }

    /**
     * Writes the TLV data to the given ByteBuffer.
     * Writes the prefix, header, body, and trailer fields to the buffer.
     *
     * @param args Holds the ByteBuffer to write to and the key.
     */
    public void write(Object[] args) {
        try {
            ByteBuffer buffer = (ByteBuffer) args[0];
            long callerKey = (Long) args[1];
            long key = seed ^ callerKey;
            long lengthKey = key ^ 0x7ce9e968879fL;
            String sessionId = Lookup.getSessionId();
            ByteBuffer inner = ByteBuffer.allocate(buffer.capacity());

            // Context tag [0] holding INTEGER 3
            inner.put((byte) -96);
            inner.put((byte) 3);
            inner.put((byte) 2);
            inner.put((byte) 1);
            inner.put((byte) 3);

            byte[] pending = header;
            if (sessionId == null) {
                if (pending != null) {
                    int length = header.length;
                    byte[] octetLength = TlvIo.encodeLength(new Object[] {length, lengthKey});
                    int tagged = length + (1 + octetLength.length);
                    byte[] taggedLength = TlvIo.encodeLength(new Object[] {tagged, lengthKey});
                    int innerSequence = tagged + (1 + taggedLength.length);
                    byte[] innerSequenceLength = TlvIo.encodeLength(new Object[] {innerSequence, lengthKey});
                    int outerSequence = innerSequence + (1 + innerSequenceLength.length);
                    byte[] outerSequenceLength = TlvIo.encodeLength(new Object[] {outerSequence, lengthKey});
                    int total = outerSequence + (1 + outerSequenceLength.length);
                    byte[] totalLength = TlvIo.encodeLength(new Object[] {total, lengthKey});

                    inner.put((byte) -95);
                    inner.put(totalLength);
                    inner.put((byte) 48);
                    inner.put(outerSequenceLength);
                    inner.put((byte) 48);
                    inner.put(innerSequenceLength);
                    inner.put((byte) -96);
                    inner.put(taggedLength);
                    inner.put((byte) 4);
                    inner.put(octetLength);
                    inner.put(header);
                }
                pending = body;
            }

            String check = sessionId;
            if (key >= 0L) {
                if (check == null) {
                    if (pending != null) {
                        int length = body.length;
                        byte[] octetLength = TlvIo.encodeLength(new Object[] {length, lengthKey});
                        inner.put((byte) -94);
                        int total = 1 + octetLength.length + body.length;
                        inner.put(TlvIo.encodeLength(new Object[] {total, lengthKey}));
                        inner.put((byte) 4);
                        inner.put(octetLength);
                        inner.put(body);
                    }
                    pending = trailer;
                }
                check = sessionId;
            }

            if (check != null || pending != null) {
                if (check == null) {
                    pending = TlvIo.encodeLength(new Object[] {trailer.length, lengthKey});
                }
                byte[] octetLength = pending;
                inner.put((byte) -93);
                int total = 1 + octetLength.length + trailer.length;
                inner.put(TlvIo.encodeLength(new Object[] {total, lengthKey}));
                inner.put((byte) 4);
                inner.put(octetLength);
                inner.put(trailer);
            }

            // Append the inner buffer to the main buffer
            inner.flip();
            buffer.put((byte) 48);
            buffer.put(TlvIo.encodeLength(new Object[] {inner.limit(), lengthKey}));
            buffer.put(inner);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Describes the TLV data in a human-readable format.
     * Returns a string representation of the TLV data.
     *
     * @param args Holds the key.
     * @return A string describing the TLV data.
     */
    public String describe(Object[] args) {
        long callerKey = (Long) args[0];
        long key = seed ^ callerKey;
        long hexKey = key ^ 0x7193b33c5a38L;
        StringBuilder sb = new StringBuilder(
            decodeString(25142, 0x5fb362e950684d2eL ^ key));
        sb.append(decodeString(5860, 0x7e9b94f9581ab9f2L ^ key));
        sb.append(decodeString(26280, 0x3d698787a24dc9b3L ^ key));
        ByteCodec.appendHex(new Object[] {sb, header, hexKey});
        sb.append("\n");
        sb.append(decodeString(3993, 0x5eaba60a75a086L ^ key));
        sb.append(decodeString(2188, 0x2b8d15c6dffca782L ^ key));
        ByteCodec.appendHex(new Object[] {sb, body, hexKey});
        sb.append("\n");
        sb.append(decodeString(8284, 0x590c08f876510f40L ^ key));
        sb.append(decodeString(2188, 0x2b8d15c6dffca782L ^ key));
        ByteCodec.appendHex(new Object[] {sb, trailer, hexKey});
        return sb.toString();
    }

    /**
     * Returns a string representation of this TlvRecord listing the raw bytes
     * of the header, body and trailer.
     *
     * @return A string describing the TLV data.
     */
    @Override
    public String toString() {
        long key = seed ^ 0x2b5024ec5e8aL;
        return decodeString(25518, 0xb20986930026ebfL ^ key)
               + Arrays.toString(header)
               + decodeString(30864, 0x318de34b1173f597L ^ key)
               + Arrays.toString(body)
               + decodeString(27266, 0x6ddc5645030ae794L ^ key)
               + Arrays.toString(trailer) + ")";
    }

    private static final long seed = SeedSource.open(-650857784591134749L, 8146569614068600389L, null)
                                               .derive(247187956343274L);

    // These arrays are populated in the static initializer
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // Per-thread cipher objects, keyed by thread id
    private static final Map cipherCache = new HashMap(13);

    /**
     * Returns the given exception unchanged.
     *
     * @param e the exception
     * @return the same exception
     */
    private static Exception unwrap(Exception e) {
        return e;
    }

    // Static initializer – executed once at class load
    static {
        try {
            // Derive the DES key for the string table
            long key = seed ^ 0x6fb328e0cfa5L;

            // Initialize cipher
            Cipher staticCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory staticFactory = SecretKeyFactory.getInstance("DES");
            SecretKey staticKey = staticFactory.generateSecret(new DESKeySpec(
                                      new byte[] { (byte) (key >>> 56), (byte) (0xFFL & key << 8 >>> 56),
                                                   (byte) (0xFFL & key << 16 >>> 56), (byte) (0xFFL & key << 24 >>> 56),
                                                   (byte) (0xFFL & key << 32 >>> 56), (byte) (0xFFL & key << 40 >>> 56),
                                                   (byte) (0xFFL & key << 48 >>> 56), (byte) (0xFFL & key << 56 >>> 56)
                                               }));
            staticCipher.init(Cipher.DECRYPT_MODE, staticKey,
                              new IvParameterSpec(new byte[8]));

            // Decrypt the encoded strings
            String[] decodedData = new String[25];
            int index = 0;
            String encodedData = "";
            int length = encodedData.length();
            char delimiter = (char) 16;
            int pos = -1;
            boolean lastPart = false;
            while (true) {
                String sliceStr = encodedData.substring(++pos, pos + delimiter);
                decodedData[index++] = decodeUtf8(staticCipher.doFinal(
                                                      sliceStr.getBytes("ISO-8859-1"))).intern();
                pos += delimiter;
                if (pos < length) {
                    delimiter = encodedData.charAt(pos);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                // Continue with the second block of encrypted strings
                lastPart = true;
                encodedData = "";
                length = encodedData.length();
                delimiter = ' ';
                pos = -1;
            }
            encodedStrings = decodedData;
            decodedStrings = new String[25];
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private static String decodeString(int idx, long key) {
        try {
            idx ^= (short) (key & 0x7FFF) ^ 2485;
            if (decodedStrings[idx] == null) {
                Object[] cipherData;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherData = (Object[]) cipherCache.get(threadId);
                    if (cipherData == null) {
                        cipherData = new Object[3];
                        cipherData[0] = Cipher.getInstance(
                                            "DES/CBC/PKCS5Padding");
                        cipherData[1] = SecretKeyFactory.getInstance("DES");
                        cipherData[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherData);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(
                        "Brinotia/mA", e);
                }
                DESKeySpec keySpec = new DESKeySpec(new byte[] {
                                                        (byte) (key >>> 56), (byte) (0xFFL & key << 8 >>> 56),
                                                        (byte) (0xFFL & key << 16 >>> 56), (byte) (0xFFL & key << 24 >>> 56),
                                                        (byte) (0xFFL & key << 32 >>> 56), (byte) (0xFFL & key << 40 >>> 56),
                                                        (byte) (0xFFL & key << 48 >>> 56), (byte) (0xFFL & key << 56 >>> 56)
                                                    });
                SecretKey secretKey = ((SecretKeyFactory) cipherData[1]).generateSecret(
                                          keySpec);
                ((Cipher) cipherData[0]).init(Cipher.DECRYPT_MODE, secretKey,
                                              (IvParameterSpec) cipherData[2]);
                byte[] encryptedBytes = encodedStrings[idx].getBytes(
                                            "ISO-8859-1");
                String decodedData = decodeUtf8(
                                         ((Cipher) cipherData[0]).doFinal(encryptedBytes));
                decodedStrings[idx] = decodedData;
            }
            return decodedStrings[idx];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String decodeUtf8(byte[] bytes) {
        int outPos = 0, inPos = 0, inLen;
        char[] out = new char[inLen = bytes.length];

        while (inPos < inLen) {
            int v;
            if ((v = 0xFF & bytes[inPos]) < 0xC0) {
                out[outPos++] = (char) v;
            } else if (v < 0xE0) {
                out[outPos++] = (char) ((char) (v & 0x1F) << 6 |
                                        (char) (0x3F & bytes[++inPos]));
            } else if (inPos < inLen - 2) {
                out[outPos++] = (char) ((char) (v & 0xF) << 12 |
                                        (char) (0x3F & bytes[++inPos]) << 6 |
                                        (char) (0x3F & bytes[++inPos]));
            }
            ++inPos;
        }
        return new String(out, 0, outPos);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(
        Throwable ex) throws T {
        throw (T) ex;
    }
}
