/*
 * Forwards Application activity lifecycle events to LifecycleListener objects. The constructor
 * creates a LifecycleHolder only on API 14 and later, where
 * Application.registerActivityLifecycleCallbacks exists. registerListener wraps each listener in a
 * callbacks object that forwards created, started, resumed, paused and stopped events, registers
 * it with the application and records it in the holder's set. Below API 14 holder stays null and
 * registerListener returns false without registering anything.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public final class ActivityLifecycleRegistrar {
    private final Application application;
    public LifecycleHolder holder;

    public ActivityLifecycleRegistrar(Context context) {
        // The cast expects the application context to be an Application; any other type throws
        // ClassCastException.
        application = (Application)context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            holder = new LifecycleHolder(application);
        }
    }

    /**
     * Returns true only when a holder with a non-null application exists, so a false result means
     * the listener will receive no events.
     */
    public final boolean registerListener(final LifecycleListener listener) {
        boolean success = false;
        if (holder != null) {
                if (holder.application != null) {
                    success = true;
                    if (holder.application != null) {
                        // The Bundle arguments are dropped, and save-instance-state and destroyed
                        // events are not forwarded because LifecycleListener has no methods for
                        // them.
                        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

                            @Override
                            public final void onActivityCreated(Activity activity, Bundle bundle) {
                                listener.onActivityCreated(activity);
                            }

                            @Override
                            public final void onActivityStarted(Activity activity) {
                                listener.onActivityStarted(activity);
                            }

                            @Override
                            public final void onActivityResumed(Activity activity) {
                                listener.onActivityResumed(activity);
                            }

                            @Override
                            public final void onActivityPaused(Activity activity) {
                                listener.onActivityPaused(activity);
                            }

                            @Override
                            public final void onActivityStopped(Activity activity) {
                                listener.onActivityStopped(activity);
                            }

                            @Override
                            public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                            }

                            @Override
                            public final void onActivityDestroyed(Activity activity) {
                            }


                        };
                        holder.application.registerActivityLifecycleCallbacks(callbacks);
                        // Each call registers a new wrapper, so passing the same listener twice
                        // delivers every event to it twice; the set holds a reference to each
                        // wrapper.
                        holder.callbacks.add(callbacks);
                    }
            }
        }
        return success;
    }

    public static final class LifecycleHolder {
        public final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<>();
        public final Application application;

        LifecycleHolder(Application application) {
            this.application = application;
        }
    }

    /**
     * Empty default methods let a subclass override only the events it needs.
     */
    public static abstract class LifecycleListener {
        public void onActivityCreated(Activity activity){};
        public void onActivityStarted(Activity activity){};
        public void onActivityResumed(Activity activity){};
        public void onActivityPaused(Activity activity){};
        public void onActivityStopped(Activity activity){};
    }
}
