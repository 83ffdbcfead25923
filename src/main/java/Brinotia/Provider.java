package Brinotia;

@Deprecated
public interface Provider
{
	/**
	 * The parameter array's layout is set by each implementation.
	 */
	Result create(final Object[] parameters);

}
