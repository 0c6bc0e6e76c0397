/*
 * Stand-in for Play services' GoogleSignInAccount: the signed-in Google account, with the
 * obfuscated field names its callers read.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {

    /** Email. */
    public final String aCA;
    /** Display name. */
    public final String aCB;
    /** Photo, may be null. */
    public final Uri aCC;
    /** Account id. */
    public final String aBB;

    public GoogleSignInAccount(String email, String name, String id, Uri photo) {
        this.aCA = email;
        this.aCB = name;
        this.aBB = id;
        this.aCC = photo;
    }
}
