package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.InternalParameters;

import java.util.LinkedHashMap;

/**
 * 
 * Represents parameters required in executing suggest on an online {@link Locator}
 * 
 */

public class LocatorSuggestionParameters {
  /**
   * Reported by getDistance when no distance was set, but never sent: getInternalParameters only
   * sends a distance the caller set.
   */
  private static final double DEFAULT_DISTANCE = 2000.0;
  /**
   * Reported by getMaxSuggestions when unset, but likewise never sent.
   */
  private static final int DEFAULT_MAX_SUGGESTIONS = 5;
  private final static String TEXT_KEY = "text";
  private final static String DISTANCE_KEY = "distance";
  private final static String LOCATION_KEY = "location";
  private final static String CATEGORY_KEY = "category";
  private final static String SEARCH_EXTENT_KEY = "searchExtent";
  private final static String MAX_SUGGESTIONS_KEY = "maxSuggestions";
  private final static String COUNTRY_CODE_KEY = "countryCode";

  private String mText;
  private Point mLocation;
  private SpatialReference mLocationSpatialReference;
  /**
   * Null means the caller never set a distance. This is what keeps the default out of the request.
   */
  private Double mDistance = null;
  private String mCategory;
  private Envelope mSearchExtent;
  private SpatialReference mSearchExtentSpatialReference;
  /**
   * Null means unset, the same as mDistance.
   */
  private Integer mMaxSuggestions;
  private String mCountryCode;

  /**
   * Constructs parameters.
   * 
   * @param text
   *          - the text to get suggestions for
   */
  public LocatorSuggestionParameters(String text) {
    mText = text;
  }

  /**
   * Set the text.
   * 
   * @param text
   *          - the text to get suggestions for
   */
  public void setText(String text) {
    mText = text;
  }

  /**
   * Returns the text field
   * 
   * @return the text field.
   */
  public String getText() {
    return mText;
  }

  /**
   * Returns the location
   * 
   * @return the location
   */
  public Point getLocation() {
    return mLocation;
  }

  /**
   * Sets the location.
   * 
   * @param location
   *          - a point around which to prioritize suggestions
   * @param spatialReference
   *          - the location spatial reference
   */
  public void setLocation(Point location, SpatialReference spatialReference) {
    // The spatial reference is stored apart from the point and used only when the location is
    // serialized.
    mLocation = location;
    mLocationSpatialReference = spatialReference;
  }

  /**
   * Sets the distance from the location around which candidates would be filtered. When using distance, you
   * must also set a location.
   * 
   * @param distance
   *          the distance
   */
  public void setDistance(double distance) {
    mDistance = distance;
  }

  /**
   * Returns the distance from the location around which suggested candidates would be filtered. When using
   * distance, you must also set a location. The default is 2000.
   * 
   * @return the distance
   */
  public double getDistance() {
    // Gives 2000.0 until setDistance is called, even though nothing is sent in that case.
    return mDistance == null ? DEFAULT_DISTANCE : mDistance.doubleValue();
  }

  /**
   * Returns the category field
   * 
   * @return the category string
   */
  public String getCategory() {
    return mCategory;
  }

  /**
   * Sets the category to restrict the results to.
   * 
   * @param category
   *          the category name
   */
  public void setCategory(String category) {
    mCategory = category;
  }

  /**
   * Returns the extent within which to search
   * 
   * @return the extent envelope
   */
  public Envelope getSearchExtent() {
    return mSearchExtent;
  }

  /**
   * Sets the extent within which to search.
   * 
   * @param searchExtent
   *          the extent envelope
   * @param spatialReference
   *          the spatial reference of the extent
   */
  public void setSearchExtent(Envelope searchExtent, SpatialReference spatialReference) {
    mSearchExtent = searchExtent;
    mSearchExtentSpatialReference = spatialReference;
  }

  /**
   * Returns the number of results this locator service will return.
   * 
   * @return the number of results.
   */
  public int getMaxSuggestions() {
    return mMaxSuggestions == null ? DEFAULT_MAX_SUGGESTIONS : mMaxSuggestions.intValue();
  }

  /**
   * Sets the number of results this locator service returns. The default number of returns is 5.
   * 
   * @param maxSuggestions
   *          the number of results
   */
  public void setMaxSuggestions(int maxSuggestions) {
    mMaxSuggestions = maxSuggestions;
  }

  /**
   * Returns the country code.
   * 
   * @return the country code
   */
  public String getCountryCode() {
    return mCountryCode;
  }

  /**
   * Sets the country code.
   * 
   * @param countryCode
   *          the country code
   */
  public void setCountryCode(String countryCode) {
    mCountryCode = countryCode;
  }

  /**
   * Builds the request map, adding a key only for a field that is non-null. A LinkedHashMap keeps
   * the insertion order, so the keys go out as text, location, distance, category, searchExtent,
   * maxSuggestions, countryCode.
   */
  InternalParameters getInternalParameters() {
    InternalParameters parameters = new InternalParameters();
    parameters.params = new LinkedHashMap<String, String>();
    if (mText != null) {
      parameters.params.put(TEXT_KEY, mText);
    }
    if (mLocation != null) {
      parameters.params.put(LOCATION_KEY,
          GeometryEngine.geometryToJson(mLocationSpatialReference, mLocation));
      // A distance set without a location is dropped without notice.
      if (mDistance != null) {
        // Include distance only if location has been specified
        parameters.params.put(DISTANCE_KEY, String.valueOf(mDistance));
      }
    }
    if (mCategory != null) {
      parameters.params.put(CATEGORY_KEY, mCategory);
    }
    if (mSearchExtent != null) {
      parameters.params.put(SEARCH_EXTENT_KEY,
          GeometryEngine.geometryToJson(mSearchExtentSpatialReference, mSearchExtent));
    }
    // An unset value sends no maxSuggestions, so the 5 reported by the getter is not sent.
    if (mMaxSuggestions != null) {
      parameters.params.put(MAX_SUGGESTIONS_KEY, String.valueOf(mMaxSuggestions));
    }
    if (mCountryCode != null) {
      parameters.params.put(COUNTRY_CODE_KEY, mCountryCode);
    }
    return parameters;
  }
}
