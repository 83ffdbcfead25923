package Brinotia;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DefaultAddressResolver implements AddressResolver {
    public static final DefaultAddressResolver INSTANCE = new DefaultAddressResolver();

    public InetAddress[] resolveAddresses(Object[] args) throws UnknownHostException {
        // The host name is the second argument; args[0] is not read. Returns every address the
        // lookup gives.
        return InetAddress.getAllByName((String) args[1]);
    }
}
