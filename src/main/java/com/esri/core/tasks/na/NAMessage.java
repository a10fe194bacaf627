package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A message that a solve returns, such as a warning about a stop that could
 * not be located, with its type as the service numbers it (50 is a warning).
 */
public class NAMessage {

  private int type;
  private String description;

  NAMessage(int type, String description) {
    this.type = type;
    this.description = description;
  }

  public int getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  /** Reads {"type", "description"} with the parser on its START_OBJECT; null for anything else. */
  public static NAMessage fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      return null;
    NAMessage message = new NAMessage(0, null);
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("type".equals(name))
        message.type = parser.getIntValue();
      else if ("description".equals(name))
        message.description = parser.getText();
      else
        parser.skipChildren();
    }
    return message;
  }

  @Override
  public int hashCode() {
    return 31 * type + (description == null ? 0 : description.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof NAMessage))
      return false;
    NAMessage other = (NAMessage) obj;
    return type == other.type
        && (description == null ? other.description == null : description.equals(other.description));
  }

  @Override
  public String toString() {
    return "NAMessage [type=" + type + ", description=" + description + "]";
  }
}
