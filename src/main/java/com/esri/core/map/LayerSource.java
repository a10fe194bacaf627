package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * Base class to describe a layer source.
 * 
 * A layer source can either refer directly to a layer inside a map service or 
 * to a data layer.
 */
public abstract class LayerSource {

  /**
   * The layer type. 
   */
  public enum LayerType {
    
    /**
     * A layer in a map service.
     */
    MAPLAYER("mapLayer"),

    /**
     * A data layer.
     */
    DATALAYER("dataLayer");
    
    String value;
    
    /**
     * Comparison ignores case, and any other string gives null. A null argument throws
     * NullPointerException.
     */
    static LayerType fromString(String layerType){
      LayerType t = null;
      if(layerType.equalsIgnoreCase("dataLayer"))
        t = DATALAYER;
     
      if(layerType.equalsIgnoreCase("mapLayer"))
        t = MAPLAYER;
      
      return t;
    }
    
    LayerType(String value){
      this.value = value;
    }
    
    @Override
    public String toString() {
      return value;
    }
  }
  
  private LayerType type;

  /**
   * Returns the layer source type.
   * @return LayerType type
   */
  public LayerType getType() {
    return type;
  }
  
  void setType(LayerType type) {
    this.type = type;
  }

  /**
   * Returns a <code>LayerSource</code> object read from its JSON representation.
   * @param jsonParser the JSON to parse
   * @return <code>LayerSource</code> object.
   * @throws Exception
   */
  public static LayerSource fromJson(JsonParser jsonParser) throws Exception {
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    // Stays null when the JSON has no "type" key.
    LayerSource layerSource = null;
    int mapLayerId = -1;
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      final String name = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if ("type".equals(name)) {
        // Anything other than mapLayer, including an unknown type, produces a LayerDataSource.
        LayerType type = LayerType.fromString(jsonParser.getText());
        if(type == LayerType.MAPLAYER){
          // The id is applied after the loop because "mapLayerId" may appear before "type".
          // Without that key the id stays -1.
          layerSource = new LayerMapSource(-1);
        }else{
          layerSource = new LayerDataSource();
        }
      }else if ("mapLayerId".equals(name)) {
        mapLayerId = jsonParser.getIntValue();
      }
    }
    
    if(layerSource != null && layerSource instanceof LayerMapSource)
    	((LayerMapSource)layerSource).setLayerId(mapLayerId);

    return layerSource;
  }
  
  /**
   * Creates a JSON string from this object.
   * @return String JSON string.
   * @throws Exception
   */
  public abstract String toJson() throws Exception;
}
