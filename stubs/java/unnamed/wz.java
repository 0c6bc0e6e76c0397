/*
 * Stand-in for Play services' GoogleSignInResult (obfuscated names): aCV is its status, never
 * null; aCV.sj() is true when an account is signed in.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class wz implements aai {

    public final Status aCV;

    public wz(Status status) {
        this.aCV = status;
    }
}
