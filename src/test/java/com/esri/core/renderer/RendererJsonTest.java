/*
 * Renderers are read from a layer's drawing info with DrawingInfo.fromJson, written out with
 * toJson and parsed again with JsonUtils.parseRenderer. Both the read and the reparsed renderer
 * must choose the same symbol for a graphic that carries one attribute. The JSON is built from the
 * fill and marker helpers, whose color or size tells which entry was chosen. The last tests cover
 * single symbols instead: a picture marker fetching its image from the local server, a text symbol
 * drawn as a legend image, and a picture fill written out.
 */
package com.esri.core.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureFillSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;
import com.esri.core.symbol.TextSymbol;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import host.HostRunner;
import host.LocalServer;
import host.ServerFiles;

import java.util.Collections;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Renderers read from a layer's drawing info, written back, and the symbols they choose. */
@RunWith(HostRunner.class)
public class RendererJsonTest {

	/**
	 * Yellow for Residential, red for Commercial, and gray as the default for any value not
	 * listed.
	 */
	private static final String UNIQUE_VALUE = "{\"renderer\":{\"type\":\"uniqueValue\",\"field1\":\"USE\","
			+ "\"defaultSymbol\":" + fill(128, 128, 128) + ",\"defaultLabel\":\"Other\",\"uniqueValueInfos\":["
			+ "{\"value\":\"Residential\",\"label\":\"Homes\",\"symbol\":" + fill(255, 255, 0) + "},"
			+ "{\"value\":\"Commercial\",\"label\":\"Shops\",\"symbol\":" + fill(255, 0, 0) + "}]},"
			+ "\"transparency\":0}";

	/**
	 * The larger break comes first in the list, so 1000 getting the small marker means a value
	 * goes to the lowest break whose maximum it does not exceed, not to the first one listed.
	 */
	private static final String CLASS_BREAKS = "{\"renderer\":{\"type\":\"classBreaks\",\"field\":\"POP\","
			+ "\"minValue\":0,\"classBreakInfos\":["
			+ "{\"classMaxValue\":5000,\"label\":\"Large\",\"symbol\":" + marker(16) + "},"
			+ "{\"classMaxValue\":1000,\"label\":\"Small\",\"symbol\":" + marker(4) + "}]}}";

	@Test
	public void readsWritesAndAppliesUniqueValueAndClassBreaksRenderers() throws Exception {
		// The same checks run on the renderer as read and on its toJson output parsed again.
		Renderer unique = readDrawingInfo(UNIQUE_VALUE).getRenderer();
		Renderer uniqueAgain = JsonUtils.parseRenderer(JsonUtils.createParser(unique.toJson()));
		for (Renderer renderer : new Renderer[] { unique, uniqueAgain }) {
			// The color [255,0,0,255] reads as ARGB 0xffff0000, alpha first; Park is not a listed
			// value and gets the default gray, 128 each, which is 0xff808080.
			assertEquals(0xffff0000, ((SimpleFillSymbol) symbolFor(renderer, "USE", "Commercial")).getColor());
			assertEquals(0xff808080, ((SimpleFillSymbol) symbolFor(renderer, "USE", "Park")).getColor());
		}
		// The Residential symbols from the two renderers must be equal, not only the same color.
		assertEquals(symbolFor(unique, "USE", "Residential"), symbolFor(uniqueAgain, "USE", "Residential"));

		Renderer breaks = readDrawingInfo(CLASS_BREAKS).getRenderer();
		Renderer breaksAgain = JsonUtils.parseRenderer(JsonUtils.createParser(breaks.toJson()));
		for (Renderer renderer : new Renderer[] { breaks, breaksAgain }) {
			// A break holds the values up to its maximum, that one included.
			assertEquals(4, ((SimpleMarkerSymbol) symbolFor(renderer, "POP", 1000)).getSize(), 0);
			// 2500 is above the 1000 maximum and not above 5000, so it gets the Large marker of
			// size 16.
			assertEquals(16, ((SimpleMarkerSymbol) symbolFor(renderer, "POP", 2500)).getSize(), 0);
		}
		// Reparsing the written JSON gives back a ClassBreaksRenderer, not some other Renderer
		// type.
		assertSame(ClassBreaksRenderer.class, breaksAgain.getClass());
	}

	@Test
	public void aValueAboveEveryBreakGetsTheDefaultSymbol() throws Exception {
		// A default symbol of size 8 is put into the JSON right after minValue; 9000 is above the
		// highest maximum, 5000, so that symbol is chosen.
		Renderer breaks = readDrawingInfo(CLASS_BREAKS.replace("\"minValue\":0,",
				"\"minValue\":0,\"defaultSymbol\":" + marker(8) + ",")).getRenderer();
		assertEquals(8, ((SimpleMarkerSymbol) symbolFor(breaks, "POP", 9000)).getSize(), 0);
	}

	@Test
	public void aUniqueValueHoldingACommaMatchesWhole() throws Exception {
		// The replaced value contains a comma, and it must still match as one value rather than
		// being split at the comma.
		Renderer unique = readDrawingInfo(UNIQUE_VALUE.replace("Commercial", "Shops, offices")).getRenderer();
		assertEquals(0xffff0000, ((SimpleFillSymbol) symbolFor(unique, "USE", "Shops, offices")).getColor());
	}

	@Test
	public void pictureMarkerSymbolFetchesItsImageFromTheUrl() throws Exception {
		// Only this test needs the served files, so only it installs them.
		ServerFiles.install();
		String url = "https://localhost" + ServerFiles.ROOT + "/symbols/marker.png";
		PictureMarkerSymbol symbol = (PictureMarkerSymbol) JsonUtils.parseSymbol(JsonUtils.createParser(
				"{\"type\":\"esriPMS\",\"url\":\"" + url + "\",\"width\":12,\"height\":12}"));
		// Parsing keeps only the URL; no image is loaded until fetchDrawable is called.
		assertNull(symbol.getDrawable());

		Drawable image = symbol.fetchDrawable();
		// The JSON gives a width of 12, but the check is on the fetched bitmap, which is 16 pixels
		// wide.
		assertEquals(16, ((BitmapDrawable) image).getBitmap().getWidth());
		assertEquals("GET", LocalServer.last("/symbols/marker.png").method);
	}

	@Test
	public void aLegendImageLeavesATextSymbolsTextAndAFillOfAShapeWritesItsPicture() throws Exception {
		TextSymbol label = (TextSymbol) JsonUtils.parseSymbol(JsonUtils.createParser(
				"{\"type\":\"esriTS\",\"text\":\"Main St\",\"color\":[0,0,0,255]}"));
		// The legend image itself is not checked; the test checks only that making it leaves the
		// label's text unchanged.
		SymbolHelper.getLegendImage(label, 20, 20);
		assertEquals("Main St", label.getText());

		ShapeDrawable square = new ShapeDrawable();
		square.setIntrinsicWidth(8);
		square.setIntrinsicHeight(8);
		// A drawable with an intrinsic size of 8 by 8 is written out as the symbol's imageData.
		assertTrue(new PictureFillSymbol(square).toJson().contains("\"imageData\""));
	}

	/**
	 * Moves the parser onto the object's first token before DrawingInfo.fromJson reads it; the
	 * parseRenderer and parseSymbol calls get fresh parsers instead.
	 */
	private static DrawingInfo readDrawingInfo(String json) throws Exception {
		JsonParser parser = JsonUtils.createParser(json);
		parser.nextToken();
		return DrawingInfo.fromJson(parser);
	}

	private static Symbol symbolFor(Renderer renderer, String field, Object value) {
		// The graphic carries only the attribute that the renderer looks up.
		return renderer.getSymbol(new Graphic(null, null, Collections.<String, Object> singletonMap(field, value)));
	}

	/**
	 * A solid fill whose color is the given RGB at alpha 255, with a black outline of width 1.
	 */
	private static String fill(int r, int g, int b) {
		return "{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[" + r + "," + g + "," + b + ",255],"
				+ "\"outline\":{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":1}}";
	}

	/**
	 * A blue circle whose size tells which break or default was chosen.
	 */
	private static String marker(int size) {
		return "{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"color\":[0,0,255,255],\"size\":" + size + "}";
	}
}
