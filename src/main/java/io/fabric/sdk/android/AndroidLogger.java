/*
 * Logger that writes to android.util.Log and drops any message whose priority is below a fixed
 * threshold: DEBUG from the no-argument constructor, INFO from the byte constructor. The
 * two-argument overloads pass a null throwable to the three-argument ones.
 */
package io.fabric.sdk.android;

import android.util.Log;

public final class AndroidLogger implements Logger {
    private int logLevel;
    public AndroidLogger(){
        logLevel = Log.DEBUG;
    }
    /**
     * The byte value is never read; it only selects this overload.
     */
    public AndroidLogger(byte ignored) {
        logLevel = Log.INFO;
    }

    @Override
    public final boolean isLoggable(int priority) {
        // Log priorities rise from VERBOSE 2 through DEBUG 3, INFO 4 and WARN 5 to ERROR 6; with
        // threshold INFO 4, debug (3) is dropped and warn (5) is written.
        return logLevel <= priority;
    }

    @Override
    public final void debug(String tag, String msg, Throwable throwable){
        if(isLoggable(Log.DEBUG))
         Log.d(tag,msg,throwable);
    }

    @Override
    public final void warn(String tag, String msg, Throwable throwable) {
        if(isLoggable(Log.WARN))
            Log.w(tag,msg,throwable);
    }

    @Override
    public final void error(String tag, String msg, Throwable throwable) {
        if(isLoggable(Log.ERROR))
            Log.e(tag,msg,throwable);
    }

    @Override
    public final void debug(String tag, String msg) {
         debug(tag, msg, null);
    }

    @Override
    public final void verbose(String tag, String msg) {
        if(isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg, null);
        }
    }

    @Override
    public final void info(String tag, String msg) {
        if(isLoggable(Log.INFO)) {
            Log.i(tag, msg, null);
        }
    }

    @Override
    public final void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    @Override
    public final void error(String tag, String msg) {
        error(tag, msg, null);
    }

    @Override
    public final void println(String tag, String msg) {
        if(isLoggable(Log.INFO)) {
            Log.println(Log.INFO, tag, msg);
        }
    }
}
