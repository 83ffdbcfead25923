package Brinotia;

import java.util.concurrent.ThreadFactory;

/** Makes plain daemon-less threads. */
public class DefaultThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        // The new thread inherits daemon status and priority from the creating thread.
        return new Thread(r);
    }
}
