/*
 * Adapts a Callable to Runnable, passing its return value or any thrown Exception to a
 * ResultHandler, so nothing escapes run.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class CallableTask implements Runnable {
    final ResultHandler resultHandler;
    final Callable callable;

    public CallableTask(ResultHandler resultHandler, Callable callable) {
        this.resultHandler = resultHandler;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            resultHandler.setResult(callable.call());
        } catch (Exception e) {
            resultHandler.setException(e);
        }
    }
}
