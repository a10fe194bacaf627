/*
 * Holds one step of route directions parsed from a Jackson stream: its length, time, text, ETA,
 * maneuver type, localized direction strings and a compressed geometry string. fromJson fills the
 * fields from an "attributes" object, a "compressedGeometry" string and a "strings" array,
 * skipping other top-level keys whole. The geometry is decoded lazily from the stored string on
 * first use, and hashCode, equals and toString work on the stored string rather than on the
 * decoded geometry.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.GeometryCompression;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.na.DirectionsString;
import com.esri.core.tasks.na.DirectionsStringType;
import com.esri.core.tasks.na.RouteManeuverType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Contains an individual set of directions for a single section of a route.
 */
@Deprecated
public class RoutingDirection {

    private double length;
    private double time;
    private String text;
    private long eta;
    private RouteManeuverType maneuver;
    private String compressedGeometry;
    /**
     * Transient cache of the decoded geometry; it is filled by getGeometry and left out of
     * hashCode, equals and toString.
     */
    private transient Geometry geometry = null;

    /**
     * Stays null unless the JSON had a "strings" key; with that key it is an empty or filled list.
     */
    private List<DirectionsString> directionsStrings;

    /**
     * @return length of the direction segment
     */
    public double getLength() {
        return length;
    }

    /**
     * @return time of this route segment
     */
    public double getTime() {
        return time;
    }

    /**
     * @return directions strings for this direction
     */
    public List<DirectionsString> getDirectionsStrings() {
        return directionsStrings;
    }

    /**
     * @return Textual presentation of the direction
     */
    public String getText() {
        return text;
    }

    /**
     * @return ETA
     */
    public long getEta() {
        return eta;
    }

    /**
     * @return Maneuver type of this routing direction
     */
    public RouteManeuverType getManeuver() {
        return maneuver;
    }

    /**
     * Decompresses the geometry on first access.
     * 
     * @return geometry of this direction
     */
    public Geometry getGeometry() {
        // Decoding happens once; after a non-null result, later calls return the cached geometry.
        if (geometry == null) {
            geometry = GeometryCompression.decompress(compressedGeometry);
        }
        return geometry;
    }

    /**
     * Returns null unless the parser is on the start of an object; unknown top-level keys are
     * passed over with skipChildren.
     */
    public static RoutingDirection fromJson(JsonParser jp) throws Exception {

        if (!JsonUtils.isObjectStart(jp))
            return null;

        RoutingDirection rd = new RoutingDirection();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            jp.nextToken(); //Get to value
            if ("attributes".equals(key)) {
                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        key = jp.getCurrentName();
                        jp.nextToken(); //Get to value
                        // The ETA is read as a long and maneuverType is turned into the enum
                        // through RouteManeuverType.fromString.
                        if ("length".equals(key))
                            rd.length = jp.getDoubleValue();
                        else if ("time".equals(key))
                            rd.time = jp.getDoubleValue();
                        else if ("text".equals(key))
                            rd.text = jp.getText();
                        else if ("ETA".equals(key))
                            rd.eta = jp.getLongValue();
                        else if ("maneuverType".equals(key))
                            rd.maneuver = RouteManeuverType.fromString(jp.getText());
                    }
                }
            } else if ("compressedGeometry".equals(key))
                rd.compressedGeometry = jp.getText();
            else if ("strings".equals(key)) {
                // The list is created before the type check, so a "strings" value that is not an
                // array still leaves an empty list.
                rd.directionsStrings = new ArrayList<DirectionsString>();
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // Only object elements are read; a scalar element is passed over by the
                        // outer loop.
                        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            String _key = null;
                            String val = null;
                            String _type = null;
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                _key = jp.getCurrentName();
                                jp.nextToken(); //Get to value
                                if ("string".equals(_key))
                                    val = jp.getText();
                                else if ("stringType".equals(_key))
                                    _type = jp.getText();
                            }
                            // An entry is kept only when both its type and its text are non-blank
                            // after trimming; for example, {"string":"Turn left","stringType":"
                            // "} is dropped.
                            if ((_type != null) && (_type.trim().length() != 0)) {
                                if ((val != null) && (val.trim().length() != 0))
                                    rd.directionsStrings.add(new DirectionsString(DirectionsStringType.fromString(_type), val));
                            }
                        }

                    }
                }
            } else
                jp.skipChildren();
        }

        return rd;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((compressedGeometry == null) ? 0 : compressedGeometry.hashCode());
        result = prime * result + ((directionsStrings == null) ? 0 : directionsStrings.hashCode());
        // The long ETA is folded into an int by XOR of its high and low 32 bits.
        result = prime * result + (int) (eta ^ (eta >>> 32));
        long temp;
        // Doubles are hashed through their bit patterns, which matches the doubleToLongBits
        // comparisons in equals, so NaN equals NaN while 0.0 and -0.0 differ.
        temp = Double.doubleToLongBits(length);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((maneuver == null) ? 0 : maneuver.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        temp = Double.doubleToLongBits(time);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RoutingDirection other = (RoutingDirection) obj;
        // Comparison uses the compressed string, so two directions with the same stored string are
        // equal whether or not either has decoded its geometry.
        if (compressedGeometry == null) {
            if (other.compressedGeometry != null)
                return false;
        } else if (!compressedGeometry.equals(other.compressedGeometry))
            return false;
        if (directionsStrings == null) {
            if (other.directionsStrings != null)
                return false;
        } else if (!directionsStrings.equals(other.directionsStrings))
            return false;
        if (eta != other.eta)
            return false;
        if (Double.doubleToLongBits(length) != Double.doubleToLongBits(other.length))
            return false;
        if (maneuver == null) {
            if (other.maneuver != null)
                return false;
        } else if (!maneuver.equals(other.maneuver))
            return false;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        if (Double.doubleToLongBits(time) != Double.doubleToLongBits(other.time))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "RoutingDirection [length=" + length + ", time=" + time + ", text=" + text + ", eta=" + eta + ", maneuver="
                + maneuver + ", compressedGeometry=" + compressedGeometry + ", directionsStrings=" + directionsStrings + "]";
    }

}
