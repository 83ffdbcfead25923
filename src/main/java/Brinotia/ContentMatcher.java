/*
 * Filter that reports whether the CharSequence in argument 1 equals the stored content according
 * to ResultBase.contentEquals. Argument 0 is unboxed, so it must be a non-null Long.
 */
package Brinotia;

final class ContentMatcher implements Filter
{
	final String content;
	
	ContentMatcher(String content)
	{
		this.content = content;
	}

	@Override
	public boolean matches(Object[] arguments)
	{
		((Long)arguments[0]).longValue();
		return ResultBase.contentEquals((CharSequence)arguments[1], content);
	}
}
