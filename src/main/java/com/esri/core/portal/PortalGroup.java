/*
 * Holds one portal group read from JSON. fromJson walks a group object, keeps id, title, owner and
 * snippet, and attaches the Portal the caller passes. The constructor is package-private, so code
 * outside this package gets groups from fromJson.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A group of a portal.
 */
public class PortalGroup {

  final Portal portal;
  String id;
  String title;
  String owner;
  String snippet;

  PortalGroup(Portal portal) {
    this.portal = portal;
  }

  public Portal getPortal() {
    return portal;
  }

  public String getGroupId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getOwner() {
    return owner;
  }

  public String getSnippet() {
    return snippet;
  }

  /**
   * Reads a group object; null when the parser is not on one.
   */
  public static PortalGroup fromJson(JsonParser parser, Portal portal) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    PortalGroup group = new PortalGroup(portal);
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      // Each pass reads a field name and then steps onto its value, so getText below reads the
      // value, not the name.
      parser.nextToken();
      if ("id".equals(key)) {
        group.id = parser.getText();
      } else if ("title".equals(key)) {
        group.title = parser.getText();
      } else if ("owner".equals(key)) {
        group.owner = parser.getText();
      } else if ("snippet".equals(key)) {
        group.snippet = parser.getText();
      } else {
        // skipChildren passes over a whole object or array value, so the next pass starts at the
        // next field name.
        parser.skipChildren();
      }
    }
    return group;
  }

  @Override
  public String toString() {
    // The snippet is left out of this text.
    return "PortalGroup [id=" + id + ", title=" + title + ", owner=" + owner + "]";
  }
}
