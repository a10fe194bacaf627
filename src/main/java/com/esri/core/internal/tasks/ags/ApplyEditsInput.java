/*
 * Holds the edits for one applyEdits request (features to add, object IDs to delete and features
 * to update) and turns them into request parameters. generateRequestParams builds an ordered map
 * that starts with f=json. It adds each kind of edit only when its array is non-null, followed by
 * gdbVersion when one is set. Features become a JSON array, each one written by JsonUtils.toJson
 * with the shared spatialReference. IDs become a comma-separated list. The includeGeometry flag
 * changes only how updates are written, because adds are always written with geometry.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApplyEditsInput extends TaskParams {

	private static final long serialVersionUID = 1L;
	
    public Feature[] adds;
    public long[] deletes;
    public Feature[] updates;
    /**
     * Read only for updates; toJsonFeatures is always called with true for adds.
     */
    public boolean includeGeometry = true;

    /**
     * Passed to every JsonUtils.toJson call, so it must be set before generateRequestParams runs
     * if features are to be written in a given reference.
     */
    SpatialReference spatialReference;
	private String gdbVersion = null;	

    public ApplyEditsInput() {
	}
	
    public SpatialReference getSpatialReference() {
		return spatialReference;
	}

    public void setSpatialReference(SpatialReference sr) {
		spatialReference = sr;
	}

	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setGdbVersion(String name) {
		this.gdbVersion = name;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {

        // A LinkedHashMap keeps the keys in insertion order: f, adds, deletes, updates,
        // gdbVersion.
        Map<String, String> params = new LinkedHashMap<String, String>();

		params.put("f", "json");

		// A null array leaves its key out. An empty array still sends the key, as "[]" for adds
		// and updates and as an empty string for deletes.
		if (adds != null) {
			params.put("adds", this.toJsonFeatures(adds, true));
		}
		if (deletes != null) {
			params.put("deletes", this.toIdList(deletes));
		}
		if (updates != null) {
			params.put("updates", this.toJsonFeatures(updates, includeGeometry));
		}
		if (gdbVersion != null) {
			params.put("gdbVersion", gdbVersion);
		}

		return params;
	}

    /**
     * Skips null features and any feature whose JSON comes back null. firstFeature flips only once
     * something is written, so no leading comma appears even when the first entries are skipped.
     * Example: [f1, null, f2] gives "[j1,j2]", and an array with only nulls gives "[]".
     */
    String toJsonFeatures(Feature[] features, boolean writeGeometry) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
		boolean firstFeature = true;
		for (Feature feature : features) {
			if (feature != null) {
				if (firstFeature) {
                    String geoj = JsonUtils.toJson(feature, spatialReference, writeGeometry);
					if (geoj != null) {
						sb.append(geoj);
						firstFeature = false;
					}
				} else {
                    String geoj = JsonUtils.toJson(feature, spatialReference, writeGeometry);
					if (geoj != null) {
						sb.append(',').append(geoj);
					}
				}
			}
		}
		sb.append(']');

		return sb.toString();
	}

    /**
     * Negative IDs are dropped and the rest are joined with commas with no brackets. Example: {5,
     * -1, 7} gives "5,7", and an array with only negative IDs gives "".
     */
    String toIdList(long[] oidSet) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean firstOid = true;
		for (long id : oidSet) {
			if (id >= 0) {
				if (firstOid) {
					sb.append(id);
					firstOid = false;
				} else {
					sb.append(',').append(id);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Performs no checks, so any combination of null arrays is accepted and produces a request
	 * carrying only f=json.
	 */
	@Override
	public boolean validate() {

		return true;
	}

}
