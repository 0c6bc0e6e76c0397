/*
 * Stand-in for the ads SDK's entry point: bsj.Fv() is the singleton and aU(context) gives the
 * rewarded-video ad (vo) for that context.
 */
package unnamed;

import android.content.Context;

public class bsj {

    private static final bsj INSTANCE = new bsj();

    public static bsj Fv() {
        return INSTANCE;
    }

    public vo aU(Context context) {
        return new vo();
    }
}
