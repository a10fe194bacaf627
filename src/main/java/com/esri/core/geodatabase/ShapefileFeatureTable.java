package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.features.FeatureResultParser;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.ArcGISRuntimeInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * A read-only feature table backed by a shapefile.
 */
public final class ShapefileFeatureTable extends FeatureTable {
  static {
    // Runs once when the class loads, before any constructor or native method below can be used.
    ArcGISRuntimeInfo.getLoader().initialize();
  }

  /**
   * Shared by every edit method and by FeatureIterator.remove(). These throw the unchecked
   * UnsupportedOperationException, not TableException.
   */
  private static final String UNSUPPORTED_EDIT_MESSAGE =
      "Shapefile editing is not supported";

  private final Geodatabase geodatabase;

  private List<Field> fields;
  private SpatialReference spatialReference;

  /**
   * Creates a new ShapefileFeatureTable from the given shapefile path.
   *
   * @param pathToShapefile
   *             path to the shapefile
   */
  public ShapefileFeatureTable(String pathToShapefile) throws FileNotFoundException {

    if (pathToShapefile == null) {
      throw new NullPointerException("Path cannot be null.");
    }

    this.geodatabase = Geodatabase.openShapefile(pathToShapefile);
    // The spatial reference is read once, here. getSpatialReference() never asks the native side
    // again.
    this.spatialReference = SpatialReference
        .create(nativeGetSpatialReference(getHandle()));
  }

  /**
   * Editing is not supported; always throws UnsupportedOperationException.
   */
  @Override
  public long addFeature(Feature feature) throws TableException {
    throw new UnsupportedOperationException(UNSUPPORTED_EDIT_MESSAGE);
  }

  /**
   * Editing is not supported; always throws UnsupportedOperationException.
   */
  @Override
  public long[] addFeatures(List<Feature> Feature) throws TableException {
    throw new UnsupportedOperationException(UNSUPPORTED_EDIT_MESSAGE);
  }

  /**
   * Editing is not supported; always throws UnsupportedOperationException.
   */
  @Override
  public void deleteFeature(long featureId) throws TableException {
    throw new UnsupportedOperationException(UNSUPPORTED_EDIT_MESSAGE);
  }

  /**
   * Editing is not supported; always throws UnsupportedOperationException.
   */
  @Override
  public void deleteFeatures(long[] featureId) throws TableException {
    throw new UnsupportedOperationException(UNSUPPORTED_EDIT_MESSAGE);
  }

  /**
   * Reads the feature with the given id.
   *
   * @param id
   *            the feature id
   */
  @Override
  public Feature getFeature(long id) throws TableException {
    return getFeature(id, null);
  }

  /**
   * Reads the feature with the given id, projecting its geometry to the
   * given spatial reference if one is passed. Returns null if the feature
   * has neither attributes nor geometry.
   *
   * @param id
   *            the feature id
   * @param outSR
   *            the output spatial reference
   */
  public Feature getFeature(long id, SpatialReference outSR) throws TableException {
    // Without an open geodatabase there is nothing to read, so this returns null instead of
    // calling native code with a 0 handle.
    if (this.getHandle() == 0) {
      return null;
    }

    byte[] shape = nativeGetGeometry(this.getHandle(), id);

    Geometry geom = null;
    if (shape != null) {
      geom = GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
      if (outSR != null) {
        // Geometry is projected from the table's spatial reference to outSR. With no outSR it is
        // returned in the table's own reference.
        geom = GeometryEngine.project(geom, getSpatialReference(), outSR);
      }
    }

    Map<String, Object> map = JsonUtils
        .fromJson(nativeGetAttributes(this.getHandle(), id));

    // Returns null only when both the attribute map and the geometry are missing. Either one alone
    // still yields a feature.
    if (map.isEmpty() && geom == null)
      return null;

    return new ShapefileFeature(id, map, geom, this);
  }

  /**
   * Get the result of all the features according to the given id array
   *
   * @param ids
   *            The ids of the features.
   */
  @Override
  public FeatureResult getFeatures(long[] ids) {
    if (getHandle() == 0) {
      return null;
    }

    return new ShapefileFeatureResult(this, ids,
            /* spatialReference */ null,
            getDisplayFieldName(),
            getObjectIdField(), getFields());
  }

  /**
   * Get the number of features from the table, or -1 if the table is not open.
   */
  @Override
  public long getNumberOfFeatures() {
    // -1 separates "not open" from an open table with zero rows.
    return getHandle() == 0 ? -1 : nativeGetRowCount(this.getHandle());
  }

  /**
   * Get the Fields info of the table according to the input field name
   *
   * @param fieldName
   *            The input Field name
   */
  @Override
  public Field getField(String fieldName) {
    if (getHandle() == 0) {
      return null;
    }

    for (Field field : getFields()) {
      // Names match case-insensitively. A null fieldName matches nothing and yields null.
      if (field.getName().equalsIgnoreCase(fieldName))
        return field;
    }
    return null;
  }

  /**
   * Get the Fields info of the table
   */
  @Override
  public List<Field> getFields() {
    if (getHandle() == 0) {
      // An empty list rather than null, so callers such as getField can loop without a check.
      return Collections.emptyList();
    }
    // Fields are read from the native side once and then cached. If the native call returns null,
    // nothing is cached and the next call tries again.
    if (fields != null) {
      return fields;
    }

    try {
      String strFields = nativeGetFields(getHandle());
      if (strFields != null) {
        fields = Field.fromJson(strFields);
      }

    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }

    return fields != null ? fields : Collections.<Field>emptyList();
  }

  /**
   * Get Table name, the first layer name of the underlying geodatabase.
   */
  @Override
  public String getTableName() {
    // Null, like the other readers, when no shapefile is open.
    return getHandle() == 0 ? null : geodatabase.getLayerNames().get(0);
  }

  /**
   * Get Copyright of the table. Always null.
   */
  @Override
  public String getCopyright() {
    return null;
  }

  @Override
  public boolean hasGeometry() {
    return true;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  /**
   * Query the features from the table with the specific query parameters.
   *
   * @param query
   *            The query parameters
   * @param callback
   *            Notified with the result or the error; may be null.
   */
  @Override
  public Future<FeatureResult> queryFeatures(final QueryParameters query,
                                             final CallbackListener<FeatureResult> callback) {

    return ThreadPools.executor.submit(new Callable<FeatureResult>() {
      public FeatureResult executeQuery() {
        // A query with any out-statistics returns aggregate rows instead of features. Both
        // branches run on the executor thread, so the callback is invoked there too.
        if (query.getOutStatistics() != null
              && query.getOutStatistics().length > 0) {
          return queryStatistics(query, callback);
        }
        else {
          return queryIdsResult(query, callback);
        }
      }

      @Override
      public FeatureResult call() throws Exception {
        return executeQuery();
      }
    });
  }

  /**
   * Query Id Result with the specific query parameters.
   *
   * @param query
   *            The query parameters
   * @param callback
   *            Notified with the result or the error; may be null.
   */
  @Override
  public Future<long[]> queryIds(final QueryParameters query,
                                 final CallbackListener<long[]> callback) {

    return ThreadPools.executor.submit(new Callable<long[]>() {
      public long[] executeIdQuery() {
        long[] rlt = null;
        try {
          rlt = LocalGDBUtil.nativeQueryIdsTableIdx(
                  getHandle(), 0, query.toJSON());

        } catch (Exception e) {
          // With a callback, an error is reported by onError and then by onCallback(null) from the
          // finally block. Without one, the RuntimeException reaches the caller through
          // Future.get().
          if (callback != null) {
            callback.onError(e);
          }
          else {
            throw new RuntimeException(e);
          }

        } finally {
          if (callback != null) {
            callback.onCallback(rlt);
          }
        }

        return rlt;
      }

      @Override
      public long[] call() throws Exception {
        return executeIdQuery();
      }
    });
  }

  /**
   * Editing is not supported; always throws UnsupportedOperationException.
   */
  @Override
  public void updateFeature(long featureId, Feature feature)
          throws TableException {
    throw new UnsupportedOperationException(UNSUPPORTED_EDIT_MESSAGE);
  }

  /**
   * Editing is not supported; always throws UnsupportedOperationException.
   */
  @Override
  public void updateFeatures(long[] featureIds, List<Feature> feature)
          throws TableException {
    throw new UnsupportedOperationException(UNSUPPORTED_EDIT_MESSAGE);
  }

  /**
   * Get Extent of the table.
   */
  @Override
  public Envelope getExtent() {
    if (getHandle() == 0) {
      return null;
    }

    double[] ext = nativeGetExtent(this.getHandle());
    // Exactly four values are turned into an Envelope. Any other length, or null, gives null
    // rather than a partial envelope.
    if (ext != null && ext.length == 4) {
      return new Envelope(ext[0], ext[1], ext[2], ext[3]);
    }
    return null;
  }

  /**
   * Get the spatial reference of the table.
   */
  @Override
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * Releases the underlying geodatabase.
   */
  public void dispose() {
    if (geodatabase != null) {
      geodatabase.dispose();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Releases the native geodatabase if dispose() was never called explicitly.
    dispose();
  }

  /**
   * Get the geometry type of the table
   */
  public Geometry.Type getGeometryType() {
    return getHandle() == 0 ? Geometry.Type.UNKNOWN
            : JsonUtils.geometryTypeFromString(nativeGetGeometryType(getHandle()));
  }

  /**
   * Get the name of Object IDField in the table.
   */
  public String getObjectIdField() {
    return getHandle() == 0 ? null : nativeGetRowIdFieldName(getHandle());
  }

  // Always null.
  private String getDisplayFieldName() {
    return null;
  }

  @SuppressWarnings("unused")
  private String featuresToJson(Feature[] features, boolean hasIds,
                                boolean hasFeatureWrapper) throws Exception {

    StringBuilder builder = new StringBuilder();

    if (hasFeatureWrapper)
      builder.append("{ \"features\": ");

    builder.append('[');
    // bFirst is cleared only once something has actually been appended. Null features and null
    // JSON therefore never produce a stray comma. For example, [null, a, b with null JSON, c]
    // gives "[a,c]".
    boolean bFirst = true;
    for (Feature feature : features) {
      if (feature == null)
        continue;
      if (bFirst) {
        String strJText = ShapefileFeatureTable.featureToJson(feature,
                getSpatialReference(), hasIds);
        if (strJText != null) {
          builder.append(strJText);
          bFirst = false;
        }
      }
      else {
        String strJText = ShapefileFeatureTable.featureToJson(feature,
                getSpatialReference(), hasIds);
        if (strJText != null) {
          builder.append(',');
          builder.append(strJText);
        }
      }
    }
    builder.append(']');

    if (hasFeatureWrapper)
      builder.append("}");

    return builder.toString();
  }

  private static String featureToJson(Feature feature,
                                      SpatialReference spatialReference, boolean readGeom) throws Exception {

    StringWriter outBuff = new StringWriter();

    JsonFactory jsonFactory = new MappingJsonFactory();
    JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(outBuff);

    jsonGenerator.writeStartObject();

    // the attributes that are set for this feature
    if (!feature.getAttributes().isEmpty()) {
      Map<String, Object> att = feature.getAttributes();
      jsonGenerator.writeFieldName("attributes");
      // writeRawValue inserts the already serialised JSON as is, without re-quoting. Attributes
      // are omitted entirely when the map is empty.
      jsonGenerator.writeRawValue(JsonUtils.mapToJson(att));
    }

    // the geometry, if any, associated with this feature
    if ((feature.getGeometry() != null) && readGeom) {
      jsonGenerator.writeFieldName("geometry");
      jsonGenerator.writeRawValue(GeometryEngine.geometryToJson(
              spatialReference, feature.getGeometry()));
    }

    jsonGenerator.writeEndObject();
    // close() flushes the generator into the StringWriter. Reading the buffer before it may return
    // incomplete JSON.
    jsonGenerator.close();

    return outBuff.getBuffer().toString();
  }

  native long[] nativeAddFeature(long taskHandle, String strJSON);

  native void nativeDeleteRows(long taskHandle, long[] rowIds);

  native String nativeGetAttributes(long taskHandle, long rid);

  native byte[] nativeGetGeometry(long taskHandle, long rid);

  native long nativeGetRowCount(long taskHandle);

  native String nativeGetFields(long taskHandle);

  native void nativeUpdateAttributes(long taskHandle, long rid, String jFeature);

  native void nativeUpdateGeometry(long taskHandle, long rid, byte[] geometry);

  native double[] nativeGetExtent(long taskHandle);

  native String nativeGetGeometryType(long taskHandle);

  native String nativeGetRowIdFieldName(long taskHandle);

  native long[] nativeCheckIDs(long taskHandle, long[] rowIds);

  native int nativeGetSpatialReference(long taskHandle);

  public long getHandle() {
    // 0 is the "not open" value that every reader checks before it calls a native method.
    return geodatabase != null ? geodatabase.getHandle() : 0;
  }

  class ShapefileFeatureResult extends FeatureResult {

    long[] ids = null;
    SpatialReference spatialReference = null;
    ShapefileFeatureTable table = null;

    ShapefileFeatureResult(ShapefileFeatureTable table,
                           long[] rowids,
                           SpatialReference spatialReference,
                           String displayFieldName,
                           String objectIdFieldName,
                           List<Field> fields) {

      // A null id array becomes empty because the FeatureIterator constructor rejects null.
      // featureCount() is then 0 and iterating ends at once.
      this.ids = rowids != null ? rowids : new long[0];
      this.spatialReference = spatialReference;
      this.table = table;
      this.setDisplayFieldName(displayFieldName);
      this.setObjectIdFieldName(objectIdFieldName);
      this.setFields(fields);
    }

    @Override
    public Iterator<Object> iterator() {
      return new FeatureIterator(this.table, this.ids, this.spatialReference);
    }

    @Override
    public long featureCount() {
      return nativeCheckIDs(getHandle(), this.ids).length;
    }
  }

  class FeatureIterator implements Iterator<Object> {

    private long[] objectIds;
    AtomicInteger position = new AtomicInteger(0);
    ShapefileFeatureTable table;
    SpatialReference spatialReference;


    public FeatureIterator(ShapefileFeatureTable table,
                           long[] rowids, SpatialReference spatialReference) {

      if (table == null)
        throw new RuntimeException("table cannot be null");

      if (rowids == null)
        throw new RuntimeException("oids cannot be null");

      // The iterator walks the ids returned by nativeCheckIDs, not the ids passed in, so size()
      // and hasNext() follow that checked array.
      this.objectIds = nativeCheckIDs(getHandle(), rowids);
      this.table = table;
      this.spatialReference = spatialReference;
    }

    public int size() {
      return this.objectIds.length;
    }

    @Override
    public boolean hasNext() {
      return position.get() < size();
    }

    @Override
    public Object next() {
      return nextFeature();
    }

    public Feature nextFeature() {

      try {
        // The position advances only after getFeature returns, so a TableException leaves it on
        // the same id. getFeature can return null for an id with neither attributes nor geometry,
        // so next() may yield null while hasNext() was true.
        Feature retFeature = this.table.getFeature(this.objectIds[position.get()], this.spatialReference);
        position.incrementAndGet();

        return retFeature;
      }
      catch (TableException e) {
        throw new RuntimeException(e);
      }
      catch (ArrayIndexOutOfBoundsException ex) {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException(UNSUPPORTED_EDIT_MESSAGE);
    }
  }

  private FeatureResult queryStatistics(final QueryParameters query, final CallbackListener<FeatureResult> callback) {
    FeatureResult rlt = null;
    try {
      rlt = FeatureResultParser.parseFeatureResult(LocalGDBUtil.nativeQueryAggregateTableIdx(getHandle(), 0, query.toJSON()));
    }
    catch (Exception e) {
      // Same error contract as queryIds: onError followed by onCallback(null), or a
      // RuntimeException through the Future when no callback is given.
      if (callback != null) {
        callback.onError(e);
      }
      else {
        throw new RuntimeException(e);
      }
    }
    finally {
      if (callback != null) {
        callback.onCallback(rlt);
      }
    }
    return rlt;
  }

  private FeatureResult queryIdsResult(QueryParameters query, CallbackListener<FeatureResult> callback) {
    FeatureResult queryResult = null;
    try {
    long[] rowIds = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), 0, query.toJSON());

    // The query's out spatial reference is stored so the iterator projects each feature on read.
    // This result carries no field list and an empty display name, unlike getFeatures.
    queryResult = new ShapefileFeatureResult(this, rowIds, query.getOutSpatialReference(),
            /*displayFieldname*/ "",
            getObjectIdField(),
            null);

    } catch (Exception e) {
      // Same error contract as queryStatistics: onError then onCallback(null), or a
      // RuntimeException through the Future.
      if (callback != null) {
        callback.onError(e);
      } else {
        throw new RuntimeException(e);
      }

    } finally {
      if (callback != null) {
        callback.onCallback(queryResult);
      }
    }
    return queryResult;
  }
}
