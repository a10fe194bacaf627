/*
 * Downloads the KML document, parses it with a namespace-aware DOM parser and walks it depth first
 * from the top folder. readFeatures records each Document or Folder, Placemark, NetworkLink and
 * GroundOverlay under its folder. It also groups placemark graphics by geometry type and fills the
 * result's index map. Network links and ground overlays go to the callback as soon as they are
 * read. After the walk, one layer for each geometry type found goes to the callback. nextId is
 * shared by every record, so ids rise in the order elements are met.
 */
package com.esri.core.internal.tasks.kml;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.KMLFolderInfo;
import com.esri.core.internal.value.KMLGroundOverlayInfo;
import com.esri.core.internal.value.KMLNetworkLink;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads a KML document. Its placemarks' points, lines and polygons become one feature layer per
 * geometry type, in the output spatial reference; those layers, the network links and the ground
 * overlays are handed to the callback as they are found. The result lists the folders (the
 * document itself first) and where each placemark's graphic is in its layer. Features get ids in
 * document order.
 */
public class KMLTask extends ServiceTask<KMLResult> {
  private static final long serialVersionUID = 1L;

  private static final SpatialReference WGS84 = SpatialReference.create(4326);

  private final transient CallbackListener<Object> callback;
  private final SpatialReference outSR;
  /**
   * The next id to hand out; the top folder gets 0 and its descendants follow in document order.
   */
  private int nextId;

  public KMLTask(KMLParameters params, CallbackListener<Object> callback) {
    super(params, params.getUrl(), params.getCredentials());
    this.callback = callback;
    this.outSR = params.getOutSpatialReference() == null ? WGS84 : params.getOutSpatialReference();
  }

  @Override
  public KMLResult execute() throws Exception {
    byte[] data = HttpRequestHandler2.requestBytes(serviceURL, null, getServiceCredentials());
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Elements are matched by getLocalName, which a DOM built without namespace awareness leaves
    // null.
    factory.setNamespaceAware(true);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Every external entity resolves to empty input, so parsing fetches nothing the document
    // refers to.
    builder.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    Element root = builder.parse(new ByteArrayInputStream(data)).getDocumentElement();

    KMLResult result = new KMLResult();
    Map<Geometry.Type, List<Graphic>> graphics = new HashMap<Geometry.Type, List<Graphic>>();
    // the document is the top folder; a kml element without one stands in for it
    Element top = child(root, "Document") != null ? child(root, "Document") : root;
    KMLFolderInfo document = new KMLFolderInfo(nextId++, text(top, "name"));
    result.getFolders().add(document);
    readFeatures(top, document, result, graphics);

    // Iterates in HashMap order, so the layers reach the callback in no fixed order; a type with
    // no placemarks gets no layer.
    for (Map.Entry<Geometry.Type, List<Graphic>> entry : graphics.entrySet()) {
      FeatureSet featureSet = new FeatureSet();
      featureSet.setSpatialReference(outSR);
      featureSet.setGraphics(entry.getValue().toArray(new Graphic[0]));
      callback.onCallback(new ArcGISFeatureLayer(layerDefinition(entry.getKey()), featureSet, null));
    }
    return result;
  }

  private void readFeatures(Element container, KMLFolderInfo folder, KMLResult result,
      Map<Geometry.Type, List<Graphic>> graphics) throws Exception {
    for (Node node = container.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (!(node instanceof Element))
        continue;
      Element e = (Element) node;
      String tag = e.getLocalName();
      KMLFeatureInfo info = null;
      // A folder takes its id before its children do, but it is added to its parent's list only
      // after its own contents are read.
      if (tag.equals("Document") || tag.equals("Folder")) {
        KMLFolderInfo child = new KMLFolderInfo(nextId++, text(e, "name"));
        result.getFolders().add(child);
        readFeatures(e, child, result, graphics);
        info = child;
      } else if (tag.equals("Placemark")) {
        Geometry geometry = readGeometry(e);
        if (geometry != null) {
          Geometry.Type type = geometry.getType();
          int id = nextId++;
          List<Graphic> list = graphics.get(type);
          if (list == null)
            graphics.put(type, list = new ArrayList<Graphic>());
          Map<String, Object> attributes = new HashMap<String, Object>();
          // These attribute keys must match the fields that layerDefinition declares.
          attributes.put("OBJECTID", id);
          attributes.put("name", text(e, "name"));
          attributes.put("description", text(e, "description"));
          result.getGraphicIndices().get(type).put(id, list.size());
          list.add(new Graphic(project(geometry), null, attributes));
          info = new KMLFeatureInfo(id, type == Geometry.Type.POINT ? KMLFeatureInfo.Type.POINT
              : type == Geometry.Type.POLYLINE ? KMLFeatureInfo.Type.LINE : KMLFeatureInfo.Type.POLYGON, text(e, "name"));
        }
      } else if (tag.equals("NetworkLink")) {
        KMLNetworkLink link = new KMLNetworkLink(nextId++, text(e, "name"));
        // With neither Link nor Url, target is null and every value below comes out null or 0,
        // since child accepts a null parent.
        Element target = child(e, "Link") != null ? child(e, "Link") : child(e, "Url");
        link.setHref(resolve(text(target, "href")));
        link.setViewFormat(text(target, "viewFormat"));
        link.setHttpQuery(text(target, "httpQuery"));
        link.setRefreshMode(text(target, "refreshMode"));
        link.setViewRefreshMode(text(target, "viewRefreshMode"));
        if (text(target, "viewBoundScale") != null)
          link.setViewBoundScale((int) Math.round(Double.parseDouble(text(target, "viewBoundScale"))));
        // The cast drops any fraction, so 2.9 becomes 2; a missing value becomes 0.
        link.setRefreshInterval((int) number(target, "refreshInterval"));
        link.setViewRefreshInterval((int) number(target, "viewRefreshTime"));
        info = link;
      } else if (tag.equals("GroundOverlay")) {
        Element box = child(e, "LatLonBox");
        // An overlay without a LatLonBox is skipped and never reaches the folder or the callback.
        if (box != null) {
          Envelope extent = new Envelope(number(box, "west"), number(box, "south"), number(box, "east"), number(box, "north"));
          info = new KMLGroundOverlayInfo(nextId++, text(e, "name"), (Envelope) project(extent), outSR,
              resolve(text(child(e, "Icon"), "href")), (float) number(box, "rotation"));
        }
      }
      // Placemarks without a readable geometry, box-less overlays and unknown tags are dropped
      // here, and none of them uses up an id.
      if (info == null)
        continue;
      // Only an explicit "0" hides an item; a missing or any other visibility value leaves it
      // visible.
      info.setVisible(!"0".equals(text(e, "visibility")));
      info.setDescription(text(e, "description"));
      info.setSummary(text(e, "Snippet"));
      folder.getFeatureInfos().add(info);
      if (info instanceof KMLNetworkLink || info instanceof KMLGroundOverlayInfo)
        callback.onCallback(info);
    }
  }

  /** A placemark's Point, LineString, LinearRing or Polygon in longitude and latitude; else null. */
  private static Geometry readGeometry(Element placemark) {
    Element point = child(placemark, "Point");
    if (point != null) {
      double[] xy = coordinates(point);
      return xy.length < 2 ? null : new Point(xy[0], xy[1]);
    }
    // Point is checked first, then LineString, then LinearRing, which also becomes a polyline;
    // Polygon is tried last.
    Element line = child(placemark, "LineString") != null ? child(placemark, "LineString") : child(placemark, "LinearRing");
    if (line != null)
      return path(new Polyline(), coordinates(line));
    Element polygon = child(placemark, "Polygon");
    if (polygon == null)
      return null;
    Polygon result = new Polygon();
    for (Node node = polygon.getFirstChild(); node != null; node = node.getNextSibling()) {
      // Matches outerBoundaryIs and innerBoundaryIs; each ring becomes one path, and a boundary
      // without a LinearRing adds nothing.
      if (node instanceof Element && node.getLocalName().endsWith("BoundaryIs"))
        path(result, coordinates(child((Element) node, "LinearRing")));
    }
    return result.isEmpty() ? null : result;
  }

  /** Adds one path through the points (x, y pairs) to the geometry. */
  private static MultiPath path(MultiPath geometry, double[] xy) {
    // Pairs are read only while both values exist, so a trailing odd value is ignored: {1,2,3,4,5}
    // gives a path from (1,2) to (3,4).
    for (int i = 0; i + 1 < xy.length; i += 2) {
      if (i == 0)
        geometry.startPath(xy[0], xy[1]);
      else
        geometry.lineTo(xy[i], xy[i + 1]);
    }
    return geometry;
  }

  /** The x, y pairs of the element's coordinates ("lon,lat[,alt] ..."); heights are dropped. */
  private static double[] coordinates(Element element) {
    String text = text(element, "coordinates");
    if (text == null || text.isEmpty())
      return new double[0];
    // text() has already trimmed the string, so no empty first tuple appears. For example,
    // "10,20,5 11,21" gives {10, 20, 11, 21}, and a tuple with no comma throws.
    String[] tuples = text.split("\\s+");
    double[] xy = new double[tuples.length * 2];
    for (int i = 0; i < tuples.length; i++) {
      String[] parts = tuples[i].split(",");
      xy[2 * i] = Double.parseDouble(parts[0]);
      xy[2 * i + 1] = Double.parseDouble(parts[1]);
    }
    return xy;
  }

  private Geometry project(Geometry geometry) {
    // Geometry is returned as it is when the output reference is already 4326; otherwise it is
    // projected from WGS84.
    return outSR.getLatestID() == 4326 ? geometry : GeometryEngine.project(geometry, WGS84, outSR);
  }

  /** A link relative to the document, resolved against the document's URL. */
  private String resolve(String href) {
    // Spaces become %20 first, because URI.create rejects them. For example, a document at
    // .../dir/doc.kml with href "icons/a b.png" gives .../dir/icons/a%20b.png.
    return href == null ? null : URI.create(serviceURL).resolve(href.replace(" ", "%20")).toString();
  }

  private String layerDefinition(Geometry.Type type) {
    String symbol = type == Geometry.Type.POINT
        ? "{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"color\":[255,0,0,255],\"size\":8}"
        : type == Geometry.Type.POLYLINE ? "{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,255,255],\"width\":2}"
            : "{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[0,255,0,128]}";
    String geometryType = type == Geometry.Type.POINT ? "esriGeometryPoint"
        : type == Geometry.Type.POLYLINE ? "esriGeometryPolyline" : "esriGeometryPolygon";
    // The layer's name and geometryType are the same string, and OBJECTID is the object id field
    // that readFeatures fills.
    return "{\"name\":\"" + geometryType + "\",\"geometryType\":\"" + geometryType + "\",\"objectIdField\":\"OBJECTID\","
        + "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},{\"name\":\"name\",\"type\":\"esriFieldTypeString\"},"
        + "{\"name\":\"description\",\"type\":\"esriFieldTypeString\"}],"
        + "\"drawingInfo\":{\"renderer\":{\"type\":\"simple\",\"symbol\":" + symbol + "}}}";
  }

  private static Element child(Element parent, String name) {
    // A null parent yields null, which lets lookups chain through missing elements. Only direct
    // children are searched, by local name.
    for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && name.equals(node.getLocalName()))
        return (Element) node;
    }
    return null;
  }

  private static String text(Element parent, String name) {
    Element element = child(parent, name);
    // An absent element gives null; text is trimmed, so whitespace-only content becomes an empty
    // string.
    return element == null ? null : element.getTextContent().trim();
  }

  private static double number(Element parent, String name) {
    String text = text(parent, name);
    // An absent or empty value gives 0; text that is not a number throws NumberFormatException.
    return text == null || text.isEmpty() ? 0 : Double.parseDouble(text);
  }
}
