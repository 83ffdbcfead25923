/*
 * Deprecated callback that turns an argument array into bytes.
 */
package Brinotia;

import java.io.IOException;

@Deprecated
public interface BytesSource
{
	byte[] read(final Object[] parameters) throws IOException;

}
