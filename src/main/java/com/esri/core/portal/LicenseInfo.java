package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;

/**
 * The licence that a portal grants, from its "subscriptionInfo", handed as JSON to the runtime's
 * licence check. A portal without subscription info gives an empty one.
 */
public class LicenseInfo {

  private String json = "{}";

  LicenseInfo(PortalInfo portalInfo) {
  }

  void parse(JsonParser parser) throws Exception {
    json = JsonUtils.readTree(parser).toString();
  }

  public String toJson() {
    return json;
  }
}
