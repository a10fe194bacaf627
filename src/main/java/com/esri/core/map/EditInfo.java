package com.esri.core.map;

/**
 * Who created or last edited a feature, and when, from the editor-tracking fields.
 */
public class EditInfo {

	/** Which pair of editor-tracking fields the info comes from. */
	public enum ACTION_TYPE {
		CREATE, EDIT
	}

	private final String user;
	private final long date;
	private final ACTION_TYPE action;

	/** @param date milliseconds since the epoch, or Long.MIN_VALUE when there is no date. */
	public EditInfo(String user, long date, ACTION_TYPE action) {
		this.user = user;
		this.date = date;
		this.action = action;
	}

	public String getUser() {
		return user;
	}

	public long getDate() {
		return date;
	}

	public ACTION_TYPE getAction() {
		return action;
	}
}
