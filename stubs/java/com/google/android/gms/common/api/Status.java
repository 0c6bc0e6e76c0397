/*
 * Stand-in for Google Play services' Status: the result code of a sign-in or Cast call.
 * Play services is not rebuilt here; this class carries a code and nothing else.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

    /** The status code; zero or less means success. */
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
