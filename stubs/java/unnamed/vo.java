/*
 * Stand-in for the ads SDK's rewarded-video ad. Nothing is displayed: a load request reports the
 * ad loaded, and showing it plays the listener through opened, started, rewarded and closed.
 * Every callback is posted to the main looper, none is made synchronously.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class vo {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private vp listener;
    private boolean loaded;

    /** Keeps the listener that gets the ad's callbacks. */
    public void a(vp listener) {
        this.listener = listener;
    }

    /** Requests an ad for the unit id; it is loaded once ml() is delivered. */
    public void a(String unitId, rr request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.ml();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad: opened, started, rewarded, closed. The ad is used up. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.mm();
                listener.mn();
                listener.a(new vn());
                listener.mo();
            }
        });
    }
}
