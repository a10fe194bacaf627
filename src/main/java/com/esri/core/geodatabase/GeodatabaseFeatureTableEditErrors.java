package com.esri.core.geodatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The edits of one table that failed while a sync applied the service's changes: those of its
 * features and those of their attachments.
 */
public class GeodatabaseFeatureTableEditErrors {

	private final List<GeodatabaseEditError> featureErrors = new ArrayList<GeodatabaseEditError>();
	private final List<GeodatabaseEditError> attachmentErrors = new ArrayList<GeodatabaseEditError>();

	public List<GeodatabaseEditError> getFeatureErrors() {
		return featureErrors;
	}

	public List<GeodatabaseEditError> getAttachmentErrors() {
		return attachmentErrors;
	}

	public void addFeatureError(GeodatabaseEditError error) {
		featureErrors.add(error);
	}

	public void addAttachmentError(GeodatabaseEditError error) {
		attachmentErrors.add(error);
	}
}
