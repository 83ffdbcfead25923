package Brinotia;

import static org.junit.Assert.*;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class LegacyConfigTest {

    private static void check(String host, String[] names, String[] alternatives) throws SSLException {
        LegacyConfig.INSTANCE.apply(new Object[] {host, 0L, names, alternatives});
    }

    private static boolean refused(String host, String[] names, String[] alternatives) {
        try {
            check(host, names, alternatives);
            return false;
        } catch (SSLException e) {
            return true;
        }
    }

    @Test
    public void acceptsHostsTheCertificateNames() throws SSLException {
        check("WWW.Example.com", new String[] {"www.example.com"}, null);
        check("mail.example.com", new String[] {"other.org"}, new String[] {"*.example.com"});
    }

    @Test
    public void refusesOtherHostsAndWildcardsOverSeveralLabels() {
        assertTrue(refused("www.example.org", new String[] {"www.example.com"}, null));
        assertTrue(refused("a.b.example.com", new String[] {"*.example.com"}, null));
        assertTrue(refused("example.com", new String[] {"*.example.com"}, null));
        assertTrue(refused("example.com", new String[0], null));
    }
}
