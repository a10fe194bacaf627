package com.esri.android.geotrigger.internal.util;

import android.util.Log;

import java.util.HashMap;

/**
 * A logging utility designed to abstract {@link android.util.Log} at the
 * application level and add other features such as setting the log level and
 * creating listeners to perform actions on messages as they are written to the
 * log.
 * <p>
 * By default calling the methods here will log events based on the following
 * table:
 * <p>
 * <table border="1" cellpadding="5">
 * <tr>
 * <th>Log Level</th>
 * <th>Default</th>
 * <th colspan="2">Method List</th>
 * </tr>
 * <tr>
 * <td>DEBUG</td>
 * <td>Logged</td>
 * <td>{@link #d(String, String)}</td>
 * <td>{@link #d(String, String, Throwable)}</td>
 * </tr>
 * <tr>
 * <td>ERROR</td>
 * <td>Logged</td>
 * <td>{@link #e(String, String)}</td>
 * <td>{@link #e(String, String, Throwable)}</td>
 * </tr>
 * <tr>
 * <td>INFO</td>
 * <td>Logged</td>
 * <td>{@link #i(String, String)}</td>
 * <td>{@link #i(String, String, Throwable)}</td>
 * </tr>
 * <tr>
 * <td>VERBOSE</td>
 * <td>Not Logged</td>
 * <td>{@link #v(String, String)}</td>
 * <td>{@link #v(String, String, Throwable)}</td>
 * </tr>
 * <tr>
 * <td>WARN</td>
 * <td>Logged</td>
 * <td>{@link #w(String, String)}</td>
 * <td>{@link #w(String, String, Throwable)}</td>
 * </tr>
 * </table>
 * <p>
 * <p>
 * To change the number of logged events to which the events fall into use
 * {@link #setLogLevel(int)}. To enable a listener use
 * {@link GTLog.LogListener}.
 * </p>
 * <p>
 * When used internally the default log tag is {@value #DEFAULT_TAG}. This value
 * may be matched with the String value used to filter logcat.
 * </p>
 */
public class GTLog
{

	/**
	 * Receives every message passed to this log, whatever the log level.
	 */
	public interface LogListener
	{

		/**
		 * @param tag
		 *            the tag used in the log outputs
		 * @param msg
		 *            the message sent
		 * @param tr
		 *            a stack trace
		 */
		void onLog(String tag, String msg, Throwable tr);

	}

	/**
	 * Every entry uses this tag unless setDisplayFullTag(true) is called.
	 */
	private static final String DEFAULT_TAG = "GeotriggerSDK_v0.1.1";
	/**
	 * With DEBUG as the default level, verbose messages are dropped until the level is lowered.
	 */
	private static final int DEFAULT_LOG_LEVEL = Log.DEBUG;

	private static int sLogLevel = DEFAULT_LOG_LEVEL;

	/**
	 * Keyed by listener class name, so only one listener per class is kept. Adding a second
	 * instance of the same class replaces the first. Removing any instance of that class removes
	 * whichever instance is stored.
	 */
	private static HashMap<String, LogListener> sListenerMap = new HashMap<String, LogListener>();

	private static boolean sDisplayFullTag = false;

	private GTLog()
	{
	}

	/**
	 * Adds a listener to the log.
	 * 
	 * @param listener
	 *            implementation of the {@link GTLog.LogListener}
	 */
	public static synchronized void addListener(LogListener listener)
	{
		// A null listener throws NullPointerException from getClass.
		sListenerMap.put(listener.getClass().getName(), listener);
	}

	/**
	 * Removes a listener from the log.
	 * 
	 * @param listener
	 *            implementation of the {@link GTLog.LogListener}
	 */
	public static synchronized void removeListener(LogListener listener)
	{
		sListenerMap.remove(listener.getClass().getName());
	}

	/**
	 * Sets the level of the log events.
	 * <p>
	 * Valid log level values:
	 * <ul>
	 * <li>{@link android.util.Log#ASSERT}</li>
	 * <li>{@link android.util.Log#DEBUG}</li>
	 * <li>{@link android.util.Log#ERROR}</li>
	 * <li>{@link android.util.Log#INFO}</li>
	 * <li>{@link android.util.Log#VERBOSE}</li>
	 * <li>{@link android.util.Log#WARN}</li>
	 * </ul>
	 * 
	 * @param level
	 *            the level to log messages. Any method at or above this priority
	 *            will cause a log event.
	 * @see android.util.Log
	 */
	public static void setLogLevel(int level)
	{
		// Any value other than Android's six priority constants resets the level to the default
		// instead of being rejected.
		switch (level)
		{
		case Log.ASSERT:
		case Log.DEBUG:
		case Log.ERROR:
		case Log.INFO:
		case Log.VERBOSE:
		case Log.WARN:
			sLogLevel = level;
			break;
		default:
			sLogLevel = DEFAULT_LOG_LEVEL;
			break;
		}
	}

	/**
	 * Sets whether display the full or simple log tag.
	 * 
	 * @param displayFullTag
	 *            <code>true</code> to display the full log tag,
	 *            <code>false</code> otherwise
	 */
	public static void setDisplayFullTag(boolean displayFullTag)
	{
		sDisplayFullTag = displayFullTag;
	}

	// Returns the caller's tag when full tags are shown, the default tag otherwise.
	private static String getTag(String tag)
	{
		// Both Log and the listeners see the caller's tag only when full tags are on.
		return sDisplayFullTag ? tag : DEFAULT_TAG;
	}

	/**
	 * Checks whether or not a message is loggable by comparing the priority of
	 * a log to the current level of the log events.
	 * 
	 * @param priority
	 *            the priority of the log event.
	 * @return <code>true</code> if the log event can be written to the log
	 *         <code>false</code> otherwise
	 */
	private static boolean isLoggable(int priority)
	{
		// Android priorities rise from VERBOSE to ASSERT. At WARN, for example, WARN and ERROR
		// pass while VERBOSE, DEBUG and INFO are dropped. At ASSERT, nothing these methods emit
		// passes.
		return sLogLevel <= priority;
	}

	/**
	 * Listeners receive every message, whatever the level. They are called on a copy of the map,
	 * so a listener may add or remove listeners from onLog.
	 */
	private static void broadcast(String tag, String msg, Throwable tr)
	{
		LogListener[] listeners;
		synchronized (GTLog.class)
		{
			listeners = sListenerMap.values().toArray(new LogListener[0]);
		}
		for (LogListener listener : listeners)
		{
			listener.onLog(tag, msg, tr);
		}
	}

	public static int v(String tag, String msg)
	{
		// Listeners are notified before the level check.
		broadcast(getTag(tag), msg, null);

		// Returns 0 when filtered out, otherwise the value Log.v returns.
		return isLoggable(Log.VERBOSE) ? Log.v(getTag(tag), msg) : 0;
	}

	public static int v(String tag, String msg, Throwable tr)
	{
		broadcast(getTag(tag), msg, tr);

		return isLoggable(Log.VERBOSE) ? Log.v(getTag(tag), msg, tr) : 0;
	}

	public static int d(String tag, String msg)
	{
		broadcast(getTag(tag), msg, null);

		return isLoggable(Log.DEBUG) ? Log.d(getTag(tag), msg) : 0;
	}

	public static int d(String tag, String msg, Throwable tr)
	{
		broadcast(getTag(tag), msg, tr);

		return isLoggable(Log.DEBUG) ? Log.d(getTag(tag), msg, tr) : 0;
	}

	public static int i(String tag, String msg)
	{
		broadcast(getTag(tag), msg, null);

		return isLoggable(Log.INFO) ? Log.i(getTag(tag), msg) : 0;
	}

	public static int i(String tag, String msg, Throwable tr)
	{
		broadcast(getTag(tag), msg, tr);

		return isLoggable(Log.INFO) ? Log.i(getTag(tag), msg, tr) : 0;
	}

	public static int w(String tag, String msg)
	{
		broadcast(getTag(tag), msg, null);

		return isLoggable(Log.WARN) ? Log.w(getTag(tag), msg) : 0;
	}

	public static int w(String tag, String msg, Throwable tr)
	{
		broadcast(getTag(tag), msg, tr);

		return isLoggable(Log.WARN) ? Log.w(getTag(tag), msg, tr) : 0;
	}

	public static int e(String tag, String msg)
	{
		broadcast(getTag(tag), msg, null);

		return isLoggable(Log.ERROR) ? Log.e(getTag(tag), msg) : 0;
	}

	public static int e(String tag, String msg, Throwable tr)
	{
		broadcast(getTag(tag), msg, tr);

		return isLoggable(Log.ERROR) ? Log.e(getTag(tag), msg, tr) : 0;
	}

}
