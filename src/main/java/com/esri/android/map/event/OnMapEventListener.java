package com.esri.android.map.event;

import java.io.Serializable;

/**
 * The listener that a MapView made from a web map is given; the kinds of map event it hears are
 * its sub-interfaces, such as {@link OnWebMapLoadListener}.
 */
public interface OnMapEventListener extends Serializable {
}
