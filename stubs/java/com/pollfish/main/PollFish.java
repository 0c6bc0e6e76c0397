/*
 * Stand-in for the Pollfish survey SDK. No survey is shown: initialising offers a survey to the
 * activity, and showing it runs the activity's listeners through opened, completed and closed.
 * Callbacks are posted to the main looper and go to whichever listener interfaces the activity
 * implements.
 */
package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;

public class PollFish {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Activity activity;

    public static void initWith(final Activity host, Params params) {
        activity = host;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (host instanceof PollfishSurveyReceivedListener) {
                    ((PollfishSurveyReceivedListener) host).onPollfishSurveyReceived(false, 0);
                }
            }
        });
    }

    public static void show() {
        final Activity host = activity;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (host instanceof PollfishOpenedListener) {
                    ((PollfishOpenedListener) host).onPollfishOpened();
                }
                if (host instanceof PollfishSurveyCompletedListener) {
                    ((PollfishSurveyCompletedListener) host).onPollfishSurveyCompleted(false, 0);
                }
                if (host instanceof PollfishClosedListener) {
                    ((PollfishClosedListener) host).onPollfishClosed();
                }
            }
        });
    }

    public static void hide() {
    }

    public static class Params {
    }

    public static class ParamsBuilder {

        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            return this;
        }

        public Params build() {
            return new Params();
        }
    }
}
