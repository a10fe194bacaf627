package com.esri.core.ags;

/**
 * The operations a map service allows: its "capabilities" text, a comma separated list such as
 * "Map,Query,Data".
 */
public class MapServiceCapabilities extends LayerServiceCapabilities {

	private static final long serialVersionUID = 1L;

	public MapServiceCapabilities(String capabilities) {
		super(capabilities);
	}
}
