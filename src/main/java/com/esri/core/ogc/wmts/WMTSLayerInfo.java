/*
 * Collects one WMTS layer from the SAX events that ElementReader passes on. start opens a style, a
 * tile matrix set link, limits, a bounding box or a dimension, and end fills whichever part is
 * open, checking the innermost first. Bounding boxes become extents tagged with their coordinate
 * reference. The getters search the lists in document order and return the first match or null.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.tasks.wms.SpatialRefUtils;
import com.esri.core.ogc.ResourceUrlInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A layer of a WMTS service: its formats and styles, its links to tile matrix sets, its REST URL
 * templates and its extents, each in the spatial reference that the capabilities give it in.
 */
public class WMTSLayerInfo extends ElementReader {
  private final WMTSServiceInfo serviceInfo;
  private String identifier;
  private String title;
  private final List<String> formats = new ArrayList<String>();
  private final List<WMTSStyle> styles = new ArrayList<WMTSStyle>();
  private final List<WMTSTileMatrixSetLink> tileMatrixSetLinks = new ArrayList<WMTSTileMatrixSetLink>();
  private final List<ResourceUrlInfo> resourceUrls = new ArrayList<ResourceUrlInfo>();
  private final List<SpatialRefUtils> extents = new ArrayList<SpatialRefUtils>();
  // the part being read
  private WMTSStyle style;
  private WMTSTileMatrixSetLink link;
  private WMTSTileMatrixLimits limits;
  private String boxCrs;
  private boolean inDimension;

  public WMTSLayerInfo(WMTSServiceInfo serviceInfo) {
    this.serviceInfo = serviceInfo;
  }

  @Override
  void start(String tag, Attributes atts) {
    if (tag.equals("Style")) {
      // Only the exact attribute text "true" marks the style as default; a missing attribute gives
      // false.
      style = new WMTSStyle("true".equals(atts.getValue("isDefault")));
    } else if (tag.equals("TileMatrixSetLink")) {
      link = new WMTSTileMatrixSetLink();
    } else if (tag.equals("TileMatrixLimits")) {
      limits = new WMTSTileMatrixLimits();
    } else if (tag.equals("ResourceURL")) {
      resourceUrls.add(new ResourceUrlInfo(atts.getValue("format"), atts.getValue("resourceType"), atts.getValue("template")));
    } else if (tag.equals("BoundingBox")) {
      boxCrs = atts.getValue("crs");
    } else if (tag.equals("WGS84BoundingBox")) {
      // WGS84BoundingBox has no crs attribute, so its extent is tagged CRS:84.
      boxCrs = "CRS:84";
    } else if (tag.equals("Dimension")) {
      inDimension = true;
    }
  }

  @Override
  void end(String tag, String text) {
    // The checks run from the innermost open part outward, so an Identifier or Title inside a
    // style or a Dimension never overwrites the layer's own. Closed limits are added to the open
    // link, so they must sit inside one.
    if (limits != null) {
      if (tag.equals("TileMatrixLimits")) {
        link.limits.add(limits);
        limits = null;
      } else {
        // Every other tag that closes inside the limits goes to the limits object with its trimmed
        // text.
        limits.set(tag, text);
      }
    } else if (link != null) {
      if (tag.equals("TileMatrixSetLink")) {
        tileMatrixSetLinks.add(link);
        link = null;
      } else if (tag.equals("TileMatrixSet")) {
        link.tileMatrixSetIdentifier = text;
      }
    } else if (style != null) {
      if (tag.equals("Style")) {
        styles.add(style);
        style = null;
      } else if (tag.equals("Identifier")) {
        style.identifier = text;
      } else if (tag.equals("Title")) {
        style.title = text;
      }
    } else if (inDimension) {
      // Elements inside a Dimension are ignored until it closes.
      if (tag.equals("Dimension"))
        inDimension = false;
    } else if (tag.equals("Identifier")) {
      identifier = text;
    } else if (tag.equals("Title")) {
      title = text;
    } else if (tag.equals("Format")) {
      formats.add(text);
    } else {
      // Any other tag goes to readCorner. An UpperCorner after a LowerCorner yields a box, tagged
      // with the crs of the last bounding box opened.
      Envelope box = readCorner(tag, text);
      if (box != null)
        extents.add(new SpatialRefUtils(boxCrs, box, SpatialRefUtils.WMS_PRE_130));
    }
  }

  public WMTSServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getTitle() {
    return title;
  }

  public List<String> getFormats() {
    return formats;
  }

  /** The style marked default, or null. */
  public WMTSStyle getDefaultStyle() {
    for (WMTSStyle s : styles) {
      if (s.isDefault)
        return s;
    }
    return null;
  }

  public List<String> getStyleIds() {
    List<String> ids = new ArrayList<String>();
    // Ids keep document order, and a style without an Identifier contributes null.
    for (WMTSStyle s : styles)
      ids.add(s.identifier);
    return ids;
  }

  /** The URL template for a resource type ("tile") and format, or null. */
  public ResourceUrlInfo getResourceUrlByTypeAndFormat(String resourceType, String format) {
    for (ResourceUrlInfo url : resourceUrls) {
      // The resource type is matched ignoring case and the format exactly; resourceType and format
      // must not be null.
      if (resourceType.equalsIgnoreCase(url.getResourceType()) && format.equals(url.getFormat()))
        return url;
    }
    return null;
  }

  /** The layer's extent in the spatial reference of the id, or null when it gives none. */
  public SpatialRefUtils getExtentByWkid(int wkid) {
    for (SpatialRefUtils extent : extents) {
      // The first extent whose crs name SpatialRefUtils.toWkid maps to wkid is returned.
      if (SpatialRefUtils.toWkid(extent.getName()) == wkid)
        return extent;
    }
    return null;
  }

  public List<WMTSTileMatrixSetLink> getTileMatrixSetLinks() {
    return tileMatrixSetLinks;
  }

  public WMTSTileMatrixSetLink getTileMatrixSetLinkById(String tileMatrixSetId) {
    for (WMTSTileMatrixSetLink l : tileMatrixSetLinks) {
      // tileMatrixSetId must not be null, and a link with no TileMatrixSet element never matches.
      if (tileMatrixSetId.equals(l.tileMatrixSetIdentifier))
        return l;
    }
    return null;
  }
}
