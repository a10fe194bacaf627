/*
 * Holds a geoprocessing raster value as a URL plus a format string, filled by the setters or by
 * fromJson from a JSON object, and written back out by generateValueParams. The constructor sets
 * the type tag on the GPParameter base. equals and hashCode look only at url and format, so two
 * values with different parameter names still compare equal.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPRasterData extends GPParameter {
	private static final long serialVersionUID = 1L;
	private URL url;
	private String format;

	public URL getUrl() {
		return url;
	}

	public String getFormat() {
		return format;
	}

	public void setUrl(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			// A bad URL string reaches callers as an unchecked exception, whereas fromJson lets
			// MalformedURLException escape unchanged.
			throw new IllegalArgumentException(e);
		}
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public GPRasterData(String paramName) {
		setParamName(paramName);
		this.dataType = "GPRasterData";
	}

	public GPRasterData() {
		this("");
	}

	@Override
	public String generateValueParams() throws Exception {
		return JsonUtils.toJson(this);
	}

	@Override
	public void fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException("Unable to parse the Response for this GPRasterData.");

		// Each pass reads a field name and steps onto its value; nested values of unknown keys are
		// skipped so the loop lands on the next field name.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String prop = jp.getCurrentName();
			jp.nextToken();

			if ("url".equals(prop))
				url = new URL(jp.getText());
			else if ("format".equals(prop))
				format = jp.getText();
			else
				jp.skipChildren();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		GPRasterData other = (GPRasterData) obj;
		if (format == null) {
			if (other.format != null)
				return false;
		} else if (!format.equals(other.format))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
