/*
 * Holds an input spatial reference, an output spatial reference and a composite geographic
 * transformation, and converts them to and from JSON text. The private constructor means instances
 * come only from create, which rejects any null argument, or from fromJson, which sets only the
 * fields whose keys it meets and leaves the rest null.
 */
package com.esri.core.geometry;

import com.esri.core.internal.util.JsonParserUtil;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Projection from an input to an output spatial reference using a composite
 * geographic transformation.
 */
public class ProjectionTransformation {

  private ProjectionTransformation() {
  }

  static public ProjectionTransformation create(SpatialReference inSR,
      SpatialReference outSR, CompositeGeographicTransformation geoTrans) {
    if (inSR == null || outSR == null || geoTrans == null)
      throw new java.lang.IllegalArgumentException(
          "Input to create projection transformation cannot be null.");
    ProjectionTransformation nativeRef = new ProjectionTransformation();
    nativeRef.m_inputSR = inSR;
    nativeRef.m_outputSR = outSR;
    nativeRef.m_geoTransformation = geoTrans;
    return nativeRef;
  }

  private SpatialReference m_inputSR;
  private SpatialReference m_outputSR;
  private CompositeGeographicTransformation m_geoTransformation;

  public SpatialReference getInputSR() {
    return m_inputSR;
  }

  public SpatialReference getOutputSR() {
    return m_outputSR;
  }

  public CompositeGeographicTransformation getGeoTransformation() {
    return m_geoTransformation;
  }

  public String toJson() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    // Both references must be non-null here, as create guarantees; the output object carries the
    // keys srIn, srOut and geoTransformations in that order.
    sb.append("\"srIn\":" + m_inputSR.toJson() + ",");
    sb.append("\"srOut\":" + m_outputSR.toJson() + ",");
    // A null transformation is written as the JSON literal null.
    sb.append("\"geoTransformations\":"
        + (m_geoTransformation == null ? null : m_geoTransformation.toJsonString()));
    sb.append("}");

    return sb.toString();
  }

  public static ProjectionTransformation fromJson(String json) throws Exception {
    JsonParser parser = JsonParserUtil.createParser(json);
    // Input that does not start a JSON object yields null rather than an exception.
    if (!JsonParserUtil.isObjectStart(parser))
      return null;

    ProjectionTransformation p = new ProjectionTransformation();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();

      if ("srIn".equals(key)) {
        p.m_inputSR = SpatialReference.fromJson(parser);
        continue;
      }
      if ("srOut".equals(key)) {
        p.m_outputSR = SpatialReference.fromJson(parser);
        continue;
      }
      if ("geoTransformations".equals(key)) {
        p.m_geoTransformation = CompositeGeographicTransformation.parseJson(parser);
        continue;
      }

      // Keys other than the three known names reach skipChildren and set no field.
      parser.skipChildren();

    }

    parser.close();

    return p;
  }

}
