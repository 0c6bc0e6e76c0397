/*
 * Stand-in for Google Play services' Status: the result code of a sign-in or Cast call.
 * Play services is not rebuilt here; this class carries a code and nothing else.
 */
package com.google.android.gms.common.api;

import unnamed.StatusResult;

public final class Status implements StatusResult {

    /** The status code; zero or less means success. */
    public final int aII;

    public Status(int code) {
        this.aII = code;
    }

    public boolean sj() {
        return aII <= 0;
    }

    public boolean isSuccess() {
        return sj();
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
