package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * The source of a dynamic layer that draws a data source rather than one of the map's layers.
 */
public class LayerDataSource extends LayerSource {

	private DataSource dataSource;

	public LayerDataSource() {
		setType(LayerType.DATALAYER);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("type", getType().toString());
		if (dataSource != null) {
			g.writeFieldName("dataSource");
			g.writeRawValue(dataSource.toJson());
		}
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
