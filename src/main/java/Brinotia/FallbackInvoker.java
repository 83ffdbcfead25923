package Brinotia;

/** Used when no string cipher method can be found: gives the string back as it is. */
public class FallbackInvoker implements Invoker {
    @Override
    public Object call(Object[] args) {
        return args[0];
    }
}
