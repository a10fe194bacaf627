package com.esri.android.geotrigger.internal.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Internal logging class used when logging internally from the Geotrigger Library to logcat.
 */
public class GTLog {
    /**
     * Keyed by listener class name, so at most one listener per class is kept; adding a second
     * instance of the same class replaces the first.
     */
    private static HashMap<String, LogListener> listeners = new HashMap<String, LogListener>();
    private static int logLevel = Log.DEBUG;
    private static boolean displayFullTag = false;

    private GTLog() {
    }

    /**
     * Add a Log listener. The listener will be called when Geotrigger makes Log statements.
     *
     * @param listener the listener to add
     */
    public static void addListener(LogListener listener) {
        // Replaces any listener already registered under the same class name.
        synchronized (listeners) {
            listeners.put(listener.getClass().getName(), listener);
        }
    }

    /**
     * Remove a Log listener. This method is safe to call if the listener is not registered.
     *
     * @param listener the listener to remove
     */
    public static void removeListener(LogListener listener) {
        // Removes whichever instance of this listener's class is registered, not necessarily this
        // exact object.
        synchronized (listeners) {
            listeners.remove(listener.getClass().getName());
        }
    }

    /**
     * @param logLevel the level at which messages are logged. Defaults to {@link android.util.Log#DEBUG}. Changes only
     *                 take effect on the next log message.
     */
    public static void setLogLevel(int logLevel) {
        // Any value outside the six android.util.Log levels falls back to DEBUG instead of being
        // rejected.
        switch (logLevel) {
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
            case Log.ASSERT:
                GTLog.logLevel = logLevel;
                break;
            default:
                GTLog.logLevel = Log.DEBUG;
                break;
        }
    }

    /**
     * @param displayFullTag True if the tag passed by the caller should be used, or if false (default) then the tag
     *                       "GeotriggerSDK_v" followed by the SDK version is used.
     */
    public static void setDisplayFullTag(boolean displayFullTag) {
        GTLog.displayFullTag = displayFullTag;
    }

    private static String tagFor(String tag) {
        String newTag;
        if (displayFullTag) {
            newTag = tag;
        } else {
            // All messages then share one fixed tag, and the caller's tag is dropped for both
            // logcat and listeners.
            newTag = "GeotriggerSDK_v1.0.2";
        }
        return newTag;
    }

    private static boolean isLoggable(int type) {
        // Log levels rise with severity, from VERBOSE lowest to ASSERT highest, so a message
        // passes when it is at least as severe as the configured level. At the default DEBUG,
        // verbose output is dropped.
        return logLevel <= type;
    }

    /**
     * Listeners run on the caller's thread in map order. An exception from one skips the rest and
     * reaches the code that logged. Listeners added or removed from onLog take effect from the
     * next message, since a copy of the registered listeners is iterated.
     */
    private static void notifyListeners(String tag, String message, Throwable t) {
        ArrayList<LogListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<LogListener>(listeners.values());
        }
        for (LogListener listener : snapshot) {
            listener.onLog(tag, message, t);
        }
    }

    /**
     * Send a message to Log.VERBOSE
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     *
     * @return number of bytes written
     */
    public static int logVerbose(String tag, String message) {
        // Listeners see every message whatever the log level. Only the logcat write is filtered,
        // and it returns 0 when suppressed.
        notifyListeners(tagFor(tag), message, null);
        return isLoggable(Log.VERBOSE) ? Log.v(tagFor(tag), message) : 0;
    }

    /**
     * Send a message to Log.VERBOSE
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     *
     * @return number of bytes written
     */
    public static int logVerbose(String tag, String message, Throwable tr) {
        notifyListeners(tagFor(tag), message, tr);
        return isLoggable(Log.VERBOSE) ? Log.v(tagFor(tag), message, tr) : 0;
    }

    /**
     * Send a message to Log.DEBUG
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     *
     * @return number of bytes written
     */
    public static int logDebug(String tag, String message) {
        notifyListeners(tagFor(tag), message, null);
        return isLoggable(Log.DEBUG) ? Log.d(tagFor(tag), message) : 0;
    }

    /**
     * Send a message to Log.DEBUG
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     *
     * @return number of bytes written
     */
    public static int logDebug(String tag, String message, Throwable tr) {
        notifyListeners(tagFor(tag), message, tr);
        return isLoggable(Log.DEBUG) ? Log.d(tagFor(tag), message, tr) : 0;
    }

    /**
     * Send a message to Log.INFO
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     *
     * @return number of bytes written
     */
    public static int logInfo(String tag, String message) {
        notifyListeners(tagFor(tag), message, null);
        return isLoggable(Log.INFO) ? Log.i(tagFor(tag), message) : 0;
    }

    /**
     * Send a message to Log.WARN
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     *
     * @return number of bytes written
     */
    public static int logWarning(String tag, String message) {
        notifyListeners(tagFor(tag), message, null);
        return isLoggable(Log.WARN) ? Log.w(tagFor(tag), message) : 0;
    }

    /**
     * Send a message to Log.WARN
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     *
     * @return number of bytes written
     */
    public static int logWarning(String tag, String message, Throwable tr) {
        notifyListeners(tagFor(tag), message, tr);
        return isLoggable(Log.WARN) ? Log.w(tagFor(tag), message, tr) : 0;
    }

    /**
     * Send a message to Log.ERROR
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     *
     * @return number of bytes written
     */
    public static int logError(String tag, String message) {
        notifyListeners(tagFor(tag), message, null);
        return isLoggable(Log.ERROR) ? Log.e(tagFor(tag), message) : 0;
    }

    /**
     * Send a message to Log.ERROR
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies the class or activity
     *                where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     *
     * @return number of bytes written
     */
    public static int logError(String tag, String message, Throwable tr) {
        notifyListeners(tagFor(tag), message, tr);
        return isLoggable(Log.ERROR) ? Log.e(tagFor(tag), message, tr) : 0;
    }


    /**
     * Implementations are registered by class name; see addListener.
     */
    public interface LogListener {
        /**
         * Called each time Geotrigger makes a log message.
         *
         * @param tag     The message 'tag'
         * @param message The log message
         * @param e       The attached exception (if any)
         */
        void onLog(String tag, String message, Throwable e);
    }
}
