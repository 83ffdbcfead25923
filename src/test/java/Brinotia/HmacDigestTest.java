package Brinotia;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

// RFC 2202 HMAC-MD5 test cases (DigestFactory gives MD5).
public class HmacDigestTest {
    private static String hmac(byte[] key, String data) {
        HmacDigest mac = new HmacDigest(key, 0L);
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        // The data goes in as the first three bytes and then the rest, so a split input must still
        // give the expected digest.
        mac.updateRange(new Object[]{bytes, 0, 3});
        mac.updateBytes(new Object[]{Arrays.copyOfRange(bytes, 3, bytes.length)});
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(new Object[0])) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] filled(int n, int value) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    @Test
    public void rfc2202ShortKey() {
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hmac(filled(16, 0x0b), "Hi There"));
    }

    @Test
    public void rfc2202KeyLongerThanBlockIsHashedFirst() {
        // An 80-byte key is longer than the 64-byte MD5 block, so it is hashed down before use.
        assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd",
                hmac(filled(80, 0xaa), "Test Using Larger Than Block-Size Key - Hash Key First"));
    }
}
