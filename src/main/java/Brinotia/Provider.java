package Brinotia;

@Deprecated
public interface Provider
{
	/**
	 * The parameter array's layout is set by each implementation.
	 */
	Result create(final Object[] parameters);

	/** Starts an empty builder of entries by name. */
	static Provider start(final Object[] parameters) {
		return new Builder();
	}

	/** Adds an entry (parameters: name, key, value); names match without case. */
	Provider map(final Object[] parameters);

	/** The entries added so far, looked up by (key, name). */
	Lookup build(final Object[] parameters);

	final class Builder implements Provider {
		private final java.util.Map<String, Object> items = new java.util.HashMap<>();

		public Result create(final Object[] parameters) {
			throw new UnsupportedOperationException();
		}

		public Provider map(final Object[] parameters) {
			items.put(((String) parameters[0]).toLowerCase(java.util.Locale.ROOT), parameters[2]);
			return this;
		}

		public Lookup build(final Object[] parameters) {
			final java.util.Map<String, Object> copy = new java.util.HashMap<>(items);
			return args -> copy.get(((String) args[1]).toLowerCase(java.util.Locale.ROOT));
		}
	}

}
