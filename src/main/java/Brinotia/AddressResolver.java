package Brinotia;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface AddressResolver {
    /**
     * A host that cannot be resolved is reported as UnknownHostException.
     */
    InetAddress[] resolveAddresses(Object[] args) throws UnknownHostException;
}
