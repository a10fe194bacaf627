/*
 * Wraps a popup definition and answers questions about fields, subtypes, IDs, attachments,
 * renderer and symbols from the layerServiceInfo field. That field is filled by fetchLayerInfo,
 * which loads it from a layer URL, or by setLayer, which takes a ready description. Until one of
 * them runs, the lookups return null, -1 or true. Symbols come from the layer's renderer applied
 * to a graphic, either one the caller supplies or one built from a feature template's prototype.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

/**
 * Models an Esri Popup element specific to an ArcGIS layer.
 */
public class ArcGISPopupInfo extends com.esri.core.map.popup.PopupInfo {
    /**
     * Null until fetchLayerInfo or setLayer assigns it; every lookup below checks it first.
     */
    LayerServiceInfo layerServiceInfo;
    boolean webMapFeatureCollection = false;
    String layerUrl;

    public ArcGISPopupInfo(WebMapPopupInfo webMapPopupInfo) {
        super(webMapPopupInfo.getPopupInfo());
        this.layerUrl = webMapPopupInfo.getLayerUrl();
    }

    public ArcGISPopupInfo(PopupInfo info) {
        super(info);
    }

    public Field getField(String name) {
        // The name is lowercased before the lookup, so "NAME" and "name" find the same field; a
        // null name throws NullPointerException.
        return layerServiceInfo == null ? null : layerServiceInfo.getField(name.toLowerCase());
    }

    public FeatureType getType(String subtypeId) {
        return layerServiceInfo == null ? null : layerServiceInfo.getSubType(subtypeId);
    }

    public String getTypeIdField() {
        return layerServiceInfo == null ? null : layerServiceInfo.getTypeIdField();
    }

    public String getLayerName() {
        return layerServiceInfo == null ? null : layerServiceInfo.getName();
    }

    public int getLayerId() {
        // -1 signals that no layer description is attached yet.
        return layerServiceInfo == null ? -1 : layerServiceInfo.getId();
    }

    public String getLayerUrl() {
        return layerServiceInfo == null ? null : layerServiceInfo.getURL();
    }

    public String getObjectIdField() {
        return layerServiceInfo == null ? null : layerServiceInfo.getObjectIdField();
    }

    public EditFieldsInfo getEditFieldsInfo() {
        return layerServiceInfo == null ? null : layerServiceInfo.getEditFieldsInfo();
    }

    public boolean isHasAttachments() {
        // Without a layer description this reports true, unlike the other lookups, which report
        // null.
        return layerServiceInfo == null ? true : layerServiceInfo.isHasAttachments();
    }

    public boolean isWebMapFeatureCollection() {
        return webMapFeatureCollection;
    }

    public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
        this.webMapFeatureCollection = webMapFeatureCollection;
    }

    public FeatureType[] getTypes() {
        FeatureType[] subTypes = null;
        if (layerServiceInfo != null && layerServiceInfo.getSubTypes() != null) {
            // The copy is a new array of the same length, so callers that replace its slots leave
            // the layer description's array intact; null is returned when there is no description
            // or no subtypes.
            subTypes = new FeatureType[layerServiceInfo.getSubTypes().length];
            System.arraycopy(layerServiceInfo.getSubTypes(), 0, subTypes, 0, layerServiceInfo.getSubTypes().length);
        }
        return subTypes;
    }

    public String getDisplayField() {
        return layerServiceInfo == null ? null : layerServiceInfo.getDisplayField();
    }

    public Geometry.Type getGeometryType() {
        return layerServiceInfo == null ? null : layerServiceInfo.getGeometryType();
    }

    public Renderer getRenderer() {
        Renderer renderer = null;
        if (layerServiceInfo != null && layerServiceInfo.getDrawingInfo() != null
                && layerServiceInfo.getDrawingInfo().getRenderer() != null) {
            try {
                renderer = layerServiceInfo.getDrawingInfo().getRenderer();
            } catch (ClassCastException e) {
                Log.e("ArcGIS", "The symbol cannot be created.", e);
            }
        }

        return renderer;
    }

    public Symbol createSymbolFromTemplate(FeatureTemplate ft) {
        // The graphic has no geometry and no symbol of its own, only the template prototype's
        // attributes, so the renderer picks the symbol from attributes alone.
        return createSymbolFromGraphic(new Graphic(null, null, ft.getPrototype()));
    }

    public Symbol createSymbolFromGraphic(Graphic graphic) {
        Renderer renderer = getRenderer();
        if (renderer != null && graphic != null) {
            return renderer.getSymbol(graphic);
        }
        return null;
    }

    public void fetchLayerInfo(String layerUrl, UserCredentials credentials) throws Exception {
        LayerServiceInfoTask layerServiceInfoTask = new LayerServiceInfoTask(layerUrl, credentials);
        // If the task throws, the assignment never happens and any earlier description stays in
        // place.
        layerServiceInfo = layerServiceInfoTask.fetchLayerServiceInfo();
    }

    public void setLayer(LayerServiceInfo layerServiceInfo) {
        this.layerServiceInfo = layerServiceInfo;
    }
}
