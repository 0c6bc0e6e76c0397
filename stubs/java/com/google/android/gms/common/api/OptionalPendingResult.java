/*
 * Stand-in for Play services' OptionalPendingResult. The stand-in sign-in answers at once, so the
 * result is always done; a callback set on it gets the result posted to the main looper.
 */
package com.google.android.gms.common.api;

import unnamed.AccountStore;

public class OptionalPendingResult<R extends Result> implements PendingResult<R> {

    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        AccountStore.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
