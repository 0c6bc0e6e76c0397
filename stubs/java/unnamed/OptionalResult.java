/*
 * Stand-in for Play services' OptionalPendingResult. The stand-in sign-in answers at once, so the
 * result is always done; a callback set on it gets the result posted to the main looper.
 */
package unnamed;

public class OptionalResult<T extends Result & ApiResult> {

    private final T result;

    public OptionalResult(T result) {
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public T get() {
        return result;
    }

    public void setResultCallback(final ResultCallback callback) {
        AccountStore.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public void setResultCallback(final ResultListener listener) {
        AccountStore.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }
}
