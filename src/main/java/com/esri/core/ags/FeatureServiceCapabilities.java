package com.esri.core.ags;

/**
 * The operations a feature service allows: its "capabilities" text, a comma separated list such
 * as "Create,Delete,Query,Update,Editing".
 */
public class FeatureServiceCapabilities extends LayerServiceCapabilities {

	private static final long serialVersionUID = 1L;

	public FeatureServiceCapabilities(String capabilities) {
		super(capabilities);
	}
}
