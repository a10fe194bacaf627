/*
 * Builds a WmsServiceConfig from a capabilities document in one pass. execute merges the service
 * URL's query into the request parameters, opens the stream and parses it into a namespace-aware
 * DOM. It then walks Capability/Request/GetMap for the formats and the map URL, and hands the top
 * Layer to readLayer, which recurses into sub-layers. The child, next and first helpers find
 * elements by local name and return null where one is missing, so lookups can be chained without
 * checks.
 */
package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.io.handler.EsriHttpUtils;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Fetches a WMS service's capabilities (1.1.x or 1.3.0) and reads them into a WmsServiceConfig.
 * The default SRS is the first one that the root layer gives a bounding box in; without one it is
 * EPSG:4326 with the root layer's longitude and latitude extent.
 */
public class WmsServiceTask extends ServiceTask<WmsServiceConfig> {
  private static final long serialVersionUID = 1L;

  public WmsServiceTask(RequestConfig config, String url, UserCredentials credentials) {
    super(config, url, credentials);
  }

  @Override
  public WmsServiceConfig execute() throws Exception {
    // The request parameters are made before splitQuery runs, so a name that both they and the URL
    // query set keeps the request's value.
    Map<String, String> params = actionInput.generateRequestParams();
    String url = splitQuery(serviceURL, params);
    Element root;
    InputStream in = EsriHttpUtils.openStream(url, params, getServiceCredentials());
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Without namespace awareness getLocalName returns null, so first() would never match and
      // readLayer's name.equals would throw; getAttributeNS for the xlink href needs it too.
      factory.setNamespaceAware(true);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          // Every external DTD or entity is read as empty text instead of being fetched.
          return new InputSource(new StringReader(""));
        }
      });
      root = builder.parse(in).getDocumentElement();
    } finally {
      // Runs even when parsing throws, so the stream is closed on every path.
      in.close();
    }
    WmsServiceConfig config = new WmsServiceConfig();
    config.setVersion(root.getAttribute("version"));
    // Only the exact text "1.3.0" selects WMS_130; "1.1.1", "1.1.0" or a missing attribute ("")
    // all select WMS_PRE_130.
    int versionType = "1.3.0".equals(config.getVersion()) ? SpatialRefUtils.WMS_130 : SpatialRefUtils.WMS_PRE_130;
    Element capability = child(root, "Capability");
    Element getMap = child(child(capability, "Request"), "GetMap");
    for (Element format = child(getMap, "Format"); format != null; format = next(format, "Format"))
      config.getImageFormats().add(format.getTextContent().trim());
    // Each missing level makes child return null, so a service without a GetMap Get resource
    // leaves the map URL null.
    Element resource = child(child(child(child(getMap, "DCPType"), "HTTP"), "Get"), "OnlineResource");
    if (resource != null)
      config.setMapUrl(resource.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
    WmsLayerInfoData rootLayer = readLayer(child(capability, "Layer"), versionType);
    config.setRootLayer(rootLayer);
    // Without a top Layer, the SRS names stay empty and the default SRS stays the one the config
    // starts with.
    if (rootLayer != null) {
      config.getSrsNames().addAll(rootLayer.getSpatialReferences());
      // The EPSG:4326 fallback uses WMS_PRE_130 whatever the service version, and its extent is
      // null when the root layer had no geographic box.
      config.setSpatialRefInfo(rootLayer.getBoundingBoxes().isEmpty() ? new SpatialRefUtils("EPSG:4326",
          rootLayer.getExtent(), SpatialRefUtils.WMS_PRE_130) : rootLayer.getBoundingBoxes().get(0));
    }
    return config;
  }

  private static WmsLayerInfoData readLayer(Element element, int versionType) {
    if (element == null)
      return null;
    WmsLayerInfoData layer = new WmsLayerInfoData();
    layer.setName(text(child(element, "Name")));
    layer.setTitle(text(child(element, "Title")));
    layer.setDescription(text(child(element, "Abstract")));
    // Only direct children are read, so a sub-layer's SRS names and boxes stay on the sub-layer
    // and are not copied from its parent.
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (!(node instanceof Element))
        continue;
      Element e = (Element) node;
      String name = e.getLocalName();
      // A 1.1.x element such as "EPSG:4326 EPSG:3857" adds two names.
      if (name.equals("SRS") || name.equals("CRS")) {
        // 1.1.x may list several names in one element
        for (String srs : e.getTextContent().trim().split("\\s+"))
          if (srs.length() > 0)
            layer.getSpatialReferences().add(srs);
      } else if (name.equals("LatLonBoundingBox")) {
        // A later LatLonBoundingBox or EX_GeographicBoundingBox replaces an earlier one.
        layer.setExtent(box(e, "minx", "miny", "maxx", "maxy"));
      } else if (name.equals("EX_GeographicBoundingBox")) {
        layer.setExtent(new Envelope(number(e, "westBoundLongitude"), number(e, "southBoundLatitude"),
            number(e, "eastBoundLongitude"), number(e, "northBoundLatitude")));
      } else if (name.equals("BoundingBox")) {
        // 1.3.0 names the system in a CRS attribute, 1.1.x in SRS.
        String srs = e.hasAttribute("CRS") ? e.getAttribute("CRS") : e.getAttribute("SRS");
        layer.getBoundingBoxes().add(new SpatialRefUtils(srs, box(e, "minx", "miny", "maxx", "maxy"), versionType));
      } else if (name.equals("Layer")) {
        layer.getSubLayers().add(readLayer(e, versionType));
      }
    }
    return layer;
  }

  /**
   * Moves the query of a URL into the parameters, where they don't set the same name, and returns
   * the URL without it.
   */
  public static String splitQuery(String url, Map<String, String> params) throws Exception {
    int q = url.indexOf('?');
    if (q < 0)
      return url;
    for (String pair : url.substring(q + 1).split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      // Empty keys, as from "&&", are skipped.
      if (key.length() > 0 && !params.containsKey(key))
        params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return url.substring(0, q);
  }

  private static Element child(Element parent, String name) {
    return parent == null ? null : first(parent.getFirstChild(), name);
  }

  private static Element next(Element element, String name) {
    return first(element.getNextSibling(), name);
  }

  /** The node or the first sibling after it that is an element of that name. */
  private static Element first(Node node, String name) {
    for (; node != null; node = node.getNextSibling()) {
      if (node instanceof Element && name.equals(node.getLocalName()))
        return (Element) node;
    }
    return null;
  }

  private static String text(Element element) {
    return element == null ? null : element.getTextContent().trim();
  }

  private static double number(Element parent, String name) {
    // A missing element gives parseDouble(null), which throws.
    return Double.parseDouble(text(child(parent, name)));
  }

  private static Envelope box(Element e, String xmin, String ymin, String xmax, String ymax) {
    // A missing attribute reads as "", which parseDouble rejects with NumberFormatException.
    return new Envelope(Double.parseDouble(e.getAttribute(xmin)), Double.parseDouble(e.getAttribute(ymin)),
        Double.parseDouble(e.getAttribute(xmax)), Double.parseDouble(e.getAttribute(ymax)));
  }
}
