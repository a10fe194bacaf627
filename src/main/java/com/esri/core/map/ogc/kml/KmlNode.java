package com.esri.core.map.ogc.kml;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a KML Node type that may represent a KML feature like Placemark,
 * a container like a Folder or NetworkLink among others.
 * 
 */
public class KmlNode {
  private long handle;
  private long id;

  private boolean visible;
  private String name;
  private boolean highlight;
  private String popup;
  private Envelope projectedExtent;
  private Envelope defaultExtent;
  private Type type;
  private GraphicType graphicType;
  private boolean hasChildNode;
  private NodeIcon icon;
  private int childNodesCount;
  private boolean checkHideChildren = false;
  private boolean checkOffOnly = false;
  private boolean radioFolder = false;
  private boolean partialVisibility = false;
  private int popupColor = 0;
  private int nodeColor = 0;
  private BalloonStyle balloonStyle = new BalloonStyle();
	
  /**
   * Type defines KNode item type.
   */
  public enum Type {
    /**
    * Assign Unknown to KMLItemType.
    */
	 UNKNOWN("Unknown"),
	 /**
	  * Assign Document to KMLItemType.
	  */
    DOCUMENT("Document"),
    /**
     * Assign Folder to KMLItemType.
     */
    FOLDER("Folder"),
    /**
     * Assign Networklink to KMLItemType.
     */
    NETWORKLINK("Networklink"),
    /**
     * Assign Placemark to KMLItemType.
     */
    PLACEMARK("Placemark"),
    /**
     * Assign PhotoOverlay to KMLItemType.
     */
    PHOTOOVERLAY("PhotoOverlay"),
    /**
     * Assign GroudOverlay to KMLItemType.
     */
    GROUNDOVERLAY("GroudOverlay"),
    /**
     * Assign ScreenOverlay to KMLItemType.
     */
    SCREENOVERLAY("ScreenOverlay"),
    /**
     * Assign Tour to KMLItemType.
     */
    TOUR("Tour");

    /**
     * The label is used only by toString and plays no part in parsing.
     */
    Type(String str) { label = str; }

    /**
     * @return String
     */
    @Override
    public String toString() { return label; }

    private String label;
  }

  /**
   * GraphicType represents Graphic Type of the KML Node. 
   * For e.g if the GraphicType of the node is polygon; 
   * getGraphicType method will return an enum GraphicType.POLYGON.
   */
  public enum GraphicType {
	  /**
	   * Assign GraphicType to none.
	   */
	  NONE("none"),
	  /**
	   * Assign GraphicType to point.
	   */
	  POINT("point"),
	  /**
	   * Assign GraphicType to polyline.
	   */
	  POLYLINE("polyline"),
	  /**
	   * Assign GraphicType to polygon.
	   */
	  POLYGON("polygon"),
	  /**
	   * Assign GraphicType to extruded_point.
	   */
	  EXTRUDED_POINT("extruded_point"),
	  /**
	   * Assign GraphicType to extruded_polyline.
	   */
	  EXTRUDED_POLYLINE("extruded_polyline"),
	  /**
	   * Assign GraphicType to extruded_polygon.
	   */
	  EXTRUDED_POLYGON("extruded_polygon"),
	  /**
	   * Assign GraphicType to model.
	   */
	  MODEL("model"),
	  /**
	   * Assign GraphicType to mixed.
	   */
	  MIXED("mixed");

    GraphicType(String str) { label = str; }

    /**
     * @return String
     */
    @Override
    public String toString() { return label; }

    private String label;
  }
  
  public enum ListItemType {
  	CHECK("check"),
  	RADIO_FOLDER("radioFolder"),
  	CHECK_OFF_ONLY("checkOffOnly"),
  	CHECK_HIDE_CHILDREN("checkHideChildren");

  	ListItemType(String str) { label = str; }

    /**
     * @return String
     */
    @Override
    public String toString() { return label; }

    private String label;
  }

  /**
   * @return boolean: true if the node has childs, false otherwise.  
   */
  public boolean hasChildNode() {
    return hasChildNode;
  }

  /**
   * @return count of sub KmlNodes, if any.  
   */
  public int getChildNodesCount() {
    return childNodesCount;
  }

  /**
   * Populates and returns child nodes, if any.
   * 
   * @return return a childKmlNodes, if exists else return an empty list.
   */
  public List<KmlNode> getChildNodes() {
    // A handle of zero means no native node, so children can only be loaded when the node has a
    // handle and a positive child count.
    if (handle != 0 && hasChildNode()) {
      // load in place
      return loadChildNodes();
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * @return native id of the of the KmlNode.
   */
  public long getId() {
    return id;
  }

  /**
   * @return native handler of the of the KmlNode.
   */
  public long getHandle() {
    return handle;
  }

  /**
   * @return true if the node is visible, false otherwise.  
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * @return true if partial visibility for the node.  
   */
  public boolean isPartiallyVisible() {
    return partialVisibility;
  }
  
  /**
   * sets visibility of the node.
   */
  public void setVisible(boolean visible) {
    // The field is always updated, but the native node changes only when a handle exists.
    this.visible = visible;
    if (handle != 0)
      nativeSetNodeVisibility(handle, visible);
  }

  /**
   * @return name of the node.  
   */
  public String getName() {
    return name;
  }

  /**
   * @return true if the node is highlighted, false otherwise.  
   */
  public boolean isSelected() {
    // With a handle, each call re-reads the native highlight state and overwrites the value parsed
    // from JSON.
    if (handle != 0)
      highlight = nativeIsHighlight(handle);
    return highlight;
  }

  /**
   * @return balloon style of the node.  
   */
  public BalloonStyle getBalloonStyle() {
    return balloonStyle;
  }

  /**
   * @return type of the node.  
   */
  public Type getType() {
    return type;
  }

  /**
   * @return graphic type of the node.  
   */
  public GraphicType getGraphicType() {
    return graphicType;
  }

  /**
   * @return center of the node as geometry object.  
   */
  public Point getCenter() {
    // The projected extent is read lazily and cached. A result that is not exactly four values
    // leaves it null, so the next call asks native code again.
    if (projectedExtent == null) {
      double[] values = nativeGetProjectedExtent(handle);
      if (values != null && values.length == 4)
        projectedExtent = new Envelope(values[0], values[1],
            values[2], values[3]);
    }
    if (projectedExtent != null)
      return projectedExtent.getCenter();
    return null;
  }

  /**
   * @return bounding box of the node as geometry object.  
   */
  public Envelope getExtent() {
    if (projectedExtent == null) {
      double[] values = nativeGetProjectedExtent(handle);
      if (values != null && values.length == 4)
        projectedExtent = new Envelope(values[0], values[1],
            values[2], values[3]);
    }
    return projectedExtent;
  }

  /**
   * @return default bounding box of the node as geometry object.  
   */
  public Envelope getDefaultExtent() {
    // The same lazy rule as the projected extent applies: only a four-value result is cached.
    if (defaultExtent == null) {
      // lazy loading for default extent
      double[] values = nativeGetDefaultExtent(handle);
      if (values != null && values.length == 4)
        defaultExtent = new Envelope(values[0], values[1],
            values[2], values[3]);
    }
    return defaultExtent;
  }
  
  /**
   * @return list items type of the node.  
   */
  public ListItemType getListItemType() {
  	// The flags are checked in a fixed precedence: checkOffOnly, then radioFolder, then
  	// checkHideChildren. With none set, the result is CHECK.
  	if (checkOffOnly)
  		return ListItemType.CHECK_OFF_ONLY;
  	if (radioFolder)
  		return ListItemType.RADIO_FOLDER;
  	if (checkHideChildren)
  		return ListItemType.CHECK_HIDE_CHILDREN;
  	
   return ListItemType.CHECK;
  }

  /**
   * @return icon of the node.  
   */
  public NodeIcon getIcon() {
    // The icon is built once and cached, so later calls return the same object and pixel array.
    if (icon == null) {
      String meta = nativeGetIconMetaData(handle);
      if (meta == null)
        return null;
      
      String[] parts = meta.split(",");
      if (parts == null || parts.length != 3)
        return null;
      icon = new KmlNode.NodeIcon();
      
      // The metadata must split into exactly three comma-separated parts. The first two are width
      // and height, and non-numeric parts throw NumberFormatException.
      icon.width = Integer.valueOf(parts[0]);
      icon.height = Integer.valueOf(parts[1]);
      icon.singlePixel = Integer.valueOf(parts[0])== 1;
      icon.data = nativeGetIconData(handle);
      // Colors are converted in place from ABGR to ARGB. The native array must hold at least width
      // times height entries.
      for (int i = 0, len = icon.width * icon.height; i < len; i++)
        icon.data[i]=convertColor(icon.data[i]);
    }
    return icon;
  }

  /**
   * @return query node color.  
   */
  public int getColor() {
    return nodeColor;
  }

  public static KmlNode fromJson(JsonParser jsonParser) throws Exception {
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {return null;}
    KmlNode item = new KmlNode();
    
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldname = jsonParser.getCurrentName();
      jsonParser.nextToken();
      // The JSON key is "handler", but it fills the native handle used by every native call.
      if ("handler".equals(fieldname)) {
        item.handle = jsonParser.getLongValue();
      } else if ("id".equals(fieldname)) {
        item.id = jsonParser.getLongValue();
      } else if ("name".equals(fieldname)) {
        item.name = jsonParser.getText();
      } else if ("popup".equals(fieldname)) {
        item.popup = jsonParser.getText();
      } else if ("visible".equals(fieldname)) {
        // Flags arrive as integers, and any nonzero value counts as true.
        item.visible = jsonParser.getIntValue() != 0;
      } else if ("highlight".equals(fieldname)) {
        item.highlight = jsonParser.getIntValue() != 0;
      } else if ("radioFolder".equals(fieldname)) {
          item.radioFolder = jsonParser.getIntValue() != 0;
      } else if ("checkOffOnly".equals(fieldname)) {
          item.checkOffOnly = jsonParser.getIntValue() != 0;
      } else if ("checkHideChildren".equals(fieldname)) {
          item.checkHideChildren = jsonParser.getIntValue() != 0;
      } else if ("partialVisibility".equals(fieldname)) {
          item.partialVisibility = jsonParser.getIntValue() != 0;
      } else if ("nodeColor".equals(fieldname)) {
          // Colors are stored already converted to ARGB.
          item.nodeColor = convertColor(jsonParser.getIntValue());
      } else if ("popupColor".equals(fieldname)) {
          item.popupColor = convertColor(jsonParser.getIntValue());
      } else if ("childCount".equals(fieldname)) {
          item.childNodesCount = jsonParser.getIntValue();
          // hasChildNode follows the count, so a zero or negative childCount means no children.
          item.hasChildNode = item.childNodesCount > 0;
      } else if ("type".equals(fieldname)) {
          // The uppercased text must match a constant name, not the label. For example,
          // "Networklink" maps to NETWORKLINK, and an unmatched name throws
          // IllegalArgumentException.
          item.type = Enum.valueOf(Type.class, jsonParser.getText().toUpperCase(Locale.ENGLISH));
      } else if ("graphicType".equals(fieldname)) {
          item.graphicType = Enum.valueOf(GraphicType.class, jsonParser.getText().toUpperCase(Locale.ENGLISH));
      } else {
        jsonParser.skipChildren();
      }
    }
    
    return item;
  }

	/**
	 * KML colors arrive as ABGR and are reordered to ARGB. For example, 0x80FF0000 (alpha 0x80,
	 * blue 0xFF) becomes 0x800000FF. The mask after each shift discards sign bits from the
	 * arithmetic shift.
	 */
	private static final int convertColor(int abgr) {
		return composeArgb(abgr >> 24 & 0xFF, abgr & 0xFF, abgr >> 8 & 0xFF,
				abgr >> 16 & 0xFF);
	}
	
	private static final int composeArgb(int a, int r, int g, int b) {
  	return a << 24 | r << 16 | g << 8 | b;
  }
  
  /**
   * Each call asks native code again and builds new node objects, so children are not cached. A
   * parse failure is printed and yields an empty list.
   */
  private List<KmlNode> loadChildNodes() {
    if (handle != 0) {
      String treeNodesChild = nativeGetChildNodes(handle);
      try {
        return parseNodes(treeNodesChild);
      } catch (Exception e) {
          e.printStackTrace();
      }
    }
    return Collections.emptyList();
  }

  @Override
  public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("KmlNode [mVisible=").append(visible)
              .append(", mName=").append(name).append(", mHighlight=")
              .append(highlight).append(", mBalloon_popup=").append(popup)
              .append(", mProjectedExtent=").append(projectedExtent)
              .append(", mNativeEnvelope=").append(defaultExtent)
              .append(", mNodeHandler=").append(handle).append(", mType=")
              .append(type).append(", mGraphicType=").append(graphicType)
              .append(", mHasChildNode=").append(hasChildNode).append(", mNodeIcon=")
              .append(icon).append(", mChildNodeCount=")
              .append(childNodesCount).append(", mIsPartialVisibility=")
              .append(partialVisibility).append(", mPopupColor=")
              .append(popupColor).append(", mBalloonStyle=")
              .append(balloonStyle).append("]");
      return builder.toString();
  }
  
  /**
   * The response must be a top-level JSON array of node objects. Any other start gives an empty
   * list, and elements that are not objects are dropped.
   */
  private static List<KmlNode> parseNodes(String response) throws Exception {
  	JsonParser jsonParser = null;
  	try {
  		jsonParser = JsonUtils.createParser(response);
  		jsonParser.nextToken();
  		
  		if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY) {
        return Collections.emptyList();
  		}
    	List<KmlNode> results = new ArrayList<KmlNode>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY) { // one array element at a time
      	KmlNode item = fromJson(jsonParser);
      	if (item != null)
      		results.add(item);
      }
      return results;
  	} finally {
  		if (jsonParser != null)
  			jsonParser.close();
  	}
	}

  private native void nativeSetNodeVisibility(long handle, boolean visible);
  private native String nativeGetChildNodes(long handle);
  private native String nativeGetIconMetaData(long handle);
  private native int[] nativeGetIconData(long handle);
  private native double[] nativeGetDefaultExtent(long handle);
  private native double[] nativeGetProjectedExtent(long handle);
  private native boolean nativeIsHighlight(long handle);

  public class NodeIcon {
    int width;
    int height;
    int[] data;
    boolean singlePixel=false;

    /**
     * @return width of the node.  
     */
    public int getWidth() {
      return width;
    }

    /**
     * @return height of the node.  
     */
    public int getHeight() {
      return height;
    }

    /**
     * @return data of the node.
     */
    public int[] getData() {
      return data;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("NodeIcon [Width=").append(width).append(",Height=")
              .append(height).append("]");
      return builder.toString();
    }

  }

  /**
   * This class defines style for the KMLItem.
   * 
   */
  public class BalloonStyle {
    /**
     * @return background color of the node.  
     */
    public int getBackgroundColor() {
      return popupColor;
    }
    
    /**
     * @return Text of the node.  
     */
    public String getFormattedText() {
      return popup;
    }
  }
}
