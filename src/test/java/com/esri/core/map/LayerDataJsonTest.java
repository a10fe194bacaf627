package com.esri.core.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.SimpleMarkerSymbol;

import host.HostRunner;

import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The layer data that services send as JSON: field and type domains, and feature sets. */
@RunWith(HostRunner.class)
public class LayerDataJsonTest {

	private static final String LAYER = "{\"id\":3,\"name\":\"Buildings\",\"type\":\"Feature Layer\","
			+ "\"geometryType\":\"esriGeometryPolygon\",\"typeIdField\":\"TYPE\",\"fields\":["
			+ "{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"alias\":\"OBJECTID\"},"
			+ "{\"name\":\"TYPE\",\"type\":\"esriFieldTypeInteger\",\"alias\":\"Type\",\"domain\":{\"type\":\"codedValue\","
			+ "\"name\":\"Types\",\"codedValues\":[{\"name\":\"Residential\",\"code\":1},{\"name\":\"Commercial\",\"code\":2}]}},"
			+ "{\"name\":\"HEIGHT\",\"type\":\"esriFieldTypeDouble\",\"alias\":\"Height\","
			+ "\"domain\":{\"type\":\"range\",\"name\":\"Heights\",\"range\":[0,300]}}],"
			+ "\"types\":[{\"id\":1,\"name\":\"Residential\",\"domains\":{\"TYPE\":{\"type\":\"inherited\"},"
			+ "\"HEIGHT\":{\"type\":\"range\",\"name\":\"Low\",\"range\":[0,20]}},\"templates\":[{\"name\":\"House\","
			+ "\"prototype\":{\"attributes\":{\"TYPE\":1,\"HEIGHT\":null}},\"drawingTool\":\"esriFeatureEditToolPolygon\"}]}]}";

	@Test
	public void readsCodedValueRangeAndInheritedDomains() throws Exception {
		LayerServiceInfo layer = LayerServiceInfo.fromJson(parser(LAYER));

		// Codes are kept as text in the service's order, so the popups find Integer 2 under "2".
		CodedValueDomain types = (CodedValueDomain) layer.getField("type").getDomain();
		assertEquals("Types", types.getDomainName());
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(types.getCodedValues().keySet().toArray()));
		assertEquals("Commercial", types.getCodedValues().get(String.valueOf(2)));

		RangeDomain heights = (RangeDomain) layer.getField("HEIGHT").getDomain();
		assertEquals(0, heights.getMinValue(), 0);
		assertEquals(300, heights.getMaxValue(), 0);

		// A type narrows a field's domain or inherits it; it is found by its id or by its name.
		FeatureType residential = layer.getSubType("1");
		assertEquals(residential, layer.getSubType("Residential"));
		assertTrue(residential.getDomains().get("TYPE") instanceof InheritedDomain);
		RangeDomain low = (RangeDomain) residential.getDomains().get("HEIGHT");
		assertEquals("Low", low.getDomainName());
		assertEquals(20, low.getMaxValue(), 0);
		assertNull(layer.getSubType("9"));

		FeatureTemplate house = residential.getTemplates()[0];
		assertEquals(FeatureTemplate.DRAWING_TOOL.POLYGON, house.getDrawingTool());
		assertEquals(1, house.getPrototype().get("TYPE"));
		assertTrue(house.getPrototype().containsKey("HEIGHT"));
		// Without an objectIdField the field of type OID is the object id field.
		assertEquals("OBJECTID", layer.getObjectIdField());
	}

	@Test
	public void readsFeatureSetsWithTheirFieldsAndSpatialReference() throws Exception {
		FeatureSet set = FeatureSet.fromJson(parser("{\"objectIdFieldName\":\"OBJECTID\",\"fields\":["
				+ "{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\","
				+ "\"alias\":\"Name\",\"length\":50}],\"features\":["
				+ "{\"attributes\":{\"OBJECTID\":1,\"NAME\":\"Well\"},\"geometry\":{\"x\":1.5,\"y\":2},"
				+ "\"symbol\":{\"type\":\"esriSMS\",\"style\":\"esriSMSSquare\",\"color\":[0,0,0,255],\"size\":6}},"
				+ "{\"attributes\":{\"OBJECTID\":2,\"NAME\":null}}],"
				+ "\"exceededTransferLimit\":true,\"spatialReference\":{\"wkid\":4326}}"), false, -1);

		assertEquals("OBJECTID", set.getObjectIdFieldName());
		assertTrue(set.isExceededTransferLimit());
		assertEquals(Field.esriFieldTypeOID, set.getFields().get(0).getFieldType());
		assertEquals("Name", set.getFields().get(1).getAlias());
		assertEquals(50, set.getFields().get(1).getLength());

		// The set's spatial reference, even when it comes after the features, is each geometry's.
		Graphic well = set.getGraphics()[0];
		assertEquals(4326, set.getSpatialReference().getID());
		assertEquals(4326, well.getSpatialReference().getID());
		assertEquals(1.5, ((Point) well.getGeometry()).getX(), 0);
		// A feature collection's own symbols are read through the registered symbol factory.
		assertEquals(SimpleMarkerSymbol.STYLE.SQUARE, ((SimpleMarkerSymbol) well.getSymbol()).getStyle());
		assertNull(set.getGraphics()[1].getGeometry());
		assertNull(set.getGraphics()[1].getSpatialReference());
		assertTrue(set.getGraphics()[1].getAttributes().containsKey("NAME"));

		// An ids-only reply; a set without a spatial reference takes the default one, if any.
		FeatureSet ids = FeatureSet.fromJson(parser("{\"objectIdFieldName\":\"OBJECTID\",\"objectIds\":[3,5]}"), false,
				3857);
		assertArrayEquals(new Integer[] { 3, 5 }, ids.getObjectIds());
		assertEquals(0, ids.getGraphics().length);
		assertEquals(3857, ids.getSpatialReference().getID());

		// A feature is written back with its geometry in the given spatial reference, or without it.
		JsonNode written = JsonUtils.readTree(parser(JsonUtils.toJson(well, SpatialReference.create(3857), true)));
		assertEquals(3857, written.get("geometry").get("spatialReference").get("wkid").getIntValue());
		assertEquals("Well", written.get("attributes").get("NAME").getTextValue());
		assertFalse(JsonUtils.readTree(parser(JsonUtils.toJson(well, null, false))).has("geometry"));
	}

	private static JsonParser parser(String json) throws Exception {
		JsonParser parser = JsonUtils.createParser(json);
		parser.nextToken();
		return parser;
	}
}
