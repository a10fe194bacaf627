/*
 * Turns a streamed JSON description of a portal or organization into a PortalInfo, then uses the
 * stored thumbnail file names to build and fetch thumbnail URLs. The static fromJson walks one
 * object key by key. It copies known keys into package-visible fields and hands nested values to
 * HelperServices, GeocodeServiceInfo, BaseMap, PortalGroup and LicenseInfo parsers, each of which
 * reads from the same parser. The Portal given to the constructor is shared: parsing allSSL pushes
 * the flag into its credentials, and the fetch methods read its sharing URL, version check and
 * credentials.
 */
package com.esri.core.portal;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalInfo {

	/**
	 * Set once by the constructor and read by thumbnail building, fetching and the access parsing
	 * in fromJson.
	 */
	final Portal portal;
	boolean allSSL;
	String basemapGalleryGroupQuery;
	String homepageFeaturedContentGroupQuery;
	BaseMap defaultBaseMap;
	MapGeometry defaultExtent;
	String organizationDescription;
	List<String> featuredGroupsQueries;
	String featuredItemsGroupQuery;
	String organizationId;
	String organizationName;
	String portalThumbnailFileName;
	String portalName;
	boolean showHomePageDescription;
	String organizationThumbnailFileName;
	PortalAccess access;
	PortalMode portalMode;
	String urlKey;
	String customBaseURL;
	/**
	 * These two default to true, so a response without canSearchPublic or canSharePublic leaves
	 * them true rather than false.
	 */
	boolean canSearchPublic = true;
	boolean canSharePublic = true;
	String ipCountryCode;
	HelperServices helperServices;
	private String bingKey;
	/**
	 * Defaults that stand when the matching key is absent from the JSON.
	 */
	private boolean canShareBingPublic = false;
	private boolean supportsOAuth = false;
	private boolean commentsEnabled = true;
	/**
	 * Stays null unless fromJson sees subscriptionInfo, or sees isPortal set to true.
	 */
	private LicenseInfo licenseInfo;
	private boolean isPortal;

	public static class HelperServices {
		String printService;
		String routeService;
		String geometryService;
		ArrayList<GeocodeServiceInfo> geocodeServices = new ArrayList<GeocodeServiceInfo>();

		public String getPrintService() {
			return printService;
		}

		public String getRouteService() {
			return routeService;
		}

		public String getGeometryService() {
			return geometryService;
		}

		public List<GeocodeServiceInfo> getGeocodeServices() {
			return geocodeServices;
		}

		/**
		 * Returns null when the parser is not at an object start. Otherwise it reads until the
		 * matching END_OBJECT. Each key is met twice: first on its FIELD_NAME token, where the
		 * token-type checks below fail, and again on its value token, where getCurrentName still
		 * returns the field name, so the branches act on the value.
		 */
		public static HelperServices fromJson(JsonParser jsonParser)
				throws Exception {
			if (!JsonUtils.isObjectStart(jsonParser))
				return null;

			HelperServices helperServices = new HelperServices();
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String key = jsonParser.getCurrentName();
				// Keys are compared case-insensitively, so "Geocode" and "geocode" land here
				// alike.
				if (key.equalsIgnoreCase("geocode")) {
					// get the array of geocoders
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						// Each array element is passed to GeocodeServiceInfo.fromJson, and
						// whatever it returns is appended, in array order.
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							GeocodeServiceInfo gsi = GeocodeServiceInfo
									.fromJson(jsonParser);
							helperServices.geocodeServices.add(gsi);
						}
					}
				} else if (key.equalsIgnoreCase("route")) {
					if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
						// Inside the route object, the first call consumes the field name and
						// nextToken moves to its value. Only a key named url is stored.
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							jsonParser.getCurrentName();
							jsonParser.nextToken();
							if (jsonParser.getCurrentName().equalsIgnoreCase(
									"url")) {
								helperServices.routeService = jsonParser
										.getText();
							}
						}
					}
				} else if (key.equalsIgnoreCase("geometry")) {
					if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							jsonParser.getCurrentName();
							jsonParser.nextToken();
							if (jsonParser.getCurrentName().equalsIgnoreCase(
									"url")) {
								helperServices.geometryService = jsonParser
										.getText();
							}
						}
					}
				} else if (key.equalsIgnoreCase("printTask")) {
					// Unlike route and geometry, this branch skips the children of any non-url
					// value, so nested objects inside printTask do not derail the loop.
					if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							String key2 = jsonParser.getCurrentName();
							jsonParser.nextToken();
							if (key2.equalsIgnoreCase("url")) {
								helperServices.printService = jsonParser
										.getText();
							} else {
								jsonParser.skipChildren();
							}
						}
					}
				} else {
					// On a FIELD_NAME this does nothing. On an object or array value it jumps to
					// the matching end token, so unknown sections are passed over whole.
					jsonParser.skipChildren();
				}
			}

			return helperServices;
		}

		@Override
		public String toString() {
			return "HelperServices [print=" + printService + ", route="
					+ routeService + ", geometry=" + geometryService
					+ ", geocodeServiceInfos=" + geocodeServices + "]";
		}
	}

	/**
	 * Latitude and longitude bounds are kept as the raw text from the JSON, not parsed into
	 * numbers.
	 */
	public static class GeocodeServiceInfo {

		String url;
		String singleLineFieldName;
		String northLat, southLat, eastLon, westLon;

		public String getUrl() {
			return url;
		}

		public String getSingleLineFieldName() {
			return singleLineFieldName;
		}

		public String getNorthLat() {
			return northLat;
		}

		public String getSouthLat() {
			return southLat;
		}

		public String getEastLon() {
			return eastLon;
		}

		public String getWestLon() {
			return westLon;
		}

		/**
		 * Expects the parser at the start of one geocoder object, for example one array element,
		 * and returns null otherwise. Each iteration reads a key and then steps onto its value
		 * before reading it.
		 */
		public static GeocodeServiceInfo fromJson(JsonParser jsonParser)
				throws Exception {
			if (!JsonUtils.isObjectStart(jsonParser))
				return null;

			GeocodeServiceInfo geocodeServiceInfo = new GeocodeServiceInfo();

			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String key = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if (key.equalsIgnoreCase("url")) {
					geocodeServiceInfo.url = jsonParser.getText();
				} else if (key.equalsIgnoreCase("singleLineFieldName")) {
					geocodeServiceInfo.singleLineFieldName = jsonParser
							.getText();
				} else if (key.equalsIgnoreCase("northLat")) {
					geocodeServiceInfo.northLat = jsonParser.getText();
				} else if (key.equalsIgnoreCase("southLat")) {
					geocodeServiceInfo.southLat = jsonParser.getText();
				} else if (key.equalsIgnoreCase("eastLon")) {
					geocodeServiceInfo.eastLon = jsonParser.getText();
				} else if (key.equalsIgnoreCase("westLon")) {
					geocodeServiceInfo.westLon = jsonParser.getText();
				} else {
					// Unknown keys are skipped, including any nested objects or arrays.
					jsonParser.skipChildren();
				}
			}

			return geocodeServiceInfo;
		}

		@Override
		public String toString() {
			return "GeocodeServiceInfo [url=" + url + ", northLat=" + northLat
					+ ", southLat=" + southLat + ", eastLon=" + eastLon
					+ ", westLon=" + westLon + "]";
		}
	}

	PortalInfo(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Joins the portal's sharing URL with a path. For a sharing URL S and the file name logo.png,
	 * the organization case gives S/portals/self/resources/logo.png, or
	 * S/accounts/self/resources/logo.png when isPreVersion162 is true. The portal case gives
	 * S/info/logo.png. It returns null for a null, blank or literal "null" name, and also returns
	 * null if anything throws, such as findSharingUrl.
	 */
	private final String buildThumbnailUrl(boolean organization) {
		try {
			StringBuilder thumbnailUrl = new StringBuilder().append(portal
					.findSharingUrl());
			if (organization) {
				if (organizationThumbnailFileName == null
						|| organizationThumbnailFileName.trim().length() == 0
						|| organizationThumbnailFileName
								.equalsIgnoreCase("null"))
					return null;

				if (portal.isPreVersion162())
					thumbnailUrl.append("/accounts");
				else
					thumbnailUrl.append("/portals");

				thumbnailUrl.append("/self/resources/").append(
						organizationThumbnailFileName);
			} else {
				if (portalThumbnailFileName == null
						|| portalThumbnailFileName.trim().length() == 0
						|| portalThumbnailFileName.equalsIgnoreCase("null"))
					return null;

				// the portal thumbnail lives in the info folder
				thumbnailUrl.append("/info/").append(portalThumbnailFileName);
			}

			return thumbnailUrl.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Synchronously gets the byte array that contains the thumbnail for this
	 * organization.
	 */
	public byte[] fetchOrganizationThumbnail() throws Exception {
		// Returns null without a network call when the JSON gave no thumbnail or gave the literal
		// text "null". buildThumbnailUrl also catches blank names.
		if (organizationThumbnailFileName == null
				|| "null".equals(organizationThumbnailFileName))
			return null;

		String thumbnailUrl = buildThumbnailUrl(true);
		if (thumbnailUrl == null)
			return null;

		// The request is made with the portal's credentials and blocks until execute returns the
		// bytes.
		PortalFetchThumbnail vectorEsriBrandFetchThumbnail = new PortalFetchThumbnail(
				thumbnailUrl, portal.credentials);
		return vectorEsriBrandFetchThumbnail.execute();
	}

	/**
	 * Synchronously gets the byte array that contains the thumbnail for this
	 * portal.
	 */
	public byte[] fetchPortalThumbnail() throws Exception {
		// Same guard as the organization fetch, applied to the portal thumbnail name.
		if (portalThumbnailFileName == null
				|| "null".equals(portalThumbnailFileName))
			return null;

		String thumbnailUrl = buildThumbnailUrl(false);
		if (thumbnailUrl == null)
			return null;

		PortalFetchThumbnail vectorEsriBrandFetchThumbnail = new PortalFetchThumbnail(
				thumbnailUrl, portal.credentials);
		return vectorEsriBrandFetchThumbnail.execute();
	}

	/**
	 * Returns null unless the parser is at an object start. The two parser features are enabled
	 * before any value is read, so values with raw control characters or non-numeric numbers do
	 * not stop the parse. Each iteration reads a key, then advances to its value. The keys up to
	 * urlKey match case-sensitively; the keys after it ignore case.
	 */
	public static PortalInfo fromJson(JsonParser jsonParser, Portal portal)
			throws Exception {
		if (!JsonUtils.isObjectStart(jsonParser))
			return null;

		PortalInfo brand = new PortalInfo(portal);

		jsonParser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		jsonParser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String key = jsonParser.getCurrentName();

			jsonParser.nextToken();

			if (key.equals("allSSL")) {
				brand.allSSL = jsonParser.getBooleanValue();

				// Pushes the SSL flag into the shared credentials only when both the portal and
				// its credentials exist. The flag is stored in allSSL in either case.
				if (portal != null && portal.credentials != null)
					portal.credentials.setSSLRequired(brand.allSSL);
			} else if (key.equals("basemapGalleryGroupQuery")) {
				brand.basemapGalleryGroupQuery = jsonParser.getText();
			} else if (key.equals("homePageFeaturedContent")) {
				brand.homepageFeaturedContentGroupQuery = jsonParser.getText();
			} else if (key.equals("access")) {
				// The portal's version check is passed along with the text, so the same access
				// string is read in the context of the portal's version.
				brand.access = PortalAccess.fromString(jsonParser.getText(),
						portal.isPreVersion162());
			} else if (key.equals("defaultBasemap")) {
				brand.defaultBaseMap = BaseMap.fromJson(jsonParser);
			} else if (key.equals("defaultExtent")) {
				brand.defaultExtent = GeometryEngine.jsonToGeometry(jsonParser);
			} else if (key.equals("description")) {
				brand.organizationDescription = jsonParser.getText();
			} else if (key.equals("featuredGroups")) {
				// The list is created even when the value is not an array, so a present
				// featuredGroups key yields an empty list, while an absent key leaves it null.
				brand.featuredGroupsQueries = new ArrayList<String>();
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						PortalGroup group = PortalGroup.fromJson(jsonParser,
								portal);

						// Builds one search query per group. Title "Maps" with owner "admin" gives
						// title:"Maps" AND owner:"admin". Only an owner gives owner:"admin".
						// Neither field gives an empty string, which is still added, so the list
						// keeps one entry per array element.
						StringBuilder query = new StringBuilder(32);

						if (group.title != null)
							query.append("title:\"").append(group.title)
									.append("\"");

						if (group.owner != null) {
							if (query.length() > 0) {
								query.append(" AND ");
							}

							query.append("owner:\"").append(group.owner)
									.append("\"");
						}

						brand.featuredGroupsQueries.add(query.toString());
					}
				}
			} else if (key.equals("featuredItemsGroupQuery")) {
				brand.featuredItemsGroupQuery = jsonParser.getText();
			} else if (key.equals("id")) {
				brand.organizationId = jsonParser.getText();
			} else if (key.equals("name")) {
				brand.organizationName = jsonParser.getText();
			} else if (key.equals("portalName")) {
				brand.portalName = jsonParser.getText();
			} else if (key.equals("portalThumbnail")) {
				brand.portalThumbnailFileName = jsonParser.getText();
			} else if (key.equals("showHomePageDescription")) {
				brand.showHomePageDescription = jsonParser.getBooleanValue();
			} else if (key.equals("thumbnail")) {
				brand.organizationThumbnailFileName = jsonParser.getText();
			} else if (key.equals("canSharePublic")) {
				brand.canSharePublic = jsonParser.getBooleanValue();
			} else if (key.equals("canSearchPublic")) {
				brand.canSearchPublic = jsonParser.getBooleanValue();
			} else if (key.equals("portalMode")) {
				brand.portalMode = PortalMode.fromString(jsonParser.getText());
			} else if (key.equals("urlKey")) {
				brand.urlKey = jsonParser.getText();
			} else if (key.equalsIgnoreCase("customBaseUrl")) {
				brand.customBaseURL = jsonParser.getText();
			} else if (key.equalsIgnoreCase("helperServices")) {
				brand.helperServices = HelperServices.fromJson(jsonParser);
			} else if (key.equalsIgnoreCase("ipCntryCode")) {
				brand.ipCountryCode = jsonParser.getText();
			} else if (key.equalsIgnoreCase("bingKey")) {
				brand.bingKey = jsonParser.getText();
			} else if (key.equalsIgnoreCase("canShareBingPublic")) {
				brand.canShareBingPublic = jsonParser.getBooleanValue();
			} else if (key.equalsIgnoreCase("supportsOAuth")) {
				brand.supportsOAuth = jsonParser.getBooleanValue();
			} else if (key.equalsIgnoreCase("commentsEnabled")) {
				brand.commentsEnabled = jsonParser.getBooleanValue();
			} else if (key.equalsIgnoreCase("subscriptionInfo")) {
				// Reuses the LicenseInfo already created by an earlier isPortal key, so the result
				// does not depend on the order of subscriptionInfo and isPortal.
				if (brand.licenseInfo == null)
					brand.licenseInfo = new LicenseInfo(brand);

				brand.licenseInfo.parse(jsonParser);
			} else if (key.equalsIgnoreCase("isPortal")) {
				brand.isPortal = jsonParser.getBooleanValue();
				
				// a portal gets an empty license info even without subscription info
				if (brand.licenseInfo == null && brand.isPortal)
					brand.licenseInfo = new LicenseInfo(brand);				
			} 			
			
			else {
				jsonParser.skipChildren();
			}
		}

		// Access is never null in a returned PortalInfo: a missing access key, or a null from
		// PortalAccess.fromString, falls back to PUBLIC.
		if (brand.access == null)
			brand.access = PortalAccess.PUBLIC;

		return brand;
	}

	public Portal getPortal() {
		return portal;
	}

	public boolean isAllSSL() {
		return allSSL;
	}

	public String getBasemapGalleryGroupQuery() {
		return basemapGalleryGroupQuery;
	}

	public String getHomepageFeaturedContentGroupQuery() {
		return homepageFeaturedContentGroupQuery;
	}

	public BaseMap getDefaultBaseMap() {
		return defaultBaseMap;
	}

	public MapGeometry getDefaultExtent() {
		return defaultExtent;
	}

	public String getOrganizationDescription() {
		return organizationDescription;
	}

	/**
	 * Null when the JSON had no featuredGroups key.
	 */
	public List<String> getFeaturedGroupsQueries() {
		return featuredGroupsQueries;
	}

	public String getFeaturedItemsGroupQuery() {
		return featuredItemsGroupQuery;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public String getPortalName() {
		return portalName;
	}

	/**
	 * Null when the JSON had no helperServices key, or when its value was not an object.
	 */
	public HelperServices getHelperServices() {
		return helperServices;
	}

	public String getPortalThumbnailFileName() {
		return portalThumbnailFileName;
	}

	public boolean isShowHomePageDescription() {
		return showHomePageDescription;
	}

	public String getOrganizationThumbnailFileName() {
		return organizationThumbnailFileName;
	}

	/**
	 * Never null for an instance built by fromJson.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	public PortalMode getPortalMode() {
		return portalMode;
	}

	public String getUrlKey() {
		return urlKey;
	}

	public String getCustomBaseURL() {
		return customBaseURL;
	}

	public boolean isCanSearchPublic() {
		return canSearchPublic;
	}

	public boolean isCanSharePublic() {
		return canSharePublic;
	}

	public String getIpCountryCode() {
		return ipCountryCode;
	}

	public String getBingKey() {
		return bingKey;
	}

	public boolean isCanShareBingPublic() {
		return canShareBingPublic;
	}

	public boolean isSupportsOAuth() {
		return supportsOAuth;
	}

	public boolean isCommentsEnabled() {
		return commentsEnabled;
	}

	/**
	 * Leaves out licenseInfo and isPortal.
	 */
	@Override
	public String toString() {
		return "PortalInfo [portal=" + portal + ", basemapGalleryGroupQuery="
				+ basemapGalleryGroupQuery
				+ ", homepageFeaturedContentGroupQuery="
				+ homepageFeaturedContentGroupQuery + ", defaultBaseMap="
				+ defaultBaseMap + ", defaultExtent=" + defaultExtent
				+ ", organizationDescription=" + organizationDescription
				+ ", featuredGroupsQueries=" + featuredGroupsQueries
				+ ", featuredItemsGroupQuery=" + featuredItemsGroupQuery
				+ ", organizationId=" + organizationId + ", organizationName="
				+ organizationName + ", portalThumbnailFileName="
				+ portalThumbnailFileName + ", portalName=" + portalName
				+ ", showHomePageDescription=" + showHomePageDescription
				+ ", organizationThumbnailFileName="
				+ organizationThumbnailFileName + ", access=" + access
				+ ", portalMode=" + portalMode + ", urlKey=" + urlKey
				+ ", customBaseURL=" + customBaseURL + ", canSearchPublic="
				+ canSearchPublic + ", canSharePublic=" + canSharePublic
				+ ", ipCountryCode=" + ipCountryCode + ", helperServices="
				+ helperServices + ", bingKey= " + bingKey
				+ ", canShareBingPublic= " + canShareBingPublic
				+ ", supportsOAuth= " + supportsOAuth + ", commentsEnabled= "
				+ commentsEnabled + "]";
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * Package-private, and false unless the JSON carried isPortal as true.
	 */
	boolean isPortal() {
		return isPortal;
	}

}
