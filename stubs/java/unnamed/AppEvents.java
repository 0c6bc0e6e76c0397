/*
 * Stand-in for the Facebook SDK's app-event logger. Nothing is logged.
 */
package unnamed;

import android.content.Context;

public final class AppEvents {

    private AppEvents() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
