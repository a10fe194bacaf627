package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.WebMapQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class WebMap {

	PortalItem portalItem;
	BaseMap baseMap ;
	List<WebMapLayer> operationalLayers;
	List<Bookmark> bookmarks;
	List<WebMapSubLayer> subLayers;
	List<WebMapQuery> predefinedQueries;
	String version;
	String applicationPropertiesJson;
	WebMap.MapOptions mapOptions;

	private final class MapOptions {
		double[] time;
		double utcOffset;
		double minScale;
		double maxScale;
		public double[] getTime() {
			return time;
		}
		public double getUtcOffset() {
			return utcOffset;
		}
		private double getMinScale() {
			return minScale;
		}
		private double getMaxScale() {
			return maxScale;
		}
	}
	private boolean innerWebmap;

	WebMap() {
		//do nothing
	}

	protected WebMap(JsonParser json, PortalItem pItem) throws Exception{
		this.portalItem = pItem;
		parseJson(json);
	}
	protected WebMap(PortalItem portalItem, boolean innerWebmap) throws Exception{
		JsonParser json = null;
		this.portalItem = portalItem;
		byte[] jsonResponse=null;
		try {
			jsonResponse = portalItem.fetchData();
			json = JsonUtils
					.createParser(jsonResponse);
			// Moves to the opening START_OBJECT so parseJson's loop starts at the first field.
			// Parsers passed to the other constructor must already sit there.
			json.nextToken();
			// Must be set before parseJson, which reads it in the final type check.
			this.innerWebmap = innerWebmap;
			parseJson(json);
		} finally {
			if (json != null) {
				json.close();
			}
		}
	}
	protected WebMap(PortalItem portalItem) throws Exception{
		this(portalItem, false );
	}
	/**
	 * Get the portal item information associated with this web map.
	 * 
	 * @return Portal item information associated with this web map
	 */
	public PortalItem getInfo() {
		return portalItem;
	}

	/**
	 * Reference to the BaseMap of the web map
	 * 
	 * @return basemap information associated with the web map
	 */
	public BaseMap getBaseMap() {
		return baseMap;
	}

	/**
	 * @return List of operational layers in the web map
	 */
	public List<WebMapLayer> getOperationalLayers() {
		return operationalLayers;
	}

	/**
	 * @return List of bookmarks defined for the web map
	 */
	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}
	/**
	 * @return List of named user defined sets of parameters that can execute queries
	 */
	public List<WebMapQuery> getPredefinedQueries() {
		return predefinedQueries;
	}

	/**
	 * @return Version of the web map viewer when the web map was created
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @return Json string representing the application properties
	 */
	public String getApplicationPropertiesJson() {
		return applicationPropertiesJson;
	}

	/**
	 * @return Set of options used when displaying a web map.
	 */
	private MapOptions getMapOptions() {
		return mapOptions;
	}

	/**
	 * Static factory method to create a WebMap Instance to access map resources
	 * asynchronously.
	 * 
	 * @param itemIdURL
	 *            URL containing the item id of the web map.
	 * @param username
	 *            user name to access the item if secured.
	 * @param password
	 *            password to access the item if secured.
	 * 
	 * @param callbackListener
	 *            Callback triggered when the web map is ready. If there is an
	 *            error creating the web map, details will be available in the
	 *            {@link Throwable} object.
	 */
	public static void newInstance(final URL itemIdURL,
			final String username, final String password,
			final CallbackListener<WebMap> callbackListener) {
		try {
			// Use itemId to fetch the item and parse to get bookmarks/layers
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						String normalizedUrl = normalizeUrl(itemIdURL);
						String token = null;
						// A token in the URL takes precedence over the user name and password. Any
						// "referer" parameter is passed along with it.
						if (normalizedUrl.contains("token=")) {
							token = getQueryParameter(normalizedUrl, "token=");			
						}
						UserCredentials cred = null;
						if (token == null) {
							// Account credentials are created only when both user name and
							// password are non-empty. Otherwise the item is fetched with null
							// credentials.
							if(username != null && !username.equals("") && (password != null && !password.equals(""))){
								cred = new UserCredentials();
								cred.setUserAccount(username, password);
							}
						}else {
						  cred = new UserCredentials();	  							
						  String referer = normalizedUrl.contains("referer=") ? getQueryParameter(normalizedUrl, "referer=") : null;
						  cred.setUserToken(token,  referer);
						}				
						PortalItem portalItem = resolvePortalItem(normalizedUrl, cred);
						if (callbackListener != null){
							// A null portal item is reported as a successful callback with a null
							// web map, not as an error.
							callbackListener.onCallback(portalItem == null ? null : 
								new WebMap(portalItem));
						}		
					} catch (Throwable e) {
						if (callbackListener != null)
							callbackListener.onError(e);
					}
				}
			};
			ThreadPools.executor.execute(r);
		}catch(RejectedExecutionException rejectedExp) {

		}
	}

	/**
	 * Static factory method to create a WebMap Instance to access map resources
	 * asynchronously.
	 * 
	 * @param itemIdURL
	 *            URL containing the item id of the web map.
	 * @param credentials
	 *            user credentials to access the item.
	 * @param callbackListener
	 *            Callback triggered when the web map is ready. If there is an
	 *            error creating the web map, details will be available in the
	 *            {@link Throwable} object.
	 */
	public static void newInstance(final URL itemIdURL,
			final UserCredentials credentials,
			final CallbackListener<WebMap> callbackListener) {
		try {
			// Use itemId to fetch the item and parse to get bookmarks/layers
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						String normalizedUrl = normalizeUrl(itemIdURL);
						String token = null;
						if (normalizedUrl.contains("token=")) {
							token = getQueryParameter(normalizedUrl, "token=");			
						}
						// A URL token is written into the caller's credentials object. With null
						// credentials this throws, and the error goes to onError.
						if (token != null) {	  							
						 String referer = normalizedUrl.contains("referer=") ? getQueryParameter(normalizedUrl, "referer=") : null;
						 credentials.setUserToken(token,  referer);
						}				
						PortalItem portalItem = resolvePortalItem(normalizedUrl,
								credentials);
						if (callbackListener != null)
							callbackListener.onCallback(portalItem == null ? null : 
								new WebMap(portalItem));
					} catch (Throwable e) {
						if (callbackListener != null)
							callbackListener.onError(e);
					}
				}
			};
			ThreadPools.executor.execute(r);
		}catch(RejectedExecutionException rejectedExp) {

		}
	}
	/**
	 * Static factory method to create a WebMap Instance to access map resources
	 * asynchronously.
	 * 
	 * @param itemId
	 *            itemId of the web map.
	 * @param portal
	 *            the portal where the web map item resides.
	 * @param callbackListener
	 *            Callback triggered when the web map is ready. If there is an
	 *            error creating the web map, details will be available in the
	 *            {@link Throwable} object.
	 */
	public static void newInstance(final String itemId, final Portal portal,
			final CallbackListener<WebMap> callbackListener) {
		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						PortalItem portalItem = PortalItem.fetchItem(portal,
								itemId);
						if (callbackListener != null)
							callbackListener.onCallback(portalItem == null ? null : 
								new WebMap(portalItem));
					} catch (Throwable e) {
						if (callbackListener != null)
							callbackListener.onError(e);
					}
				}
			};
			ThreadPools.executor.execute(r);
		}catch(RejectedExecutionException rejectedExp) {

		}
	}
	/**
	 * Static factory method to create a WebMap Instance to access map resources
	 * synchronously. This method will block the calling thread until the
	 * WebMap is ready. Not recommended for use on the UI thread.
	 * 
	 * @param itemId
	 *            itemId of the web map.
	 * @param portal
	 *            the portal where the web map item resides.
	 * @return WebMap instance that can access the map resources.
	 * @throws Exception
	 */
	public static WebMap newInstance(String itemId, Portal portal)
			throws Exception {
		PortalItem portalItem = PortalItem.fetchItem(portal, itemId);
		return newInstance(portalItem);
	}
	/**
	 * Static factory method to create a WebMap Instance to access map resources
	 * synchronously. This method will block the calling thread until the
	 * WebMap is ready. Not recommended for use on the UI thread.
	 * 
	 * @param portalItem
	 *            the portal item of the web map.
	 * @return WebMap instance that can access the map resources.
	 * @throws Exception
	 */	
	public static WebMap newInstance(PortalItem portalItem)
			throws Exception {
		// A null portal item gives a null web map rather than an exception.
		return portalItem == null ? null : new WebMap(portalItem);
	}

	/**
	 * Static factory method to create a WebMap json object to access map resources
	 * synchronously. This method will block the calling thread until the
	 * WebMap is ready. Not recommended for use on the UI thread.
	 * 
	 * @param json
	 *            JsonParser instance of the pre-built web map json object.
	 * @param extent The initial extent of the web map, projected to 4326 sr
	 * @param sr     The spatialreference of the initial extent.
	 * @return WebMap instance that can access the map resources.
	 * @throws Exception
	 */
	public static WebMap newInstance(JsonParser json, Envelope extent,
			SpatialReference sr) throws Exception {
		if (json == null){
			return null;
		}
		PortalItem pItem = new PortalItem(null);		
		pItem.type = PortalItemType.WEBMAP;
		Envelope extentIn4326 = extent;
		// The extent is projected only when a spatial reference is given and is not already 4326.
		// Otherwise it is stored as given.
		if (extent != null && sr != null) {
			if (sr.getID() != 4326) {
				extentIn4326 = (Envelope) GeometryEngine.project(extent, sr,
						SpatialReference.create(4326));
			}
		}
		pItem.extent = extentIn4326;
		return new WebMap(json, pItem);
	}


	/**
	 * @param baseMap The instance of a BaseMap
	 * @param extent The initial extent of the BaseMap, projected to 4326 sr
	 * @param sr     The spatialreference of the initial extent.
	 * @return WebMap instance that can access the map resources.
	 */
	public static WebMap newInstance(BaseMap baseMap, Envelope extent,
			SpatialReference sr) {
		if (baseMap == null){
			return null;
		}
		WebMap webmap = new WebMap();
		webmap.baseMap = baseMap;
		Envelope extentIn4326 = extent;
		// Unlike the JSON variant, an empty extent is also stored unprojected.
		if (extent != null && !extent.isEmpty() && sr != null) {
			if (sr.getID() != 4326) {
				extentIn4326 = (Envelope) GeometryEngine.project(extent, sr,
						SpatialReference.create(4326));
			}
		}
		PortalItem pItem = new PortalItem(null);		
		pItem.extent = extentIn4326;
		webmap.portalItem = pItem;
		return webmap;
	}
	protected static WebMap newInstance(String itemId, Portal portal, boolean  innerWebmap)
			throws Exception {
		PortalItem portalItem = PortalItem.fetchItem(portal, itemId);
		return portalItem == null ? null : new WebMap(portalItem, innerWebmap);
	}

	/**
	 * Returns null unless the URL has exactly one "?". "%26" is read as "&". With several
	 * parameters, any one containing p matches and the last match wins. With a single parameter,
	 * its value is returned whatever its name. Example: "a/home?webmap=abc" gives "abc".
	 */
	static String getQueryParameter(String normalizedUrl, String p) {
		String result = null;
		StringTokenizer tokenizer = new StringTokenizer(normalizedUrl, "?");
		if (tokenizer.countTokens() == 2){
			tokenizer.nextToken();
			String queryStr = tokenizer.nextToken();
			if (queryStr.contains("%26")){
				queryStr = queryStr.replace("%26", "&");
			}
			if (queryStr.contains("&")) {
				tokenizer = new StringTokenizer(queryStr, "&");
				while (tokenizer.hasMoreTokens()){
					String token = tokenizer.nextToken();
					if (token.contains(p)) {
						int index = token.indexOf("=");
						result = token.substring(index+1, token.length());					
					}
				}
			}else {
				int index = queryStr.indexOf("=");
				result = queryStr.substring(index+1, queryStr.length());							
			}
		}
		return result;
	}

	/**
	 * This method handles the parsing of the json
	 * 
	 * @param json
	 */
	private void parseJson(JsonParser json) throws Exception {

		if (json == null)
			return;
		// Accepts a backslash before any character rather than failing on nonstandard escapes.
		json.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		while (json.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = json.getCurrentName();
			json.nextToken();
			//if fieldName is empty, the loop can break as there are no
			// more fields
			if (fieldName == null || fieldName.trim().length() == 0)
				break;
			if ("applicationProperties".equals(fieldName)) {
				// The whole subtree is kept as a JSON string rather than parsed into objects.
				applicationPropertiesJson = new
						ObjectMapper().readTree(json).toString();

			} else if ("operationalLayers".equals(fieldName)) {
				operationalLayers = new ArrayList<WebMapLayer>();
				if (json.getCurrentToken() == JsonToken.START_ARRAY) {
					while (json.nextToken() != JsonToken.END_ARRAY) {
						operationalLayers.add(WebMapLayer.fromJson(json));
					}
				}
			} else if ("layers".equals(fieldName)) {
				subLayers = new ArrayList<WebMapSubLayer>();
				if (json.getCurrentToken() == JsonToken.START_ARRAY) {
					while (json.nextToken() != JsonToken.END_ARRAY) {
						subLayers.add(WebMapSubLayer.fromJson(json));
					}
				}
			} else if ("baseMap".equals(fieldName)) {
				baseMap = BaseMap.fromJson(json);
			} else if ("version".equals(fieldName)) {
				version = json.getText();
			}else if ("tasks".equals(fieldName)) {
			  if (json.getCurrentToken() == JsonToken.START_OBJECT) {
				  while (json.nextToken() != JsonToken.END_OBJECT) {
					  String taskFieldName = json.getCurrentName();
					  if ("queryTasks".equals(taskFieldName)){
						predefinedQueries = new ArrayList<WebMapQuery>();
						if (json.getCurrentToken() == JsonToken.START_ARRAY) {
						while ( json.nextToken() != JsonToken.END_ARRAY) {
								predefinedQueries.add(WebMapQuery.fromJson(json));
							}
						}
					  }
					  json.skipChildren();
				   }
				}
			} else if ("bookmarks".equals(fieldName)) {
				bookmarks = new ArrayList<Bookmark>();
				if (json.getCurrentToken() == JsonToken.START_ARRAY) {
					while (json.nextToken() != JsonToken.END_ARRAY) {						
						bookmarks.add(Bookmark.fromJson(json));
					}
				}
			}else if ("mapOptions".equals(fieldName)) {
				mapOptions = new MapOptions();
				double[] time = null;
				while (json.nextToken() != JsonToken.END_OBJECT) {
					String tfieldName = json.getCurrentName();
					json.nextToken();
					if ("time".equals(tfieldName)) {
						List<Double> timeList = new ArrayList<Double>();
						if (json.getCurrentToken() == JsonToken.START_ARRAY) {
							while (json.nextToken() != JsonToken.END_ARRAY) {									
								timeList.add(json.getDoubleValue());
							}
						}
						// A "time" value that is not an array yields an empty array, not null.
						time = new double[timeList.size()];
						for (int i=0; i < timeList.size();i++){
							time[i]=timeList.get(i);
						}
						mapOptions.time = time;
					}else if ("utcOffset".equals(tfieldName)){
						mapOptions.utcOffset = json.getDoubleValue();
					}else if ("minScale".equals(tfieldName)){
						mapOptions.minScale  = json.getDoubleValue();
					}else if ("maxScale".equals(tfieldName)){
						mapOptions.maxScale  = json.getDoubleValue();
					}else {
						json.skipChildren();
					}					
				}
			} else {	
				json.skipChildren();
			}
		}
		// Web maps referenced by operational layers are fetched once per item id and kept here for
		// merging. A fetch that throws is printed and skipped, so one bad item never fails the
		// whole parse.
		HashMap<String,WebMap>nestedWebMapLookup = new HashMap<String,WebMap>();
		if (operationalLayers != null && portalItem != null && portalItem.portal != null){
			for (WebMapLayer layer :operationalLayers){
				// Nested fetches happen only when this document has no top-level "layers" list and
				// the layer has no popup of its own.
				if ((subLayers == null || (subLayers != null && subLayers.isEmpty())) && layer.webMapPopupInfo ==null){
				if (layer != null) {
					if ((layer.layers != null && !layer.layers.isEmpty())){
						continue;
					}
					// KML layers, layers that already carry sublayers, and blank item ids are
					// never resolved as nested web maps.
					if (layer.itemId != null && layer.getType() !=  WebMapLayer.Type.KML){					
						if (layer.itemId.trim().length() > 0  && !nestedWebMapLookup.containsKey(layer.itemId)) {
							WebMap nestedWebMap = null;
							try{
								// Passing true marks the fetched item as inner, so it is not
								// rejected at the end of parsing for not being a web map.
								nestedWebMap = newInstance(layer.itemId, portalItem.portal, true);
							}catch(Exception e){
								e.printStackTrace();									
							}
							if (nestedWebMap != null){
								nestedWebMapLookup.put(layer.itemId, nestedWebMap);
							}
						}
					}
				}
			}
			}
			//merge the nested web map data into the operational layers
			if (!nestedWebMapLookup.isEmpty()){
				for (WebMapLayer layer :operationalLayers){
					if (layer.itemId != null && layer.itemId.trim().length() > 0){
						WebMap nestedWebMap = nestedWebMapLookup.get(layer.itemId);
						if (nestedWebMap != null) {
							String layerUrl = layer.getUrl();
							if (nestedWebMap.subLayers != null && layerUrl != null){
								// A URL naming the whole map service (for example ".../MapServer")
								// takes every nested sublayer. A URL ending in a layer index
								// (".../MapServer/3") falls to the else branch and takes only the
								// matching sublayer.
								if (layerUrl.contains("/MapServer") && !(layerUrl.matches(".+/MapServer/\\d+.*"))){ //check if it is a mapservice layer
									layer.layers = nestedWebMap.subLayers;
									if (layer.layers != null && layer.layers.size()>0) {
										if (layer.webMapPopupInfo == null){
											layer.invisibleLegendLayers = new ArrayList<Integer>();
											for (WebMapSubLayer subLayer : layer.layers){
												if (subLayer.getLayerId() > -1){
													if (subLayer.getWebMapPopupInfo() != null){
														if (subLayer.getLayerURL()  != null && subLayer.getLayerURL().trim().length() > 0){
															subLayer.getWebMapPopupInfo().setLayerUrl(subLayer.getLayerURL());
														}else {
															// A sublayer without its own URL gets the parent URL
															// plus its id, for example ".../MapServer" + "/2".
															subLayer.getWebMapPopupInfo().setLayerUrl(layer.getUrl()+"/"+subLayer.getLayerId());
														}
													}
													// A sublayer's legend setting, if not set, comes
													// from the parent. Sublayers left hidden are
													// collected in hiddenLegendLayerIds.
													if (!subLayer.isLegendDefined()){ // inherit the legend setting of the parent layer
														subLayer.showLegend = layer.isShowLegend();
													}
													if (subLayer.layerId != -1 && !subLayer.isShowLegend()){
														layer.invisibleLegendLayers.add(subLayer.getLayerId());
													}
												}
											}	
										}
									}
								}
								else {
									for (WebMapSubLayer nlayer : nestedWebMap.subLayers) {
										// Matches on the URL suffix, so ".../MapServer/3" pairs
										// with layerId 3. The nested definition and popup are used
										// only where the layer has none.
										if (nlayer != null && nlayer.layerId > -1 && layerUrl.endsWith("/"+nlayer.layerId)){
											if (nlayer.layerDefinition != null && layer.layerDefinitionOverride == null){
												layer.layerDefinitionOverride = nlayer.layerDefinition;
											}
											if (nlayer.popupInfo != null && layer.webMapPopupInfo == null){
											  layer.webMapPopupInfo = nlayer.popupInfo;
												if (nlayer.getLayerURL()  != null && nlayer.getLayerURL().trim().length() > 0){
													nlayer.getWebMapPopupInfo().setLayerUrl(nlayer.getLayerURL());
												}else {
													nlayer.getWebMapPopupInfo().setLayerUrl(layer.getUrl()+"/"+nlayer.getLayerId());
												}												
											}
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The type check runs after parsing, so nested items are already fetched before a
		// non-web-map item is rejected. Inner web maps skip the check.
		if (portalItem.getType() != PortalItemType.WEBMAP) {
			if (!innerWebmap) {
			throw new InvalidPortalItemIdException("Given portal item is not a web map");
		  }
		}		
	}

	static String normalizeUrl(URL url){
		String urlAsString = url.toString();
		// Uppercase escapes are checked first. Lowercase ones are decoded only when no uppercase
		// form is present, so a URL mixing both keeps its lowercase escapes.
		if (urlAsString.contains("%3D")){
			urlAsString = urlAsString.replace("%3D", "=");
		}else if (urlAsString.contains("%3d")){
			urlAsString = urlAsString.replace("%3d", "=");
		}
		if (urlAsString.contains("%3F")){
			urlAsString = urlAsString.replace("%3F", "?");
		}else if (urlAsString.contains("%3f")){
			urlAsString = urlAsString.replace("%3f", "?");
		}
		return urlAsString;		
	}
	/**
	 * The item id comes from an id, webmap or services query parameter, or from the path after
	 * ".../content/items/" up to any "?". If none match, the id is null.
	 */
	static PortalItem resolvePortalItem(String normalizedUrl,
			UserCredentials user) throws Exception {
		String delimiter = "/home";
		String itemId = null;
		if (normalizedUrl.contains("?id=")) {
			itemId = getQueryParameter(normalizedUrl, "id=");
		} else if (normalizedUrl.contains("?webmap=")) {
			itemId = getQueryParameter(normalizedUrl, "webmap=");
		} else if (normalizedUrl.contains("?services=")) {
			itemId = getQueryParameter(normalizedUrl, "services=");
		} else if (normalizedUrl.contains("/sharing/content/items/")){
			delimiter = "/sharing";
			String itemIdDelimiter = "/sharing/content/items/";
			String itemStr = normalizedUrl.substring(normalizedUrl.indexOf(itemIdDelimiter) + itemIdDelimiter.length());
			if (itemStr != null && itemStr.contains("?")) {
				itemStr = itemStr.substring(0,itemStr.indexOf("?"));
			}
			itemId = itemStr;
		}else if (normalizedUrl.contains("/sharing/rest/content/items/")){
			delimiter = "/sharing";
			String itemIdDelimiter = "/sharing/rest/content/items/";
			String itemStr = normalizedUrl.substring(normalizedUrl.indexOf(itemIdDelimiter) + 
								itemIdDelimiter.length());

			if (itemStr != null && itemStr.contains("?")) {
				itemStr = itemStr.substring(0,itemStr.indexOf("?"));
			}
			itemId =itemStr;
		}
		int lastHomeIndex = normalizedUrl.lastIndexOf(delimiter);
		String portalURL = normalizedUrl.substring(0, lastHomeIndex);			
		Portal portal = new Portal(portalURL, user);
		return PortalItem.fetchItem(portal, itemId);
	}

	public UserCredentials getCredentials() {
		// Null when there is no portal item or portal, as for web maps built from JSON or a
		// basemap.
		return portalItem != null && portalItem.portal != null ? portalItem.portal.getCredentials() : null;
	}
	/**
	 * @return initial Extent of the webMap
	 */
	public Envelope getInitExtent() {
		return portalItem == null ? null : portalItem.getExtent();
	}
}
