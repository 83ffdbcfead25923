package Brinotia;

/**
 * A {@link Handler} that swallows exceptions.
 */
final class IgnoringHandler implements Handler
{
    @Override
    public void handle(Object[] args)
    {

        Exception exception = (Exception)args[0];
    }
}
