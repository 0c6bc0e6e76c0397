/*
 * Passes one outcome, a value or an exception, from the thread that sets it to any thread waiting
 * in get(), with a one-count latch as the signal.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the outcome of a CallableTask; get() blocks until it has arrived.
 */
public class ResultHandler {
    private final CountDownLatch done = new CountDownLatch(1);
    private Object result;
    private Exception exception;

    public void setResult(Object result) {
        this.result = result;
        done.countDown();
    }

    public void setException(Exception exception) {
        this.exception = exception;
        done.countDown();
    }

    public Object get() throws Exception {
        done.await();
        // A set exception takes precedence over a set result.
        if (exception != null) {
            throw exception;
        }
        return result;
    }
}
