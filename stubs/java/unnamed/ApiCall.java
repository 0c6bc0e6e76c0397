/*
 * Stand-in for Play services' API call: a request that GoogleApiClient runs, completed once by
 * deliverResult, whose result is then handed to the callback.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public abstract class ApiCall implements PendingResult {

    private final GoogleApiClient client;
    private Result result;
    private ResultCallback callback;

    protected ApiCall(GoogleApiClient client) {
        this.client = client;
    }

    /** Runs the call on the client's connection. */
    public final void run(ServiceApi.Connection connection) {
        onExecute(connection);
    }

    protected abstract void onExecute(ServiceApi.Connection connection);

    public abstract Result createResult(Status status);

    public void setResult(Object result) {
        deliverResult((Result) result);
    }

    /**
     * A second result is dropped here, where Play services throws IllegalStateException, and the
     * callback runs on this thread instead of being posted to the looper.
     */
    protected void deliverResult(Result result) {
        ResultCallback target;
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
    public void setResultCallback(ResultCallback callback) {
        Result done;
        synchronized (this) {
            this.callback = callback;
            done = result;
        }
        if (done != null) {
            callback.onResult(done);
        }
    }
}
