/*
 * SAX content handler that builds a WMTSServiceInfo from a WMTS GetCapabilities document.
 * startDocument creates the service info, and startElement and endElement dispatch on the tag at
 * the top of the inherited element stack, while characters collects trimmed text into a
 * per-element buffer. While a Layer or TileMatrixSet is open, its events are forwarded to a
 * WMTSLayerInfo or WMTSTileMatrixSet, which is added to the service info under its identifier when
 * its closing tag arrives. Service title, abstract and version are taken only inside
 * ServiceIdentification, and the KVP GetTile URL comes from the Get href of the GetTile operation.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.tasks.ogc.ElementStackHandler;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;

import org.xml.sax.Attributes;

public class WMTSCapabilitiesHandler extends ElementStackHandler {
    // tag name constants
    private static final String TAG_SERVICE_IDENTIFICATION = "ServiceIdentification";
    private static final String TAG_VALUE = "Value";
    private static final String TAG_SERVICE_TYPE_VERSION = "ServiceTypeVersion";
    private static final String TAG_TITLE = "Title";
    private static final String TAG_ABSTRACT = "Abstract";
    private static final String TAG_OPERATION = "Operation";
    private static final String TAG_TILE_MATRIX_SET = "TileMatrixSet";
    private static final String TAG_LAYER = "Layer";

    private static final long serialVersionUID = 1L;

    // namespace URI constants
    public static final String WMTS_NAMESPACE = "http://www.opengis.net/wmts/1.0";
    public static final String OWS_NAMESPACE = "http://www.opengis.net/ows/1.1";
    public static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

    // handler state
    private WMTSServiceInfo serviceInfo = null;
    /**
     * Reset at every start tag and set to null at every known end tag, so it holds only the text
     * after the most recent start tag; characters that arrive between an end tag and the next
     * start tag are dropped.
     */
    protected StringBuilder text = null;

    private WMTSLayerInfo layerInfo = null;
    private WMTSTileMatrixSet tileMatrixSet = null;
    /**
     * Set at each Operation start tag and true only when its name is GetTile; it stays in effect
     * for the Get and Value elements nested inside that operation.
     */
    private boolean inGetTileOperation;
    /**
     * Taken from the xlink href of a Get element inside the GetTile operation; it is used at a
     * Value end tag only when it is not null.
     */
    private String getTileUrl;

    /**
     * Null until startDocument runs; after a parse it holds the result.
     */
    public WMTSServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
        // The superclass runs before the namespace check, so elements in any namespace are tracked
        // on the stack and also reset the text buffer.
        super.startElement(uri, name, qName, atts);
        text = new StringBuilder();
        if (!isKnownNamespace(uri)) {
            return;
        }

        String currentTag = elementStack.peek();

        // An open layer receives every start tag except Layer, and an open tile matrix set
        // receives every start tag except TileMatrixSet. Because the layer check comes first, a
        // TileMatrixSet inside a Layer goes to the layer.
        if (layerInfo != null && !TAG_LAYER.equals(name) ) {
            layerInfo.startElement(currentTag, atts);
        } else if (tileMatrixSet != null && !TAG_TILE_MATRIX_SET.equals(name)) {
            tileMatrixSet.startElement(currentTag, atts);
        } else if (TAG_LAYER.equals(currentTag)) {
            layerInfo = new WMTSLayerInfo(serviceInfo);
        } else if (TAG_TILE_MATRIX_SET.equals(currentTag)) {
            tileMatrixSet = new WMTSTileMatrixSet();
        } else if (TAG_OPERATION.equals(currentTag)) {
            String operation = atts.getValue("name");
            if (operation != null && "GetTile".equals(operation)) {
                inGetTileOperation = true;
            } else {
                inGetTileOperation = false;
            }
        } else if ("Get".equals(currentTag) && inGetTileOperation) {
            // This lookup by namespace works only because the parser is namespace aware.
            getTileUrl = atts.getValue(XLINK_NAMESPACE, "href");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Elements in other namespaces are only popped, and their text is not applied.
        if (!isKnownNamespace(uri)) {
            super.endElement(uri, localName, qName);
            return;
        }

        String currentTag = elementStack.peek();

        // check if we're in a Layer or in a TileMatrixSet element
        if (layerInfo != null && !TAG_LAYER.equals(currentTag)) {
            layerInfo.endElement(currentTag);
        }

        else if (tileMatrixSet != null && !TAG_TILE_MATRIX_SET.equals(currentTag)) {
            tileMatrixSet.endElement(currentTag);
        }

        else if (TAG_LAYER.equals(currentTag)) {
            // The finished layer is stored under its identifier and then cleared, so the events
            // that follow go to the service again.
            serviceInfo.addLayer(layerInfo.getIdentifier(), layerInfo);
            layerInfo = null;
        }

        else if (TAG_TILE_MATRIX_SET.equals(currentTag)) {
            serviceInfo.addTileMatrixSet(tileMatrixSet.getIdentifier(), tileMatrixSet);
            tileMatrixSet = null;
        }

        else if (TAG_ABSTRACT.equals(currentTag)) {
            applyAbstract(text.toString());
        }

        else if (TAG_TITLE.equals(currentTag)) {
            applyTitle(text.toString());
        }

        else if (TAG_SERVICE_TYPE_VERSION.equals(currentTag)) {
            applyVersion(text.toString());
        }

        else if (TAG_VALUE.equals(currentTag) && inGetTileOperation && getTileUrl != null) {
            if (text.toString().equals("KVP")) {
                serviceInfo.setKVPTileRequestURL(getTileUrl);
            }
        }

        text = null;

        // This is called last, so the stack still has this element on top while the branches above
        // dispatch.
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startDocument() {
        serviceInfo = new WMTSServiceInfo();
    }

    @Override
    public void characters(char ch[], int start, int length) {
        super.characters(ch, start, length);
        // Each chunk is trimmed before it is appended, but the layer and tile matrix set receive
        // the raw characters.
        String str = new String(ch, start, length).trim();
        if (!elementStack.isEmpty() && text != null) {
            text.append(str);
        }
        if (layerInfo != null) {
            layerInfo.characters(ch, start, length);
        }
        else if (tileMatrixSet != null) {
            tileMatrixSet.characters(ch, start, length);
        }
    }

    private boolean isKnownNamespace(String namespace) {
        // The empty namespace counts as known, so documents without namespace declarations still
        // parse.
        return (WMTS_NAMESPACE.equals(namespace) || OWS_NAMESPACE.equals(namespace) ||
                "".equals(namespace) || XLINK_NAMESPACE.equals(namespace));
    }

    private void applyTitle(String text) {
        // Empty text and text outside ServiceIdentification are ignored, so titles elsewhere do
        // not overwrite the service title; the abstract and version below follow the same rule.
        if (text != null && text.length() > 0 && elementStack.contains(TAG_SERVICE_IDENTIFICATION)) {
            serviceInfo.setTitle(text);
        }
    }

    private void applyAbstract(String text) {
        if (text != null && text.length() > 0 && elementStack.contains(TAG_SERVICE_IDENTIFICATION)) {
            serviceInfo.setAbstract(text);
        }
    }

    private void applyVersion(String text) {
        if (text != null && text.length() > 0 && elementStack.contains(TAG_SERVICE_IDENTIFICATION)) {
            serviceInfo.setVersion(text);
        }
    }

}
