package Brinotia;

import java.io.IOException;

public interface Resolver {
    ManagedResource resolve(Object[] args) throws IOException, ArgBuffer;
}
