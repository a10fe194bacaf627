/*
 * Holds the settings of an image service mosaic rule and writes them as one JSON object. A caller
 * fills it with setters, then calls toJson to get the text. equals and hashCode compare the
 * contents, so two rules built the same way count as equal.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;

/**
 * How an image service mosaics its rasters into one image: the "mosaicRule" parameter of an
 * export. The method is a service name such as "esriMosaicLockRaster".
 */
public class MosaicRule {

	private String mosaicMethod;
	private String where;
	private int[] lockRasterIds;
	/**
	 * Defaults to true, so toJson writes "ascending": true even when the setter is never called.
	 */
	private boolean ascending = true;
	private String mosaicOperation;

	public MosaicRule() {
	}

	public MosaicRule(MosaicRule rule) {
		mosaicMethod = rule.mosaicMethod;
		where = rule.where;
		// The array is cloned, so later changes to the source rule's array do not reach the copy.
		lockRasterIds = rule.lockRasterIds == null ? null : rule.lockRasterIds.clone();
		ascending = rule.ascending;
		mosaicOperation = rule.mosaicOperation;
	}

	public void setMosaicMethod(String mosaicMethod) {
		this.mosaicMethod = mosaicMethod;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public void setLockRasterIds(int[] lockRasterIds) {
		// Stores the caller's array itself, so changing that array afterwards changes this rule
		// and its JSON.
		this.lockRasterIds = lockRasterIds;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public void setMosaicOperation(String mosaicOperation) {
		this.mosaicOperation = mosaicOperation;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		JsonUtils.writeString(g, "mosaicMethod", mosaicMethod);
		JsonUtils.writeString(g, "where", where);
		// A null array leaves the key out, while an empty array is written as [].
		if (lockRasterIds != null) {
			g.writeArrayFieldStart("lockRasterIds");
			for (int id : lockRasterIds)
				g.writeNumber(id);
			g.writeEndArray();
		}
		g.writeBooleanField("ascending", ascending);
		JsonUtils.writeString(g, "mosaicOperation", mosaicOperation);
		g.writeEndObject();
		g.close();
		return writer.toString();
	}

	@Override
	public int hashCode() {
		// The int array enters through Arrays.hashCode, so rules whose arrays have equal contents
		// get equal hashes, which matches the Arrays.equals test in equals.
		return Arrays.hashCode(new Object[] { mosaicMethod, where, Arrays.hashCode(lockRasterIds), ascending,
				mosaicOperation });
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MosaicRule))
			return false;
		MosaicRule other = (MosaicRule) obj;
		return Arrays.equals(new Object[] { mosaicMethod, where, ascending, mosaicOperation },
				new Object[] { other.mosaicMethod, other.where, other.ascending, other.mosaicOperation })
				&& Arrays.equals(lockRasterIds, other.lockRasterIds);
	}
}
