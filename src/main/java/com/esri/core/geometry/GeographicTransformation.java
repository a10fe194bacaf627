package com.esri.core.geometry;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a geographic transformation, defined by a well-known identifier
 * (WKID) or well-known text (WKT), and a direction (transform forward or
 * reverse).
 */
public class GeographicTransformation {
    /**
     * The engine's sentinel for "no WKID known" is -1, set by the private constructor.
     * create(String, boolean) also passes -1 to the native lookup when no WKID is given.
     */
    private int wkid;
    private int latestWkid;
    private String wkt;
    private boolean transformForward;

    private static final String WKID = "wkid";
    private static final String LATEST_WKID = "latestWkid";
    private static final String WKT = "wkt";
    private static final String TRANSFORM_FORWARD = "transformForward";

    /**
     * These defaults are what a parsed instance keeps for any field the JSON leaves out. A JSON
     * object with only a wkt yields wkid -1, latestWkid -1 and a forward transformation.
     */
    private GeographicTransformation() {
        wkid = -1;
        latestWkid = -1;
        transformForward = true;
    }

    /**
     * Creates geographic transformation using the well-known identifier
     * (WKID).
     *
     * @param wkid
     *            A well-known identifier of a geographic transformation. This
     *            value must be > 0.
     * @param isForward
     *            Whether the {@code GeographicTransformation} object will run
     *            forward or in reverse.
     *
     * @throws IllegalArgumentException
     *             if WKID is <1.
     *
     */
    public static GeographicTransformation create(int wkid, boolean isForward) {
        // Zero and negative WKIDs are rejected here, so the native lookup never receives the -1
        // sentinel through this path.
        if (wkid < 1) {
            throw new IllegalArgumentException(
                    "Failed to create geographic transformation. Given WKID is invalid.");
        }

        // A null WKT makes this a lookup by WKID. A null result means no transformation matched,
        // and that is reported as a RuntimeException rather than an IllegalArgumentException.
        String result = GeometryEngineCore.nativeGetGeoTx(wkid, null,
                isForward);
        if (result == null) {
            throw new RuntimeException(
                    "Failed to create geographic transformation. Given WKID is invalid.");
        }

        JsonParser parser = null;
        try {
            // Any parse failure is rethrown unchecked, so create does not declare checked
            // exceptions. If the native JSON is not an object, fromJson returns null and so does
            // create.
            return fromJson(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a forward geographic transformation using the well-known
     * identifier (WKID).
     *
     * @param wkid
     *            A well-known identifier of a geographic transformation.
     *
     * @throws IllegalArgumentException
     *             if WKID is <1.
     *
     */
    public static GeographicTransformation create(int wkid) {
        return create(wkid, true);
    }

    /**
     * Creates geographic transformation using well-known text (WKT).
     *
     * @param wkt
     *            A string that represents the geographic transformation.
     * @param isForward
     *            Define whether the {@code GeographicTransformation} object
     *            will run forward or in reverse.
     *
     * @throws IllegalArgumentException
     *             if WKT is null or blank.
     *
     */
    public static GeographicTransformation create(String wkt, boolean isForward) {
        // Whitespace-only text counts as blank, so "   " is rejected before the native call.
        if (wkt == null || wkt.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Failed to create geographic transformation. Given WKT is invalid.");
        }

        // -1 is passed as the WKID so the lookup is done by WKT alone.
        String result = GeometryEngineCore.nativeGetGeoTx(-1, wkt, isForward);
        if (result == null) {
            throw new RuntimeException(
                    "Failed to create geographic transformation. Given WKT is invalid.");
        }

        JsonParser parser = null;
        try {
            return fromJson(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a forward geographic transformation using well-known text (WKT).
     *
     * @param wkt
     *            A string that represents the geographic transformation.
     *
     * @throws IllegalArgumentException
     *             if WKT is null or blank.
     *
     */
    public static GeographicTransformation create(String wkt) {
        return create(wkt, true);
    }

    /**
     * Returns the well-known identifier (WKID) defined for the geographic
     * transformation.
     *
     * @return The value of the WKID property. This value is -1 when no WKID is
     *         known for the geographic transformation.
     */
    public int getWkid() {
        return wkid;
    }

    /**
     * Returns the latest well-known identifier (WKID) defined for the
     * geographic transformation.
     *
     * @return the value of the latestWkid property. This value is -1 when no
     *         latestWkid is known for the geographic transformation.
     */
    public int getLatestWkid() {
        return latestWkid;
    }

    /**
     * Returns the well-known text (WKT) defined for the geographic
     * transformation. If no WKT was supplied, it is looked up using the WKID.
     *
     * @return The value of the WKT property, or {@code null} when no WKT is
     *         supplied and none is found using the WKID.
     */
    public String getWkt() {
        // The result is cached only when the lookup finds something. A null result is looked up
        // again on every call.
        if (wkt == null) {
            wkt = loadWkt();
        }

        return wkt;
    }

    /**
     * Returns whether the geographic transformation is forward or in reverse.
     *
     * @return {@code true} if geographic transformation is forward, otherwise
     *         {@code false}
     */
    public boolean isTransformForward() {
        return transformForward;
    }

    /**
     * Returns a JSON {@code String} representation of the
     * {@code GeographicTransformation}.
     *
     *
     * @return a {@code String} in JSON format.
     */
    public String toJson() {
        StringBuilder writer = new StringBuilder();
        writer.append("{");
        writer.append("\"" + WKID + "\":");
        writer.append(wkid);

        // latestWkid is written only when positive, so the -1 default is omitted. wkid is always
        // written, even when it is -1.
        if (latestWkid > 0) {
            writer.append(",");
            writer.append("\"" + LATEST_WKID + "\":");
            writer.append(latestWkid);
        }

        writer.append(",");
        writer.append("\"" + TRANSFORM_FORWARD + "\":");
        writer.append(transformForward);

        // The WKT is included only if it was parsed from JSON or already loaded by getWkt(). A
        // WKID-only instance that never called getWkt() serialises without it.
        if (wkt != null) {
            writer.append(",");
            writer.append("\"" + WKT + "\":");
            // Double quotes are backslash-escaped: a"b becomes a\"b.
            String wktEscaped = wkt.replace("\"", "\\\"");
            writer.append("\"" + wktEscaped + "\"");
        }

        writer.append("}");

        return writer.toString();
    }

    /**
     * Creates a {@code GeographicTransformation} from a JSON {@code String}.
     *
     * @return the {@code GeographicTransformation} parsed, or {@code null} if
     *         the String is null.
     * @throws Exception
     *             parsing error
     *
     */
    public static GeographicTransformation fromJson(String json)
            throws Exception {
        // A null string gives null rather than a parsing error.
        if (json == null) {
            return null;
        }
        JsonParser parser = JsonUtils.createParser(json);
        GeographicTransformation gtx = fromJson(parser);

        parser.close();

        return gtx;
    }

    /**
     * Creates a {@code GeographicTransformation} from a JSON parser.
     *
     *
     *
     * @return the {@code GeographicTransformation} parsed, or {@code null} if
     *         the parser is not at the start of an object.
     * @throws Exception
     *             parsing error
     *
     */
    public static GeographicTransformation fromJson(JsonParser parser) throws Exception {
        if (!JsonUtils.isObjectStart(parser)) {
            return null;
        }

        GeographicTransformation geographicTransformation = new GeographicTransformation();

        // Each pass starts on a field name and nextToken() moves to its value. When a field name
        // repeats, the last value wins.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (WKID.equals(fieldName)) {
                parser.nextToken();
                geographicTransformation.wkid = parser.getIntValue();
            } else if (LATEST_WKID.equals(fieldName)) {
                parser.nextToken();
                geographicTransformation.latestWkid = parser.getIntValue();
            } else if (WKT.equals(fieldName)) {
                parser.nextToken();
                geographicTransformation.wkt = parser.getText();
            } else if (TRANSFORM_FORWARD.equals(fieldName)) {
                parser.nextToken();
                // The value must be a JSON true or false token; a quoted "true" is not a boolean
                // token.
                geographicTransformation.transformForward = parser.getBooleanValue();
            } else {
                // skip unsupported fields
                parser.skipChildren();
            }
        }

        return geographicTransformation;
    }

    /**
     * Prints easy to read representation of this geographic transformation
     * object.
     *
     * @return a readable string representing this geographic transformation
     */
    @Override
    public String toString() {
        // latestWkid and WKT are left out, so two instances can print alike yet differ.
        return "GeographicTransformation [WKID: " + wkid
                + ", Transform Forward: " + transformForward + "]";
    }

    private String loadWkt() {
        // Only a positive WKID can be looked up; the -1 sentinel returns null without a native
        // call.
        if (wkid > 0) {
            return GeometryEngineCore.nativeGetTransformationWktxt(wkid);
        }

        return null;
    }
}
