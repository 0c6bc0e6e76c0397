/*
 * Stand-in for Play services' API call: a request that ApiClient runs, completed once by
 * deliverResult, whose result is then handed to the callback.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public abstract class ApiCall implements PendingCall {

    private final ApiClient client;
    private StatusResult result;
    private StatusCallback callback;

    protected ApiCall(ApiClient client) {
        this.client = client;
    }

    protected abstract void onExecute(ServiceApi.Connection connection);

    public abstract StatusResult createResult(Status status);

    public void setResult(Object result) {
        deliverResult((StatusResult) result);
    }

    protected void deliverResult(StatusResult result) {
        StatusCallback target;
        synchronized (this) {
            if (this.result != null) {
                return;
            }
            this.result = result;
            target = callback;
        }
        if (target != null) {
            target.onResult(result);
        }
    }

    @Override
    public void setCallback(StatusCallback callback) {
        StatusResult done;
        synchronized (this) {
            this.callback = callback;
            done = result;
        }
        if (done != null) {
            callback.onResult(done);
        }
    }
}
