package com.esri.android.map.event;

import com.esri.core.io.EsriErrorCode;
import com.esri.core.io.EsriSecurityException;

import java.io.Serializable;

/**
 * An interface to listen to changes in the status of a layer or a map view.
 * <p/>
 * A notification is fired on initialization, on layer loading complete, or on failure to load.
 */
public interface OnStatusChangedListener extends Serializable {

    /**
     * Status values run from 0 to 2 for progress. Negative values mean failure and carry an error
     * code.
     */
    enum STATUS {

        /**
         * The source has been successfully initialized.
         */
        INITIALIZED(0),

        /**
         * Layer has been successfully loaded into the MapView.
         */
        LAYER_LOADED(1),

        /**
         * Layer failed to load into MapView.
         */
        LAYER_LOADING_FAILED(2),

        /**
         * The source failed to initialize.
         */
        INITIALIZATION_FAILED(EsriStatusException.INIT_FAILED),;

        final int value;
        EsriErrorCode error;

        /**
         * Only negative values attach an error. -9999 to -1 get an EsriStatusException, below
         * -10000 an EsriSecurityException, and exactly -10000 none. INITIALIZATION_FAILED (-1000)
         * starts with an EsriStatusException of code -1000.
         */
        STATUS(int val) {
            value = val;
            if (value < 0) {
                if (value > -10000) {
                    error = new EsriStatusException(val);
                } else if (value < -10000) {

                    error = new EsriSecurityException(val);
                } else {
                    error = null;
                }
            }
        }

        /**
         * Gets the value for the STATUS
         *
         * @return Integer value of the STATUS
         */
        public int getValue() {

            // For INITIALIZATION_FAILED with an error attached, this reports the error's code, not
            // the fixed -1000. After fromInt(-1005) it returns -1005.
            return error != null && this == INITIALIZATION_FAILED
                    ? error.getCode() : value;

        }

        /**
         * Transforms an integer to STATUS
         * @param value The integer value
         * @return The STATUS corresponding to the integer
         */
        public static STATUS fromInt(int value) {
            // INITIALIZATION_FAILED is one shared constant, so every negative call replaces its
            // error for all holders and the latest call wins. Values above 2 give null.
            switch (value) {
                case 0:
                    return INITIALIZED;
                case 1:
                    return LAYER_LOADED;
                case 2:
                    return LAYER_LOADING_FAILED;
                default:
                    if (value < 0) {
                        final STATUS status = INITIALIZATION_FAILED;
                        if (value > -10000) {
                            status.error = new EsriStatusException(value);
                        } else if (value < -10000) {

                            status.error = new EsriSecurityException(value);
                        } else {
                            status.error = null;
                        }
                        return status;
                    } else {
                        return null;
                    }

            }
        }

        public EsriErrorCode getError() {
            return error;
        }

        /**
         * Transforms an integer to STATUS with an error code
         * @param value The integer value
         * @param code  The error to attach to the STATUS
         */
        public static STATUS fromInt(int value, EsriErrorCode code) {
            // The given code replaces whatever error fromInt attached, even on INITIALIZED and the
            // other shared constants. A null code clears it.
            STATUS s = fromInt(value);
            s.error = code;

            return s;
        }
    }

    /**
     * A checked exception that also serves as an EsriErrorCode. Its message is derived from the
     * code.
     */
    class EsriStatusException extends Exception implements EsriErrorCode {
        private static final long serialVersionUID = 1L;

        public EsriStatusException(int code) {
            super(messageForCode(code));

            this.code = code;
        }

        /**
         * Codes without a case, such as INIT_FAILED_OSM_LAYER, INIT_FAILED_KML_LAYER,
         * INIT_FAILED_BAD_URL or SPATIAL_REFERENCE_INVALID, give an empty message.
         */
        final static String messageForCode(int code) {

            String message = "";
            switch (code) {
                case INIT_FAILED:
                    message = "The layer or MapView cannot be initialized.";
                    break;
                case INIT_FAILED_ARCGIS_TILE_LAYER:
                    message = "The ArcGISTiledMapServiceLayer cannot be initialized.";

                    break;
                case INIT_FAILED_ARCGIS_DYNAMIC_LAYER:
                    message = "The ArcGISDynamicMapServicelayer cannot be initialized.";

                    break;
                case INIT_FAILED_ARCGIS_IMAGE_LAYER:
                    message = "The ArcGISImageServiceLayer cannot be initialized.";

                    break;
                case INIT_FAILED_ARCGIS_FEATURE_LAYER:
                    message = "The ArcGISFeaturelayer cannot be initialized.";

                    break;
                case INIT_FAILED_BING_LAYER:
                    message = "The BingMapslayer cannot be initialized.";

                    break;
                case INIT_FAILED_GRAPHICS_LAYER:
                    message = "The GraphicsLayer cannot be initialized.";

                    break;
                case INIT_FAILED_MAPVIEW:
                    message = "The MapView cannot initialized.";
                    break;

                case INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER:
                    message = "The MapView cannot be initialized with given WebMap URL, one of the WebMap Layer is unsupported.";

                    break;

                case INIT_FAILED_MAPVIEW_BASE_LAYER:
                    message = "The base layer of the MapView cannot be initialized.";

                    break;

                case INIT_FAILED_UNSUPPORTED_LAYER:
                    message = "A layer cannot be loaded into the map due to being an unsupported type.";
                    break;
                case INIT_FAILED_WEBMAP:
                    message = "The MapView cannot be initialized with given WebMap URL.";
                    break;

                case INIT_FAILED_LAYER_LOADING:
                    message = "The layer cannot be loaded into map due to the spatial reference conflict etc.";
                    break;
            }
            return message;
        }

        int code;

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return "EsriStatusException [code:" + code + ", Message:"
                    + getMessage() + "]";
        }

        @Override
        public String getDescription() {
            return getMessage();
        }

        /**
         * All codes lie between -10000 and 0, so STATUS pairs them with EsriStatusException. The
         * -1000s cover layers, -2000s the map view, -3000s web maps and loading, and -4000s URLs
         * and spatial references.
         */
        public static final int INIT_FAILED = -1000;

        public static final int INIT_FAILED_ARCGIS_TILE_LAYER = -1001;

        public static final int INIT_FAILED_ARCGIS_DYNAMIC_LAYER = -1002;

        public static final int INIT_FAILED_ARCGIS_IMAGE_LAYER = -1003;

        public static final int INIT_FAILED_ARCGIS_FEATURE_LAYER = -1004;

        public static final int INIT_FAILED_BING_LAYER = -1005;

        public static final int INIT_FAILED_GRAPHICS_LAYER = -1006;

        public static final int INIT_FAILED_OSM_LAYER = -1007;

        public static final int INIT_FAILED_KML_LAYER = -1008;

        public static final int INIT_FAILED_MAPVIEW = -2000;

        public static final int INIT_FAILED_MAPVIEW_BASE_LAYER = -2001;

        public static final int INIT_FAILED_WEBMAP = -3000;

        public static final int INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER = -3001;

        public static final int INIT_FAILED_UNSUPPORTED_LAYER = -3002;

        public static final int INIT_FAILED_LAYER_LOADING = -3010;

        public static final int INIT_FAILED_BAD_URL = -4000;

        public static final int SPATIAL_REFERENCE_INVALID = -4010;

    }

    ;

    /**
     * Called when the status of a layer or a map view changes.
     *
     * @param source     the layer or map view whose status changed.
     * @param initStatus a STATUS enum constant.
     */
    void onStatusChanged(Object source, STATUS initStatus);
}
