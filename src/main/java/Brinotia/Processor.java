/*
 * Declares one operation that builds a MessageChannel from an untyped argument array.
 */
package Brinotia;

import java.io.IOException;

public interface Processor<T extends MessageChannel> {
   MessageChannel process(Object[] args) throws IOException;
}
