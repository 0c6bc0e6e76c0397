/*
 * Stand-in for Play services' PendingResult: a call whose result arrives later.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
    void setResultCallback(ResultCallback<? super R> callback);
}
