package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;
import java.text.ParseException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * fromJson picks the concrete subclass from the keys it finds in the object.
 */
public abstract class PopupFormatValue {

  /**
   * Get the default numeric formatter to be applied to OBJECTID fields by default.
   * It returns a PopupNumberFormatValue object that was set with digitSeparator as false.
   * 
   * @return default numeric formatter applied to OBJECTID fields.
   */
  public static PopupNumberFormatValue getDefaultObjectIDFormatter() {
    // This creates the formatter on first call and returns the same shared instance after that.
    // Any change made to it is seen by every caller.
    if (defaultObjectIdFormatter != null)
      return defaultObjectIdFormatter;
    defaultObjectIdFormatter = new PopupNumberFormatValue();
    defaultObjectIdFormatter.setDigitSeparator(false);
    return defaultObjectIdFormatter;
  }
  private static PopupNumberFormatValue defaultObjectIdFormatter = null;

  /**
   * Get the default numeric formatter applied to all numeric types.
   * 
   * @return default numeric formatter applied to all numeric types.
   */
  public static PopupNumberFormatValue getDefaultNumericFormatter() {
    if (defaultNumericFormatter != null)
      return defaultNumericFormatter;
    defaultNumericFormatter = new PopupNumberFormatValue();
    return defaultNumericFormatter;
  }
  private static PopupNumberFormatValue defaultNumericFormatter = null;

  /**
   * The first recognized key decides the type. dateFormat gives a date value, and places or
   * digitSeparator give a number value. An object with none of these keys returns null. The parser
   * must start on START_OBJECT.
   */
  public static PopupFormatValue fromJson(JsonParser parser) throws Exception {
    
    PopupFormatValue pfValue = null;
    if (!JsonUtils.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String currentName = parser.getCurrentName();
      parser.nextToken();
      if ("dateFormat".equals(currentName)) {
        if (pfValue == null) {
          // An unrecognized dateFormat name maps to null, and the constructor then throws
          // IllegalArgumentException.
          pfValue = new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.fromString(parser.getText()));
        }
      } else if ("places".equals(currentName)) {
        if (pfValue == null) {
          pfValue = new PopupNumberFormatValue();
        }
        // places may be an integer or a numeric string. A null leaves the default number of
        // places.
        if (!(pfValue instanceof PopupNumberFormatValue)) {
          // places is ignored when a date format has already been chosen.
        } else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
          ((PopupNumberFormatValue) pfValue).setPlaces(parser.getIntValue());
        } else if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
          ((PopupNumberFormatValue) pfValue).setPlaces(Integer.parseInt(parser.getText()));
        }
      } else if ("digitSeparator".equals(currentName)) {
        if (pfValue == null) {
          pfValue = new PopupNumberFormatValue();
        }
        // digitSeparator is ignored when a date format has already been chosen.
        if (pfValue instanceof PopupNumberFormatValue) {
          ((PopupNumberFormatValue) pfValue).setDigitSeparator(parser.getBooleanValue());
        }
      } else {
        parser.skipChildren();
      }
    }
    
    return pfValue;
  }

  /**
   * Format the value passed in based on the kind of PopupFormatValue object used.
   *
   * @param value Object to be formatted.
   * @return String representation of the value.
   * @throws java.text.ParseException if the value cannot be formatted.
   */
  public abstract String formattedValue(Object value) throws ParseException;

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator gen = JsonUtils.createGenerator(writer);
    gen.writeStartObject();
    if (this instanceof PopupDateFormatValue) {
      PopupDateFormatValue pdf = (PopupDateFormatValue) this;
      if (pdf.formatter != null) {
        // The constant is written in lowercase, for example "shortdate". DATE_FORMAT.fromString
        // reads this back because it ignores case.
        gen.writeStringField("dateFormat", pdf.dateFormat.toString().toLowerCase());  
      }
    } else if (this instanceof PopupNumberFormatValue) {
      PopupNumberFormatValue pnf = (PopupNumberFormatValue) this;
      if (pnf.formatter != null) {
        gen.writeNumberField("places", pnf.getPlaces());
        gen.writeBooleanField("digitSeparator", pnf.getDigitSeparator());
      }
    }
    gen.writeEndObject();
    // Closing flushes the generator so that the writer holds the complete object.
    gen.close();
    return writer.toString();
  }
}
