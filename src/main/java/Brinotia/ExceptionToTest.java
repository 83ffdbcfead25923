package Brinotia;

public class ExceptionToTest extends RuntimeException {
    public ExceptionToTest(String message) {
        super(message);
    }
}
