/*
 * Mirrors one layer of a remote feature service into a local temporary geodatabase and keeps the
 * two in step. Initialization fetches the layer's JSON description once, builds the geodatabase in
 * a temp file, and reads the schema, edit fields, relationships and extent back from it. Later
 * calls stream features, attachment infos and attachment bytes from the service into temp files,
 * which native code imports under a shared lock. Local edits are pushed back in three steps: start
 * a native upload token, send adds, updates and deletes on the edit executor, then acknowledge the
 * succeeded and failed ids with that token, both after the task ends and when the executor rejects
 * it.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsInput;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentInput;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.DownloadAttachmentTask;
import com.esri.core.internal.tasks.ags.DynamicLayerJsonTask;
import com.esri.core.internal.tasks.ags.DynamicLayerParams;
import com.esri.core.internal.tasks.ags.StreamQueryTask;
import com.esri.core.internal.tasks.ags.UpdateAttachmentInput;
import com.esri.core.internal.tasks.ags.UpdateAttachmentTask;
import com.esri.core.internal.tasks.ags.query.LayerQueryInput;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Table backed by one service layer whose status moves from UNINITIALIZED to INITIALIZED or
 * ERRORED; the spatial reference can only be changed before that move, because initialization
 * bakes it into the geodatabase and the extent.
 */
public class GeodatabaseFeatureServiceTable extends GeodatabaseFeatureTable {
  private static final String EXTENT_INVALID_MESSAGE = "The extent parameter is invalid.";
  private static final String UNSUPPORTED_OPERATION_MESSAGE =
      "Operation not currently supported for a GeodatabaseFeatureServiceTable";
  private static final String SPATIAL_REFERENCE_LOCKED_MESSAGE = "The spatial reference cannot be changed once the " +
      "table has been initialized or errored. Make sure you set the spatial reference before initializing the table.";
  private static final String QUERY_MODE_LOCKED_MESSAGE = "The query mode cannot be changed once the " +
      "table has been initialized or errored. Make sure you set the query mode before initializing the table.";

  /**
   * Flipped by the first loadService call, so the service is fetched and the geodatabase built at
   * most once; a second initialize, even after an error, only reports the current status.
   */
  private AtomicBoolean initStarted = new AtomicBoolean(false);
  private String baseUrl;
  /**
   * Sent as the return-advanced-symbols option of the layer description request.
   */
  private boolean queryFlag = false;
  /**
   * Passed to each service task and to the geodatabase; the two-argument constructor leaves it
   * null.
   */
  protected UserCredentials credentials = null;
  /**
   * Extra where clause placed in front of the object id filter in fetchFeatures; null or empty
   * adds nothing.
   */
  private String definitionExpression = null;

  /**
   * Scale applied to the width and height of each requested extent about its center; values at or
   * below 1.0 leave the extent as is, while 2.0 turns a 10 by 4 box into 20 by 8 with the same
   * center.
   */
  private double bufferFactor = 1.0;
  /**
   * Requested spatial reference, settable only while uninitialized; used to build the geodatabase,
   * to project the service extent, and as the input and output reference of feature queries.
   */
  private SpatialReference spatialReference;

  /**
   * Service extent, set during initialization and projected to spatialReference when one is set;
   * stays null before then or when the service gives no extent geometry.
   */
  private Envelope extent;

  /**
   * Last extent passed to fetchFeatures, kept so refreshFeatures can query the same area again;
   * the object also serves as its own lock.
   */
  private final Envelope requestedExtent = new Envelope();

  /**
   * Serializes the native imports from temp files, so feature, attachment-info and attachment-byte
   * imports never run at the same time for this table.
   */
  private final Object fileLock = new Object();

  public static enum Status {
    UNINITIALIZED,
    INITIALIZED,
    ERRORED
  }

  /**
   * Set to INITIALIZED at the end of loadService or to ERRORED by recordError; getSpatialReference
   * uses it to choose between the base table's value and the requested one.
   */
  private Status status = Status.UNINITIALIZED;
  private String initializationError = null;

  // Keys of the attachment attribute maps
  private static final String ATTACHMENT_ID_KEY = "ATTACHMENTID";
  private static final String REL_OBJECT_ID_KEY = "REL_OBJECTID";
  private static final String CONTENT_TYPE_KEY = "CONTENT_TYPE";
  private static final String ATT_NAME_KEY = "ATT_NAME";
  private static final String REL_GLOBAL_ID_KEY = "REL_GLOBALID";

  /**
   * Only stores the address and layer; nothing is fetched until initialize runs. getServiceUrl
   * joins the two with a slash.
   */
  public GeodatabaseFeatureServiceTable(String baseUrl, int layerId) {
    this.baseUrl = baseUrl;
    this.layerId = layerId;
    this.credentials = null;
  }

  public GeodatabaseFeatureServiceTable(String baseUrl, UserCredentials credentials, int layerId) {
    this(baseUrl, layerId);
    this.credentials = credentials;
  }

  @Override
  public Envelope getExtent() {
    // Null until initialization has read an extent from the service.
    return extent;
  }

  @Override
  public SpatialReference getSpatialReference() {
    // Once initialized, the reference comes from the base table; before that, or after an error,
    // the value given to setSpatialReference is returned.
    if (status == Status.INITIALIZED) {
      return super.getSpatialReference();
    }
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference sr) {
    // Throws once status has left UNINITIALIZED, since the geodatabase and extent were already
    // built with the earlier value.
    if (status != Status.UNINITIALIZED) {
      throw new IllegalStateException(SPATIAL_REFERENCE_LOCKED_MESSAGE);
    }
    spatialReference = sr;
  }

  public Status getStatus() {
    return status;
  }

  public String getInitializationError() {
    return initializationError;
  }

  /**
   * Builds a readable error from the message, class name and top stack frame, for example "timeout
   * (java.io.IOException : A.b(A.java:10))"; when the message is null only the class and frame are
   * kept. The table is then marked ERRORED.
   */
  private void recordError(Exception e) {
    if (e.getMessage() != null)
      initializationError = e.getMessage() + " (" + e.getClass().getName() + " : " + e.getStackTrace()[0].toString() + ")";
    else
      initializationError = e.getClass().getName() + " : " + e.getStackTrace()[0].toString();

    status = Status.ERRORED;
  }

  /**
   * Runs loadService on the general executor. On failure onError is called first; onCallback then
   * always receives the final status, which may be ERRORED, and the future yields that same
   * status.
   */
  public Future<Status> initialize(final CallbackListener<Status> callback) {
    return ThreadPools.generalExecutor.submit(new Callable<Status>() {
      @Override
      public Status call() throws Exception {
          try {
              loadService();
          } catch (Exception ex) {
              recordError(ex);
              if (callback != null) callback.onError(ex);
          } catch (java.lang.Error err) {
              // Errors such as linkage failures are wrapped and recorded like exceptions, so the
              // table still ends ERRORED and the callback still gets a status.
              Exception ex = new Exception( err );
              ex.fillInStackTrace();
              recordError(ex);
              if (callback != null) callback.onError(ex);
          }
          // Reached after both success and failure; if another call already started loading, this
          // reports the current status without loading again.
          if( callback != null ) callback.onCallback( status );
          return status;
      }
    });
  }

  /**
   * Blocking variant that returns the status directly; unlike the asynchronous one it catches only
   * Exception, so an Error reaches the caller and the status is not updated.
   */
  public Status initialize() {
      try {
          loadService();
      }catch( Exception e ){
          recordError( e );
      }
      return status;
  }
  
  /**
   * Does the whole initialization in order: fetch the layer description, create the geodatabase
   * from it, read the schema back, parse service info and relationships, then take the extent. Any
   * exception leaves status unchanged here and is recorded by the caller.
   */
  private void loadService() throws Exception {
    // Only the first caller gets past this check; later callers return at once while the first may
    // still be loading.
    if (initStarted.compareAndSet(false, true)) {
      DynamicLayerParams dynamicLayerTaskParams = new DynamicLayerParams();
      dynamicLayerTaskParams.setReturnAdvancedSymbols(queryFlag);

      DynamicLayerJsonTask dynamicLayerTask = new DynamicLayerJsonTask(
          dynamicLayerTaskParams,
          getServiceUrl(),
          credentials,
          null);

      String geodatabaseJson = dynamicLayerTask.fetchJson();
      // Each load uses a fresh temp file as the geodatabase's storage, handed over together with
      // the fetched JSON.
      File tmpDb = File.createTempFile("FeatureServiceTable", ".geodatabase");
      geodatabase = new Geodatabase(
          geodatabaseJson,
          baseUrl,
          tmpDb.getAbsolutePath(),
          spatialReference,
          credentials);

      // The schema is read back from the native geodatabase rather than the fetched JSON, so it
      // reflects what was actually built.
      String layerDefinitionJson = nativeGetSchema(getHandle(), layerId);

      JsonFactory jsonFactory = new JsonFactory();
      JsonParser layerDefinitionParser = jsonFactory.createJsonParser(layerDefinitionJson);
      layerServiceInfo = LayerServiceInfo.fromJson(layerDefinitionParser);
      layerDefinitionParser.close();

      editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

      // A second parser is needed because the first one has already consumed the JSON;
      // relationships are parsed from the same text.
      layerDefinitionParser = jsonFactory.createJsonParser(layerDefinitionJson);
      relationships = Relationship.listFromJson(layerDefinitionParser, geodatabase);
      layerDefinitionParser.close();

      // The extent used is the one defined in the service.
      if ((layerServiceInfo != null)) {
        MapGeometry tmpMG = layerServiceInfo.getExtent();
        if (tmpMG != null && tmpMG.getGeometry() != null) {
          extent = new Envelope();
          tmpMG.getGeometry().queryEnvelope(extent);
          // The service extent is in the service's own reference; it is projected only when a
          // different target was requested, otherwise the raw envelope is kept.
          if (spatialReference != null) {
            extent = (Envelope) GeometryEngine.project(
                extent,
                tmpMG.getSpatialReference(),
                spatialReference);
          }
        }
      }

      // Set last, so getSpatialReference switches to the base table only after schema,
      // relationships and extent are all populated.
      status = Status.INITIALIZED;
    }
  }

  /**
   * Builds a where clause that leaves out ids already held locally; with ids {3,7,9} and an object
   * id field OBJECTID it gives "OBJECTID NOT IN (3,7,9)". Null or empty input returns null, so no
   * filter is added.
   */
  String buildObjectIdFilter(long[] loadedIds) {
    if( loadedIds == null || loadedIds.length == 0 ) {
      return null;
    }

    StringBuilder filter = new StringBuilder();
    filter.append(getObjectIdField());
    filter.append(" NOT IN (");
    // At most the first 2000 ids are written; with 2500 ids only the first 2000 appear in the
    // clause.
    int firstIdLimit = (loadedIds.length < 2000) ? loadedIds.length : 2000;
    // All but the last id get a trailing comma and the last is appended on its own, so the list
    // never ends with a comma.
    for (int i = 0; i < firstIdLimit - 1; i++) {
      filter.append(loadedIds[i] + ",");
    }
    filter.append(loadedIds[firstIdLimit - 1]);
    filter.append(")");

    return filter.toString();
  }

  /**
   * Queries the service for features that intersect an optional extent (xmin, ymin, xmax, ymax)
   * and are not among existingIds, then imports the streamed result into the local table on the
   * edit executor. A null extent queries without geometry. Returns null when the executor refuses
   * the task.
   */
  public Future<Void> fetchFeatures(
      final long[] existingIds,
      final double[] requestedExtent,
      final double resolution) {
    // Validated on the caller's thread, so a bad extent fails at once instead of inside the
    // future.
    if ((requestedExtent != null) && (requestedExtent.length != 4)) {
      throw new IllegalArgumentException(EXTENT_INVALID_MESSAGE);
    }

    // Remembered under its lock for refreshFeatures; a null extent keeps the previous one.
    synchronized( this.requestedExtent ) {
      if (requestedExtent != null)
        this.requestedExtent.setCoords(requestedExtent[0], requestedExtent[1], requestedExtent[2], requestedExtent[3]);
    }

    try {
      return ThreadPools.editExecutor.submit(
          new Callable<Void>() {
            @Override
            public Void call() {
              try {
                LayerQueryInput input = new LayerQueryInput();
                if (requestedExtent != null) {
                  Envelope bufferedExtent = new Envelope(
                      requestedExtent[0],
                      requestedExtent[1],
                      requestedExtent[2],
                      requestedExtent[3]);
                  // Width and height are multiplied only when bufferFactor exceeds 1.0; a 100 by
                  // 50 extent with factor 1.5 becomes 150 by 75 around the same center.
                  Envelope scaledGeom = new Envelope(
                      bufferedExtent.getCenter(),
                      bufferFactor > 1.0 ? bufferedExtent.getWidth() * bufferFactor : bufferedExtent.getWidth(),
                      bufferFactor > 1.0 ? bufferedExtent.getHeight() * bufferFactor : bufferedExtent.getHeight());
                  input.setGeometry(scaledGeom);
                }
                // The same reference is used for the query geometry and the returned features, so
                // imported rows match the table's reference.
                if (spatialReference != null) {
                  input.setInSpatialReference(spatialReference);
                  input.setOutSpatialReference(spatialReference);
                }
                input.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                input.setOutFields(new String[]{"*"});
                // With a definition expression "STATUS = 1" and loaded ids {3,7}, the final clause
                // is "STATUS = 1 AND OBJECTID NOT IN (3,7)".
                String where = buildObjectIdFilter(existingIds);
                if (definitionExpression != null && !definitionExpression.isEmpty()) {
                  if (where != null && !where.isEmpty())
                    where = definitionExpression + " AND " + where;
                  else
                    where = definitionExpression;
                }
                input.setWhere(where);
                String serviceUrl = getServiceUrl();
                // A task cancelled before it reaches this point skips the request entirely.
                if( !Thread.currentThread().isInterrupted() ) {
                  StreamQueryTask stqTask = new StreamQueryTask(input, serviceUrl, credentials);
                  InputStream is = stqTask.queryStream();
                  // importFeatures closes the stream and removes its temp file whether or not the
                  // import succeeds.
                  importFeatures(is);
                }
              }catch( InterruptedException ie ){
                // Restore interrupted state...
                Thread.currentThread().interrupt();
              }
              catch( InterruptedIOException e ){
                // If underlying cause is InterruptedException, restore interrupted state...
                if( e.getCause() instanceof InterruptedException ){
                  Thread.currentThread().interrupt();
                }
              }
              catch( Exception e ) {
                // Other failures are printed and rethrown wrapped, so they surface as an
                // ExecutionException from the future's get.
                e.printStackTrace();
                throw new RuntimeException( e );
              }
              return null;
            }
          });
    }
    catch( RejectedExecutionException e ){
      // Callers must handle a null future when the edit executor no longer accepts work.
      return null;
    }
  }

  /**
   * Gathers the pending local adds, updates and deletes and sends them as one apply-edits request;
   * results are acknowledged as described in uploadFeatureEdits.
   */
  public Future<List<GeodatabaseEditError>> applyEdits(CallbackListener<List<GeodatabaseEditError>> callback) {
    return uploadFeatureEdits(
        getAddedFeatures(),
        getUpdatedFeatures(),
        getDeletedFeatures(),
        callback);
  }

  /**
   * Marks every feature id in the three lists as failed, then removes the ids that already
   * succeeded. Used when a batch stops early, so each pending edit is still reported one way or
   * the other.
   */
  private ArrayList<Long> collectFeatureIds(
      List<Long> succeededIds,
      List<Feature> addedFeatures,
      List<Feature> updatedFeatures,
      List<Feature> deletedFeatures) {
    ArrayList<Long> failedIds = new ArrayList<Long>();

    if( addedFeatures != null ){
      for( Feature f : addedFeatures ) {
        failedIds.add(f.getId());
      }
    }

    if( updatedFeatures != null ){
      for( Feature f : updatedFeatures )  {
        failedIds.add(f.getId());
      }
    }

    if( deletedFeatures != null ){
      for( Feature f : deletedFeatures )  {
        failedIds.add(f.getId());
      }
    }

    if( succeededIds != null ){
      for( Long id : succeededIds ) {
        // id is a Long, so remove matches by value rather than treating it as an index, and takes
        // out one occurrence per succeeded id.
        failedIds.remove(id);
      }
    }

    return failedIds;
  }

  /**
   * Converts the lists to arrays and reports them to native code under the upload token.
   * succeededIds and succeededObjectIds are parallel, so index i pairs a local id with its service
   * object id; the loop sizes both by succeededIds, so the two lists must be the same length.
   */
  private void acknowledgeFeatureEdits(
      long uploadToken,
      List<Long> succeededIds,
      List<Long> succeededObjectIds,
      List<Long> failedIds) {
    long[] sids = new long[succeededIds.size()];
    long[] soids = new long[succeededObjectIds.size()];
    for (int i = 0; i != succeededIds.size(); i++) {
      sids[i] = succeededIds.get(i);
      soids[i] = succeededObjectIds.get(i);
    }

    long[] fids = new long[failedIds.size()];
    for (int i = 0; i != failedIds.size(); i++) {
      fids[i] = failedIds.get(i);
    }

    nativeAcknowledgeServiceFeatureEdits(getHandle(), layerId, uploadToken, sids, soids, fids);
  }

  private Future<List<GeodatabaseEditError>> uploadFeatureEdits(
      final List<Feature> addedFeatures,
      final List<Feature> updatedFeatures,
      final List<Feature> deletedFeatures,
      final CallbackListener<List<GeodatabaseEditError>> callback) {
    // The token is taken before submitting, so the rejection path below can still acknowledge
    // against it.
    final long uploadToken = nativeStartUploadFeatures(getHandle(), layerId);

    try {
      return ThreadPools.editExecutor.submit(
          new Callable<List<GeodatabaseEditError>>() {
            @Override
            public List<GeodatabaseEditError> call() throws Exception {
              List<Long> succeededIds = new ArrayList<Long>();
              List<Long> succeededObjectIds = new ArrayList<Long>();
              List<Long> failedIds = new ArrayList<Long>();
              List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();

              try {
                ApplyEditsInput input = new ApplyEditsInput();
                input.setSpatialReference(getSpatialReference());
                input.adds = addedFeatures.toArray(new Feature[0]);
                input.updates = updatedFeatures.toArray(new Feature[0]);
                // Deletes are sent as object id attribute values, each cast to Long.
                long[] dids = new long[deletedFeatures.size()];
                int i = 0;
                for (Feature f : deletedFeatures) {
                  Long id = (Long) f.getAttributeValue(getObjectIdField());
                  dids[i++] = id;
                }
                input.deletes = dids;
                ApplyEditsTask applyEditsTask = new ApplyEditsTask(input, getServiceUrl(), credentials, null);
                // If the task was cancelled before the request, nothing is sent and every pending
                // id is reported as failed below.
                if( !Thread.currentThread().isInterrupted() ) {
                  FeatureEditResult[][] results = applyEditsTask.applyEdits();

                  String tableName = getTableName();

                  // Add results are matched to addedFeatures by position, so results[0] must be in
                  // the same order and at least as long. On success the local id is paired with
                  // the object id the service assigned.
                  int k = 0;
                  for (Feature f : addedFeatures) {
                    Long id = (Long) f.getAttributeValue(getObjectIdField());
                    if (results[0][k].isSuccess()) {
                      succeededIds.add(id);
                      succeededObjectIds.add(results[0][k].getObjectId());
                    } else {
                      failedIds.add(id);
                      GeodatabaseEditError err = new GeodatabaseEditError(
                          id,
                          null,
                          GeodatabaseEditError.EditOperation.ADD,
                          results[0][k].getError(),
                          layerId,
                          tableName);
                      errors.add(err);
                    }
                    k++;
                  }

                  // The second result array is recorded as DELETE and the third as UPDATE; for
                  // these the same object id is stored in both success lists, since local and
                  // service ids match.
                  for (FeatureEditResult r : results[1]) {
                    if (!r.isSuccess()) {
                      errors.add(new GeodatabaseEditError(
                          r.getObjectId(),
                          r.getGlobalId(),
                          GeodatabaseEditError.EditOperation.DELETE,
                          r.getError(),
                          layerId,
                          tableName));
                      failedIds.add(r.getObjectId());
                    } else {
                      succeededIds.add(r.getObjectId());
                      succeededObjectIds.add(r.getObjectId());
                    }
                  }

                  for (FeatureEditResult r : results[2]) {
                    if (!r.isSuccess()) {
                      errors.add(new GeodatabaseEditError(
                          r.getObjectId(),
                          r.getGlobalId(),
                          GeodatabaseEditError.EditOperation.UPDATE,
                          r.getError(),
                          layerId,
                          tableName));
                      failedIds.add(r.getObjectId());
                    } else {
                      succeededIds.add(r.getObjectId());
                      succeededObjectIds.add(r.getObjectId());
                    }
                  }
                }
                else {
                  // Nothing was sent, so every pending feature counts as failed.
                  failedIds = collectFeatureIds(
                      null,
                      addedFeatures,
                      updatedFeatures,
                      deletedFeatures);
                }
              }
              catch( InterruptedException ie ){
                // Successes gathered before the interrupt are kept; only the rest are marked
                // failed.
                failedIds = collectFeatureIds(
                    succeededIds,
                    addedFeatures,
                    updatedFeatures,
                    deletedFeatures);

                // Restore interrupted state...
                Thread.currentThread().interrupt();

              }
              catch( Exception e ) {
                // The callback gets onError here and onCallback in finally, so it sees both, with
                // the error list built so far.
                failedIds = collectFeatureIds(
                    succeededIds,
                    addedFeatures,
                    updatedFeatures,
                    deletedFeatures);
                if( callback != null ) {
                  callback.onError( e );
                }
              }
              finally {
                // Runs after every outcome of the task, so the upload token is always closed and
                // onCallback is called once, even when an exception was reported.
                acknowledgeFeatureEdits(uploadToken, succeededIds, succeededObjectIds, failedIds);
                if( callback != null ) {
                  callback.onCallback(errors);
                }
              }
              return errors;
            }
        });
    }
    catch( RejectedExecutionException e ){
      // The task never ran, so every pending edit is reported as failed. The callback receives
      // onError and then onCallback(null), and the caller gets a null future.
      acknowledgeFeatureEdits(uploadToken, new ArrayList<Long>(), new ArrayList<Long>(),
          collectFeatureIds(null, addedFeatures, updatedFeatures, deletedFeatures));
      if( callback != null ) {
        callback.onError( e );
        callback.onCallback(null);
      }
      return null;
    }
  }

  /**
   * Same as collectFeatureIds but for attachment maps, using their ATTACHMENTID values as the ids.
   */
  private ArrayList<Long> collectAttachmentIds(
      List<Long> succeededIds,
      List<Map<String, Object>> addedAttachments,
      List<Map<String, Object>> updatedAttachments,
      List<Map<String, Object>> deletedAttachments) {
    ArrayList<Long> failedIds = new ArrayList<Long>();

    if( addedAttachments != null ){
      for (Map<String, Object> m : addedAttachments) {
        failedIds.add((Long) m.get(ATTACHMENT_ID_KEY));
      }
    }

    if( updatedAttachments != null ){
      for (Map<String, Object> m : updatedAttachments) {
        failedIds.add((Long) m.get(ATTACHMENT_ID_KEY));
      }
    }

    if( deletedAttachments != null ){
      for (Map<String, Object> m : deletedAttachments) {
        failedIds.add((Long) m.get(ATTACHMENT_ID_KEY));
      }
    }

    if( succeededIds != null ) {
      for( Long id : succeededIds ) {
        failedIds.remove(id);
      }
    }

    return failedIds;
  }

  /**
   * Reads the pending attachment adds, updates and deletes from native state, starts an attachment
   * upload token, and on the edit executor sends the adds, then the deletes, then the updates, one
   * request per attachment. Results are acknowledged under the token as with feature edits.
   */
  public Future<List<GeodatabaseEditError>> applyAttachmentEdits(final CallbackListener<List<GeodatabaseEditError>> callback) {
    final List<Map<String, Object>> addedAttachments = getAddedAttachments();
    final List<Map<String, Object>> updatedAttachments = getUpdatedAttachments();
    final List<Map<String, Object>> deletedAttachments = getDeletedAttachments();

    // Started on the caller's thread so that a rejected submission can still be acknowledged
    // below.
    final long uploadToken = nativeStartUploadAttachments(getHandle(), layerId);

    try {
    return ThreadPools.editExecutor.submit(
        new Callable<List<GeodatabaseEditError>>() {
          @Override
          public List<GeodatabaseEditError> call() throws Exception {
            List<Long> succeededIds = new ArrayList<>();
            List<Long> succeededObjectIds = new ArrayList<>();
            List<Long> failedIds = new ArrayList<>();
            List<GeodatabaseEditError> errors = new ArrayList<>();
            try {
              if( !Thread.currentThread().isInterrupted() ) {
                List<GeodatabaseEditError> addErrors =
                    uploadAddedAttachments(addedAttachments,
                        succeededIds,
                        succeededObjectIds,
                        failedIds);
                errors.addAll(addErrors);
                List<GeodatabaseEditError> deleteErrors =
                    deleteAttachments(deletedAttachments,
                        succeededIds,
                        succeededObjectIds,
                        failedIds);
                errors.addAll(deleteErrors);
                List<GeodatabaseEditError> updateErrors =
                    updateAttachments(updatedAttachments,
                        succeededIds,
                        succeededObjectIds,
                        failedIds);
                errors.addAll(updateErrors);
                // Returning here still runs the finally block, so acknowledgement and onCallback
                // happen on the success path too.
                return errors;
              }
              else {
                // Interrupted before any request: only ids already marked as succeeded, which is
                // none at this point, are kept out of the failed list.
                failedIds = collectAttachmentIds(
                    succeededIds,
                    addedAttachments,
                    updatedAttachments,
                    deletedAttachments);
              }
            }
            catch( InterruptedIOException io ){
              failedIds = collectAttachmentIds(
                  succeededIds,
                  addedAttachments,
                  updatedAttachments,
                  deletedAttachments);
              // A socket timeout is reported to the callback as an error; other interrupted I/O
              // restores the thread's interrupt flag instead.
              if( io instanceof SocketTimeoutException ) {
                if( callback != null ) callback.onError( io );
              } else {
                // Restore interrupted state...
                Thread.currentThread().interrupt();
              }
            }
            catch( InterruptedException ie ) {
              failedIds = collectAttachmentIds(
                  succeededIds,
                  addedAttachments,
                  updatedAttachments,
                  deletedAttachments);
              // Restore interrupted state...
              Thread.currentThread().interrupt();
            }
            catch( Exception e ) {
              failedIds = collectAttachmentIds(
                  succeededIds,
                  addedAttachments,
                  updatedAttachments,
                  deletedAttachments);
              if( callback != null ) callback.onError( e );
            }
            finally{
             // Runs for every outcome of the task, so each token started above is acknowledged
             // exactly once.
             acknowledgeAttachmentEdits(uploadToken, succeededIds, succeededObjectIds, failedIds);
              if( callback != null ) callback.onCallback( errors );
            }
            return errors;
        }
      });
    }
    catch( RejectedExecutionException e ){
      // The task never ran, so every pending attachment is reported as failed and the caller gets
      // a null future.
      acknowledgeAttachmentEdits(uploadToken, new ArrayList<Long>(), new ArrayList<Long>(),
          collectAttachmentIds(null, addedAttachments, updatedAttachments, deletedAttachments));
      if( callback != null ) {
        callback.onError(e);
        callback.onCallback(null);
      }
      return null;
    }
  }

  /**
   * Same conversion as acknowledgeFeatureEdits, sent to the attachment acknowledgement; the two
   * success lists must be parallel and of equal length.
   */
  private void acknowledgeAttachmentEdits(
      long uploadToken,
      List<Long> succeededIds,
      List<Long> succeededObjectIds,
      List<Long> failedIds) {
    long[] sids = new long[succeededIds.size()];
    long[] soids = new long[succeededObjectIds.size()];
    for (int i = 0; i != succeededIds.size(); i++) {
      sids[i] = succeededIds.get(i);
      soids[i] = succeededObjectIds.get(i);
    }

    long[] fids = new long[failedIds.size()];
    for (int i = 0; i != failedIds.size(); i++) {
      fids[i] = failedIds.get(i);
    }

    nativeAcknowledgeServiceAttachmentEdits(getHandle(), layerId, uploadToken, sids, soids, fids);
  }

  /**
   * For each added attachment, reads its bytes from the local store and posts them to the service.
   * Attachments whose bytes are missing locally are skipped and land in neither list. A null
   * result counts as failed with no error entry, an unsuccessful one adds an error and a failed
   * id, and a success pairs the local attachment id with the service's id.
   */
  private List<GeodatabaseEditError> uploadAddedAttachments(
      List<Map<String, Object>> added,
      List<Long> succeededIds,
      List<Long> succeededObjectIds,
      List<Long> failedIds) throws Exception {
    List<GeodatabaseEditError> errors = new ArrayList<>();
    for (Map<String, Object> m : added) {
      Long id = (Long) m.get(ATTACHMENT_ID_KEY);
      Long objectId = (Long) m.get(REL_OBJECT_ID_KEY);
      String contentType = (String) m.get(CONTENT_TYPE_KEY);
      String name = (String) m.get(ATT_NAME_KEY);
      String globalId = (String) m.get(REL_GLOBAL_ID_KEY);
      // Local bytes are read first because the upload sends the stored content, not a file path.
      ByteArrayInputStream bais = retrieveAttachment(objectId, id);

      if (bais != null) {
        AttachmentInput input = new AttachmentInput();
        input.setAttachmentId(objectId);
        input.setInputStream(bais, contentType, name);
        AddAttachmentTask addAttachmentTask = new AddAttachmentTask(input, getServiceUrl(), credentials);
        FeatureEditResult result = addAttachmentTask.addAttachment();
        if (result == null) {
          failedIds.add(id);
          continue;
        }
        if (result != null && !result.isSuccess()) {
          GeodatabaseEditError error = new GeodatabaseEditError(
              objectId,
              globalId,
              result.getObjectId(),
              result.getGlobalId(),
              GeodatabaseEditError.EditOperation.ADD,
              result.getError(),
              layerId,
              getTableName());
          errors.add(error);
          failedIds.add(id);
        } else {
          succeededIds.add(id);
          succeededObjectIds.add(result.getObjectId());
        }
      }
    }
    return errors;
  }

  /**
   * Works like uploadAddedAttachments but replaces an existing attachment, passing both the
   * feature object id and the attachment id; attachments without local bytes are skipped the same
   * way.
   */
  private List<GeodatabaseEditError> updateAttachments(
      List<Map<String, Object>> updates,
      List<Long> succeededIds,
      List<Long> succeededObjectIds,
      List<Long> failedIds) throws Exception {
    List<GeodatabaseEditError> errors = new ArrayList<>();
    for (Map<String, Object> m : updates) {
      Long id = (Long) m.get(ATTACHMENT_ID_KEY);
      Long objectId = (Long) m.get(REL_OBJECT_ID_KEY);
      String contentType = (String) m.get(CONTENT_TYPE_KEY);
      String name = (String) m.get(ATT_NAME_KEY);
      String globalId = (String) m.get(REL_GLOBAL_ID_KEY);
      ByteArrayInputStream bais = retrieveAttachment(objectId, id);

      if (bais != null) {
        UpdateAttachmentInput input = new UpdateAttachmentInput(objectId, id, bais, contentType, name);
        UpdateAttachmentTask updateAttachmentTask = new UpdateAttachmentTask(input, getServiceUrl(), credentials);
        FeatureEditResult result = updateAttachmentTask.updateAttachment();
        if (result == null) {
          failedIds.add(id);
          continue;
        }
        if (result != null && !result.isSuccess()) {
          GeodatabaseEditError error = new GeodatabaseEditError(
              objectId,
              globalId,
              result.getObjectId(),
              result.getGlobalId(),
              GeodatabaseEditError.EditOperation.UPDATE,
              result.getError(),
              layerId,
              getTableName());
          errors.add(error);
          failedIds.add(id);
        } else {
          succeededIds.add(id);
          succeededObjectIds.add(result.getObjectId());
        }
      }
    }

    return errors;
  }

  /**
   * Sends one delete request per attachment, with its id and its parent feature's object id, and
   * records every returned result. No local bytes are needed, so no attachment is skipped here.
   */
  private List<GeodatabaseEditError> deleteAttachments(
      List<Map<String, Object>> deleted,
      List<Long> succeededIds,
      List<Long> succeededObjectIds,
      List<Long> failedIds) throws Exception {
    List<GeodatabaseEditError> errors = new ArrayList<>();
    for (Map<String, Object> m : deleted) {
      Long id = (Long) m.get(ATTACHMENT_ID_KEY);
      Long objectId = (Long) m.get(REL_OBJECT_ID_KEY);
      String globalId = (String) m.get(REL_GLOBAL_ID_KEY);
      AttachmentInput input = new AttachmentInput();
      input.setAttachmentIds(new long[]{id});
      input.setAttachmentId(objectId);
      DeleteAttachmentsTask deleteAttachmentsTask = new DeleteAttachmentsTask(input, getServiceUrl(), credentials);
      FeatureEditResult[] results = deleteAttachmentsTask.deleteAttachments();

      // Each result marks the local attachment id; a success pairs it with the result's object id.
      for (FeatureEditResult r : results) {
        if (!r.isSuccess()) {
          GeodatabaseEditError error = new GeodatabaseEditError(
              objectId,
              globalId,
              r.getObjectId(),
              r.getGlobalId(),
              GeodatabaseEditError.EditOperation.DELETE,
              r.getError(),
              layerId,
              getTableName());
          errors.add(error);
          failedIds.add(id);
        } else {
          succeededIds.add(id);
          succeededObjectIds.add(r.getObjectId());
        }
      }
    }
    return errors;
  }

  /**
   * Read by each fetchFeatures task when it runs, so a change affects later fetches, not one
   * already queued.
   */
  public void setBufferFactor(double bufferFactor) {
    this.bufferFactor = bufferFactor;
  }

  public double getBufferFactor() {
    return bufferFactor;
  }

  /**
   * Clears the downloaded rows, passing true for the onlyDownloaded flag, then fetches the last
   * requested extent again with no id exclusions. The fetch is only submitted, so it finishes
   * asynchronously.
   */
  public void refreshFeatures() {
    nativeDeleteAllRows(getHandle(), layerId, true);

    synchronized( requestedExtent ) {
      // The envelope starts empty, so nothing is refetched until fetchFeatures has received a
      // non-null extent.
      if ( !requestedExtent.isEmpty() ) {
        fetchFeatures(null, new double[]{
            requestedExtent.getXMin(),
            requestedExtent.getYMin(),
            requestedExtent.getXMax(),
            requestedExtent.getYMax()
        }, 0.0);
      }
    }
  }

  /**
   * Applied to the next fetchFeatures; rows already imported are not filtered again.
   */
  public void setDefinitionExpression( String expression ) {
    definitionExpression = expression;
  }

  public String getDefinitionExpression() {
    return definitionExpression;
  }
  
  /**
   * Returns a feature's attachment infos, answering locally when possible: an empty list when
   * native code says the feature has none, or the local list when the one-argument query finds
   * one. Otherwise it downloads the infos, imports them and queries again.
   */
  @Override
  public Future<List<AttachmentInfo>> queryAttachmentInfos(final long objectId,
      final CallbackListener<List<AttachmentInfo>> callback) {
    try {
      return ThreadPools.generalExecutor.submit(
          new Callable<List<AttachmentInfo>>() {
            @Override
            public List<AttachmentInfo> call() throws Exception {
              List<AttachmentInfo> result = null;
              try {
                if (nativeFeatureHasNoAttachments(getHandle(), layerId, objectId)) {
                  result = new ArrayList<>();
                } else {
                  // A null result here is what leads to the download below; a non-null list, even
                  // an empty one, is returned as is.
                  result = queryAttachmentInfos(objectId);
                }

                if (result != null) {
                  if (callback != null) {
                    callback.onCallback(result);
                  }

                  return result;
                }

                AttachmentInput input = new AttachmentInput();
                input.setAttachmentId(objectId);
                DownloadAttachmentTask downloadAttachmentTask = new DownloadAttachmentTask(input, getServiceUrl(), credentials);
                InputStream is = null;
                // If the task was interrupted, result stays null, no callback is made, and null is
                // returned.
                if( !Thread.currentThread().isInterrupted() ) {
                  is = downloadAttachmentTask.downloadAttachment();
                  importAttachmentInfos(objectId, is);
                  result = queryAttachmentInfos(objectId);
                  if (callback != null) {
                    callback.onCallback(result);
                  }
                }
              }
              catch (InterruptedIOException e) {
                // Interruption only restores the flag; other I/O failures are reported with
                // onError followed by onCallback(null).
                if( e.getCause() instanceof InterruptedException ) {
                  // Restore interrupted state...
                  Thread.currentThread().interrupt();
                } else if (callback != null) {
                  callback.onError(e);
                  callback.onCallback(null);
                }
                return null;
              }
              catch( InterruptedException e ){
                // Restore interrupted state...
                Thread.currentThread().interrupt();
                return null;
              }
              catch (Exception e) {
                if (callback != null) {
                  callback.onError(e);
                  callback.onCallback(null);
                }
                return null;
              }
              return result;
            }
          });
    }
    catch( RejectedExecutionException e ){
      // Callers must handle a null future when the general executor refuses work.
      return null;
    }
  }

  /**
   * Returns an attachment's bytes, from the local store if present, otherwise by downloading them,
   * importing them and reading them back locally. For a service URL "base/0", object 12 and
   * attachment 3, the request goes to "base/0/12/attachments/3" with f=json.
   */
  @Override
  public Future<InputStream> retrieveAttachment(final long objectId, final long id,
      final CallbackListener<InputStream> callback) {
    try {
      return ThreadPools.generalExecutor.submit(
          new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
              InputStream result = null;
              try {
                result = retrieveAttachment(objectId, id);
                if (result != null) {
                  if (callback != null) {
                    callback.onCallback(result);
                  }
                  return result;
                }

                StringBuilder sb = new StringBuilder(getServiceUrl());
                sb.append('/');
                sb.append(objectId);
                sb.append("/attachments/");
                sb.append(id);
                Map<String, String> query = new HashMap<String, String>();
                query.put("f", "json");
                // Checked before the network request so a cancelled task does no download and
                // returns null without a callback.
                if( !Thread.currentThread().isInterrupted() ) {
                  InputStream is = HttpRequestHandler2.requestStream(sb.toString(), query,
                      AuthenticatedUrl.create(getServiceUrl(), credentials));

                  // The downloaded stream is imported and closed by importAttachment, so the value
                  // returned is the re-read local copy, not the network stream.
                  importAttachment(objectId, id, is);

                  result = retrieveAttachment(objectId, id);
                  if (callback != null) {
                    callback.onCallback(result);
                  }
                }
              }
              catch( InterruptedIOException e ){
                if( e.getCause() instanceof InterruptedException ) {
                  // Restore interrupted state...
                  Thread.currentThread().interrupt();
                } else if (callback != null) {
                  callback.onError(e);
                  callback.onCallback(null);
                }
                return null;
              }
              catch( InterruptedException e ){
                // Restore interrupted state...
                Thread.currentThread().interrupt();
                return null;
              }
              catch (Exception e) {
                if (callback != null) {
                  callback.onError(e);
                  callback.onCallback(null);
                }
                return null;
              }
              return result;
            }
          });
    }
    catch( RejectedExecutionException e ){
      return null;
    }
  }

  /**
   * Makes dispose run its work only once, whether it is called directly or from finalize.
   */
  private boolean disposed = false;

  /**
   * Releases the geodatabase on the first call and does nothing on later ones; a null geodatabase,
   * before initialization, is skipped.
   */
  public void dispose() {
    if (!disposed) {
      disposed = true;
      if (geodatabase != null) {
        geodatabase.dispose();
      }
    }
  }

  /**
   * Layer endpoint used by every request; baseUrl "base" and layer 2 give "base/2".
   */
  public String getServiceUrl() {
    return baseUrl + "/" + layerId;
  }

  @Override
  public Future<Map<Long, FeatureResult>> queryRelated(
      RelatedQueryParameters relatedQuery,
      CallbackListener<Map<Long, FeatureResult>> callback) {
    // Related queries always throw for this table, whatever the arguments.
    throw new UnsupportedOperationException( UNSUPPORTED_OPERATION_MESSAGE );
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }
  
  /**
   * Copies the stream to a new temp file in 4 KB chunks and returns it; a null stream returns
   * null. If the copy throws, the partial file is deleted and the exception propagates. The input
   * stream is left open for the caller to close.
   */
  private File writeTempFile( InputStream is, String prefix, String suffix ) throws IOException {
    if( is == null ) {
      return null;
    }
    // Add temp file
    File tempFile = File.createTempFile(prefix, suffix);

    OutputStream output = new FileOutputStream(tempFile);
    boolean written = false;
    try {
      byte[] buffer = new byte[4 * 1024];
      int read;

      while ((read = is.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      written = true;
    } finally {
      if( output != null ) {
        output.close();
      }
      // written is set only after the loop completes, so any failure during reading or writing
      // removes the file.
      if( !written ) {
        tempFile.delete();
      }
    }

    return tempFile;
  }

  /**
   * Stages the feature stream in a temp file and hands its path to native import under fileLock. A
   * null stream is ignored; otherwise the stream is closed and the temp file deleted however the
   * import ends.
   */
  private void importFeatures(InputStream is) throws IOException {
    if( is == null ){
      return;
    }

    File tempFile = null;
    try{
      tempFile = writeTempFile( is, "AcmeFeatures", ".json");
      synchronized (fileLock) {
        importFeaturesByFilePath(tempFile.getAbsolutePath());
      }
    }
    finally {
      // Cleanup
      is.close();
      if( tempFile != null ) {
        tempFile.delete();
      }
    }
  }

  /**
   * Same staging as importFeatures for the attachment-info JSON of one feature.
   */
  private void importAttachmentInfos(long objectID, InputStream is) throws IOException {
    if( is == null ) {
      return;
    }
    
    File tempFile = null;
    try {
      tempFile = writeTempFile( is, "AcmeAttachmentInfos", ".json" );
      synchronized (fileLock) {
        importAttachmentInfosByFilePath(objectID, tempFile.getAbsolutePath());
      }
    }
    finally {
      // Cleanup
      is.close();
      if( tempFile != null ) {
        tempFile.delete();
      }
    }
  }

  /**
   * Same staging for one attachment's raw bytes, stored under its feature object id and attachment
   * id.
   */
  private void importAttachment(long objectID, long attachmentID, InputStream is) throws IOException {
    if( is == null )
    {
      return;
    }
    
    File tempFile = null;

    try {
      // Add temp file
      tempFile = writeTempFile( is, "AcmeAttachment", ".byte" );
      synchronized (fileLock) {
        importAttachmentByFilePath(objectID, attachmentID, tempFile.getAbsolutePath());
      }
    }
    finally {
      // Cleanup
      is.close();
      if( tempFile != null ) {
        tempFile.delete();
      }
    }
  }

  native void nativeImportFeaturesByFilePath(long handle,
      int layerId,
      String filePath,
      boolean local);
  /**
   * Imports from a staged file, passing true for the local flag.
   */
  private void importFeaturesByFilePath(String filePath) throws IOException {
    nativeImportFeaturesByFilePath(getHandle(), layerId, filePath, true);
  }

  native void nativeAcknowledgeServiceFeatureEdits(
      long handle,
      int layerId,
      long uploadToken,
      long[] succeededIds,
      long[] succeededObjectIds,
      long[] failedIds);

  native void nativeAcknowledgeServiceAttachmentEdits(
      long handle,
      int layerId,
      long uploadToken,
      long[] succeededIds,
      long[] succeededObjectIds,
      long[] failedIds);

  /**
   * Returns the token that the matching feature acknowledgement must later receive.
   */
  native long nativeStartUploadFeatures(
      long handle,
      int layerId);

  /**
   * Returns the token that the matching attachment acknowledgement must later receive.
   */
  native long nativeStartUploadAttachments(
      long handle,
      int layerId);

  native void nativeImportAttachmentInfosByFilePath(long handle, int layerId,
      long objectID, String filePath);
  /**
   * A null path is skipped without calling native code.
   */
  private void importAttachmentInfosByFilePath(long objectID, String filePath) throws IOException {
    if (filePath != null)
    {
      nativeImportAttachmentInfosByFilePath(getHandle(), layerId, objectID, filePath);
    }
  }

  native void nativeImportAttachmentByFilePath(long handle, int layerId,
      long objectID, long id, String filePath);
  private void importAttachmentByFilePath(long objectID, long id, String filePath) {
    if (filePath != null)
    {
      nativeImportAttachmentByFilePath(getHandle(), layerId, objectID, id, filePath);
    }
  }

  native String nativeGetInsertedAttachmentJSONMap(
      long handle, int layerId);
  /**
   * Pending added attachments, read from native state as JSON and parsed into attribute maps keyed
   * by names such as ATTACHMENTID and REL_OBJECTID.
   */
  protected List<Map<String, Object>> getAddedAttachments() {
    String json = nativeGetInsertedAttachmentJSONMap(getHandle(), layerId);
    return parseAttachmentJson(json);
  }

  native String nativeGetDeletedAttachmentJSONMap(
      long handle, int layerId);
  protected List<Map<String, Object>> getDeletedAttachments() {
    String json = nativeGetDeletedAttachmentJSONMap(getHandle(), layerId);
    return parseAttachmentJson(json);
  }

  native String nativeGetUpdatedAttachmentJSONMap(
      long handle, int layerId);
  protected List<Map<String, Object>> getUpdatedAttachments() {
    String json = nativeGetUpdatedAttachmentJSONMap(getHandle(), layerId);
    return parseAttachmentJson(json);
  }

  /**
   * Parses text shaped like {"attachmentattributes":[{"attachment":{...}}, ...]} into one
   * attribute map per attachment entry. Null text gives an empty list, text that does not start
   * with an object gives null, and parse failures are rethrown as RuntimeException.
   */
  private List<Map<String, Object>> parseAttachmentJson(String json)  {
    List<Map<String, Object>> result = new ArrayList<>();
    if (json != null) {
      try {
        JsonParser jp = JsonUtils.createParser(json);

        if (JsonUtils.isObjectStart(jp)) {
          while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if ("attachmentattributes".equals(fieldName)) {
              // Walks the array until it closes; only the fields named "attachment" are read, and
              // readAttributes consumes each nested object so the walk continues past it.
              while (jp.nextToken() != JsonToken.END_ARRAY) {
                fieldName = jp.getCurrentName();
                if ("attachment".equals(fieldName)) {
                  jp.nextToken();
                  Map<String, Object> attachment = JsonUtils.readAttributes(jp);
                  result.add(attachment);
                }
              }
            }
          }
        } else {
          result = null;
        }
      } catch (Exception exc) {
        throw new RuntimeException(exc);
      }
    }
    return result;
  }
  
  /**
   * Passes a single id to the native check and returns the first value it gives back; an empty or
   * null answer throws IllegalArgumentException.
   */
  public long lookupObjectID(long id) {
    final long[] ro = nativeCheckIDs(getHandle(), layerId, new long[] { id });
    if( ro == null || ro.length == 0 ) {
      throw new IllegalArgumentException( "Object ID does not match a feature in the table." );
    }
    return ro[0];
  }

  /**
   * Removes the layer's rows; refreshFeatures passes true for onlyDownloaded.
   */
  native void nativeDeleteAllRows(long handle, int layerId, boolean onlyDownloaded);
  native boolean nativeFeatureHasNoAttachments(long handle, int layerId, long oid);
}
