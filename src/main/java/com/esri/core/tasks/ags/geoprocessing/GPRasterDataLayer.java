/*
 * Wraps a raster layer parameter that carries a map image, raster data (URL plus format), or both.
 * The raster data lives in a nested GPRasterData that the raster setters or fromJson create on
 * first use. generateValueParams picks the nested raster data when present, so a layer with both
 * set is sent as its raster data alone. The nested object copies the parameter name current at its
 * creation, so a name set after the first raster setter is not carried into it.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL inclusion leaves null-valued properties, such as an unset map image, out of the JSON.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GPRasterDataLayer extends GPParameter {
	private static final long serialVersionUID = 1L;
	private GPMapImage mapImage = null;
	private GPRasterData gpRasterData = null;

	public GPRasterDataLayer(String paramName) {
		setParamName(paramName);
		this.dataType = "GPRasterDataLayer";
	}

	public GPRasterDataLayer() {
		this("");
	}

	/**
	 * Marked ignored for JSON binding because the URL and format belong to the nested raster data,
	 * not to the layer's own properties.
	 */
	@JsonIgnore
	public void setRasterDataUrl(String rasterDataUrl) {
		if (gpRasterData == null)
			gpRasterData = new GPRasterData(getParamName());
		gpRasterData.setUrl(rasterDataUrl);
	}

	@JsonIgnore
	public void setFormat(String format) {
		if (gpRasterData == null)
			gpRasterData = new GPRasterData(getParamName());
		gpRasterData.setFormat(format);
	}

	@JsonIgnore
	public URL getRasterDataUrl() {
		return gpRasterData == null ? null : gpRasterData.getUrl();
	}

	@JsonIgnore
	public String getFormat() {
		return gpRasterData == null ? null : gpRasterData.getFormat();
	}

	public void setMapImage(GPMapImage mapImage) {
		this.mapImage = mapImage;
	}

	public GPMapImage getMapImage() {
		return mapImage;
	}

	@Override
	public String generateValueParams() throws Exception {
		// Raster data, when set, is sent in place of the layer itself
		if (gpRasterData != null)
			return JsonUtils.toJson(gpRasterData);
		else
			return JsonUtils.toJson(this);
	}

	@Override
	public void fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRasterDataLayer.");

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String prop = jp.getCurrentName();
			jp.nextToken();

			// The response is flat: url and format sit beside mapImage at the top level and are
			// folded into the nested raster data here. mapImage reuses an existing instance, so
			// parsing writes into that object.
			if ("mapImage".equals(prop)) {
				if (mapImage == null)
					mapImage = new GPMapImage();
				mapImage.fromJson(jp);
			} else if ("url".equals(prop)) {
				if (gpRasterData == null)
					gpRasterData = new GPRasterData(getParamName());
				gpRasterData.setUrl(jp.getText());
			} else if ("format".equals(prop)) {
				if (gpRasterData == null)
					gpRasterData = new GPRasterData(getParamName());
				gpRasterData.setFormat(jp.getText());
			} else {
				jp.skipChildren();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((gpRasterData == null) ? 0 : gpRasterData.hashCode());
		result = prime * result
				+ ((mapImage == null) ? 0 : mapImage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPRasterDataLayer other = (GPRasterDataLayer) obj;
		if (gpRasterData == null) {
			if (other.gpRasterData != null)
				return false;
		} else if (!gpRasterData.equals(other.gpRasterData))
			return false;
		if (mapImage == null) {
			if (other.mapImage != null)
				return false;
		} else if (!mapImage.equals(other.mapImage))
			return false;
		return true;
	}
}
