/*
 * Collects a start and end index through chained setters, each reading args[0], then builds an
 * IntPair from them.
 */
package Brinotia;

public class IntPairBuilder
{
	private int start;
	private int end;

	IntPairBuilder()
	{
		// Bounds left unset stay at -1.
		start = -1;
		end = -1;
	}

	public IntPairBuilder setStart(final Object[] args)
	{
		this.start = (int) args[0];
		return this;
	}

	public IntPairBuilder setEnd(final Object[] args)
	{
		this.end = (int) args[0];

		return this;
	}

	public IntPair build(final Object[] args)
	{
		return new IntPair(start, end);
	}
}
