/*
 * Stand-in for Play services' API client. Sign-in and Cast calls go through it; it connects
 * as soon as it is built and runs submitted calls on the main looper.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class ApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ConnectionFailedListener extends OnConnectionFailedListener {
    }

    private static final ServiceApi.Connection CONNECTION = new ServiceApi.Connection() {
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean isConnected() {
        return true;
    }

    public <A extends ApiCall> A submit(final A call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                call.onExecute(CONNECTION);
            }
        });
        return call;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api, Object options) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public ApiClient build() {
            return new ApiClient();
        }
    }
}
