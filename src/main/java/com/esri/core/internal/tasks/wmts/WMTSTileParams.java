/*
 * Parameters for one WMTS GetTile request in either mode. The first constructor makes a KVP
 * request that names a layer and format, and the second makes a REST request from a URL template.
 * validate and generateRequestParams switch on the mode: KVP adds the tile keys to the base OGC
 * map, while REST fills in the template and returns it as the single entry under REST_URL_KEY.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.util.HashMap;
import java.util.Map;

public class WMTSTileParams extends WMTSRequestParams {
    private static final long serialVersionUID = 1L;

    /**
     * Key of the only entry in the map produced in REST mode; its value is the filled-in tile URL.
     */
    public static final String REST_URL_KEY = "RestUrl";

    private String layer;
    private String style;
    private String format;
    private String tileMatrixSet;
    private String tileMatrix;
    private int    tileRow;
    private int    tileCol;
    private WMTSServiceMode serviceMode;
    private String restTemplate;
    /**
     * When true, the REST template is filled through {level}, {row} and {col} instead of the WMTS
     * placeholder names; it is false unless set.
     */
    private boolean restUsesLevels;


    public WMTSTileParams(String layer, String style, String format,
            String tileMatrixSet, String tileMatrix, int tileRow, int tileCol) {
        super("GetTile");

        this.layer = layer;
        this.style = style;
        this.format = format;
        this.tileMatrixSet = tileMatrixSet;
        this.tileMatrix = tileMatrix;
        this.tileRow = tileRow;
        this.tileCol = tileCol;
        this.serviceMode = WMTSServiceMode.KVP;
    }

    public WMTSTileParams(String restTemplate, String style,
            String tileMatrixSet, String tileMatrix, int tileRow, int tileCol) {
        super("GetTile");

        this.restTemplate = restTemplate;
        this.style = style;
        this.tileMatrixSet = tileMatrixSet;
        this.tileMatrix = tileMatrix;
        this.tileRow = tileRow;
        this.tileCol = tileCol;
        this.serviceMode = WMTSServiceMode.REST;
    }

    public WMTSServiceMode getServiceMode() {
        return serviceMode;
    }

    public void setRestUsesLevels(boolean restUsesLevels) {
        this.restUsesLevels = restUsesLevels;
    }

    @Override
    public boolean validate() {
        // Stays false if the mode matches neither case.
        boolean ok = false;
        switch (serviceMode) {
        case REST:
            ok = isRestValid();
            break;
            
        case KVP:
            ok = isKvpValid();
            break;
        }
        return ok;
    }

    @Override
    public Map<String, String> generateRequestParams() {
        Map<String,String> params = null;
        switch (serviceMode) {
        case KVP:
            params = super.generateRequestParams();
            putKvpParams(params);
            break;
        case REST:
            params = buildRestUrl();
            break;
        }
        return params;
    }

    private boolean isKvpValid() {
        return (!isBlank(layer) && !isBlank(style) && !isBlank(format)
                && !isBlank(tileMatrixSet) && !isBlank(tileMatrix)
                && tileRow >= 0 && tileCol >= 0);
    }

    /**
     * Layer and format are not checked here, since the REST constructor never sets them; row and
     * column must be zero or more.
     */
    private boolean isRestValid() {
        return (!isBlank(restTemplate) && !isBlank(style)
                && !isBlank(tileMatrixSet) && !isBlank(tileMatrix)
                && tileRow >= 0 && tileCol >= 0);
    }

    private void putKvpParams(Map<String, String> params) {
        params.put("Layer", layer);
        params.put("Style", style);
        params.put("Format", format);
        params.put("TileMatrixSet", tileMatrixSet);
        params.put("TileMatrix", tileMatrix);
        params.put("TileRow", Integer.valueOf(tileRow).toString());
        params.put("TileCol", Integer.valueOf(tileCol).toString());        
    }

    private Map<String, String> buildRestUrl() {
        Map<String, String> params = new HashMap<String, String>();

        String url = restTemplate;
        if (restUsesLevels) {
            // The tile matrix identifier is used as the level value.
            url = replaceTemplate(url, "level", tileMatrix);
            url = replaceTemplate(url, "row", Integer.valueOf(tileRow).toString());
            url = replaceTemplate(url, "col", Integer.valueOf(tileCol).toString());
        }
        else {
            // For example, the template
            // tiles/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png with style
            // default, set grid, matrix 3, row 2 and column 5 becomes
            // tiles/default/grid/3/2/5.png.
            url = replaceTemplate(url, "Style", style);
            url = replaceTemplate(url, "TileMatrixSet", tileMatrixSet);
            url = replaceTemplate(url, "TileMatrix", tileMatrix);
            url = replaceTemplate(url, "TileRow", Integer.valueOf(tileRow).toString());
            url = replaceTemplate(url, "TileCol", Integer.valueOf(tileCol).toString());
        }

        params.put(REST_URL_KEY, url);
        return params;
    }

    private String replaceTemplate(String targetValue, String templateKey, String templateValue) {
        // Matching ignores case, so {tilematrix} and {TileMatrix} both match, and only the first
        // occurrence is replaced; a template without the placeholder is returned unchanged. The
        // braces keep {TileMatrix} from matching inside {TileMatrixSet}.
        String template = "{" + templateKey.toLowerCase() + "}";
        int index = targetValue.toLowerCase().indexOf(template);
        String finalValue = targetValue;
        if (index > -1) {
            finalValue = targetValue.substring(0, index) + templateValue + 
                         targetValue.substring(index+template.length());
        }
        return finalValue;
    }

    private boolean isBlank(String param) {
        // Strings that hold only whitespace are not blank here.
        return param == null || param.isEmpty();
    }
}
