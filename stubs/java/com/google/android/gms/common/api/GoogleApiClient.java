/*
 * Stand-in for Play services' GoogleApiClient. Sign-in and Cast calls go through it; it connects
 * as soon as it is built and runs enqueued calls on the main looper. The sign-in calls made with
 * it (Auth.GoogleSignInApi) use the Google account in unnamed.AccountStore.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import unnamed.ApiCall;
import unnamed.ServiceApi;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final ServiceApi.Connection CONNECTION = new ServiceApi.Connection() {
    };

    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean isConnected() {
        return true;
    }

    public <A extends ApiCall> A enqueue(final A call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                call.run(CONNECTION);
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

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
