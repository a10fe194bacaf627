package com.esri.android.geotrigger.internal.util;

import android.util.Log;

import java.util.HashMap;

/**
 * GeotiggerSDK logging for debug and release builds.
 */
public class GTLog {

	/**
	 * Interface for listeners that wish to receive Log messages.
	 */
	public interface LogListener {
		public void onLog( String tag, String logMessage, Throwable tr );
	}
	
	private GTLog() {}

	private static final int DEFAULT_LOG_LEVEL = Log.DEBUG;
	private static int sLogLevel = DEFAULT_LOG_LEVEL;
	private static final String DEFAULT_TAG = "GeotriggerSDK";
	/**
	 * Listeners are keyed by class name, so only one listener per class is kept. Adding a second
	 * instance of a class replaces the first, and removing any instance of that class removes
	 * whichever one is stored.
	 */
	private static HashMap<String, LogListener> sListenerMap = new HashMap<String, GTLog.LogListener>();
	private static boolean sDisplayFullTag = false;

	/**
	 * Add a listener to receive log messages.
	 * @param listener
	 */
	public static synchronized void addListener( final LogListener listener ) {
		sListenerMap.put(listener.getClass().getName(), listener);
	}
	
	/**
	 * Remove a listener from receiving log messages.
	 * @param listener
	 */
	public static synchronized void removeListener( final LogListener listener ) {
		sListenerMap.remove(listener.getClass().getName());
	}
	
	/**
	 * Set the level of logging. Defaults to <code>Log.DEBUG</code>.
	 * @param logLevel
	 */
	public static void setLogLevel( final int logLevel ) {
		// Only the six android.util.Log priorities are accepted. Any other value resets the level
		// to DEBUG instead of being kept.
		switch(logLevel) {
			case Log.VERBOSE:
			case Log.DEBUG:
			case Log.INFO:
			case Log.WARN:
			case Log.ERROR:
			case Log.ASSERT:
				sLogLevel = logLevel;
				break;
			default:
				sLogLevel = DEFAULT_LOG_LEVEL;
		}
	}

	/**
	 * Set whether to show full log tag having to do with the calling class.
	 * @param showTag
	 */
	public static void setDisplayFullTag( final boolean showTag ) {
		sDisplayFullTag = showTag;
	}

	private static String getTag( final String tag ) {
		// When full tags are off, every message shares the single SDK tag and the caller's tag is
		// dropped.
		return sDisplayFullTag ? tag : DEFAULT_TAG;
	}

	private static boolean isLoggable( final int level ) {
		// Log priorities rise from VERBOSE (2) to ASSERT (7), so a message passes when its
		// priority is at or above the set level. With the level at WARN, w and e reach logcat
		// while v, d and i do not.
		return sLogLevel <= level;
	}
	
	/**
	 * Listeners get every message whatever the log level is, because broadcast runs before the
	 * level check in each method.
	 */
	private static void broadcast( final String tag, final String logMessage, final Throwable tr ) {
		final LogListener[] listeners;
		synchronized (GTLog.class) {
			listeners = sListenerMap.values().toArray(new LogListener[0]);
		}
		for (final LogListener listener : listeners) {
			listener.onLog(tag, logMessage, tr);
		}
	}

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param tag
     * @param msg
     */
    public static int v(String tag, String msg) {
		final String t = getTag(tag);
		broadcast(t, msg, null);
		// Returns 0 when the level filters the message out, otherwise whatever Log returns.
		return isLoggable(Log.VERBOSE) ? Log.v(t, msg) : 0;
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message and log the exception.
     * @param tag
     * @param msg
     * @param tr
     */
    public static int v(String tag, String msg, Throwable tr) {
		final String t = getTag(tag);
		broadcast(t, msg, tr);
        return isLoggable(Log.VERBOSE) ? Log.v(t, msg, tr) : 0;
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * @param tag
     * @param msg
     */
    public static int d(String tag, String msg) {    	
		final String t = getTag(tag);
		broadcast(t, msg, null);
		return isLoggable(Log.DEBUG) ? Log.d(t, msg) : 0;
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     * @param tag
     * @param msg
     * @param tr
     */
    public static int d(String tag, String msg, Throwable tr) {
		final String t = getTag(tag);
		broadcast(t, msg, tr);
        return isLoggable(Log.DEBUG) ? Log.d(t, msg, tr) : 0;
    }



    /**
     * Send an {@link android.util.Log#INFO} log message.
     * @param tag
     * @param msg
     */
    public static int i(String tag, String msg) {
		final String t = getTag(tag);
		broadcast(t, msg, null);
		return isLoggable(Log.INFO) ? Log.i(t, msg) : 0;
    }

    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     * @param tag
     * @param msg
     * @param tr
     */
    public static int i(String tag, String msg, Throwable tr) {
		final String t = getTag(tag);
		broadcast(t, msg, tr);
        return isLoggable(Log.INFO) ? Log.i(t, msg, tr) : 0;
    }


    /**
     * Send a {@link android.util.Log#WARN} log message.
     * @param tag
     * @param msg
     */
    public static int w(String tag, String msg) {
		final String t = getTag(tag);
		broadcast(t, msg, null);
		return isLoggable(Log.WARN) ? Log.w(t, msg) : 0; 
    }

    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param tag
     * @param msg
     * @param tr
     */
    public static int w(String tag, String msg, Throwable tr) {
		final String t = getTag(tag);
		broadcast(t, msg, tr);
        return isLoggable(Log.WARN) ? Log.w(t, msg, tr) : 0;
    }


    /**
     * Send an {@link android.util.Log#ERROR} log message.
     * @param tag
     * @param msg
     */
    public static int e(String tag, String msg) {
		final String t = getTag(tag);
		broadcast(t, msg, null);
		return isLoggable(Log.ERROR) ? Log.e(t, msg) : 0;
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * @param tag
     * @param msg
     * @param tr
     */
    public static int e(String tag, String msg, Throwable tr) {
		final String t = getTag(tag);
		broadcast(t, msg, tr);
        return isLoggable(Log.ERROR) ? Log.e(t, msg, tr) : 0;
    }
}
