/*
 * A logging interface with a method per level. debug, warn and error also accept a Throwable, and
 * isLoggable lets callers check a priority first.
 */
package io.fabric.sdk.android;

public interface Logger {
    boolean isLoggable(int priority);

    void debug(String tag, String msg, Throwable throwable);

    void warn(String tag, String msg, Throwable throwable);

    void error(String tag, String msg, Throwable throwable);

    void debug(String tag, String msg);

    void verbose(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void println(String tag, String msg);
}
