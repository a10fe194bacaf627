package com.esri.core.internal.tasks.geocode;

import com.esri.core.io.UserCredentials;

/**
 * Finds places and addresses that match a text with a geocode service's find
 * operation.
 */
public class FindTask extends GeocodeTask {
	private static final long serialVersionUID = 1L;

	public FindTask(GeocodeParams params, String url, UserCredentials credentials) {
		super(params, url, credentials, "find", "locations");
	}
}
