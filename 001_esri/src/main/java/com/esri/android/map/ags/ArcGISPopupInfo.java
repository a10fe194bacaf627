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
     * Stays null until fetchLayerInfo or setLayer runs; meanwhile the getters return null, -1 or
     * true.
     */
    LayerServiceInfo layerInfo;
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
        // Field names are lowercased before lookup, so the lookup ignores case.
        return layerInfo == null ? null : layerInfo.getField(name.toLowerCase());
    }

    public FeatureType getType(String subtypeId) {
        return layerInfo == null ? null : layerInfo.getSubType(subtypeId);
    }

    public String getTypeIdField() {
        return layerInfo == null ? null : layerInfo.getTypeIdField();
    }

    public String getLayerName() {
        return layerInfo == null ? null : layerInfo.getName();
    }

    public int getLayerId() {
        return layerInfo == null ? -1 : layerInfo.getId();
    }

    /**
     * Reports the URL from the layer service info, not the layerUrl taken from the web map popup.
     */
    public String getLayerUrl() {
        return layerInfo == null ? null : layerInfo.getURL();
    }

    public String getObjectIdField() {
        return layerInfo == null ? null : layerInfo.getObjectIdField();
    }

    public EditFieldsInfo getEditFieldsInfo() {
        return layerInfo == null ? null : layerInfo.getEditFieldsInfo();
    }

    public boolean isHasAttachments() {
        // Without layer service info, attachments are assumed to be present.
        return layerInfo == null ? true : layerInfo.isHasAttachments();
    }

    public boolean isWebMapFeatureCollection() {
        return webMapFeatureCollection;
    }

    public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
        this.webMapFeatureCollection = webMapFeatureCollection;
    }

    /**
     * Returns a copy of the subtype array, or null when there is no service info or no subtypes.
     */
    public FeatureType[] getTypes() {
        FeatureType[] subTypes = null;
        if (layerInfo != null && layerInfo.getSubTypes() != null) {
            subTypes = new FeatureType[layerInfo.getSubTypes().length];
            System.arraycopy(layerInfo.getSubTypes(), 0, subTypes, 0, layerInfo.getSubTypes().length);
        }
        return subTypes;
    }

    public String getDisplayField() {
        return layerInfo == null ? null : layerInfo.getDisplayField();
    }

    public Geometry.Type getGeometryType() {
        return layerInfo == null ? null : layerInfo.getGeometryType();
    }

    public Renderer getRenderer() {
        Renderer renderer = null;
        if (layerInfo != null && layerInfo.getDrawingInfo() != null
                && layerInfo.getDrawingInfo().getRenderer() != null) {
            // A ClassCastException while reading the renderer is logged and null is returned.
            try {
                renderer = layerInfo.getDrawingInfo().getRenderer();
            } catch (ClassCastException e) {
                Log.e("ArcGIS", "The symbol cannot be created.", e);
            }
        }

        return renderer;
    }

    public Symbol createSymbolFromTemplate(FeatureTemplate ft) {
        // The template prototype becomes a graphic with no geometry and no symbol, so the renderer
        // chooses a symbol from the attributes alone.
        return createSymbolFromGraphic(new Graphic(null, null, ft.getPrototype()));
    }

    public Symbol createSymbolFromGraphic(Graphic graphic) {
        Renderer renderer = getRenderer();
        if (renderer != null && graphic != null) {
            return renderer.getSymbol(graphic);
        }
        return null;
    }

    /**
     * Makes a blocking request and replaces any earlier service info; failures propagate and leave
     * the previous value in place.
     */
    public void fetchLayerInfo(String layerUrl, UserCredentials credentials) throws Exception {
        LayerServiceInfoTask layerServiceInfoTask = new LayerServiceInfoTask(layerUrl, credentials);
        layerInfo = layerServiceInfoTask.fetchLayerServiceInfo();
    }

    public void setLayer(LayerServiceInfo layerInfo) {
        this.layerInfo = layerInfo;
    }
}
