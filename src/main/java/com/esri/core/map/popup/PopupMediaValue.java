/*
 * Abstract base for the value part of a media item, either an image or a chart. fromJson picks the
 * concrete subclass from the first recognised key it meets, an image for "sourceURL" or "linkURL"
 * and a chart for "fields" or "normalizeField", then fills the subclass fields directly. toJson
 * goes the other way, using instanceof to decide which keys to write.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class PopupMediaValue {

  public enum VALUE_TYPE {

    IMAGE, CHART,

  }

  abstract public VALUE_TYPE getType();

  public static PopupMediaValue fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    // Stays null if none of the four recognised keys appear, so callers can receive null.
    PopupMediaValue mediaValue = null;

    while (parser.nextToken() != JsonToken.END_OBJECT) {

      String name = parser.getCurrentName();
      // Advances to the value token, so each branch below sees the value and not the field name.
      parser.nextToken();

      if ("sourceURL".equals(name)) {
        // The subclass is created lazily at the first recognised key; later keys cast to whichever
        // type was chosen then.
        if (mediaValue == null) {
          mediaValue = new PopupImageMediaValue();
        }
        ((PopupImageMediaValue) mediaValue).sourceURL = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("linkURL".equals(name)) {
        if (mediaValue == null) {
          mediaValue = new PopupImageMediaValue();
        }
        ((PopupImageMediaValue) mediaValue).linkURL = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("fields".equals(name)) {
        if (mediaValue == null) {
          mediaValue = new PopupChartMediaValue();
        }
        ArrayList<String> fieldsTemp = new ArrayList<String>();
        // Collects field names until the array closes. An empty array or a null value gives a zero-length array.
        while (parser.getCurrentToken() != JsonToken.VALUE_NULL && parser.nextToken() != JsonToken.END_ARRAY) {
          // Each array element's text is taken as one field name.
          String field = parser.getText();
          fieldsTemp.add(field);
        }

        ((PopupChartMediaValue) mediaValue).fields = fieldsTemp
            .toArray(new String[0]);
      } else if ("normalizeField".equals(name)) {
        if (mediaValue == null) {
          mediaValue = new PopupChartMediaValue();
        }
        ((PopupChartMediaValue) mediaValue).normalizeField = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
      } else {
        parser.skipChildren();
      }
    }// end of while
    return mediaValue;
  }

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
    jsonGen.writeStartObject();
    // A subclass that is neither image nor chart is written as an empty object "{}".
    if (this instanceof PopupImageMediaValue) {
      PopupImageMediaValue imageValue = (PopupImageMediaValue) this;
      if (imageValue.sourceURL != null)
        jsonGen.writeStringField("sourceURL", imageValue.sourceURL);
      if (imageValue.linkURL != null)
        jsonGen.writeStringField("linkURL", imageValue.linkURL);
    } else if (this instanceof PopupChartMediaValue) {
      PopupChartMediaValue chartValue = (PopupChartMediaValue) this;
      // Null fields are left out, while a zero-length array is still written as [].
      if (chartValue.fields != null) {
    	  jsonGen.writeArrayFieldStart("fields");
      for (String fldName : chartValue.fields)
    	  jsonGen.writeString(fldName);   
      jsonGen.writeEndArray();
      }
      if (chartValue.normalizeField != null)
    	  jsonGen.writeStringField("normalizeField", chartValue.normalizeField);	     
    }
    jsonGen.writeEndObject();
    jsonGen.close();

    return writer.toString();
  }
}
