/*
 * Stand-in for Play services' GoogleSignInAccount: the signed-in Google account.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final Uri photoUrl;
    private final String id;

    /**
     * Unlike Play services, which builds this account itself, the stub has a public constructor
     * taking all four values.
     */
    public GoogleSignInAccount(String email, String displayName, String id, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.id = id;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** May be null. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getId() {
        return id;
    }
}
