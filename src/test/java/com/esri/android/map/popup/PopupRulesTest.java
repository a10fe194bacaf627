/*
 * Checks how popup values are formatted and how the edit adapter takes edits, with no server
 * involved. A layer description and a popup description, written as JSON strings, are parsed into
 * one ArcGISPopupInfo and joined with a fixed parcel feature into a Popup. Each test then drives
 * ArcGISValueFormat or ArcGISEditAttributesAdapter over that popup. The layer supplies field
 * types, nullability, domains and the type id field, while the popup info supplies labels,
 * editability and number and date formats. Each test builds its own activity and popup, so the
 * tests share no state.
 */
package com.esri.android.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import host.HostRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The rules of popup values: how they are formatted, and which edits the edit view takes. */
@RunWith(HostRunner.class)
public class PopupRulesTest {

	/**
	 * OBJECTID is the object id field and ZONE the type id field, so ZONE values 1 and 2 map to
	 * the type names Inner and Outer. AREA has a range domain of 0 to 5000 and USE a coded value
	 * domain. NAME is the only editable field that may not be null, which the validity checks rely
	 * on.
	 */
	static final String LAYER = "{\"id\":0,\"name\":\"Parcels\",\"objectIdField\":\"OBJECTID\",\"typeIdField\":\"ZONE\","
			+ "\"fields\":[" + field("OBJECTID", "OID", false, false, null) + "," + field("NAME", "String", true, false, null)
			+ "," + field("AREA", "Double", true, true, "{\"type\":\"range\",\"name\":\"Area\",\"range\":[0,5000]}")
			+ "," + field("FLOORS", "SmallInteger", true, true, null) + "," + field("BUILT", "Date", true, true, null)
			+ "," + field("USE", "String", true, true, "{\"type\":\"codedValue\",\"name\":\"Uses\",\"codedValues\":"
					+ "[{\"name\":\"Residential\",\"code\":\"R\"},{\"name\":\"Commercial\",\"code\":\"C\"}]}")
			+ "," + field("ZONE", "Integer", true, true, null) + "],"
			+ "\"types\":[{\"id\":1,\"name\":\"Inner\",\"domains\":{}},{\"id\":2,\"name\":\"Outer\",\"domains\":{}}]}";

	/**
	 * OBJECTID is hidden and every other field is editable. AREA is shown to two places with a
	 * digit separator and BUILT as a short date. The title names NAME and USE in braces, the form
	 * the formatter replaces.
	 */
	static final String POPUP = "{\"title\":\"{NAME} ({USE})\",\"fieldInfos\":["
			+ "{\"fieldName\":\"OBJECTID\",\"label\":\"Id\",\"visible\":false},"
			+ "{\"fieldName\":\"NAME\",\"label\":\"Name\",\"isEditable\":true},"
			+ "{\"fieldName\":\"AREA\",\"label\":\"Area\",\"isEditable\":true,\"format\":{\"places\":2,\"digitSeparator\":true}},"
			+ "{\"fieldName\":\"FLOORS\",\"label\":\"Floors\",\"isEditable\":true},"
			+ "{\"fieldName\":\"BUILT\",\"label\":\"Built\",\"isEditable\":true,\"format\":{\"dateFormat\":\"shortDate\"}},"
			+ "{\"fieldName\":\"USE\",\"label\":\"Use\",\"isEditable\":true},"
			+ "{\"fieldName\":\"ZONE\",\"label\":\"Zone\",\"isEditable\":true}]}";

	/**
	 * The type is appended to the esriFieldType prefix, so "Double" becomes esriFieldTypeDouble.
	 * When domain is null, the domain key is left out altogether.
	 */
	static String field(String name, String type, boolean editable, boolean nullable, String domain) {
		return "{\"name\":\"" + name + "\",\"type\":\"esriFieldType" + type + "\",\"alias\":\"" + name + "\",\"editable\":"
				+ editable + ",\"nullable\":" + nullable + (domain == null ? "" : ",\"domain\":" + domain) + "}";
	}

	/**
	 * Each parser is advanced one token, onto the opening brace, before fromJson reads it. The
	 * popup info is built first and then given the layer, whose fields, domains and types the
	 * formatting and edit checks depend on.
	 */
	static ArcGISPopupInfo popupInfo() throws Exception {
		JsonParser parser = JsonUtils.createParser(POPUP);
		parser.nextToken();
		ArcGISPopupInfo info = new ArcGISPopupInfo(PopupInfo.fromJson(parser));
		parser = JsonUtils.createParser(LAYER);
		parser.nextToken();
		info.setLayer(LayerServiceInfo.fromJson(parser));
		return info;
	}

	/**
	 * The graphic is given only attributes; its first two arguments are null.
	 */
	private static Popup popup(Activity activity, Map<String, Object> attributes) throws Exception {
		return new Popup(activity, popupInfo(), new Graphic(null, null, attributes), new PopupLayout());
	}

	/**
	 * A LinkedHashMap keeps the fields in insertion order. These are the values the assertions
	 * expect back: AREA 1234.5 formats as 1,234.50, USE "C" as Commercial, and ZONE 2 as Outer.
	 */
	private static Map<String, Object> parcel() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("OBJECTID", 7);
		attributes.put("NAME", "Mill & Co");
		attributes.put("AREA", 1234.5);
		attributes.put("FLOORS", 3);
		attributes.put("BUILT", 946728000000L);
		attributes.put("USE", "C");
		attributes.put("ZONE", 2);
		return attributes;
	}

	@Test
	public void valuesAreFormattedAsThePopupInfoAndTheLayerSay() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Popup popup = popup(activity, parcel());
		ArcGISValueFormat format = new ArcGISValueFormat(popup);
		PopupInfo info = popup.getPopupInfo();

		// Two places with a digit separator: 1234.5 is padded to 1,234.50 and grouped by
		// thousands.
		assertEquals("1,234.50", format.formatValue(null, 1234.5, info.getFieldInfo("AREA")));
		assertEquals("01/01/2000", format.formatValue(null, 946728000000L, info.getFieldInfo("BUILT")));
		// A coded value shows its name, an unknown code itself, the type id field its type's name.
		assertEquals("Commercial", format.formatValue(null, "C", info.getFieldInfo("USE")));
		assertEquals("X", format.formatValue(null, "X", info.getFieldInfo("USE")));
		assertEquals("Outer", format.formatValue(null, 2, info.getFieldInfo("ZONE")));
		// A null value formats as an empty string, not as the text "null".
		assertEquals("", format.formatValue(null, null, info.getFieldInfo("AREA")));
		// Text takes the feature's formatted values in place of {field}; the description as HTML.
		assertEquals("Mill & Co (Commercial), ", format.formatValue(null, "{NAME} ({USE}), {NOPE}", null));
		// In the description the ampersand of "Mill & Co" is escaped to &amp;, while the
		// template's own <b> tags pass through unchanged; the plain text above keeps the ampersand
		// as is.
		assertEquals("<b>Mill &amp; Co</b> 1,234.50", format.formatDescription(null, "<b>{NAME}</b> {AREA}"));
	}

	@Test
	public void editsAreCheckedAndOnlyChangedValuesAreReported() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Popup popup = popup(activity, parcel());
		final List<Boolean> validity = new ArrayList<Boolean>();
		// Every validity change is appended in order, so the final check can require exactly two
		// reports: invalid, then valid.
		popup.setPopupListener(new Popup.PopupListener() {
			public void onPopupValidityChanged(boolean isPopupValid) {
				validity.add(isPopupValid);
			}

			public void onPopupModified() {
			}
		});
		// Adapter positions follow the popup's field infos: 0 is OBJECTID, 1 NAME, 2 AREA and 3
		// FLOORS.
		ArcGISEditAttributesAdapter adapter = new ArcGISEditAttributesAdapter(activity, popup);
		// The object id is not editable: no row.
		assertNull(adapter.getView(0, null, null));
		EditText name = valueOf(adapter, 1);
		EditText area = valueOf(adapter, 2);
		EditText floors = valueOf(adapter, 3);

		// A lone minus sign is not yet a number, so the field's value reads as null.
		floors.setText("-");
		assertNull(adapter.getAttributeValue("FLOORS"));
		// FLOORS is a SmallInteger, so 40000 is cut to 32767, both in the text box and in the
		// value.
		floors.setText("40000");
		assertEquals("32767", floors.getText().toString());
		assertEquals(32767, adapter.getAttributeValue("FLOORS"));
		// The range domain of AREA ends at 5000, so 9000 is clamped to 5000.0.
		area.setText("9000");
		assertEquals(5000.0, adapter.getAttributeValue("AREA"));

		// A field that may not be null makes the popup invalid while it is empty.
		name.setText("");
		assertFalse(adapter.isValid());
		name.setText("Mill Lane");
		assertTrue(adapter.isValid());
		// Two reports in order: false when NAME was emptied, true when it was filled again.
		assertEquals(java.util.Arrays.asList(false, true), validity);

		// Only NAME, AREA and FLOORS were edited, so USE, ZONE and the other untouched fields are
		// absent and the size is 3.
		Map<String, Object> edited = adapter.getEditedAttributes();
		assertEquals("Mill Lane", edited.get("NAME"));
		assertEquals(5000.0, edited.get("AREA"));
		assertEquals(32767, edited.get("FLOORS"));
		assertEquals(3, edited.size());
	}

	/**
	 * Renders the row at the given position and returns its child with id 2, cast to the EditText
	 * that holds the value. getView gives null for a field that is not editable, so this is called
	 * only for editable positions.
	 */
	private static EditText valueOf(ArcGISEditAttributesAdapter adapter, int position) {
		ViewGroup row = (ViewGroup) adapter.getView(position, null, null);
		return (EditText) row.findViewById(2);
	}
}
