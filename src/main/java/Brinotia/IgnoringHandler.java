package Brinotia;

/**
 * A {@link Handler} that swallows exceptions.
 */
final class IgnoringHandler implements Handler
{
    @Override
    public void handle(Object[] a)
    {

        Exception exception = (Exception)a[0];
    }
}
