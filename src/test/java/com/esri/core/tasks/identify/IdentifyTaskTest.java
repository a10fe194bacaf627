/*
 * Runs an identify against the map service from FeatureServices and checks that the one tree found
 * is shown by IdentifyResultSpinner. The spinner's adapter labels each result with its layer name
 * and value. Clicking an item opens an alert dialog whose custom view nests a scroll view, a
 * container and one TextView per attribute. The test walks down that hierarchy to read the
 * attribute lines.
 */
package com.esri.core.tasks.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.android.action.IdentifyResultSpinner;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import host.AndroidHost;
import host.FeatureServices;
import host.HostRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** An identify at a point finds the tree there; the spinner lists it and shows its details. */
@RunWith(HostRunner.class)
public class IdentifyTaskTest {

    @Before
    public void setUp() throws Exception {
        FeatureServices.install();
    }

    @Test
    public void identifiesTheFeatureAtAPointAndTheSpinnerShowsIt() throws Exception {
        // 1000 px over 10000 map units: a tolerance of 5 px reaches 50 units around the point.
        IdentifyParameters params = new IdentifyParameters(new Point(1030, 990), new Envelope(0, 0, 10000, 10000),
                SpatialReference.create(102100), null, 1000, 1000, 96, true);
        // The tree at x 1000 lies 30 units from the click on x, inside the tolerance.
        params.setTolerance(5);
        IdentifyResult[] results = new IdentifyTask("http://localhost" + FeatureServices.MAP_SERVER).execute(params);
        assertEquals(1, results.length);
        assertEquals("Oak", results[0].getValue());
        assertEquals("Trees", results[0].getLayerName());
        assertEquals(1000, ((Point) results[0].getGeometry()).getX(), 0);

        IdentifyResultSpinner spinner = new IdentifyResultSpinner(RuntimeEnvironment.getApplication(), Arrays.asList(results));
        assertEquals(1, spinner.getAdapter().getCount());
        // The label is the layer name, a colon, and the result's value.
        assertEquals("Trees: Oak", ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString());

        // Clicking the first item is expected to open the detail dialog.
        spinner.onClick(null, 0);
        // Returns null until the latest alert dialog is showing and two dialogs have been shown in
        // all, so await keeps trying until then.
        AlertDialog details = AndroidHost.await(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != null && shown.isShowing() && ShadowDialog.getShownDialogs().size() == 2 ? shown : null;
        });
        assertNotNull(details);
        // The dialog's custom frame holds a scroll view; the first child of that scroll view's
        // child is the layout with one TextView per attribute.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) details.findViewById(android.R.id.custom)).getChildAt(0);
        ViewGroup view = (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            lines.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        // Each line reads FIELD: value; if either expected line is missing, the whole list goes
        // into the failure message.
        assertTrue(lines.toString(), lines.contains("NAME: Oak") && lines.contains("HEIGHT: 12.5"));
    }
}
