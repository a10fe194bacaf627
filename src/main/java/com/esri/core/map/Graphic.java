package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Graphic is geometry and symbolic information (e.g. color) with optional attributes.
 * 
 * @see Geometry
 * @see MapGeometry
 * @see Symbol
 * @see Feature
 */
public class Graphic implements Feature, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Reserved attribute key that carries the uid inside an attribute map. The constructor moves it
   * into uid and removes it from the attributes.
   */
  private static final String INTERNAL_GRAPHIC_UNIQUE_ID = "internalGraphicUniqueID";


  /** The symbolic information (e.g. color) for the {@link Graphic}. */
  private Symbol symbol = null;

  /** Retrieve the geometry */
  private Geometry geometry;

  /** SpatialReference for retrieving the geometry. */
  SpatialReference spatialReference = null;

  /** The unique id for this {@link Graphic}, or -1 if none was set. **/
  private int uid = -1;

  /** the attributes or properties of the graphic */
  protected final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

  /** The order in which the Graphic will draw relative to other graphics **/
  private int drawOrder = 0;

  /**
   * A unique id for every feature. <br>
   * Used internally.
   *
   * @return the uid
   */
  public int getUid()
  {
    return uid;
  }

  /**
   * Construct a {@link Graphic}. Requires Geometry and Symbol.
   *
   * @param geo
   *          {@link Geometry}
   * @param symb
   *          {@link Symbol}
   */
  public Graphic(Geometry geo, Symbol symb)
  {
    geometry = geo;
    symbol = symb;
  }
  
  /**
   * Construct a {@link Graphic}. Requires Geometry and Symbol and a drawOrder.
   *
   * @param geo
   *          {@link Geometry}
   * @param symb
   *          {@link Symbol}
   * @param drawOrder
   *          drawOrder        
   */
  public Graphic(Geometry geo, Symbol symb, int drawOrder)
  {
    this(geo, symb);
    // Set after delegating, so it overrides the default of 0.
    this.drawOrder = drawOrder;
  }

  /**
   * Construct a {@link Graphic}. Requires Geometry, Symbol and attributes.
   *
   * @param geo
   *          {@link Geometry}
   * @param symb
   *          {@link Symbol}
   * @param attribs
   *          attributes
   */
  public Graphic(Geometry geo, Symbol symb, Map<String, Object> attribs)
  {
    geometry = geo;
    symbol = symb;
    setAttributes(attribs);
    // attributes is final and initialised, so only the key check matters.
    if (attributes != null && attributes.containsKey(INTERNAL_GRAPHIC_UNIQUE_ID))
    {
      Object uIdObj = attributes.get(INTERNAL_GRAPHIC_UNIQUE_ID);
      // The value must be an Integer, or a ClassCastException is thrown. A null value leaves uid
      // at -1.
      uid = uIdObj == null ? -1 : (Integer) uIdObj;
      // Removed so that getAttributes, getAttributeNames and toJson never expose the reserved key.
      attributes.remove(INTERNAL_GRAPHIC_UNIQUE_ID);
    }
  }
  
  /**
   * Construct a {@link Graphic}. Requires Geometry, Symbol, attributes and a drawOrder
   *
   * @param geo
   *          {@link Geometry}
   * @param symb
   *          {@link Symbol}
   * @param attribs
   *          attributes
   * @param drawOrder
   *          drawOrder        
   */
  public Graphic(Geometry geo, Symbol symb, Map<String, Object> attribs, int drawOrder)
  {
    this(geo, symb, attribs);
    this.drawOrder = drawOrder;
  }

  /**
   * Create a graphic with a specific uid
   *
   * @param uid
   *          the uid
   * @param geo
   *          the geometry
   * @param symb
   *          the symbol
   * @param attribs
   *          the attributes
   */
  Graphic(int uid, Geometry geo, Symbol symb, Map<String, Object> attribs)
  {
    this(geo, symb, attribs);
    // Assigned after this(...), so an explicit uid overrides any uid found in the attribute map.
    this.uid = uid;
  }
  
  /**
   * Create a graphic with a specific uid, drawOrder
   *
   * @param uid
   *          the uid
   * @param geo
   *          the geometry
   * @param symb
   *          the symbol
   * @param attribs
   *          the attributes
   * @param drawOrder
   *          the drawOrder         
   */
  Graphic(int uid, Geometry geo, Symbol symb, Map<String, Object> attribs, int drawOrder)
  {
    this(uid, geo, symb, attribs);
    this.drawOrder = drawOrder;
  }
  
  
  /**
   * Used by fromJson, which fills the fields in afterwards. uid stays -1.
   */
  Graphic()
  {

  }


  @Override
  public Symbol getSymbol()
  {
    Symbol result = null;
    if (symbol != null)
    {
      try
      {
        // Returns symbol.copy() rather than the stored symbol. If copying throws, the stack trace
        // is printed and null is returned.
        result = symbol.copy();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return result;
  }

  void setSymbol(Symbol symbol)
  {
    this.symbol = symbol;
  }

  @Override
  public Geometry getGeometry()
  {
    return geometry == null ? null : geometry;
  }

  void setGeometry(Geometry geometry)
  {
    this.geometry = geometry;
  }

  void setAttributes(Map<String, Object> attributes)
  {
    // A non-empty map is merged into the existing entries, and equal keys are overwritten. A null
    // or empty map clears all attributes.
    if(attributes != null && attributes.size() > 0) {
      this.attributes.putAll(attributes);
    } else {
      this.attributes.clear();
    }
  }

  // set attribute value
  void addAttribute(String attributeName, Object attributeValue)
  {
    this.attributes.put(attributeName, attributeValue);
  }
  
  // remove attribute value
  void removeAttribute(String attributeName)
  {
    this.attributes.remove(attributeName);
  }

  /**
   * Get all the attribute names.
   *
   * @return an array of attribute names
   */
  public String[] getAttributeNames()
  {
    return attributes == null ? null : attributes.keySet().toArray(new String[] {});
  }

  /*
   * Get an attribute value.
   */
  @Override
  public Object getAttributeValue(String attributeName)
  {
    return attributes == null ? null : attributes.get(attributeName);
  }
  
  /*
   * Set an attribute value.
   */
  Object setAttributeValue(String attributeName, Object attributeValue)
  {
    return this.attributes.put(attributeName, attributeValue);
  }
  
  /**
   * Remove all attributes.
   */
  void removeAllAttribute()
  {
    this.attributes.clear();
  }

  @Override
  public Map<String, Object> getAttributes()
  {
    // Returns a fresh map in insertion order. Changes to it do not reach this graphic.
    return attributes == null ? null
        : new LinkedHashMap<String, Object>(attributes);
  }

  @Override
  public SpatialReference getSpatialReference()
  {
    return spatialReference;
  }

  public int getDrawOrder()
  {
    return drawOrder;
  }

  void setDrawOrder(int drawOrder) 
  {
    this.drawOrder = drawOrder;
  }

  /**
   * Convert JSON to Graphic.
   *
   * @param parser
   * @return graphic
   * @throws Exception
   */
  public static Graphic fromJson(JsonParser parser) throws Exception
  {
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    Graphic graphic = new Graphic();
    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      String name = parser.getCurrentName();

      // current token is the value
      parser.nextToken();

      if ("geometry".equals(name))
      {
        MapGeometry mapGeometry = JsonUtils
            .parseMapGeometry(parser);
        // Kept alongside the geometry because toJson writes the geometry only when both are
        // present.
        graphic.spatialReference = mapGeometry.getSpatialReference();
        graphic.setGeometry(mapGeometry.getGeometry());
      }
      else if ("attributes".equals(name))
      {
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        JsonUtils.readAttributes(parser, attrs);
        graphic.setAttributes(attrs);
      }
      else if ("symbol".equals(name))
      {
        Symbol symbol = JsonUtils.parseSymbol(parser);
        graphic.setSymbol(symbol);
      }
      else if ("drawOrder".equals(name))
      {
        graphic.setDrawOrder(parser.getIntValue());
      }
      else
      {
        // Skips a whole nested value for an unknown member, so the loop resumes at the next member
        // name.
        parser.skipChildren();
      }
    }

    return graphic;
  }

  /**
   * Convert Graphic to JSON.
   *
   * @param graphic
   *          to be converted
   * @return JSON string
   * @throws Exception
   */
  public static String toJson(Graphic graphic) throws Exception
  {
    StringWriter writer = new StringWriter();

    // A MappingJsonFactory supplies the object codec that writeObject needs to serialise the
    // attribute values.
    JsonGenerator g = new MappingJsonFactory().createJsonGenerator(writer);

    g.writeStartObject();

    // Only attributes and geometry are written. Symbol, drawOrder and uid are left out, so
    // fromJson on this output restores neither symbol nor drawOrder.
    if (!graphic.getAttributes().isEmpty())
    {
      Map<String, Object> attrs = graphic.getAttributes();
      g.writeFieldName("attributes");
      g.writeObject(attrs);
    }

    // A geometry without a spatial reference is dropped from the output.
    if (null != graphic.getGeometry()
        && null != graphic.getSpatialReference())
    {
      g.writeFieldName("geometry");
      // Inserted raw, so geometryToJson must return one complete JSON value.
      g.writeRawValue(GeometryEngine.geometryToJson(graphic.getSpatialReference(),
          graphic.getGeometry()));
    }

    g.writeEndObject();
    // Closing flushes the generator into the writer before the buffer is read.
    g.close();
    return writer.getBuffer().toString();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Graphic [ID=");
    sb.append(uid);
    sb.append(", Geometry=");
    sb.append(geometry != null ? geometry.getType() : null);
    sb.append(", Symbol=");
    sb.append(symbol);
    sb.append(", Draw Order=");
    sb.append(drawOrder);
    sb.append("]");
    return sb.toString();
  }

    @Override
    public long getId() {
        // Widens uid to long. It is -1 when no uid was set.
        return getUid();
    }
}
