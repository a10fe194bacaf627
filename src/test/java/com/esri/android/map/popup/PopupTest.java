/*
 * Drives a popup against a feature service served locally. The service and its static files are
 * installed, and a snapshot feature layer loads three features onto a map. A popup built from a
 * JSON description is then shown for the feature named Oak. The first test waits for the texts and
 * every media view to load, checks formatted values, the image and both charts, rebinds a chart
 * view to a failing chart and back, then edits a value, saves it with applyEdits and queries the
 * service for it. The second test parses a description with a chart whose fields are null, on a
 * separate thread under a timeout.
 */
package com.esri.android.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupMediaInfo;
import com.esri.core.tasks.ags.query.Query;

import host.AndroidHost;
import host.FeatureServices;
import host.HostRunner;
import host.LocalServer;
import host.ServerFiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.achartengine.internal.chart.BarChart;
import org.achartengine.internal.chart.g;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The popup of a feature of a feature service layer, shown, edited and saved back. */
@RunWith(HostRunner.class)
public class PopupTest {

	/**
	 * HEIGHT is editable and shown to two places, PLANTED as a short date and KIND as is. The
	 * media are an image served by the local file server, plus a bar chart and a pie chart, both
	 * of HEIGHT and SPREAD.
	 */
	private static final String POPUP = "{\"title\":\"{NAME}\",\"showAttachments\":true,\"fieldInfos\":["
			+ "{\"fieldName\":\"HEIGHT\",\"label\":\"Height\",\"isEditable\":true,\"format\":{\"places\":2}},"
			+ "{\"fieldName\":\"PLANTED\",\"label\":\"Planted\",\"format\":{\"dateFormat\":\"shortDate\"}},"
			+ "{\"fieldName\":\"KIND\",\"label\":\"Kind\"}],\"mediaInfos\":["
			+ "{\"title\":\"{NAME}\",\"type\":\"image\",\"value\":{\"sourceURL\":\"http://localhost" + ServerFiles.ROOT
			+ "/symbols/marker.png\"}},{\"title\":\"Size\",\"type\":\"barchart\",\"value\":{\"fields\":[\"HEIGHT\",\"SPREAD\"]}},"
			+ "{\"title\":\"Share\",\"type\":\"piechart\",\"value\":{\"fields\":[\"HEIGHT\",\"SPREAD\"]}}]}";

	@Test
	public void popupShowsAFeatureAndSavesItsEdits() throws Exception {
		FeatureServices.install();
		ServerFiles.install();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		activity.setContentView(map);
		final ArcGISFeatureLayer layer = new ArcGISFeatureLayer("http://localhost" + FeatureServices.FEATURE_SERVER + "/0",
				ArcGISFeatureLayer.MODE.SNAPSHOT);
		map.addLayer(layer);
		// The supplier returns null until the layer holds three graphics, and await waits on it to
		// yield their ids.
		int[] ids = AndroidHost.await(() -> layer.getGraphicIDs() != null && layer.getGraphicIDs().length == 3 ? layer.getGraphicIDs() : null);
		JsonParser parser = JsonUtils.createParser(POPUP);
		parser.nextToken();
		// Keyed by 0, the same id later passed to createPopup.
		layer.setPopupInfos(Collections.singletonMap(0, new ArcGISPopupInfo(PopupInfo.fromJson(parser))));
		// Scans every id and keeps the graphic whose NAME is Oak; if none matches, oak stays null.
		Graphic oak = null;
		for (int id : ids)
			oak = "Oak".equals(layer.getGraphic(id).getAttributeValue("NAME")) ? layer.getGraphic(id) : oak;

		Popup popup = layer.createPopup(map, 0, oak);
		final View container = popup.getContainer();
		activity.setContentView(container);
		// Texts are collected only once one of them reads bark.txt, so the assertions see the
		// popup after that text has been added.
		List<String> texts = AndroidHost.await(() -> texts(container).contains("bark.txt") ? texts(container) : null);
		final List<ArcGISMediaAdapter.MediaView> media = views(container, ArcGISMediaAdapter.MediaView.class);
		// Every media view must report LOADED before any bitmap or chart is inspected.
		AndroidHost.await(() -> media.stream().allMatch(m -> m.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED) ? true : null);

		// The first seven texts are the title, then label and value pairs: 12.50 is HEIGHT at two
		// places and 01/01/2000 is PLANTED as a short date.
		assertEquals(Arrays.asList("Oak", "Height", "12.50", "Planted", "01/01/2000", "Kind", "Broadleaf"), texts.subList(0, 7));
		assertNotNull(media.get(0).getBitmap());
		// A recorded request for the image path shows that the bitmap was fetched through the
		// local server.
		assertNotNull(LocalServer.last("/symbols/marker.png"));
		assertTrue(media.get(1).getChart() instanceof BarChart);
		// The third media view belongs to the pie chart; the test reads a number from it through g
		// and expects 6.25.
		assertEquals(6.25, ((g) media.get(2).getChart()).a().b(1), 0);
		// A chart of a text field fails, and bound again to a chart that loads, the view shows that one.
		final ArcGISMediaAdapter.MediaView size = media.get(1);
		// The original media info is kept so the view can be rebound to it after the failing
		// chart.
		PopupMediaInfo sizeInfo = size.getMediaInfo();
		JsonParser name = JsonUtils.createParser("{\"type\":\"barchart\",\"value\":{\"fields\":[\"NAME\"]}}");
		name.nextToken();
		size.setMediaInfo(PopupMediaInfo.fromJson(name));
		size.loadMediaAsync();
		// Even the failed chart ends in LOADED; the failure shows only in the error message.
		AndroidHost.await(() -> size.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED ? true : null);
		assertEquals("Invalid chart", size.getErrorMessage());
		size.setMediaInfo(sizeInfo);
		size.loadMediaAsync();
		AndroidHost.await(() -> size.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED ? true : null);
		// After rebinding to the good chart, the failure does not persist: the image view is
		// visible and a single child remains.
		assertEquals(View.VISIBLE, size.imageView.getVisibility());
		assertEquals(1, size.getChildCount());

		popup.setEditMode(true);
		EditText height = views(container, EditText.class).get(0);
		// Text that is not a number yields no updated attribute, so the map stays empty.
		height.setText("tall");
		assertTrue(popup.getUpdatedAttributes().isEmpty());
		height.setText("14.25");
		// Starts from a copy of all of Oak's attributes and overlays only the updated ones. The
		// graphic sent to applyEdits therefore carries the whole feature, with just HEIGHT
		// changed.
		Map<String, Object> attributes = new HashMap<String, Object>(oak.getAttributes());
		attributes.putAll(popup.getUpdatedAttributes());
		final AtomicReference<Object> saved = new AtomicReference<Object>();
		// The first two arguments are null and the third holds the one edited graphic; the
		// listener stores whichever comes, the result or the error.
		layer.applyEdits(null, null, new Graphic[] { new Graphic(oak.getGeometry(), null, attributes) }, listener(saved));
		// Waits until the callback has stored something, either a result or a Throwable.
		AndroidHost.await(saved::get);
		Query query = new Query();
		// The assertion below reads the first graphic of this query as the edited one, so the test
		// relies on OBJECTID 1 being Oak in the served data.
		query.setWhere("OBJECTID = 1");
		final AtomicReference<Object> found = new AtomicReference<Object>();
		layer.queryFeatures(query, listener(found));
		assertEquals(14.25, ((FeatureSet) AndroidHost.await(found::get)).getGraphics()[0].getAttributeValue("HEIGHT"));
	}

	@Test
	public void aChartWithoutFieldsLeavesTheRestOfThePopupReadable() throws Exception {
		final JsonParser parser = JsonUtils.createParser("{\"mediaInfos\":[{\"type\":\"barchart\",\"value\":{\"fields\":null}}],"
				+ "\"title\":\"{NAME}\"}");
		parser.nextToken();
		// fromJson runs on a daemon thread behind a FutureTask. If parsing never returns, get
		// times out after 20 seconds and the test fails instead of hanging, and the thread does
		// not keep the JVM alive.
		FutureTask<PopupInfo> read = new FutureTask<PopupInfo>(() -> PopupInfo.fromJson(parser));
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		PopupInfo info = read.get(20, TimeUnit.SECONDS);
		// The chart with null fields is still read as one media info, and the title that follows
		// it is still read.
		assertEquals(1, info.getMediaInfos().length);
		assertEquals("{NAME}", info.getTitle());
	}

	/**
	 * Adapts a callback to the AtomicReference: a value or an error, whichever arrives, is stored.
	 * A null value would leave the reference looking empty to await.
	 */
	private static <T> CallbackListener<T> listener(final AtomicReference<Object> result) {
		return new CallbackListener<T>() {
			public void onCallback(T value) {
				result.set(value);
			}

			public void onError(Throwable e) {
				result.set(e);
			}
		};
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : views(view, TextView.class))
			texts.add(text.getText().toString());
		return texts;
	}

	/**
	 * Depth-first, parent before children. The view itself is added if it is a T, then each
	 * child's matches in child order, so collected texts follow the layout's order. A leaf is not
	 * a ViewGroup, so the loop stops at once.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return found;
	}
}
