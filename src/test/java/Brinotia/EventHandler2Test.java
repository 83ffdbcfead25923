package Brinotia;

import org.junit.Test;

public class EventHandler2Test {
    @Test(expected = ClassCastException.class)
    public void acceptsSubjectKeyPayloadAndRejectsAnotherOrder() throws Exception {
        EventHandler2 handler = new EventHandler2(new Owner() { });
        EventSubject subject = new EventSubject() { };
        EventPayload payload = new EventPayload() { };
        // Arguments must be subject, key, payload. Swapping subject and payload makes the second
        // call fail with the expected ClassCastException.
        handler.onEvent(new Object[] { subject, 0L, payload });
        handler.onEvent(new Object[] { payload, 0L, subject });
    }
}
