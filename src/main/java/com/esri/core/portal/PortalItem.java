package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.tasks.ags.GetItemDataTask;
import com.esri.core.internal.tasks.ags.GetPortalItemTask;
import com.esri.core.internal.tasks.ags.PortalActionInput;
import com.esri.core.internal.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An item of a portal: its description, and its data (for a web map, the map's JSON).
 */
public class PortalItem {

  final Portal portal;
  String id;
  String owner;
  String title;
  String snippet;
  String url;
  PortalItemType type;
  /** In WGS84, as the portal gives it. */
  Envelope extent;

  PortalItem(Portal portal) {
    this.portal = portal;
  }

  public Portal getPortal() {
    return portal;
  }

  public String getItemId() {
    return id;
  }

  public String getOwner() {
    return owner;
  }

  public String getTitle() {
    return title;
  }

  public String getSnippet() {
    return snippet;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Null for a type that {@link PortalItemType} doesn't name.
   */
  public PortalItemType getType() {
    return type;
  }

  public Envelope getExtent() {
    return extent;
  }

  /**
   * Fetches the item's data, blocking: the raw bytes of its /data resource.
   */
  public byte[] fetchData() throws Exception {
    InputStream in = new GetItemDataTask(new PortalActionInput(portal), portal.findSharingUrl(), id,
        portal.credentials).fetchData();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * Fetches an item of the portal by its id, blocking. An id that the portal doesn't hold ends in
   * the portal's error.
   */
  public static PortalItem fetchItem(Portal portal, String itemId) throws Exception {
    return new GetPortalItemTask(new PortalActionInput(portal), portal.findSharingUrl(), itemId,
        portal.credentials).fetchItem();
  }

  /**
   * Reads an item object; null when the parser is not on one.
   */
  public static PortalItem fromJson(JsonParser parser, Portal portal) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    PortalItem item = new PortalItem(portal);
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("id".equals(key)) {
        item.id = parser.getText();
      } else if ("owner".equals(key)) {
        item.owner = parser.getText();
      } else if ("title".equals(key)) {
        item.title = parser.getText();
      } else if ("snippet".equals(key)) {
        item.snippet = parser.getText();
      } else if ("url".equals(key)) {
        item.url = parser.getText();
      } else if ("type".equals(key)) {
        item.type = PortalItemType.fromString(parser.getText());
      } else if ("extent".equals(key)) {
        item.extent = readExtent(parser);
      } else {
        parser.skipChildren();
      }
    }
    return item;
  }

  /** [[xmin, ymin], [xmax, ymax]]; an empty array gives null. */
  private static Envelope readExtent(JsonParser parser) throws Exception {
    double[] values = new double[4];
    int count = 0;
    if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          if (count < 4) {
            values[count++] = parser.getDoubleValue();
          }
        }
      }
    }
    return count == 4 ? new Envelope(values[0], values[1], values[2], values[3]) : null;
  }

  @Override
  public String toString() {
    return "PortalItem [id=" + id + ", title=" + title + ", type=" + type + ", owner=" + owner + "]";
  }
}
