/*
 * Holds the title, caption, type and value of one popup media item, and converts it to and from a
 * JSON object. fromJson reads the object field by field from a Jackson streaming parser and hands
 * the "value" object to PopupMediaValue.fromJson. toJson writes the fields back and embeds the
 * value's own JSON text. The type is written in lower case and read back case-insensitively, so a
 * round trip keeps it. equals and hashCode both use the same four fields.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a single popup media information item.
 */
public class PopupMediaInfo {
  
  /**
   * Media title.
   */
  String title;
  
  /**
   * Media caption.
   */
  String caption;

  /**
   * Type of the graphics asset to be used for media. 
   */
  MEDIA_TYPE type;

  /**
   * Value of the media, an image or a chart definition.
   */
  PopupMediaValue value;

  public enum MEDIA_TYPE {
	  IMAGE,
	  PIECHART,
	  BARCHART,
	  COLUMNCHART,
	  LINECHART;

	/**
	 * Matches case-insensitively against the constant names, so "pieChart" gives PIECHART; null or
	 * unmatched text gives null rather than an exception.
	 */
	public static MEDIA_TYPE fromString(String value) {
	    if (value == null) {
	    	return null;
	    }

	    for (MEDIA_TYPE mode : MEDIA_TYPE.values()) {
	      if (value.equalsIgnoreCase(mode.toString())) {
	        return mode;
	      }
	    }

	    return null;
	}
  }

  public String getTitle() {
	return title;
  }

  public void setTitle(String title) {
	  this.title = title;
  }

  public String getCaption() {
	  return caption;
  }

  public void setCaption(String caption) {
	  this.caption = caption;
  }

  public MEDIA_TYPE getType() {
	  return type;
  }

  public void setType(MEDIA_TYPE type) {
	  this.type = type;
  }

  public PopupMediaValue getValue() {
	  return value;
  }

  public void setValue(PopupMediaValue value) {
	  this.value = value;
  }
  
  /**
   * Throws EsriServiceException when JsonUtils.isObjectStart rejects the parser position;
   * otherwise consumes tokens up to this object's END_OBJECT.
   */
  public static PopupMediaInfo fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    PopupMediaInfo mediaInfo = new PopupMediaInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
    
      String name = parser.getCurrentName();
      // Moves from the field name to its value, so the getText calls below read the value and not
      // the name.
      parser.nextToken();
                
      if ("title".equals(name)) {
      	// A JSON null leaves the field at its default null instead of storing the text of the null
      	// token.
      	if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
      		mediaInfo.title = parser.getText();
      	}
      } else if ("caption".equals(name)) {
      	if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
      		mediaInfo.caption = parser.getText();
      	}
      } else if ("type".equals(name)) {
      	if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
      		String InfoType = parser.getText();
      		if(InfoType != null) {
          		// Unrecognised type text, such as "video", leaves the type null.
          		mediaInfo.type = MEDIA_TYPE.fromString(InfoType);
          	}
      	}
      } else if ("value".equals(name)) {
         mediaInfo.value = PopupMediaValue.fromJson(parser);
       } else {
        // For an unknown key, skips a nested object or array whole so the loop stays at this
        // object's level; scalar values need no skipping.
        parser.skipChildren();
      }
    }
    return mediaInfo;
  }

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
    jsonGen.writeStartObject();

    if (title != null)
    	jsonGen.writeStringField("title", title);

    if (caption != null)
    	jsonGen.writeStringField("caption", caption); 

    if (type != null)
    	jsonGen.writeStringField("type", type.toString().toLowerCase());

    if(value != null) {
    	jsonGen.writeFieldName("value");
    	// Inserts the value's JSON text as is, so it becomes a nested object rather than an
    	// escaped string.
    	jsonGen.writeRawValue(value.toJson());
    }
    
    jsonGen.writeEndObject();
    // Closing flushes buffered output into the writer; without it toString could return incomplete
    // JSON.
    jsonGen.close();

    return writer.toString();
  }

  @Override
  public int hashCode() {
    // Null fields contribute 0, and the field set matches equals, so equal items hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((caption == null) ? 0 : caption.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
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
    PopupMediaInfo other = (PopupMediaInfo) obj;
    if (caption == null) {
      if (other.caption != null)
        return false;
    } else if (!caption.equals(other.caption))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    // Enum constants are singletons, so an identity check is enough and also covers two null
    // types.
    if (type != other.type)
      return false;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }
  
  @Override
  public String toString() {
    return "PopupMediaInfo [" + "Title=" + this.title +
    						", Caption=" + this.caption +
                            ", Type=" + this.type +
                            ", Value=" + this.value +
                            "]";
  }
}
