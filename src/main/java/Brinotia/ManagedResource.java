package Brinotia;

import java.io.Closeable;

public interface ManagedResource
extends Context2,
Closeable {
}
