/*
 * Holds one portal user's name, full name, email, organization id and role, filled in by fromJson
 * from a JSON object and read back through getters. fromJson starts on the object's opening token
 * and stops on its closing one, so a caller parsing a larger document continues from there. Keys
 * are matched exactly, and a key that is absent leaves its field null.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A user of a portal, as the portal describes the user.
 */
public class PortalUser {

  final Portal portal;
  String username;
  String fullName;
  String email;
  String organizationId;
  String role;

  PortalUser(Portal portal) {
    this.portal = portal;
  }

  public Portal getPortal() {
    return portal;
  }

  public String getUsername() {
    return username;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getRole() {
    return role;
  }

  /**
   * Reads a user object; null when the parser is not on one.
   */
  public static PortalUser fromJson(JsonParser parser, Portal portal) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    PortalUser user = new PortalUser(portal);
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      // Moves from the field name to its value, which getText or skipChildren then reads.
      parser.nextToken();
      if ("username".equals(key)) {
        user.username = parser.getText();
      } else if ("fullName".equals(key)) {
        user.fullName = parser.getText();
      } else if ("email".equals(key)) {
        user.email = parser.getText();
      } else if ("orgId".equals(key)) {
        user.organizationId = parser.getText();
      } else if ("role".equals(key)) {
        user.role = parser.getText();
      } else {
        // Unknown keys are skipped whole, nested objects and arrays included, so the next token is
        // the next field name.
        parser.skipChildren();
      }
    }
    return user;
  }

  @Override
  public String toString() {
    return "PortalUser [username=" + username + ", fullName=" + fullName + "]";
  }
}
