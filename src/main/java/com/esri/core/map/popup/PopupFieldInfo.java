package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Describes how a single field is shown in a popup: its label, visibility, editability,
 * tooltip and the formatting of its values.
 *
 */

public class PopupFieldInfo {

  /**
   * visible defaults to true and editable to false. Both are always written by toJson.
   */
  String fieldName;
  String label;
  PopupFormatValue format;
  boolean visible = true;
  boolean editable = false;
  String tooltip;
  /**
   * stringFieldOption has no accessor. It is only carried through fromJson and toJson.
   */
  String stringFieldOption;
  
  /**
   * Returns the name of the field which this popup info is describing.
   * @return the name of the field which this popup info is describing.
   */
  public String getFieldName() {
    return fieldName;
  }
  
  /**
   * Sets the name of the field which this popup info is describing.
   * @param fieldName The name of the field which this popup info is describing.
   */
  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  /**
   * Returns the formatted label of the field that will be used to display this field to the end user.
   * @return the formatted label of the field that will be used to display this field to the end user.
   */  
  public String getLabel() {
    return label;
  }

  /**
   * Sets the formatted label of the field that will be used to display this field to the end user.
   * @param label The formatted label of the field that will be used to display this field to the end user.
   */  
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Returns the formatting details for this field.
   * @return the formatting details for this field.
   */
  public PopupFormatValue getFormat() {
    return format;
  }

  /**
   * Sets the formatting details for this field.
   * @param format The formatting details for this field.
   */
  public void setFormat(PopupFormatValue format) {
    this.format = format;
  }

  /**
   * Returns the visibility of field.
   * @return TRUE if the field is visible in the popup window, else FALSE.
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Sets the visibility of field.
   * @param visible TRUE if the field is visible in the popup window, else FALSE.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
  }
  
  /**
   * Returns the editable status of the field.
   * @return TRUE if the field is editable in the popup window, else FALSE.
   */
  public boolean isEditable() {
    return this.editable;
  }

  /**
   * Sets the editable status of the field.
   * @param isEditable TRUE if the field is editable in the popup window, else FALSE.
   */
  public void setEditable(boolean isEditable) {
    editable = isEditable;
  }

  /**
   * Returns the tooltip string for the field
   * @return the tooltip string for the field
   */
  public String getTooltip() {
    return this.tooltip;
  }

  /**
   * Sets the tooltip string for the field
   * @param tooltip The tooltip string for the field
   */
  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  @Override
  public String toString() {
    return "PopupFieldInfo [fieldName=" + fieldName + ", label=" + label + ", format=" + format + ", visible="
        + visible + ", isEditable=" + editable + ", tooltip=" + tooltip
        + ", stringFieldOption=" + stringFieldOption + "]";
  }
  
  public static PopupFieldInfo fromJson(JsonParser parser) throws Exception {
    
    // The parser must be on the field info's START_OBJECT.
    if (!JsonUtils.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }
    
    PopupFieldInfo pfInfo = new PopupFieldInfo();
    
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String currentName = parser.getCurrentName();
      // t is the value token. A null format fails the check below and falls to skipChildren, which
      // does nothing on a scalar, so format stays null.
      JsonToken t = parser.nextToken();
      if ("fieldName".equals(currentName)) {
        pfInfo.fieldName = parser.getText();
      } else if ("label".equals(currentName)) {
        pfInfo.label = parser.getText();
      } else if ("format".equals(currentName) && !t.equals(JsonToken.VALUE_NULL)) {
        pfInfo.format = PopupFormatValue.fromJson(parser);
      } else if ("visible".equals(currentName)) {
        pfInfo.visible = parser.getBooleanValue();
      } else if ("isEditable".equals(currentName)) {
        // The JSON key is isEditable, and toJson writes the same key back.
        pfInfo.editable = parser.getBooleanValue();
      } else if ("tooltip".equals(currentName)) {
        pfInfo.tooltip = parser.getText();
      } else if ("stringFieldOption".equals(currentName)) {
        pfInfo.stringFieldOption = parser.getText();
      } else {
        parser.skipChildren();
      }
    }
    
    return pfInfo;
  }

  /**
   * Null string fields are left out. visible and isEditable are always written, so that they
   * survive a round trip through fromJson.
   */
  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator gen = JsonUtils.createGenerator(writer);
    gen.writeStartObject();
    if (this.fieldName != null) {
      gen.writeStringField("fieldName", this.fieldName);
    }
    if (this.label != null) {
      gen.writeStringField("label", this.label);
    }
    if (this.format != null) {
      gen.writeFieldName("format");
      // The format's own JSON is inserted as-is, without escaping.
      gen.writeRawValue(this.format.toJson());
    }
    gen.writeBooleanField("visible", this.visible);
    
    gen.writeBooleanField("isEditable", this.editable);
    
    if (this.tooltip != null) {
      gen.writeStringField("tooltip", this.tooltip);
    }
    if (this.stringFieldOption != null) {
      gen.writeStringField("stringFieldOption", this.stringFieldOption);
    }
    
    gen.writeEndObject();
    // Closing the generator flushes its output into the writer before the writer is read.
    gen.close();
    return writer.toString();
  }

}
