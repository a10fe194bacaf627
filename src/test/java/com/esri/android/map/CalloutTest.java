/*
 * Exercises the map's own callout and a standalone CalloutPopupWindow on a loaded map, both styled
 * from a CalloutStyle parsed out of an inline XML element. The first test checks the parsed
 * colors, then shows and hides the callout, idling the host after each call before reading
 * isShowing. It then places a clipped popup inside the map and far outside it. The second test
 * checks that an animated hide of a callout that was never shown leaves it hidden.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.util.Xml;
import android.widget.TextView;

import com.esri.core.geometry.Point;

import host.AndroidHost;
import host.HostRunner;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;

/** The map's callout and a callout popup window show at a map point, in a style from XML. */
@RunWith(HostRunner.class)
public class CalloutTest {

    @Test
    public void showsCalloutsAtAMapPoint() throws Exception {
        Activity activity = Maps.activity();
        MapView map = Maps.loaded(activity);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<calloutViewStyle anchor=\"5\" backgroundColor=\"#ffffe0\""
                + " frameColor=\"#ff0000ff\" cornerCurve=\"8\" maxWidth=\"250\" maxHeight=\"120\"/>"));
        // next() moves the parser onto the start tag, so asAttributeSet reads that element's
        // attributes.
        parser.next();
        CalloutStyle style = new CalloutStyle(activity, Xml.asAttributeSet(parser));
        assertEquals(Color.rgb(255, 255, 224), style.getBackgroundColor());
        // #ff0000ff is read as ARGB, giving opaque blue. The six-digit backgroundColor carries no
        // alpha and becomes opaque rgb(255,255,224).
        assertEquals(Color.BLUE, style.getFrameColor());

        Callout callout = map.getCallout();
        callout.setStyle(style);
        TextView text = new TextView(activity);
        text.setText("Null Island");
        callout.show(new Point(0, 0), text);
        AndroidHost.idle();
        assertTrue(callout.isShowing());
        // The maxWidth of 250 from the XML carries through setStyle to the callout.
        assertEquals(250, callout.getMaxWidth());
        assertEquals(0, callout.getCoordinates().getX(), 0);
        callout.hide();
        AndroidHost.idle();
        assertFalse(callout.isShowing());

        CalloutPopupWindow popup = new CalloutPopupWindow(new TextView(activity), CalloutPopupWindow.MODE.CLIP, style);
        popup.showCallout(map, new Point(1e6, 1e6), 0, 0);
        assertTrue(popup.isShowing());
        // An x of 1e9 lies far outside the map, so in CLIP mode the popup stops showing.
        popup.showCallout(map, new Point(1e9, 0), 0, 0);
        assertFalse("outside the map, a clipped popup hides", popup.isShowing());
        popup.hide();
    }

    @Test
    public void hidesWithAnimationBeforeItWasShown() throws Exception {
        Callout callout = Maps.loaded(Maps.activity()).getCallout();
        // animatedHide is called with nothing shown, and the callout must stay not showing.
        callout.animatedHide();
        AndroidHost.idle();
        assertFalse(callout.isShowing());
    }
}
