/*
 * Stand-in for the Facebook SDK's initialiser (obfuscated name). The stand-in SDK needs no set-up.
 */
package unnamed;

import android.content.Context;

public final class pi {

    private pi() {
    }

    public static void A(Context context) {
    }
}
