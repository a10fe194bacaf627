package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A folder of a user's content.
 */
public class PortalFolder {

  String id;
  String title;

  public String getFolderId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Reads a folder object; null when the parser is not on one.
   */
  public static PortalFolder fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    PortalFolder folder = new PortalFolder();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("id".equals(key)) {
        folder.id = parser.getText();
      } else if ("title".equals(key)) {
        folder.title = parser.getText();
      } else {
        parser.skipChildren();
      }
    }
    return folder;
  }
}
