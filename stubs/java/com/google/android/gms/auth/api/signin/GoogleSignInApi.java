/*
 * Stand-in for Play services' GoogleSignInApi: the sign-in calls, over the Google account in
 * unnamed.AccountStore. See AccountStore for the sign-in intent's action and the extras of the
 * result the host returns.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import unnamed.AccountStore;

public final class GoogleSignInApi {

    /** Status code of a failed or cancelled sign-in. */
    public static final int SIGN_IN_FAILED = 1;
    /** Status code of a silent sign-in with no account signed in. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** Status code of a sign-out or revoke result: no account. */
    public static final int SIGNED_OUT = 5;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(AccountStore.ACTION_GOOGLE_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountStore.EXTRA_EMAIL);
        if (email == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
        }
        String photo = data.getStringExtra(AccountStore.EXTRA_PHOTO);
        AccountStore.signInGoogle(email, data.getStringExtra(AccountStore.EXTRA_NAME),
                data.getStringExtra(AccountStore.EXTRA_ID), photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(AccountStore.googleAccount(), new Status(0));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = AccountStore.googleAccount();
        return new OptionalPendingResult<>(new GoogleSignInResult(account, new Status(account != null ? 0 : SIGN_IN_REQUIRED)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        AccountStore.signOutGoogle();
        return new OptionalPendingResult<>(new Status(SIGNED_OUT));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        AccountStore.signOutGoogle();
        return new OptionalPendingResult<>(new Status(SIGNED_OUT));
    }
}
