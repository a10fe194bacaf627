/*
 * Holds one comment on a portal item read from JSON. fromJson keeps the comment object's id,
 * comment, owner and created fields, and skips any other field together with its nested content.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A comment on a portal item.
 */
public class PortalItemComment {

  String id;
  String comment;
  String owner;
  /** Milliseconds since 1970. */
  long created;

  public String getCommentId() {
    return id;
  }

  public String getComment() {
    return comment;
  }

  public String getOwner() {
    return owner;
  }

  public long getCreated() {
    return created;
  }

  /**
   * Reads a comment object; null when the parser is not on one.
   */
  public static PortalItemComment fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    PortalItemComment comment = new PortalItemComment();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      // Moves from the field name onto its value before the value is read.
      parser.nextToken();
      if ("id".equals(key)) {
        comment.id = parser.getText();
      } else if ("comment".equals(key)) {
        comment.comment = parser.getText();
      } else if ("owner".equals(key)) {
        comment.owner = parser.getText();
      } else if ("created".equals(key)) {
        // Read with getLongValue, so a non-numeric value makes the parser throw; an absent field
        // leaves created at 0.
        comment.created = parser.getLongValue();
      } else {
        parser.skipChildren();
      }
    }
    return comment;
  }
}
