package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.FeatureTablePopupInfo;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;

/**
 * A layer that contains and displays or processes graphic features. These are
 * accessible via a supported {@link FeatureTable}.
 */
public class FeatureLayer extends Layer implements PopupLayer {

  private static final String TAG = FeatureLayer.class.getSimpleName();
  
  private static final String NOT_INITIALIZED_MESSAGE = "The layer is not initialized or initialization failed.";
  private static final String NULL_TABLE_MESSAGE = "The argument featureTable cannot be null.";
  private static final String NOT_GEODATABASE_INITIALIZED_MESSAGE = "The associated geodatabase is not initialized yet.";
  private static final String NEGATIVE_OID_MESSAGE = "The argument oid has to be greater or equal zero.";
  private static final String NULL_OIDS_MESSAGE = "The argument oids cannot be null.";

  /**
   * Controls how selectFeatures(QueryParameters, ...) combines query results with the current
   * selection.
   */
  public enum SelectionMode {
    ADD,
    NEW,
    SUBTRACT
  }

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  private boolean loadFromUrl(String url, int token) throws Exception {
    return nativeInitialize(nativeHandle, url, token);
  }

  private boolean labelsEnabled = false;
  private final FeatureTable featureTable;
  private final boolean isGeodatabaseTable;
  private Renderer renderer;
  private Future<Void> fetchFuture = null;

  public FeatureLayer(FeatureTable featureTable) {
    // For tables other than GeodatabaseFeatureTable the constructor creates no native layer, so
    // methods that check nativeHandle throw IllegalStateException.
    super(false);
    if (featureTable == null) {
      throw new IllegalArgumentException(NULL_TABLE_MESSAGE);
    }
    this.featureTable = featureTable;
    if (featureTable instanceof GeodatabaseFeatureTable) {
      // Must be set before initFromGeodatabase runs, because initLayer reads it to decide whether
      // to initialize from the geodatabase.
      isGeodatabaseTable = true;
      initFromGeodatabase((GeodatabaseFeatureTable) featureTable);
      // Credentials come from the geodatabase after initialization. The ownership checks in
      // isPopupEditable and isPopupDeletable read the user name from them.
      setCredentials(((GeodatabaseFeatureTable) featureTable).getGeodatabase().getCredentials());
    } else {
      isGeodatabaseTable = false;
    }

    // The popup info is stored under key 0, and isPopupEditable and isPopupDeletable look it up by
    // that key; without it both always return false.
    Map<Integer, ArcGISPopupInfo> map = new HashMap<Integer, ArcGISPopupInfo>();
    map.put(0, createPopupInfo());
    this.setPopupInfos(map);
  }

  public FeatureTablePopupInfo createPopupInfo() {
    PopupInfo popupInfo = new PopupInfo();
    popupInfo.setMaxScale(getMaxScale());
    popupInfo.setMinScale(getMinScale());

    // LinkedHashMap keeps the fields in the table's order. Fields other than the two types below
    // keep the default visibility.
    LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
    for (Field field : featureTable.getFields()) {
      PopupFieldInfo popupFieldInfo = new PopupFieldInfo();
      popupFieldInfo.setFieldName(field.getName());
      popupFieldInfo.setLabel(field.getAlias());
      // fields of type 100 and 80 are neither editable nor shown
      if (field.getFieldType() == 100 || field.getFieldType() == 80) {
        popupFieldInfo.setEditable(false);
        popupFieldInfo.setVisible(false);
      } else {
        popupFieldInfo.setEditable(field.isEditable());
      }
      fieldInfos.put(field.getName(), popupFieldInfo);
    }
    popupInfo.setFieldInfos(fieldInfos);

    popupInfo.setTitle(featureTable.getTableName());

    // Only geodatabase tables report attachments; other tables keep the PopupInfo default.
    if (featureTable instanceof GeodatabaseFeatureTable) {
      popupInfo.setShowAttachments(((GeodatabaseFeatureTable) featureTable).hasAttachments());
    }
    FeatureTablePopupInfo info = new FeatureTablePopupInfo(popupInfo, getFeatureTable());
    if (featureTable instanceof GeodatabaseFeatureTable) {
      info.setLayer(((GeodatabaseFeatureTable) featureTable).getLayerServiceInfo());
    }
    return info;
  }

  private void initFromGeodatabase(GeodatabaseFeatureTable geodatabaseFeatureTable) {
    // A zero geodatabase handle means it is not open; the native layer cannot be built from it.
    if (geodatabaseFeatureTable.getGeodatabase() == null || geodatabaseFeatureTable.getGeodatabase().getHandle() == 0) {
      throw new IllegalStateException(NOT_GEODATABASE_INITIALIZED_MESSAGE);
    }
    // The URL is set before initLayer so the failure logs in initLayer include it.
    if (geodatabaseFeatureTable instanceof GeodatabaseFeatureServiceTable) {
      setUrl(((GeodatabaseFeatureServiceTable) geodatabaseFeatureTable).getServiceUrl());
    } else {
      setUrl(geodatabaseFeatureTable.getGeodatabase().getPath());
    }
    initLayer();
  }

  @Override
  protected void initLayer() {
    boolean success = false;
    if (nativeHandle == 0) {
      nativeHandle = create();
    }
    // A failed create() leaves the handle at 0 and reports the failure status.
    if (nativeHandle == 0) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      return;
    }

    try {
      if (isGeodatabaseTable) {
        GeodatabaseFeatureTable table = (GeodatabaseFeatureTable) featureTable;
        long gdbHandle = table.getGeodatabase().getHandle();
        int featureServiceLayerId = table.getFeatureServiceLayerId();
        // The feature-service layer id is passed in the parameter that the native declaration
        // names token.
        success = nativeInitializeFromGDB(nativeHandle, gdbHandle, featureServiceLayerId);
        Envelope extent = new Envelope();
        Geometry tempExtent = table.getExtent();
        // The full extent is set only when the table reports one. queryEnvelope fills the local
        // Envelope.
        if (tempExtent != null) {
          tempExtent.queryEnvelope(extent);
          setFullExtent(extent);

        }
        setDefaultSpatialReference(table.getSpatialReference());
        setName(table.getTableName());

        // Only service-backed tables get native callbacks; they drive fetchFeatures.
        enableCallbackIfService();
      }

      // For a non-geodatabase table success stays false, so initLayer always ends in the failure
      // status.
      if (success) {
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
      } else {
        Log.e("ArcGIS", "url =" + getUrl() + " is invalid path.");
        changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "url =" + getUrl(), e);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
    }
  }

  private void enableCallbackIfService() {
    if (featureTable instanceof GeodatabaseFeatureServiceTable) {
      nativeEnableCallback(nativeHandle, true);
    }
  }

  /**
   * Gets a feature from the feature layer by its identifier.
   *
   * @param oid the identifier of the feature to get.
   */
  public Feature getFeature(long oid) {
    // TableException is rethrown unchecked, so callers see a RuntimeException.
    try {
      return featureTable.getFeature(oid);
    } catch (TableException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get all the features at a point within the tolerance value given.
   *
   * @param x
   *            x screen position
   * @param y
   *            y screen position
   * @param tolerance
   *            tolerance in pixels (from where you touch to select something)
   * @return array with the feature IDs
   */
  public long[] getFeatureIDs(float x, float y, int tolerance) {
    return getFeatureIDs(x, y, tolerance, -1);
  }

  /**
   * Get all the features at a point within the tolerance value given.
   *
   * @param x
   *            x screen position
   * @param y
   *            y screen position
   * @param tolerance
   *            Tolerance in pixels
   * @param limit
   *            the maximum number of feature IDs to return
   * @return array with the feature IDs
   */
  public long[] getFeatureIDs(float x, float y, int tolerance, int limit) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    // The native side receives one more than the requested tolerance; a tolerance of 5 pixels is
    // passed as 6.
    return nativeGetFeaturesAt(nativeHandle, 0, x, y, tolerance + 1, limit);
  }

  /**
   * Enables or disables the labeling engine on this layer.
   *
   * @param enable
   *            True to enable the labeling engine. False otherwise.
   */
  public void setEnableLabels(boolean enable) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    // The flag is stored only after the handle check, so isEnabledLabels reflects the last
    // successful call.
    labelsEnabled = enable;
    nativeEnableLabels(nativeHandle, labelsEnabled);
  }

  /**
   * Returns the labeling engine state.
   *
   * @return True if the labeling engine is enabled. False otherwise.
   */
  public boolean isEnabledLabels() {
    // Reports the Java-side flag, not a value queried from the native layer.
    return labelsEnabled;
  }

  /**
   * Get the geometry type according to the table geometry.
   *
   * @return geometry type, or UNKNOWN if the native type is not recognized.
   * @throws IllegalStateException
   *             feature layer is not initialized
   */
  public Geometry.Type getGeometryType() {
    if (nativeHandle == 0 || !isInitialized()) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }

    int geometryType = nativeGetGeometryType(nativeHandle);
    // Any native code not listed below yields UNKNOWN instead of failing.
    Geometry.Type type = Geometry.Type.UNKNOWN;
    switch (geometryType) {
      case 513:
        type = Geometry.Type.POINT;
        break;
      case 25607:
        type = Geometry.Type.POLYLINE;
        break;
      case 27656:
        type = Geometry.Type.POLYGON;
        break;
      case 8710:
        type = Geometry.Type.MULTIPOINT;
        break;
      case 3077:
        type = Geometry.Type.ENVELOPE;
        break;
      default:
    }
    return type;
  }

  public void setFeatureVisible(long oid, boolean show) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    // Only non-negative IDs are accepted; a single ID is wrapped in a one-element array.
    if (oid < 0) {
      throw new IllegalArgumentException(NEGATIVE_OID_MESSAGE);
    }
    nativeSetFeaturesVisible(nativeHandle, new long[] { oid }, show);
  }

  /**
   * Select a set of features on this layer.
   *
   * @param oids
   *            IDs of the features to select
   * @param inclusive
   *            whether the features are added to the existing selection
   * @throws IllegalStateException
   *             feature layer is not initialized
   * @throws IllegalArgumentException
   *             oids is null
   */
  public void selectFeatures(long[] oids, boolean inclusive) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    if (oids == null) {
      throw new IllegalArgumentException(NULL_OIDS_MESSAGE);
    }
    // With inclusive true the IDs are added to the existing selection.
    nativeSetSelectionIDs(nativeHandle, oids, inclusive);
  }

  public void selectFeature(long oid) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    // Always adds to the existing selection rather than replacing it.
    selectFeatures(new long[] { oid }, true);
  }

  /**
   * Unselect a set of features
   */
  public void unselectFeatures(FeatureResult result) {
    unselectFeatures(toFeatureIds(result));
  }

  /**
   * Unselect a set of features
   *
   * @param ids
   * @throws IllegalStateException
   *           feature layer is not initialized
   */
  public void unselectFeatures(long[] ids) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }

    nativeUnselectFeatures(nativeHandle, ids);
  }

  /**
   * A null result throws NullPointerException. An empty result gives an empty array. Elements must
   * be Feature, or ClassCastException is thrown. Iteration order is kept.
   */
  private static long[] toFeatureIds(FeatureResult result) {
    // convert result into feature IDs
    final ArrayList<Long> ids = new ArrayList<>();
    for (Object element : result) {
      ids.add(((Feature) element).getId());
    }
    final long[] unselectionArray = new long[ids.size()];
    int i = 0;
    for (Long id : ids) {
      unselectionArray[i++] = id;
    }
    return unselectionArray;
  }

  public void unselectFeature(long oid) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    nativeUnselectFeature(nativeHandle, oid);
  }

  public void clearSelection() {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    nativeRemoveAllSelection(nativeHandle);
  }

  /**
   * Get the renderer.
   */
  public Renderer getRenderer() {
    try {
      // A renderer set through setRenderer takes precedence. Otherwise the native JSON is parsed
      // again on every call and the result is not cached. Without a native handle this returns the
      // stored field, which may be null.
      if (nativeHandle != 0 && renderer == null) {
        JsonParser parser = null;
        try {
          parser = JsonUtils.createParser(nativeGetRenderer(nativeHandle));
          if (parser != null) {
            return JsonUtils.parseRenderer(parser);
          }
        } finally {
          if (parser != null) {
            // Closed in finally so the parser is released even when parsing throws.
            parser.close();
          }
        }
      } else {
        return renderer;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return null;
  }

  /**
   * Set the renderer.
   */
  public void setRenderer(Renderer renderer) {
    try {
      // The renderer is stored even without a native handle, so getRenderer returns it instead of
      // reading native state. A null renderer passes null JSON to the native side.
      this.renderer = renderer;
      if (nativeHandle != 0) {
        String jsonString = renderer == null ? null : renderer.toJson();
        nativeSetRenderer(nativeHandle, jsonString);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns selected features as a list of Features.
   */
  public List<Feature> getSelectedFeatures() {
    List<Feature> selectedFeatures = new ArrayList<Feature>();
    // The IDs arrive sorted, so features are listed in ascending ID order. Any TableException from
    // a lookup is rethrown as RuntimeException.
    long[] selectionIDs = getSelectionIDs();
    if (selectionIDs != null) {
      for (long selectionID : selectionIDs) {
        selectedFeatures.add((getFeature(selectionID)));
      }
    }
    return selectedFeatures;
  }

  /**
   * Get a list of the IDs of the currently selected features.
   *
   * @return a list of feature IDs currently selected in this layer
   */
  public long[] getSelectionIDs() {
    // Returns null, not an empty array, when there is no native handle or the native side reports
    // no selection.
    long[] ids = null;
    if (nativeHandle != 0) {
      ids = nativeGetSelectionIDs(nativeHandle);
      if (ids != null) {
        Arrays.sort(ids);
      }
    }
    return ids;
  }

  public FeatureTable getFeatureTable() {
    return featureTable;
  }

  /**
   * Determines whether a feature is part of the current selection in the feature layer.
   *
   * @param id
   *            identifier of the feature to check for selection.
   * @return true if the feature with the provided id value is selected;
   *         otherwise false is returned.
   */
  public boolean isFeatureSelected(long id) {
    if (nativeHandle != 0) {
      return nativeIsFeatureSelected(nativeHandle, id);
    }
    return false;
  }

  public Future<FeatureResult> selectFeatures(QueryParameters queryParams, final SelectionMode selectionMode, final CallbackListener<FeatureResult> callback) {
    return featureTable.queryFeatures(queryParams, new CallbackListener<FeatureResult>() {
      @Override
      public void onError(Throwable e) {
        callback.onError(e);
      }

      @Override
      public void onCallback(FeatureResult result) {
        // A null result leaves the selection unchanged but is still passed to the callback.
        if (result != null) {
          switch (selectionMode) {
            case ADD:
              addToSelection(result);
              break;
            case SUBTRACT:
              unselectFeatures(result);
              break;
            case NEW:
              // NEW clears the old selection before adding, so only the query result stays
              // selected.
              clearSelection();
              addToSelection(result);
              break;
            default:
          }
        }
        callback.onCallback(result);
      }
    });
  }

  private void addToSelection(FeatureResult result) {
    selectFeatures(toFeatureIds(result), true);
  }
  
  
  public int getSelectionColor() {
	  if (nativeHandle != 0) 
	  {
	    // The native colour is in ABGR order and is converted back to an Android colour int.
	    // Without a handle this returns 0.
	    return GraphicsUtil.abgrToColor(nativeGetSelectionColor(nativeHandle));
	  }
	  else
	    return 0;
  }

  public void setSelectionColorWidth(int width) {
    // Delegates to the layer's highlight width; no native handle is required.
    super.setRenderResolution(width);
  }

  public void setSelectionColor(int highlightColor) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    // Converted to the native ABGR order, the reverse of getSelectionColor.
    nativeSetSelectionColor(nativeHandle, GraphicsUtil.colorToAbgr(highlightColor));
  }

  @Override
  public void recycle() {
    // A pending fetch is cancelled before the layer is released.
    if (fetchFuture != null) {
      fetchFuture.cancel(true);
    }
    super.recycle();
  }

  /**
   * A feature can be edited unless the table is not a geodatabase table, has no popup info or
   * capabilities, its capabilities lack editing or updating, or the edit violates ownership-based
   * access control.
   */
  @Override
  public boolean isPopupEditable(Feature feature) {
    if (!(featureTable instanceof GeodatabaseFeatureTable)) {
      return false;
    }

    GeodatabaseFeatureTable geodatabaseTable = (GeodatabaseFeatureTable) featureTable;

    // #1 check capabilities
    String capabilities = geodatabaseTable.getCapabilities();
    if (getPopupInfo(0) == null || capabilities == null) {
      return false;
    }

    // capabilities can differentiate between editing/non-editing
    boolean isEditable = true;
    if (!capabilities.contains("Editing")) {
      isEditable = false;
    } else {
      // capabilities can hint at which of its 3 components (creating/updating/deleting) is enabled
      if (capabilities.contains("Update") || (!capabilities.contains("Create") && !capabilities.contains("Delete"))) {

        // #2 check ownership-based access control
        if (feature != null && geodatabaseTable.getOwnershipBasedAccessControlForFeatures() != null) {
          // Without credentials the user name is null, so only a feature with an empty creator
          // value passes the ownership check.
          String userName = this.credentials == null ? null : this.credentials.getUserName();
          String creator = null;

          // others may not update, so only the creator can
          if (!geodatabaseTable.getOwnershipBasedAccessControlForFeatures().isAllowOthersToUpdate()) {
            // validate the user
            creator = (String) feature.getAttributeValue(geodatabaseTable.getEditFieldsInfo().getCreatorField());
            isEditable = isOwnedBy(userName, creator);
          }
        }

      } else {
        isEditable = false;
      }
    }
    return isEditable;
  }

  /**
   * A feature can be deleted unless the table is not a geodatabase table, has no popup info or
   * capabilities, its capabilities lack editing or deleting, or the deletion violates ownership-based
   * access control.
   */
  @Override
  public boolean isPopupDeletable(Feature feature) {
    if (!(featureTable instanceof GeodatabaseFeatureTable)) {
      return false;
    }
    GeodatabaseFeatureTable table = (GeodatabaseFeatureTable) featureTable;
    String capabilities = table.getCapabilities();
    if (getPopupInfo(0) == null || capabilities == null) {
      return false;
    }

    boolean isDeletable = true;
    if (!capabilities.contains("Editing")) {
      isDeletable = false;
    } else {
      // Mirrors isPopupEditable: "Editing" alone, or any list naming "Delete", passes;
      // "Editing,Create,Update" does not.
      if (capabilities.contains("Delete") || (!capabilities.contains("Create") && !capabilities.contains("Update"))) {
        // check ownership-based access control
        if (feature != null && table.getOwnershipBasedAccessControlForFeatures() != null) {
          String userName = this.credentials == null ? null : this.credentials.getUserName();
          String creator = null;

          if (!table.getOwnershipBasedAccessControlForFeatures().isAllowOthersToDelete()) {
            // validate the user
            creator = (String) feature.getAttributeValue(table.getEditFieldsInfo().getCreatorField());
            isDeletable = isOwnedBy(userName, creator);
          }
        }
      } else {
        isDeletable = false;
      }
    }
    return isDeletable;
  }

  /**
   * Owned when the creator value is empty or equals the user name ignoring case. A null creator is
   * never owned, and a null user name matches only an empty creator.
   */
  private boolean isOwnedBy(String userName, String creator) {
    boolean owned = false;
    boolean creatorIsEmpty = (creator == null ? false : creator.length() == 0);
    if (creator != null && (creatorIsEmpty || (creator == null ? false : creator.equalsIgnoreCase(userName)))) {
      owned = true;
    }
    return owned;
  }

  /**
   * Allows a feature to be moved if the table is a geodatabase table that allows geometry updates.
   */
  @Override
  public boolean isPopupAllowGeometryUpdate(Feature feature) {
    // Only geodatabase tables can allow geometry updates; the feature argument is not used.
    if (!(featureTable instanceof GeodatabaseFeatureTable)) {
      return false;
    }
    GeodatabaseFeatureTable table = (GeodatabaseFeatureTable) featureTable;
    return table.isAllowGeometryUpdates();
  }

  protected void fetchFeatures(long[] oids, double[] extentArray, double resolution) {
    if (featureTable instanceof GeodatabaseFeatureServiceTable) {
      GeodatabaseFeatureServiceTable serviceTable = (GeodatabaseFeatureServiceTable) featureTable;
      // At most one fetch is outstanding; a new request cancels the previous one. Tables that are
      // not service-backed ignore the call.
      if (fetchFuture != null) {
        fetchFuture.cancel(true);
      }
      fetchFuture = serviceTable.fetchFeatures(oids, extentArray, resolution);
    }
  }

  native long nativeCreateLayer();

  native boolean nativeInitialize(long handle, String path, int token);

  native long[] nativeGetFeaturesAt(final long nativeHandle, long id, double x, double y, int tolerance, int limit);

  native void nativeEnableLabels(final long nativeHandle, boolean enable);

  native boolean nativeSetSelectionIDs(final long nativeHandle, long[] ids, boolean selection);

  native long[] nativeGetSelectionIDs(final long nativeHandle);

  native boolean nativeRemoveAllSelection(final long nativeHandle);

  native void nativeSetFeaturesVisible(final long nativeHandle, long[] ids, boolean show);

  native boolean nativeUnselectFeature(final long nativeHandle, long id);

  native boolean nativeUnselectFeatures(final long nativeHandle, long[] ids);

  native int nativeGetGeometryType(final long nativeHandle);

  native boolean nativeInitializeFromGDB(long nativeHandle, long gdbPtr, int token);

  native boolean nativeIsFeatureSelected(long nativeHandle, long id);

  native int nativeGetSelectionColor(final long nativeHandle);

  native void nativeSetSelectionColor(final long nativeHandle, int color);

  native boolean nativeSetRenderer(long nativeHandle, String json);

  native byte[] nativeGetRenderer(long nativeHandle);

  native void nativeEnableCallback(long nativeHandle, boolean enable);
}
