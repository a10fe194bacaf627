/*
 * Holds the description of one web map layer, read from JSON by fromJson into package-private
 * fields that the public getters then return. fromJson walks a Jackson parser positioned on the
 * layer object and stores each known key in its field. It skips the values of unknown keys. After
 * the loop it completes deferred sub-layer popup URLs and derives the legend-hidden sub-layer ids.
 * isFederated resolves the owning system URL lazily through fetchOwningSystemURL, which shares a
 * five-entry static cache of info responses with every instance, guarded by locking on the cache.
 */
package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialStore;
import com.esri.core.internal.tasks.ags.GetValueTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Describes a layer of a WebMap.
 *
 */
public class WebMapLayer {
	
  /**
   * @return the url
   */
  public String getUrl() {
		return url;
	}
  
  /**
   * Returns the raw text of the JSON "id" key, which can be null when the key is absent.
   */
  public String getID(){
    return layerId;
  }

  String url;
  String layerId;

  /**
   * Stays true unless the JSON carries "visibility".
   */
  boolean visible = true;

  /**
   * Defaults to fully opaque; fromJson overwrites it from "opacity" as read, without range checks.
   */
  float opacity = 1f;

  String title;
  String itemId;

  boolean reference;

  public enum Type{ARCGIS, OPEN_STREET_MAP, BING_MAPS_AERIAL, BING_MAPS_ROAD, BING_MAPS_AERIAL_WITH_LABELS, CSV, WMS, KML};
  public enum Mode {SNAPSHOT, ONDEMAND, SELECTION};

  List<Integer> visibleLayers;
  
  List<Integer> invisibleLegendLayers;

  List<Integer> displayLevels;

  List<Integer> bandIds;
  
  /**
   * Changed only by a "type" key; an absent key or any unrecognised type string keeps or gives
   * ARCGIS.
   */
  Type type = Type.ARCGIS;
  
  /**
   * Set from the integer "mode" key: 0 gives SNAPSHOT, 1 gives ONDEMAND, and every other integer
   * gives SELECTION.
   */
  Mode mode = Mode.ONDEMAND;
  
  public boolean _isBaseLayer;
  
  /**
   * Set true as soon as a "featureCollection" key is met, whatever FeatureCollection.fromJson
   * returns.
   */
  boolean hasFeatureCollection;
  
  FeatureCollection featureCollection = null;

  // layer scaling
  double minScale = Double.NaN;
  /**
   * Both scales stay NaN when the JSON has no minScale or maxScale key, so NaN means "not given".
   */
  double maxScale = Double.NaN;
  
  /**
   * Holds the whole "layerDefinition" subtree re-serialised as a JSON string, not parsed into
   * fields.
   */
  String layerDefinitionOverride = null;

  String capabilitiesOverride = null;
  
  ArrayList<String> layerDefinitions = new ArrayList<String>();

  WebMapPopupInfo webMapPopupInfo = null;
  
  // group layers
  List<WebMapSubLayer> layers = null;
  
  boolean showLegend = true;

  // locationType
  String locationType = null;

  // latitude and longitude field names
  String latitudeFieldName = null;
  
  String longitudeFieldName = null;
  
  // column delimiter
  String columnDelimiter = null;
  
  List<Integer> visibleFolders = null;
  
  String portalUrl = null;
  
  /**
   * Used by fromJson, which then fills the fields directly.
   */
  protected WebMapLayer() {
  }

  protected WebMapLayer(String title, String url) {
	super();
	this.title = title;
	this.url = url;
  }
  
  /**
   * @return the layerDefinitionOverride
   */
  public String getLayerDefinitionOverride() {
	return layerDefinitionOverride;
  }
  
  /**
   * @return the capabilitiesOverride
   */
  public String getCapabilitiesOverride() {
	return capabilitiesOverride;
  }

  /**
   * @return the visible
   */
  public boolean isVisible() {
	return visible;
  }

  /**
   * @return the opacity
   */
  public float getOpacity() {
	return opacity;
  }


  /**
   * Get location type of the feature collection.
   * 
   * @return the location type
   */
  public String getLocationType() {
    return locationType;
  }

  /**
   * Get longitude field name of the feature collection
   * 
   *@return longitude field name
   */
  public String getLongitudeFieldName() {
    return longitudeFieldName;
  }

  /**
   * Get web map pop-up information for the FeatureCollection
   * 
   * @return WebMapPopupInfo described in {@link WebMapPopupInfo}
   */
  public WebMapPopupInfo getWebMapPopupInfo() {
    // disablePopup wins over any parsed popup info, so this returns null whenever popups are
    // disabled, even if "popupInfo" was read before "disablePopup".
    if (disablePopup) {
      return null;
    } else {
      return webMapPopupInfo;
    }
  }

  /**
   * Get latitude field name of the feature collection
   * 
   *@return latitude field name
   */

  public String getLatitudeFieldName() {
    return latitudeFieldName;
  }

  /**
   * Get column delimiter of a text file
   * 
   *@return column separator
   */

  public String getColumnDelimiter() {
    return columnDelimiter;
  }

  List<SpatialReference> spatialRefs;
  Envelope extent;

  /**
   * @return the spatialRefs
   */
  public List<SpatialReference> getSpatialRefs() {
	return spatialRefs;
  }

  /**
   * @return the extent
   */
  public Envelope getExtent() {
	return extent;
  }

  String copyright;

  /**
   * @return the copyright
   */
  public String getCopyright() {
	return copyright;
  }

  String format;

  /**
   * @return the format
   */
  public String getFormat() {
	return format;
  }
  
  String wmsVersion;
  
  /**
   * @return the wms version
   */
  public String getWmsVersion() {
	return wmsVersion;
  }
  
  String mapUrl;
  /**
   * @return the mapUrl
   */
  public String getMapUrl() {
	return mapUrl;
  }
  
  List<String> wmsVisibleLayers;
  public List<String> getWmsVisibleLayers() {
	return wmsVisibleLayers;
  }
 
  /**
   * When no title was set, one is derived from the text after the first "services/" in the URL,
   * with slashes turned into underscores. For example, "a/rest/services/Census/MapServer" gives
   * "Census_MapServer". The derived title is stored, so later calls skip the split. A URL without
   * "services/" throws ArrayIndexOutOfBounds and a null URL throws NullPointerException. In both
   * cases the URL itself is returned and the title stays null, so the next call tries again.
   */
  public String getTitle() {
	try {
		if (title == null) {
			title = url.split("services/")[1].replace("/", "_");
		}
	} catch (Exception e) {
	  return url;
	}
	return title;
  }

  /**
   * @return the group layers
   */
  public List<WebMapSubLayer> getLayers() {
    return layers;
  }

  /**
   * @return the itemId
   */
  public String getItemId() {
	return itemId;
  }

  public boolean isReference() {
    return reference;
  }

  /**
   * Get layer ids of visible ArcGIS dynamic map service layers. 
   * \return visible layer ids
   */
  public int[] getVisibleLayers() {
	// Null and empty lists both give an empty array; otherwise the ids are unboxed into a new
	// array in list order.
	if (visibleLayers == null || visibleLayers.size() == 0) {
	  return new int[] {};
	} else {
		int[] result = new int[visibleLayers.size()];
		int i = 0, j;
		for (Integer value : visibleLayers) {
			j = value.intValue();
			result[i++] = j;
		}
		return result;
	}
  }
  
  /**
  * Gets the ids of dynamic map service layers NOT visible in legend.
  * @return Ids of layers NOT visible in legend.
  */
	public int[] getInvisibleLegendLayers() {
		// Same copying rule as getVisibleLayers: empty array for a null or empty list.
		if (invisibleLegendLayers == null || invisibleLegendLayers.size() == 0) {
			return new int[] { };
		} else {
			int[] result = new int[invisibleLegendLayers.size()];
			int i = 0, j;
			for (Integer value: invisibleLegendLayers) {
					j = value.intValue();
					result[i++] = j;
			}
			return result;
		}
	}
 
  /**
   *  Gets the display levels of the layer.
   *
   *  @return the display levels, or an empty array if none are set.
   */
  public int[] getDisplayLevels() {
    if (displayLevels == null || displayLevels.size() == 0) {
	  return new int[] {};
	} else {
		int[] result = new int[displayLevels.size()];
		int i = 0, j;
		for (Integer value : displayLevels) {
			j = value.intValue();
			result[i++] = j;
		}
		return result;
	}
  }

  /**
   * 
   * @return Band Ids of the Image Service to be displayed in map.
   */
  public int[] getBandIds(){
	  // Unlike the other id getters, a null list gives null here, while an empty list gives an
	  // empty array.
	  if (this.bandIds ==  null)
		  return null;
	  Integer[] integerOfIds = bandIds.toArray(new Integer[0]);
	  int[] intOfIds = new int[integerOfIds.length];
	  for(int i =0;i< integerOfIds.length;i++)
		  intOfIds[i] = integerOfIds[i].intValue();
	  return intOfIds;
  }
  
  /**
   * @return the mode
   */
  public Mode getMode() {
	return mode;
  }

  /**
   * @return the type
   */
  public Type getType() {
	return type;
  }

  public FeatureCollection getFeatureCollection() {
	return featureCollection;
  }
  
  /**
   * Gets the minScale layer-scaling property.
   *
   * @return The minScale property.
   */
  public double getMinScale() {
    return minScale;
  }

  /**
   * Gets the maxScale layer-scaling property.
   *
   * @return The maxScale property.
   */
  public double getMaxScale() {
    return maxScale;
  }
  
  /**
   * @return the layerDefinitions
   */
  public ArrayList<String> getLayerDefinitions() {
	return layerDefinitions;
  }

  /**
   * Gets the value of the showLegend.
   * 
   * @return the value of the show legend.
   */
  public boolean isShowLegend() {
    return showLegend;
  }
  
  /** 
   * Ids of visible folders
   * 
   * @return Ids of visible folders.
   */
  public int[] getVisibleFolders() {
	// Returns null for both a null and an empty list, not an empty array; callers must check for
	// null.
	int[] result = null;
	if (visibleFolders!= null && visibleFolders.size() > 0) {
		result = new int[visibleFolders.size()];
		int i = 0;
		for (int value : visibleFolders) {			
			result[i++] = value;
		}
	}
	return result;
  }
  
  boolean disablePopup = false;

  /**
	 * The flag determines if popups are disabled for the WebMap Layer.
	 * 
	 * @return the disablePopup
	 */
	public boolean isDisablePopup() {
		return disablePopup;
	}

  /**
   * Determines if the WebMapLayer is federated in the specified portal.
   * @param portal The portal URL.
   * @return True if the WebMapLayer is federated in the specified portal, false otherwise.
   */
  public boolean isFederated(String portal) {
    // The lookup happens at most once per instance unless it fails with an error. A null result
    // is remembered too, so later calls return false without fetching again.
    if (!owningSystemFetched) {
      // The flag is raised before the fetch. fetchOwningSystemURL lowers it again only when the
      // fetch throws, so a failed lookup is retried on the next call.
      owningSystemFetched = true;
      owningSystemUrl = fetchOwningSystemURL();
    }
    // A missing or empty owning system URL means the layer is not federated anywhere.
    if (owningSystemUrl == null || owningSystemUrl.length() < 1)
      return false;

    return CredentialStore.isSameHost(owningSystemUrl, portal); 
  }  
  
  String owningSystemUrl = null;
  boolean owningSystemFetched = false;
  
  /**
   * Insertion-ordered map that drops its oldest entry once it holds more than five. Keys are info
   * URLs and values are their fetched responses. It is static, so all layers share it. The map
   * itself is not synchronised; fetchOwningSystemURL reaches it only inside a synchronized block
   * on the map.
   */
  static final Map<String, Value> infoCache = new LinkedHashMap<String, Value>() {

    private static final long serialVersionUID = 1L;
    private final static int maxEntries = 5; 
      
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Value> eldest) {
        return size() > maxEntries;
    }
};

  
  @Deprecated
  public String fetchOwningSystemURL() {
    String infoUrl = null;

    String url = getUrl();
    if (url == null){
      return null;
    }

    // Builds the info URL by keeping everything up to and including the last "rest/" and appending
    // "info". For example, "a/arcgis/rest/services/X/MapServer" becomes "a/arcgis/rest/info". An
    // index of 0 or -1 yields null with no fetch.
    int i = url.lastIndexOf("rest/");
    if (i > 0) {

      infoUrl = url.substring(0, i + 5) + "info";
      
      Value value = null;
      try {               
              // The network fetch runs while the lock is held, so concurrent callers wait even
              // when they need a different info URL. A null result is cached too, and containsKey
              // then prevents refetching it.
              synchronized (infoCache) {
            	  if (!infoCache.containsKey(infoUrl) ) { 
                          
                          GetValueTask job = new GetValueTask(infoUrl, null);
                          
                          value = job.fetchValue();

                          infoCache.put(infoUrl, value);
                  } else {
                          value =  infoCache.get(infoUrl);
                  }
  
              }
      } catch (Exception e) {
              // An exception during the fetch is not cached. Lowering the flag lets isFederated
              // retry later.
              owningSystemFetched = false;
              return null;

      }

      return value != null ? value.getValue() : null;
    }

    return null;
  }

	public String getPortalUrl() {
		return portalUrl;
	}
	
  /**
   * Returns null unless the parser is already on START_OBJECT, so callers must advance to the
   * object start first. Any exception thrown inside is rethrown wrapped in PortalException.
   */
  protected static WebMapLayer fromJson(JsonParser parser) throws PortalException {
	try {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
		  return null;
		}
		WebMapLayer result = new WebMapLayer();
		List<WebMapPopupInfo> popupInfoList = new ArrayList<WebMapPopupInfo>();
		String popupInfoLayerUrl = null;
		// Each pass reads a field name and then steps onto its value. Every branch must consume
		// that value completely so the next nextToken lands on the following name or on
		// END_OBJECT.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("url".equals(name)) {
				result.url = parser.getText();
			} else if ("layers".equals(name)) {
				// A "layers" value that is not an array is skipped whole.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					result.layers = new ArrayList<WebMapSubLayer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						WebMapSubLayer layer = WebMapSubLayer.fromJson(parser);
						result.layers.add(layer);
						// handle popupInfo for sub layers
						if (layer.getLayerId() != -1 && layer.getWebMapPopupInfo() != null) {
							// A sub-layer's popup URL comes from the sub-layer's own URL first.
							// Failing that, it is this layer's URL plus "/" and the id, for
							// example "…/MapServer" and id 3 give "…/MapServer/3". If "url" has
							// not been read yet, only "/3" is stored and the entry is queued for
							// completion after the loop. Sub-layers with id -1 get no popup URL.
							if (layer.getLayerURL() != null && layer.getLayerURL().trim().length() > 0) {
								 layer.getWebMapPopupInfo().setLayerUrl(layer.getLayerURL());
							} else if (result.getUrl() == null) {
								 // completed with the layer url once parsing is done
								 layer.getWebMapPopupInfo().setLayerUrl("/" + layer.getLayerId());
								 popupInfoList.add(layer.getWebMapPopupInfo());
							}
							else {
								 layer.getWebMapPopupInfo().setLayerUrl(result.getUrl() + "/" + layer.getLayerId());
							}									 								
						} 
					} // while					
				} else {
					parser.skipChildren();
				}
			} else if ("popupInfo".equals(name) && !result.disablePopup) {
					// This key is handled only while popups are not yet disabled. Otherwise it
					// falls through to the final skip branch. A "popupInfoLayerUrl" seen earlier
					// is applied here.
					result.webMapPopupInfo = WebMapPopupInfo.fromJson(parser);
					if (popupInfoLayerUrl != null && result.webMapPopupInfo != null)
						result.webMapPopupInfo.setLayerUrl(popupInfoLayerUrl);
			} else if ("popupInfoLayerUrl".equals(name)) {
				// Handles either key order: applied directly if popup info already exists,
				// otherwise held until "popupInfo" arrives.
				if (result.webMapPopupInfo != null) {
					result.webMapPopupInfo.setLayerUrl(parser.getText());
				} else {
					popupInfoLayerUrl = parser.getText();
				}
			} else if ("showLegend".equals(name)) {
				result.showLegend = parser.getBooleanValue();
			} else if ("layerDefinition".equals(name)) {
				// readTree consumes the entire subtree, which keeps the parser in step for the
				// next field.
				result.layerDefinitionOverride = new ObjectMapper().readTree(parser).toString();
			} else if ("capabilities".equals(name)) {
				result.capabilitiesOverride = parser.getText();
			} else if ("visibility".equals(name)) {
				result.visible = parser.getBooleanValue();
			} else if ("opacity".equals(name)) {
				result.opacity = parser.getFloatValue();
			} else if ("isReference".equals(name)) {
				result.reference = parser.getBooleanValue();
			} else if ("title".equals(name)) {
				result.title = parser.getText();
			} else if ("itemId".equals(name)) {
				result.itemId = parser.getText();
			} else if ("copyright".equals(name)) {
				result.copyright = parser.getText();
			} else if ("format".equals(name)) {
				result.format = parser.getText();
			} else if ("type".equals(name)) {
				String v = parser.getText();
				if (v != null) {
					// The OpenStreetMap and Bing types also replace the URL with a fixed name. A
					// "url" key appearing later in the object would overwrite it again.
					if (v.equals("OpenStreetMap")) {
						result.type = Type.OPEN_STREET_MAP;
						result.url = "OpenStreetMap";
					} else if (v.equals("BingMapsAerial")) {
						result.type = Type.BING_MAPS_AERIAL;
						result.url = "BingMapsAerial";
					} else if (v.equals("BingMapsRoad")) {
						result.type = Type.BING_MAPS_ROAD;
						result.url = "BingMapsRoad";
					} else if (v.equals("BingMapsHybrid")) {
						result.type = Type.BING_MAPS_AERIAL_WITH_LABELS;
						result.url = "BingMapsAerialWithLabels";
					} else if (v.equals("CSV")) {
						result.type = Type.CSV;
					} else if (v.equals("WMS")) {
						result.type = Type.WMS;
					} else if (v.equals("KML")) {
						result.type = Type.KML;
					} else {
						result.type = Type.ARCGIS;
					}
				}
			} else if ("mode".equals(name)) {
				int i = parser.getIntValue();
				if (i == 0) {
					result.mode = Mode.SNAPSHOT;
				} else if (i == 1) {
					result.mode = Mode.ONDEMAND;
				} else {
					result.mode = Mode.SELECTION;
				}
			} else if ("displayLevels".equals(name)) {
				result.displayLevels = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					try {
						result.displayLevels.add(parser.getIntValue());
					} catch (NumberFormatException e) {
					}
				}
			} else if ("version".equals(name)) {
				result.wmsVersion = parser.getText();
			} else if ("mapUrl".equals(name)) {
				result.mapUrl = parser.getText();
			}

			else if ("visibleLayers".equals(name)) {
				// Every element's text goes into the WMS name list, and only elements that parse
				// as integers go into visibleLayers. For example, ["0","roads",2] gives WMS names
				// "0", "roads", "2" and ids 0 and 2.
				result.visibleLayers = new ArrayList<Integer>();
				result.wmsVisibleLayers = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					int value = Integer.MIN_VALUE;
					boolean valid = false;
					try {
						result.wmsVisibleLayers.add(parser.getText());
						value = Integer.parseInt(parser.getText());
						valid = true;
					} catch (Exception e) {
					}
					if (valid) {
						result.visibleLayers.add(new Integer(value));
					}
				}
			} else if ("visibleFolders".equals(name)) {
				result.visibleFolders = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Non-numeric elements are dropped from the folder list.
					if (parser.getCurrentToken().isNumeric()) {
						result.visibleFolders.add(new Integer(parser.getIntValue()));
					}
				}
			}

			else if ("spatialReferences".equals(name)) {
				// Each element is taken as a well-known id; elements that fail to produce a
				// spatial reference are silently dropped.
				result.spatialRefs = new ArrayList<SpatialReference>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					try {
						SpatialReference newSr = SpatialReference.create(parser.getIntValue());
						result.spatialRefs.add(newSr);
					} catch (Exception e) {
					}
				}
			} else if ("extent".equals(name)) {
				// Expects exactly [[xmin, ymin], [xmax, ymax]], for example [[-180,-90],[180,90]]
				// sets xmin -180, ymin -90, xmax 180, ymax 90. Any other shape throws, which
				// surfaces as a PortalException. The empty Envelope is assigned before the checks.
				result.extent = new Envelope();
				if (parser.getCurrentToken() != JsonToken.START_ARRAY)
					throw new Exception("Unable to parse wms layer extent.");
				if (parser.nextToken() != JsonToken.START_ARRAY)
					throw new Exception("Unable to parse wms layer extent.");
				parser.nextToken();
				result.extent.setXMin(parser.getDoubleValue());
				parser.nextToken();
				result.extent.setYMin(parser.getDoubleValue());
				if (parser.nextToken() != JsonToken.END_ARRAY)
					throw new Exception("Unable to parse wms layer extent.");
				if (parser.nextToken() != JsonToken.START_ARRAY)
					throw new Exception("Unable to parse wms layer extent.");
				parser.nextToken();
				result.extent.setXMax(parser.getDoubleValue());
				parser.nextToken();
				result.extent.setYMax(parser.getDoubleValue());
				if (parser.nextToken() != JsonToken.END_ARRAY)
					throw new Exception("Unable to parse wms layer extent.");
				if (parser.nextToken() != JsonToken.END_ARRAY) {
					throw new Exception("Unable to parse wms layer extent.");
				}
			}
			else if ("bandIds".equals(name)) {
				result.bandIds = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					try {
						result.bandIds.add(parser.getIntValue());
					} catch (NumberFormatException e) {
					}
				}
			} 
			else if ("id".equals(name)) {
				result.layerId = parser.getText();
			} else if ("locationInfo".equals(name)) {
			      // Only the three location keys are read from this object; any other member's
			      // value is skipped.
			      if(JsonUtils.isObjectStart(parser)){
			        while (parser.nextToken() != JsonToken.END_OBJECT) {
			          name = parser.getCurrentName();
			          parser.nextToken();
			           
			          if (name.equals("locationType")) 
			            result.locationType = parser.getText();
			          else if (name.equals("latitudeFieldName")) 
			            result.latitudeFieldName = parser.getText();
			          else if (name.equals("longitudeFieldName")) 
			            result.longitudeFieldName = parser.getText();
			          else
			            parser.skipChildren();
			        }
			      }
			} else if ("columnDelimiter".equals(name)){
			  result.columnDelimiter = parser.getText();
			} else if ("featureCollection".equals(name)){
			  result.hasFeatureCollection = true;
			  result.featureCollection = FeatureCollection.fromJson(parser);  
			} else  if ("minScale".equals(name)) {
	              result.minScale = parser.getDoubleValue();
	        } else if ("maxScale".equals(name)) {
	              result.maxScale = parser.getDoubleValue();
	        } else if ("portalUrl".equals(name)){
				result.portalUrl = parser.getText();
			} else if ("disablePopup".equals(name)) {
				result.disablePopup = parser.getBooleanValue();
			} else if ("invisibleLegendLayers".equals(name)) {
				result.invisibleLegendLayers = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					try {
						result.invisibleLegendLayers.add(parser.getIntValue());
					} catch (NumberFormatException e) {}
				}
			}
			else {
			  // skipChildren skips an object or array value of an unknown key and leaves a scalar
			  // value as it is, ready for the next nextToken.
			  parser.skipChildren();
			}
		}
		
		// Completes the deferred "/id" popup URLs with the final layer URL, so "…/MapServer" and
		// "/3" become "…/MapServer/3".
		if (!popupInfoList.isEmpty()) {
			for(WebMapPopupInfo wip: popupInfoList)
				wip.setLayerUrl( result.getUrl()  +wip.getLayerUrl());
		}
		
		// Fix invisible legend layers
		if (result.layers != null && result.invisibleLegendLayers == null) {
			result.invisibleLegendLayers = new ArrayList<Integer>();
				for(WebMapSubLayer wmsl: result.layers) {
					if (! wmsl.isLegendDefined()) {
						wmsl.showLegend = result.isShowLegend();
					}
					if (wmsl.layerId != -1 && ! wmsl.isShowLegend()) {
						result.invisibleLegendLayers.add(wmsl.getLayerId());
					}
				}
		}
		return result;
	} catch (Exception e) {
	  // Parser errors, extent-shape errors and failures in the nested fromJson calls all reach the
	  // caller as this single exception type, with the cause attached.
	  throw new PortalException("Unable to construct a WebMapLayer.", e);
	}
  }

}
