package Brinotia;

import java.io.IOException;

public interface Invoker<T, C> {
	Object call(Object[] args) throws IOException;
}
