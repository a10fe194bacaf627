package com.esri.android.map.osm;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * OpenStreetMap (OSM) Layer.
 */
public class OpenStreetMapLayer extends TiledServiceLayer {

    private int serverIndex;
    private int minZoomLevel;
    private int maxZoomLevel;
    private String attributionText;

    /**
     * OpenStreetMap Layer full extent XMIN
     */
    public static final double XMIN = -20037508.34278;

    /**
     * OpenStreetMap Layer full extent YMIN
     */
    public static final double YMIN = -20037508.34278;

    /**
     * OpenStreetMap Layer full extent XMAX
     */
    public static final double XMAX = 20037508.34278;

    /**
     * OpenStreetMap Layer full extent YMAX
     */
    public static final double YMAX = 20037508.34278;

    private String[] tileServerURLs;

    // default tile image width and height in pixels
    private final static int tileWidth = 256;

    private final static int tileHeight = 256;

    // OSM tile resolutions in meter per pixel
    private final static double resolutions[] = {156543.0339279998,
            78271.5169639999, 39135.7584820001, 19567.8792409999,
            9783.93962049996, 4891.96981024998, 2445.98490512499,
            1222.99245256249, 611.49622628138, 305.748113140558,
            152.874056570411, 76.4370282850732, 38.2185141425366,
            19.1092570712683, 9.55462853563415, 4.77731426794937,
            2.38865713397468, 1.19432856685505, 0.597164283559817,
            0.298582141647617, 0.149291070823808, 0.074645535411904,
            0.037322767705952, 0.018661383985268};

    // OSM tile scales
    private final static double scales[] = {5.91657527591555E8, 2.95828763795777E8,
            1.47914381897889E8, 7.3957190948944E7, 3.6978595474472E7,
            1.8489297737236E7, 9244648.868618, 4622324.434309, 2311162.217155,
            1155581.108577, 577790.554289, 288895.277144, 144447.638572,
            72223.819286, 36111.909643, 18055.954822, 9027.977411,
            4513.988705, 2256.994353, 1128.497176, 564.248588, 282.124294,
            141.062147, 70.531074};

    // Default tile server URLs from OpenStreetMap
    private static String[] defaultTileServerURLs = new String[]{
            "http://a.tile.openstreetmap.org",
            "http://b.tile.openstreetmap.org",
            "http://c.tile.openstreetmap.org"};

    // Attribution to OpenStreetMap
    private static String defaultAttributionText = "<a href=\"http://www.openstreetmap.org/\">Map tiles from OpenStreetMap</a>";

    /**
     * Create an OpenStreetmap Layer. All properties take default values and
     * the layer is initialized asynchronously.
     */
    public OpenStreetMapLayer() {
        this(true);
    }

    /**
     * Create an OpenStreetmap Layer.
     *
     * @param initLayer True to initialize the layer asynchronously;
     *                  false to delay the initialization until the layer is added to a map.
     */
    public OpenStreetMapLayer(boolean initLayer) {
        this(defaultTileServerURLs, 0, 18, defaultAttributionText, initLayer);
    }

    /**
     * Create an OpenStreetmap Layer.
     *
     * @param tileServerURLs  Tile server URLs. If {KEY} appears in a URL, it can later be replaced with
     *                        the actual key through {@link #setKey(String)}.
     * @param minZoomLevel    Minimum zoom level
     * @param maxZoomLevel    Maximum zoom level
     * @param attributionText Attribution text to display at the bottom right corner of the map, in HTML
     * @param initLayer       True to initialize the layer asynchronously;
     *                        false to delay the initialization until the layer is added to a map.
     */
    public OpenStreetMapLayer(String[] tileServerURLs, int minZoomLevel,
                              int maxZoomLevel, String attributionText, boolean initLayer) {
        // Calls the base constructor with initLayer before configure() has set any field, so no
        // tiling setup happens before configure() has run.
        super(initLayer);

        // When initLayer is true, configure() queues initLayer() on the service executor after
        // storing the settings that initLayer() reads.
        configure(tileServerURLs, minZoomLevel, maxZoomLevel, attributionText, initLayer);
    }

    private void configure(String[] tileServerURLs, int minZoomLevel,
                           int maxZoomLevel, String attributionText, boolean initLayer) {
        if (tileServerURLs == null || tileServerURLs.length == 0) {
            throw new IllegalArgumentException(
                    "Tile server URLs cannot be null or empty");
        }
        if (minZoomLevel < 0 || minZoomLevel > maxZoomLevel
                || maxZoomLevel >= resolutions.length) {
            throw new IllegalArgumentException(
                    "minimum or maximum zoom levels are not set correctly");
        }

        // Copies the caller's array so later changes to it do not alter the URLs this layer
        // requests.
        this.tileServerURLs = new String[tileServerURLs.length];
        System.arraycopy(tileServerURLs, 0, this.tileServerURLs, 0,
                tileServerURLs.length);
        this.minZoomLevel = minZoomLevel;
        this.maxZoomLevel = maxZoomLevel;
        this.attributionText = attributionText;
        serverIndex = 0;

        if (initLayer) {
            // If the executor refuses the task, the failure is only logged. The layer stays
            // uninitialized and the constructor still returns normally.
            try {
                getServiceExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        initLayer();
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.e("ArcGIS", "initialization of the layer failed.", e);
            }
        }
    }

    /**
     * Gets tile server URLs.
     *
     * @return Tile server URLs.
     */
    public String[] getTileServerURLs() {
        // Returns the internal array, so writes into it change the URLs getTile() uses.
        return tileServerURLs;
    }

    /**
     * Gets the minimum zoom level supported.
     *
     * @return Minimum zoom level.
     */
    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    /**
     * Gets the maximum zoom level supported.
     *
     * @return Maximum zoom level.
     */
    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * Gets the attribution text in HTML.
     *
     * @return Attribution text.
     */
    public String getAttributionText() {
        return attributionText;
    }

    /**
     * Add a web service authentication key or access token to all tile server URLs. URLs must have a
     * {KEY} entry, which is the place holder for a key or access token.
     *
     * @param key Web service authentication key or access token
     */
    public void setKey(String key) {
        // A null key is ignored. URLs with no {KEY} placeholder pass through unchanged.
        if (key == null || tileServerURLs == null) {
            return;
        }

        ArrayList<String> list = new ArrayList<String>(tileServerURLs.length);
        for (String url : tileServerURLs) {
            // replaceAll swaps every {KEY} occurrence in a URL, not just the first.
            list.add(url.replaceAll("\\{KEY\\}", key));
        }
        // Installs a new array, so arrays returned earlier by getTileServerURLs() keep the old
        // URLs.
        tileServerURLs = list.toArray(new String[0]);
    }

    /**
     * Occurs when the layer is being initialized. Should not be called in
     * application code.
     */
    @Override
    protected void initLayer() {
        // assign layer ID
        if (getID() == 0) {
            // Creates the native handle only once. A second initLayer() call reuses the existing
            // ID.
            nativeHandle = create();
        }
        // Without a native ID no tiling info is set and the layer is not passed on to
        // super.initLayer().
        if (getID() == 0) {
            changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
            Log.e("ArcGIS", "name =" + getName());
            return;
        }

        try {
            // create tiling datasets based on the image properties
            double resolutions[] = new double[maxZoomLevel + 1];
            double scales[] = new double[maxZoomLevel + 1];
            System.arraycopy(OpenStreetMapLayer.resolutions, 0, resolutions, 0,
                    maxZoomLevel + 1);
            System.arraycopy(OpenStreetMapLayer.scales, 0, scales, 0,
                    maxZoomLevel + 1);

            setDefaultSpatialReference(SpatialReference.create(102100));
            setFullExtent(new Envelope(XMIN, YMIN, XMAX, YMAX));

            // The tile origin is the top-left corner of the full extent. One level-0 tile is 256
            // px × 156543.0339 ≈ 40075016.69, which is the XMAX − XMIN span. At 96 dpi, scale =
            // resolution × 96 / 0.0254, so 156543.0339 × 3779.53 ≈ 5.9166E8.
            TileInfo tileInfo = new TileInfo(new Point(OpenStreetMapLayer.XMIN,
                    OpenStreetMapLayer.YMAX), scales, resolutions,
                    scales.length, 96, tileWidth, tileHeight);

            // setting tiling info
            setTileInfo(tileInfo);

            // Called last so that the spatial reference, extent and tile info are all set before
            // base initialization.
            super.initLayer();
        } catch (Exception e) {
            changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_OSM_LAYER));
            Log.e("ArcGIS", "OSM map name =" + getName(), e);
        }
    }


    /**
     * Retrieves requested image specified by the arguments. Should not be
     * called in application code.
     *
     * @param level : level of detail of the tiled image
     * @param col   : column of the tiled image
     * @param row   : row of the tiled image
     */
    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        // Levels outside [minZoomLevel, maxZoomLevel] get an empty array rather than null or an
        // exception.
        if (level >= minZoomLevel && level <= maxZoomLevel) {
            String urlString;
            synchronized (this) {
                // Cycle through the tile server URLs
                urlString = tileServerURLs[serverIndex++];
                // Round-robins through the servers. With three URLs the indices go 0, 1, 2, 0. This
                // field is shared by every getTile() call.
                serverIndex = (serverIndex >= tileServerURLs.length) ? 0
                        : serverIndex;
            }

            // build the URL to fetch images based on tile level, row and
            // column
            // specified
            StringBuilder urlBuilder = new StringBuilder();
            // Produces URLs such as server + "/3/2/5.png" for level 3, column 2, row 5.
            urlBuilder.append(urlString).append("/").append(level).append("/")
                    .append(col).append("/").append(row).append(".png");

            return com.esri.core.internal.io.handler.HttpRequestHandler2.requestBytes(urlBuilder.toString(), (Map) null);
        } else {
            return new byte[0];
        }
    }
}
