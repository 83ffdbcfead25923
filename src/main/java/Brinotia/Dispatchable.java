package Brinotia;

public interface Dispatchable {
    void sendEvent(Object[] args);

    void sendRequest(Object[] args);

    void sendNotification(Object[] args);

    void sendResponse(Object[] args);
}
