/*
 * Wraps one layer of a native geodatabase as a feature table. The constructor fetches the layer's
 * schema JSON once and parses it twice, into layer service info (fields, capabilities, templates,
 * drawing info) and a list of relationships, which the metadata getters then read. Edits, reads,
 * attachments, change tracking and queries call native methods keyed by the geodatabase handle and
 * this layer id, and most public methods first return -1, null, false or nothing when the handle
 * is 0 or the layer id is -1. Features go to native code as JSON text and geometry as shape bytes.
 * Query results hold only object ids, and their iterator loads each feature through loadFeature
 * when it is reached; asynchronous variants run on a shared executor and report through an
 * optional callback.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.features.FeatureResultParser;
import com.esri.core.internal.util.DateUtils;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class GeodatabaseFeatureTable extends FeatureTable {
    /**
     * Layer id inside the geodatabase. The guards in most public methods treat -1, which is also
     * the value the no-argument constructor leaves, as a table that cannot be used.
     */
    int layerId = -1;
    Geodatabase geodatabase = null;

    /**
     * Parsed from the schema JSON in the constructor. It stays null only for a table built with
     * the no-argument constructor, which is why the metadata getters test it before use.
     */
    LayerServiceInfo layerServiceInfo;
    /**
     * Cached from the layer service info at construction and read by getEditInfo.
     * getEditFieldsInfo asks the layer service info again instead of returning this field.
     */
    EditFieldsInfo editFieldsInfo;
    /**
     * Parsed from the same schema string as layerServiceInfo. getRelationship searches it by id
     * when a related query runs.
     */
    List<Relationship> relationships;

    /**
     * Text of the TableException thrown by testAllowGeometryUpdates before any geometry reaches
     * native code.
     */
    private static final String GEOMETRY_UPDATE_DISABLED_MESSAGE = "Table does not allow geometry updates.";

    /**
     * Leaves layerId at -1 and geodatabase and the schema fields null, so the guarded methods
     * return their neutral values.
     */
    GeodatabaseFeatureTable() {
    }

    /**
     * Binds the table to one layer and loads its schema eagerly, so every later metadata getter
     * works from memory and needs no native call.
     */
    GeodatabaseFeatureTable(int layerId, Geodatabase geodatabase) {
        this.layerId = layerId;
        this.geodatabase = geodatabase;

        // getHandle reads the geodatabase field, so the schema fetch has to come after the two
        // assignments above.
        String schemaJson = nativeGetSchema(getHandle(), layerId);

        JsonFactory jsonFactory = new JsonFactory();

        try {
            // A parser is consumed as it reads, so the relationship list below gets its own parser
            // over the same schema string rather than reusing this one.
            JsonParser jp1 = jsonFactory.createJsonParser(schemaJson);
            this.layerServiceInfo = LayerServiceInfo.fromJson(jp1);
            jp1.close();

            editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

            JsonParser jp2 = jsonFactory.createJsonParser(schemaJson);
            this.relationships = Relationship.listFromJson(jp2, geodatabase);
            jp2.close();

        } catch (Exception e) {
            // Any schema parse failure aborts construction with an unchecked exception, so a
            // half-initialised table is never returned.
            throw new RuntimeException(e);
        }

    }

    /**
     * Wraps the feature in a one-element array and sends it as {"features": [...]} with geometry,
     * then returns the first id from the native array. It returns -1 when the feature is null, the
     * table is unusable or native code returns null.
     */
    @Override
    public long addFeature(Feature feature) throws TableException {
        if (feature == null) {
            return -1;
        }

        if (getHandle() == 0 || layerId == -1) {
            return -1;
        }

        long[] ret = null;

        String features = null;
        try {
            Feature[] pfeatures = new Feature[1];
            pfeatures[0] = feature;
            // The first true puts geometry into the JSON, because a new row needs it there. The
            // second true adds the outer "features" object.
            features = buildFeaturesJson(pfeatures, true, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ret = nativeAddFeature(getHandle(), layerId, features);

        if (ret != null) {
            return ret[0];
        }

        return -1;
    }

    /**
     * Sends all features in a single native call, using the same JSON form as addFeature. Null
     * entries in the list are dropped while the JSON is built, and the method returns native
     * code's id array, or null when the table is unusable or nothing comes back.
     */
    @Override
    public long[] addFeatures(List<Feature> features) throws TableException {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        long[] ret = null;

        String jfeatures = null;
        try {
            jfeatures = buildFeaturesJson(features.toArray(new Feature[0]), true, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        ret = nativeAddFeature(getHandle(), layerId, jfeatures);

        if (ret != null) {
            return ret;
        }

        return null;
    }

    /**
     * A single-id array lets deleteFeature and deleteFeatures share one native entry point.
     */
    @Override
    public void deleteFeature(long featureId) throws TableException {
        if (getHandle() == 0 || layerId == -1) {
            return;
        }

        nativeDeleteRows(getHandle(), layerId, new long[] { featureId });
    }

    /**
     * Passes the caller's id array to native code unchanged, without checking it or removing
     * duplicates.
     */
    @Override
    public void deleteFeatures(long[] ids) throws TableException {
        if (getHandle() == 0 || layerId == -1) {
            return;
        }

        nativeDeleteRows(getHandle(), layerId, ids);
    }

    /**
     * The three overloads here wrap their parts in a GeodatabaseFeature with null for any missing
     * part. A null geometry makes the main overload skip the geometry write and update only
     * attributes.
     */
    public void updateFeature(long oid, Map<String, Object> attrs) throws TableException {
        updateFeature(oid, new GeodatabaseFeature(attrs, null, this));
    }

    public void updateFeature(long oid, Geometry geom) throws TableException {
        updateFeature(oid, new GeodatabaseFeature(null, geom, this));
    }

    public void updateFeature(long oid, Map<String, Object> attrs, Geometry geom) throws TableException {
        updateFeature(oid, new GeodatabaseFeature(attrs, geom, this));
    }

    /**
     * Writes the geometry and the attributes with two separate native calls, geometry first. If
     * geometry updates are not allowed, the TableException comes before anything is written. If
     * the attribute write fails after the geometry write, the new geometry stays.
     */
    @Override
    public void updateFeature(long oid, Feature feature) throws TableException {
        if (getHandle() == 0 || layerId == -1) {
            return;
        }

        // A feature without geometry means an attribute-only update, so the capability check is
        // skipped as well.
        if (feature.getGeometry() != null) {
            testAllowGeometryUpdates();

            nativeUpdateGeometry(getHandle(), layerId, oid, GeometryEngine.geometryToEsriShape(feature.getGeometry()));
        }

        String json = null;
        try {
            Feature[] pfeatures = new Feature[1];
            pfeatures[0] = feature;
            // Geometry is left out of this JSON (false) because it has already been sent as shape
            // bytes above.
            json = buildFeaturesJson(pfeatures, false, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        nativeUpdateAttributes(getHandle(), layerId, oid, json);
    }

    /**
     * Pairs oids[i] with features.get(i) by index and updates each pair as updateFeature does. For
     * oids {5, 9}, the first feature goes to row 5 and the second to row 9. The loop runs over
     * oids.length, so the list needs at least that many entries. If a later pair throws, the
     * earlier rows stay updated.
     */
    @Override
    public void updateFeatures(long[] oids, List<Feature> features) throws TableException {

        if (getHandle() == 0 || layerId == -1) {
            return;
        }

        for (int i = 0; i != oids.length; i++) {
            Geometry geom = features.get(i).getGeometry();

            if (geom != null) {
                testAllowGeometryUpdates();

                nativeUpdateGeometry(getHandle(), layerId, oids[i], GeometryEngine.geometryToEsriShape(geom));
            }

            String json = null;
            try {
                Feature[] pfeatures = new Feature[1];
                pfeatures[0] = features.get(i);
                json = buildFeaturesJson(pfeatures, false, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            nativeUpdateAttributes(getHandle(), layerId, oids[i], json);
        }

    }

    /**
     * Does not project the geometry, so it stays in the table's own spatial reference.
     */
    @Override
    public Feature getFeature(long oid) throws TableException {
        return getFeature(oid, null);
    }

    /**
     * Search for a Feature within a FeatureTable by its Object ID. If a
     * Spatial Reference is given, the geometry of the resulting Feature is
     * projected into it. If the object ID is not found within the
     * FeatureTable, null will be returned.
     *
     * @param oid the Object ID to search for.
     * @param outSpatialReference the Spatial Reference in which you want the
     *            returned Feature.
     * @return
     */
    public Feature getFeature(long oid, SpatialReference outSpatialReference) throws TableException {
        // A null field list loads every attribute.
        return loadFeature(oid, outSpatialReference, null);
    }

    /**
     * Builds one feature from two native reads: geometry as shape bytes, projected only when an
     * output spatial reference is given, and attributes as JSON, limited to the names in fields
     * when that list is non-empty. It returns null when the row yields neither attributes nor
     * geometry, which is how an id that is not present shows up.
     */
    private Feature loadFeature(long oid, SpatialReference outSpatialReference, List<Field> fields)
            throws TableException {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        byte[] shape = nativeGetGeometry(getHandle(), layerId, oid);

        Geometry geometry = null;

        if (shape != null) {
            // UNKNOWN lets the shape bytes decide the geometry type instead of the caller.
            geometry = GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);

            if (outSpatialReference != null) {
                // Projection runs from the table's native spatial reference to the requested one.
                geometry = GeometryEngine.project(geometry, getSpatialReference(), outSpatialReference);
            }
        }

        // Both a null and an empty field list reach native code as null, never as an empty array.
        List<String> fieldList = new ArrayList<String>();

        if (fields != null) {
            for (Field f : fields) {
                fieldList.add(f.getName());
            }
        }

        Map<String, Object> attrs = JsonUtils.fromJson(nativeGetAttributes(getHandle(), layerId, oid,
                fieldList.isEmpty() ? null : fieldList.toArray(new String[fieldList.size()])));

        // An empty attribute map together with a null geometry counts as "not found", so callers
        // get null rather than an empty feature.
        if (attrs.isEmpty() && geometry == null) {
            return null;
        }

        return new GeodatabaseFeature(oid, attrs, geometry, this);

    }

    /**
     * Check if a feature exists with this object id.
     *
     * @param oid the Object ID to search for.
     * @return true if there is a feature with the given object id.
     */
    public boolean checkFeatureExists(long oid) {
        // Builds a lazy result over the one id. hasNext is true only if nativeCheckIDs kept the
        // id, and a null result, returned when the table is unusable, reports false.
        FeatureResult result = getFeatures(new long[] { oid });
        return result != null && result.iterator().hasNext();
    }

    /**
     * Search for a list of Features given the corresponding Object IDs. If an
     * object ID is not found within the FeatureTable, it is ignored. Each
     * Feature is loaded when it is reached while iterating the returned
     * FeatureResult.
     *
     * @param oids the Object IDs to search for.
     * @return
     */

    @Override
    public FeatureResult getFeatures(long[] oids) {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        // Passes no output spatial reference and the full field list, so features come back in the
        // table's spatial reference with every attribute.
        return new LocalFeatureResult(this, oids, null, getDisplayField(), getObjectIdField(), getFields());
    }

    /**
     * Adds an attachment to the given feature.
     *
     * @param featureId
     * @param attachmentFile
     * @param contentType
     * @param name
     * @return
     * @throws java.io.FileNotFoundException
     */
    public long addAttachment(long featureId, File attachmentFile, String contentType, String name)
            throws java.io.FileNotFoundException, java.io.IOException {
        // Returns -1 on an unusable table before checking anything. After that it rejects null or
        // blank content types, a null file and a file that is not there, in that order. The stored
        // name falls back to the file's own name, and any native failure is wrapped in a
        // RuntimeException.
        if (getHandle() == 0 || layerId == -1) {
            return -1;
        }

        if (contentType == null || contentType.trim().isEmpty()) {
            throw new IllegalArgumentException("Content type cannot be null or empty.");
        }

        if (attachmentFile == null) {
            throw new IllegalArgumentException("File cannot be null.");
        }
        if (!attachmentFile.exists()) {
            throw new java.io.FileNotFoundException("File cannot be found.");
        }
        try {
            return nativeAddAttachment(getGeodatabase().getHandle(), layerId, featureId,
                    attachmentFile.getAbsolutePath(), contentType, name != null ? name : attachmentFile.getName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Arguments are checked on the caller's thread, so they throw immediately. The native call
     * runs on ThreadPools.executor.
     */
    public Future<Long> addAttachment(final long featureId, final File attachmentFile, final String contentType,
            final String name, final CallbackListener<Long> callback) throws java.io.FileNotFoundException {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        if (contentType == null || contentType.trim().isEmpty()) {
            throw new IllegalArgumentException("Content type cannot be null or empty.");
        }

        if (attachmentFile == null) {
            throw new IllegalArgumentException("File cannot be null.");
        }
        if (!attachmentFile.exists()) {
            throw new java.io.FileNotFoundException("File cannot be found.");
        }

        return ThreadPools.executor.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return run();
            }

            protected Long run() throws Exception {
                // Starts at -1 so a failed native call still yields a value. On failure the
                // callback gets onError and then onCallback(-1), and the future completes with -1
                // instead of failing.
                java.lang.Long ret = Long.valueOf(-1);
                try {
                    ret = Long.valueOf(nativeAddAttachment(getGeodatabase().getHandle(), layerId, featureId,
                            attachmentFile.getAbsolutePath(), contentType,
                            name != null ? name : attachmentFile.getName()));
                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                    }
                }

                if (callback != null) {
                    callback.onCallback(ret);
                }
                return ret;
            }
        });

    }

    /**
     * Unlike addAttachment, null content type, name and file are allowed and reach native code as
     * null. Only blank strings or a file that is not there are rejected.
     */
    public void updateAttachment(long featureId, long attachmentId, File attachmentFile, String contentType,
            String name) throws java.io.FileNotFoundException, java.io.IOException {
        if (getHandle() == 0 || layerId == -1) {
            return;
        }

        if (contentType != null && contentType.trim().isEmpty()) {
            throw new IllegalArgumentException("Content type cannot be empty.");
        }
        if (name != null && name.trim().isEmpty()) {
            throw new IllegalArgumentException("File name cannot be empty.");
        }
        if (attachmentFile != null && !attachmentFile.exists()) {
            throw new java.io.FileNotFoundException("File cannot be found.");
        }

        nativeUpdateAttachment(getGeodatabase().getHandle(), layerId, featureId, attachmentId,
                (attachmentFile == null) ? null : attachmentFile.getAbsolutePath(), contentType, name);
        return;
    }

    /**
     * Checks the arguments on the caller's thread, as the synchronous form does, then runs the
     * native update on the executor. A failure goes to callback.onError when there is a callback
     * and is otherwise rethrown into the future.
     */
    public Future<Void> updateAttachment(final long featureId, final long attachmentId, final File attachmentFile,
            final String contentType, final String name, final CallbackListener<Void> callback)
            throws java.io.FileNotFoundException, java.io.IOException {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        if (contentType != null && contentType.trim().isEmpty()) {
            throw new IllegalArgumentException("Content type cannot be empty.");
        }

        if (name != null && name.trim().isEmpty()) {
            throw new IllegalArgumentException("File name cannot be empty.");
        }
        if (attachmentFile != null && !attachmentFile.exists()) {
            throw new java.io.FileNotFoundException("File cannot be found.");
        }

        return ThreadPools.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return run();
            }

            protected Void run() throws Exception {
                try {
                    nativeUpdateAttachment(getGeodatabase().getHandle(), layerId, featureId, attachmentId,
                            (attachmentFile == null) ? null : attachmentFile.getAbsolutePath(), contentType, name);
                } catch (Exception ex) {
                    // After onError the code falls through to onCallback(null) below, so a
                    // callback sees both the error and a completion call.
                    if (callback != null) {
                        callback.onError(ex);
                    } else {
                        throw ex;
                    }
                }
                if (callback != null) {
                    callback.onCallback(null);
                }
                return null;
            }
        });

    }

    /**
     * Does nothing on an unusable table. Native failures propagate to the caller.
     */
    public void deleteAttachment(long objectId, long attachmentId) {
        if (getHandle() == 0 || layerId == -1) {
            return;
        }
        nativeDeleteAttachment(getGeodatabase().getHandle(), layerId, objectId, attachmentId);
        return;
    }

    /**
     * Same error handling as the asynchronous updateAttachment: with a callback, onError is
     * followed by onCallback(null); without one, the exception completes the future.
     */
    public Future<Void> deleteAttachment(final long objectId, final long attachmentId,
            final CallbackListener<Void> callback) {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        return ThreadPools.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return run();
            }

            protected Void run() throws Exception {
                try {
                    nativeDeleteAttachment(getGeodatabase().getHandle(), layerId, objectId, attachmentId);
                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                    } else {
                        throw ex;
                    }
                }
                if (callback != null) {
                    callback.onCallback(null);
                }
                return null;
            }
        });

    }

    /**
     * Deletes the ids one at a time in array order and checks for interruption before each. An
     * interruption stops the loop and still reports onCallback(null). A failure stops it too: for
     * ids {3, 4, 5} with a failure on 4, attachment 3 is gone and 5 is never tried.
     */
    public Future<Void> deleteAttachments(final long objectId, final long[] attachmentIds,
            final CallbackListener<Void> callback) {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        return ThreadPools.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return run();
            }

            protected Void run() throws Exception {
                try {
                    for (long id : attachmentIds) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        nativeDeleteAttachment(getGeodatabase().getHandle(), layerId, objectId, id);
                    }
                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                    } else {
                        throw ex;
                    }
                }
                if (callback != null) {
                    callback.onCallback(null);
                }
                return null;
            }
        });

    }

    /**
     * On success the callback receives the stream, which is null when native code returns no
     * bytes. On failure with a callback, onError is called and the future yields null.
     */
    public Future<InputStream> retrieveAttachment(final long featureId, final long attachmentId,
            final CallbackListener<InputStream> callback) {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        return ThreadPools.executor.submit(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                return run();
            }

            protected InputStream run() throws Exception {
                try {

                    ByteArrayInputStream ret = retrieveAttachment(featureId, attachmentId);

                    if (callback != null) {
                        callback.onCallback(ret);
                    }

                    return ret;

                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                    } else
                        throw ex;

                }

                return null;
            }
        });

    }

    /**
     * Wraps the whole native byte array in memory and returns null when native code returns no
     * data. It has no handle guard of its own, so the callers supply that check.
     */
    protected ByteArrayInputStream retrieveAttachment(long featureId, long attachmentId) {

        ByteArrayInputStream ret = null;

        byte[] data = nativeRetrieveAttachment(getGeodatabase().getHandle(), layerId, featureId, attachmentId);

        if (data != null) {
            ret = new ByteArrayInputStream(data);
        }

        return ret;
    }

    /**
     * Create a new Feature from a FeatureType or FeatureTemplate of the current
     * FeatureTable. The default values and attribute settings of the returned
     * Feature match those of the FeatureType or FeatureTemplate.
     *
     * @param featureTemplate(s)
     * @return
     */
    public GeodatabaseFeature createFeatureWithTemplate(FeatureTemplate featureTemplate, Geometry geometry)
            throws TableException {

        if (featureTemplate == null || featureTemplate.getPrototype() == null) {
            return null;
        }

        return new GeodatabaseFeature(featureTemplate.getPrototype(), geometry, this);
    }

    /**
     * Uses only the first template of the type. A type with no templates yields null.
     */
    public GeodatabaseFeature createFeatureWithType(FeatureType featureType, Geometry geometry) throws TableException {

        if (!(featureType.getTemplates().length > 0)) {
            return null;
        }
        return new GeodatabaseFeature(featureType.getTemplates()[0].getPrototype(), geometry, this);
    }

    /**
     * Creates a feature with neither attributes nor geometry, bound to this table. Nothing is
     * written until it is passed to addFeature.
     */
    public GeodatabaseFeature createNewFeature() throws TableException {
        return new GeodatabaseFeature(null, null, this);
    }

    public GeodatabaseFeature createNewFeature(Map<String, Object> attributes, Geometry geometry) throws TableException {
        return new GeodatabaseFeature(attributes, geometry, this);
    }

    /**
     * The capabilities of the table as a string.
     *
     * @return
     */

    public String getCapabilities() {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getCapabilities().toString();
    }

    /**
     * The default definition expression of the layer.
     *
     * @return
     */

    public String getDefaultDefinitionExpression() {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getDefinitionExpression();
    }

    /**
     * The name of the field used as the default display field when identifying
     * features.
     *
     * @return
     */

    public String getDisplayField() {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getDisplayField();
    }

    /**
     * Keeps the schema's field order and returns an empty list when no field is editable. The
     * result is null only when there is no schema.
     */
    public List<Field> getEditableAttributeFields() {
        List<Field> editables = null;
        if (layerServiceInfo != null) {
            editables = new ArrayList<Field>();
            Field[] fields = layerServiceInfo.getFields();
            for (Field f : fields) {
                if (f.isEditable()) {
                    editables.add(f);
                }
            }
        }
        return editables;
    }

    /**
     * String, HTML-formatted copyright text associated with the map service.
     *
     * @return
     */

    @Override
    public String getCopyright() {
        if (layerServiceInfo != null) {
            return layerServiceInfo.getCopyrightText();
        }
        return null;
    }

    /**
     * A text description of the map or feature layer.
     *
     * @return
     */

    public String getDescription() {
        if (layerServiceInfo != null) {
            return layerServiceInfo.getDescription();
        }
        return null;
    }

    public EditFieldsInfo getEditFieldsInfo() {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getEditFieldsInfo();
    }

    /**
     * An EDIT action reads the editor and edit-date fields, and every other action reads the
     * creator and creation-date fields. A field is read only when the schema names it.
     * Long.MIN_VALUE marks "no date" until one is found.
     */
    public EditInfo getEditInfo(GeodatabaseFeature feature, EditInfo.ACTION_TYPE action) {
        String userId = null;
        long editDate = Long.MIN_VALUE;

        if (layerServiceInfo == null) {
            return null;
        }

        if (editFieldsInfo == null) {
            return null;
        }

        switch (action) {
            case EDIT:
                if (editFieldsInfo.getEditorField() != null) {
                    userId = (String) feature.getAttributeValue(editFieldsInfo.getEditorField());
                }

                if (editFieldsInfo.getEditDateField() != null) {
                    editDate = DateUtils.toMillis(feature.getAttributeValue(editFieldsInfo.getEditDateField()));
                }

                break;

            default:

                if (editFieldsInfo.getCreatorField() != null) {
                    userId = (String) feature.getAttributeValue(editFieldsInfo.getCreatorField());
                }

                if (editFieldsInfo.getCreationDateField() != null) {
                    editDate = DateUtils.toMillis(feature.getAttributeValue(editFieldsInfo.getCreationDateField()));
                }

                break;

        }

        // For example, an EDIT where the editor value is "" and the schema names no edit-date
        // field returns null. A date alone or a user alone is enough for an EditInfo.
        if ((userId == null || userId.length() == 0) && editDate == Long.MIN_VALUE) {
            return null;
        }

        return new EditInfo(userId, editDate, action);

    }

    /**
     * The name of the globally unique identifier field of the table.
     *
     * @return
     */

    public String getGlobalIdField() {

        // Asked from native code on every call instead of being taken from the cached schema.
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        return nativeGetGlobalId(getGeodatabase().getHandle(), layerId);
    }

    /**
     * The feature service layer ID of the table, or -1 if no layer information
     * is available.
     *
     * @return
     */

    public int getFeatureServiceLayerId() {
        // Comes from the parsed schema, not from the layerId field.
        if (layerServiceInfo == null) {
            return -1;
        }
        return layerServiceInfo.getId();
    }

    /**
     * The feature service layer name of the table, or null if no layer
     * information is available.
     *
     * @return
     */

    public String getFeatureServiceLayerName() {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getName();
    }

    /**
     * The geometry type for a table's features.
     *
     * @return
     */

    public Geometry.Type getGeometryType() {
        // UNKNOWN stands in when there is no schema, so callers never receive null here.
        if (layerServiceInfo == null) {
            return Geometry.Type.UNKNOWN;
        }
        return layerServiceInfo.getGeometryType();
    }

    /**
     * The number of features in the table.
     *
     * @return
     */

    @Override
    public long getNumberOfFeatures() {

        // Returns -1 on an unusable table, which is different from a real count of 0.
        if (getHandle() == 0 || layerId == -1) {
            return -1;
        }

        return nativeGetRowCount(getGeodatabase().getHandle(), layerId);
    }

    /**
     * The name of the object ID field of the table.
     *
     * @return
     */

    public String getObjectIdField() {
        // Each call goes to native code. checkOutFields, parseFeature and every lazy result read
        // it, so a query makes this native call several times.
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        return nativeGetRowId(getGeodatabase().getHandle(), layerId);
    }

    /**
     * An object indicating the OwnershipBasedAccessControlForFeatures class of
     * the map service.
     *
     * @return
     */

    public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getOwnershipBasedAccessControlForFeatures();
    }

    /**
     * The spatial reference of the features in the table.
     *
     * @return
     */

    @Override
    public SpatialReference getSpatialReference() {
        // Native code returns a numeric spatial reference id, and values of 0 or below give null.
        // This method checks only the handle, not layerId. buildFeaturesJson calls it once per
        // feature, and loadFeature calls it when projecting.
        SpatialReference result = null;
        if (getHandle() != 0) {
            int sr = nativeGetSpatialReference(getHandle(), layerId);
            if (sr > 0) {
                result = SpatialReference.create(sr);
            }
        }

        return result;
    }

    /**
     * Set in the constructor and null only for a table built with the no-argument constructor.
     */
    public List<Relationship> getRelationships() {
        return relationships;
    }

    /**
     * An array of feature templates defined in the map service.
     *
     * @return
     */

    public List<FeatureTemplate> getFeatureTemplates() {
        if (layerServiceInfo != null) {
            return layerServiceInfo.getTemplates();
        }
        return null;
    }

    /**
     * Look up a featuretype by name. Names are defined in the layer
     * description.
     *
     * @param name
     * @return
     */

    public FeatureType getFeatureType(String name) {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getSubType(name);
    }

    /**
     * The name of the field which contains the typeID.
     *
     * @return
     */

    public String getTypeIdField() {
        if (layerServiceInfo == null) {
            return null;
        }
        return layerServiceInfo.getTypeIdField();
    }

    /**
     * The feature types defined for the table.
     *
     * @return
     */

    public List<FeatureType> getFeatureTypes() {
        if (layerServiceInfo == null) {
            return null;
        }
        // Arrays.asList gives a fixed-size view, so callers cannot add or remove types through it.
        return Arrays.asList(layerServiceInfo.getSubTypes());
    }

    /**
     * Whether or not attachments are enabled for the table.
     *
     * @return
     */

    public boolean hasAttachments() {
        if (getHandle() == 0 || layerId == -1) {
            return false;
        }

        // Asked from native code on every call, not read from the schema.
        return nativeAttachmentsEnabled(getHandle(), layerId);
    }

    /**
     * A bool that indicates whether feature geometry updates are allowed.
     *
     * @return
     */

    public boolean isAllowGeometryUpdates() {
        // Delegates to the schema flag through canUpdateGeometry. testAllowGeometryUpdates relies
        // on this before every geometry write.
        return canUpdateGeometry();
    }

    /**
     * Indicates whether a feature layer's data is editable.
     *
     * @return
     */

    @Override
    public boolean isEditable() {

        if (layerServiceInfo == null) {
            return false;
        }

        // Looks for "editing" anywhere in the lower-cased capabilities text. It does not use the
        // separate create, update and delete flags that canCreate, canUpdate and canDelete read.
        return layerServiceInfo.getCapabilities().toString().toLowerCase().contains("editing");
    }

    /**
     * Indicates whether the FeatureTable supports the addition of features.
     *
     * @return
     */

    public boolean canCreate() {
        if (layerServiceInfo == null) {
            return false;
        }
        return layerServiceInfo.getCapabilities().isCreateSupported();
    }

    /**
     * Indicates whether the Feature with the given object ID can be updated.
     *
     * @param oid
     * @return
     */

    public boolean canUpdate(long oid) {
        // The table-wide update capability is checked first, and the per-row native check runs
        // only when that passes. A table without update capability returns false for every id
        // without calling native code.
        if (getHandle() == 0 || layerId == -1) {
            return false;
        }

        boolean ret = false;
        boolean capabilityCheck = canUpdate();

        if (capabilityCheck) {
            ret = nativeCanUpdate(getHandle(), layerId, oid);
        }

        return ret;
    }

    /**
     * Indicates whether the FeatureTable supports updating features.
     *
     * @return
     */

    public boolean canUpdate() {
        if (layerServiceInfo == null) {
            return false;
        }
        return layerServiceInfo.getCapabilities().isUpdateSupported();
    }

    /**
     * Indicates whether the Feature with the given object ID can be deleted.
     *
     * @param oid
     * @return
     */

    public boolean canDelete(long oid) {
        // Works like canUpdate(long): a table without delete capability answers false before any
        // per-row native call.
        if (getHandle() == 0 || layerId == -1) {
            return false;
        }

        boolean ret = false;
        boolean capabilityCheck = canDelete();

        if (capabilityCheck) {
            ret = nativeCanDelete(getHandle(), layerId, oid);
        }

        return ret;

    }

    /**
     * Indicates whether the FeatureTable supports deleting features.
     *
     * @return
     */

    public boolean canDelete() {
        if (layerServiceInfo == null) {
            return false;
        }
        return layerServiceInfo.getCapabilities().isDeleteSupported();
    }

    /**
     * Indicates whether the FeatureTable supports updating feature geometry.
     *
     * @return
     */

    public boolean canUpdateGeometry() {
        if (layerServiceInfo == null) {
            return false;
        }
        return layerServiceInfo.isAllowGeometryUpdates();
    }

    /**
     * Gets the attachments for the given object id.
     *
     * @param objectId
     * @param callback
     * @return
     */
    public Future<List<AttachmentInfo>> queryAttachmentInfos(final long objectId,
            final CallbackListener<List<AttachmentInfo>> callback) {
        // The callback always receives a list, which is empty when native code finds no attachment
        // info or an error occurs. The future, however, returns the raw result, which can be null
        // on success and is an empty list after a handled error.
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        return ThreadPools.executor.submit(new Callable<List<AttachmentInfo>>() {
            @Override
            public List<AttachmentInfo> call() throws Exception {
                return run();
            }

            protected List<AttachmentInfo> run() throws Exception {
                List<AttachmentInfo> tmpRet, ret = new ArrayList<AttachmentInfo>();

                try {
                    tmpRet = queryAttachmentInfos(objectId);

                    if (tmpRet != null) {
                        ret = tmpRet;
                    }

                    if (callback != null) {
                        callback.onCallback(ret);
                    }

                    return tmpRet;

                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                        callback.onCallback(ret);

                    } else
                        throw ex;

                }

                return ret;
            }
        });

    }

    /**
     * Expects a JSON array of attachment info objects. It returns null when native code returns
     * null or the top token is not an array, and an empty list for "[]".
     */
    protected List<AttachmentInfo> queryAttachmentInfos(long objectId) throws JsonParseException, IOException,
            Exception {
        List<AttachmentInfo> ret = null;

        JsonParser jp = null;

        String json = nativeQueryAttachmentInfos(getGeodatabase().getHandle(), layerId, objectId);
        if (json != null) {
            jp = JsonUtils.createParser(json);

            JsonToken tok = null;
            // Handles a parser that may or may not already sit on its first token, so START_ARRAY
            // is found either way.
            if (jp.getCurrentToken() == null) {
                tok = jp.nextToken();
                if (tok != JsonToken.START_ARRAY) {
                    return null;
                }
            } else {
                tok = jp.getCurrentToken();
                if (tok != JsonToken.START_ARRAY) {
                    return null;
                }
            }

            ret = new ArrayList<AttachmentInfo>();

            // Each step lands on the start of one element object, which AttachmentInfo.fromJson
            // then consumes before the next step.
            while ((tok = jp.nextToken()) != JsonToken.END_ARRAY) {
                AttachmentInfo info = null;

                info = AttachmentInfo.fromJson(jp);

                ret.add(info);
            }

        }

        return ret;

    }

    /**
     * Returns the same schema name as getFeatureServiceLayerName.
     */
    @Override
    public String getTableName() {
        if (layerServiceInfo != null) {
            return layerServiceInfo.getName();
        }
        return null;
    }

    /**
     * Joins per-feature JSON objects into an array, optionally wrapped. Features A and B with
     * addBaseObject true give {"features": [A,B]}. Null features and features whose JSON is null
     * are skipped, and the first flag places a comma only between items actually appended. An
     * empty input gives {"features": []}.
     */
    private String buildFeaturesJson(Feature[] features, boolean includeGeometry, boolean addBaseObject)
            throws Exception {
        StringBuilder featuresBuilder = new StringBuilder();

        if (addBaseObject) {
            featuresBuilder.append("{ \"features\": ");
        }

        featuresBuilder.append('[');

        boolean first = true;

        for (Feature f : features) {
            if (f == null) {
                continue;
            }

            if (first) {
                // The spatial reference is fetched from native code for each feature and labels
                // the geometry JSON.
                String json = featureToJson(f, getSpatialReference(), includeGeometry);
                if (json != null) {
                    featuresBuilder.append(json);
                    first = false;
                }
            } else {

                String json = featureToJson(f, getSpatialReference(), includeGeometry);
                if (json != null) {
                    featuresBuilder.append(',');
                    featuresBuilder.append(json);
                }
            }
        }

        featuresBuilder.append(']');

        if (addBaseObject) {
            featuresBuilder.append("}");
        }

        return featuresBuilder.toString();

    }

    /**
     * Writes one JSON object per feature. "attributes" is included only when the map is non-empty,
     * and "geometry" only when there is a geometry and includeGeometry is true, so an empty
     * feature becomes {}. Both values are inserted as already-serialised raw JSON.
     */
    private static String featureToJson(Feature feature, SpatialReference sr, boolean includeGeometry) throws Exception {
        StringWriter stringWriter = new StringWriter();
        JsonGenerator jg = new MappingJsonFactory().createJsonGenerator(stringWriter);
        jg.writeStartObject();
        if (!feature.getAttributes().isEmpty()) {
            Map<String, Object> attributes = feature.getAttributes();
            {
                jg.writeFieldName("attributes");
                jg.writeRawValue(JsonUtils.mapToJson(attributes));
            }
        }

        if (feature.getGeometry() != null && includeGeometry) {
            {
                jg.writeFieldName("geometry");
                jg.writeRawValue(GeometryEngine.geometryToJson(sr, feature.getGeometry()));
            }
        }

        jg.writeEndObject();
        jg.close();

        return stringWriter.getBuffer().toString();
    }

    /**
     * Every native call uses the geodatabase's handle, and the guards treat a handle of 0 as
     * unusable.
     */
    protected long getHandle() {
        return geodatabase.getHandle();
    }

    /**
     * Reverts this layer's pending changes in native code. It does nothing on an unusable table.
     */
    public void clearEdits() {
        if (getHandle() == 0 || layerId == -1) {
            return;
        }

        nativeRevertChanges(getGeodatabase().getHandle(), layerId);
    }

    /**
     * The three change queries below pass true for the shapes flag and the fixed change token,
     * then parse the returned {"features": [...]} JSON. Each returns null on an unusable table or
     * when native code returns nothing.
     */
    public List<Feature> getAddedFeatures() {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        String feats = nativeGetInsertedRows(getHandle(), layerId, true, getChangeToken());

        if (feats != null) {
            return parseFeatures(feats);
        }

        return null;
    }

    public List<Feature> getDeletedFeatures() {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        String feats = nativeGetDeletedRows(getHandle(), layerId, true, getChangeToken());

        if (feats != null) {
            return parseFeatures(feats);
        }

        return null;
    }

    public List<Feature> getUpdatedFeatures() {
        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        String feats = nativeGetChangedRows(getHandle(), layerId, true, getChangeToken());

        if (feats != null) {
            return parseFeatures(feats);
        }

        return null;
    }

    /**
     * The three counters have no handle guard and always call native code.
     */
    public long getAddedFeaturesCount() {
        return nativeGetAddCount(getHandle(), layerId);
    }

    public long getUpdatedFeaturesCount() {
        return nativeGetUpdateCount(getHandle(), layerId);
    }

    public long getDeletedFeaturesCount() {
        return nativeGetDeleteCount(getHandle(), layerId);
    }

    // Always -1: no change token is passed to the native change queries.
    private long getChangeToken() {
        return -1;
    }

    /**
     * Lower-cases the name before lookup, so the key the schema lookup sees is always lower case.
     */
    @Override
    public Field getField(String name) {

        if (layerServiceInfo != null) {
            return layerServiceInfo.getField(name.toLowerCase());
        }

        return null;
    }

    @Override
    public List<Field> getFields() {
        // Returns a fixed-size view of the schema's fields, or null when there is no schema, which
        // selectFields passes through.
        if (layerServiceInfo != null) {
            return Arrays.asList(layerServiceInfo.getFields());
        }

        return null;
    }

    @Override
    public boolean hasGeometry() {
        // The inverse of native code's "is plain table" answer. There is no handle guard here.
        return !nativeIsTable(getHandle(), layerId);
    }

    public Geodatabase getGeodatabase() {
        return geodatabase;
    }

    /**
     * Native code returns four doubles, passed in order to the four-value Envelope constructor.
     * Any other length, or null, gives a null extent.
     */
    @Override
    public Envelope getExtent() {

        if (getHandle() == 0 || layerId == -1) {
            return null;
        }

        double[] ext = nativeGetExtent(getHandle(), layerId);

        if (ext != null && ext.length == 4) {
            return new Envelope(ext[0], ext[1], ext[2], ext[3]);
        }

        return null;
    }

    /**
     * checkOutFields changes the caller's QueryParameters on the calling thread before the task is
     * queued. On failure the callback gets onError, then onCallback(null) from the finally block,
     * and the exception still completes the future. On success it gets onCallback(result).
     */
    @Override
    public Future<FeatureResult> queryFeatures(final QueryParameters query, final CallbackListener<FeatureResult> callback) {

        checkOutFields(query);

        return ThreadPools.executor.submit(new Callable<FeatureResult>() {
            @Override
            public FeatureResult call() throws Exception {
                return run();
            }

            protected FeatureResult run() throws Exception {
                FeatureResult result = null;

                try {
                    // An interruption that arrives before the query starts is turned into an
                    // exception, so the work is skipped.
                    if(Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    result = queryFeaturesInner(query);

                } catch (Exception e) {
                    result = null;
                    if (callback != null) {
                        callback.onError(e);
                    }
                    throw e;

                } finally {
                    if (callback != null) {
                        callback.onCallback(result);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Queries with out-statistics go to native aggregation, and all others become a lazy result
     * over matching ids.
     */
    protected FeatureResult queryFeaturesInner(QueryParameters query) throws Exception {
        if (isAggregateQuery(query)) {
            return queryAggregate(query);
        } else {
            return queryLocal(query);
        }
    }

    /**
     * A non-empty out-statistics array marks an aggregate query. A null query counts as
     * non-aggregate.
     */
    protected boolean isAggregateQuery(QueryParameters query) {
        return query != null
                && query.getOutStatistics() != null
                && query.getOutStatistics().length > 0;
    }

    /**
     * Native code computes the statistics and returns feature-result JSON, which is parsed here in
     * full rather than loaded lazily.
     */
    private FeatureResult queryAggregate(QueryParameters query) throws Exception {
        final String queryResultJSON = LocalGDBUtil.nativeQueryAggregate(getHandle(), layerId, query.toJSON());
        return FeatureResultParser.parseFeatureResult(queryResultJSON);
    }

    /**
     * Only the matching ids are fetched now. Features load one by one during iteration, with the
     * query's output spatial reference and the narrowed field list.
     */
    private FeatureResult queryLocal(QueryParameters query) {
        final long[] queryResults = LocalGDBUtil.nativeQueryIds(getHandle(), layerId, query.toJSON());
        final List<Field> fields = selectFields(query.getOutFields());
        return new LocalFeatureResult(this, queryResults, query.getOutSpatialReference(), getDisplayField(), getObjectIdField(), fields);
    }

    /**
     * Keeps schema fields whose names exactly match a requested name, in schema order and
     * case-sensitively. For the names {"NAME", "OBJECTID"}, only those two fields survive. "*", no
     * names, or no schema fields returns the full list.
     */
    private List<Field> selectFields(String[] names) {
        final List<Field> availableFields = getFields();
        if (availableFields == null || availableFields.isEmpty() || names == null || names.length == 0) {
            return availableFields;
        }
        final List<String> namesList = Arrays.asList(names);
        if (namesList.contains("*")) {
            return availableFields;
        }

        final List<Field> fields = new ArrayList<Field>();
        for (Field f : availableFields) {
            if (namesList.contains(f.getName())) {
                fields.add(f);
            }
        }
        return fields;
    }


    /**
     * Null or empty out-fields become {"*"}. Otherwise each name is trimmed and the object-id
     * field is appended when it is missing and no "*" is present. For example, {" NAME "} becomes
     * {"NAME", "OBJECTID"} when the id field is OBJECTID.
     */
    protected void checkOutFields(QueryParameters queryParameters) {
        if (queryParameters != null) {
            String[] outFields = queryParameters.getOutFields();
            if (outFields == null || outFields.length == 0) {
                queryParameters.setOutFields(new String[] { "*" });
            } else {
                // trim/clean
                List<String> fields = new ArrayList<String>();
                for (String s : outFields) {
                    fields.add(s.trim());
                }

                // ensure objectid
                String objectId = getObjectIdField();
                if (StringUtils.isNotEmpty(objectId)) {
                    if (!fields.contains(objectId) && !fields.contains("*")) {
                        fields.add(objectId);
                    }
                }

                queryParameters.setOutFields(fields.toArray(new String[0]));
            }
        }
    }

    /**
     * Unlike queryFeatures, the out-fields are not normalised here. The callback follows the same
     * pattern: onError, then onCallback(null), with the exception rethrown into the future.
     */
    @Override
    public Future<long[]> queryIds(final QueryParameters query, final CallbackListener<long[]> callback) {

        return ThreadPools.executor.submit(new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                return run();
            }

            protected long[] run() throws Exception {
                long[] oids = null;

                try {

                    if(Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    oids = LocalGDBUtil.nativeQueryIds(getHandle(), layerId, query.toJSON());

                } catch (Exception e) {
                    oids = null;
                    if (callback != null) {
                        callback.onError(e);
                    }
                    throw e;

                } finally {
                    if (callback != null) {
                        callback.onCallback(oids);
                    }
                }

                return oids;
            }
        });
    }

    /**
     * Performs of a query of the Relationship defined by the relId
     * @param relatedQuery the parameters required to perform the query.
     * @param callback a callback to receive the results of the query.
     * @return if callback is null, the result of the query as a map. null if
     *         the query could not be performed.
     */
    public Future<Map<Long, FeatureResult>> queryRelated(final RelatedQueryParameters relatedQuery, final CallbackListener<Map<Long, FeatureResult>> callback) {

        return ThreadPools.executor.submit(new Callable<Map<Long, FeatureResult>>() {

            @Override
            public Map<Long, FeatureResult> call() throws Exception {
                return run();
            }

            protected Map<Long, FeatureResult> run() throws Exception {
                Map<Long, FeatureResult> results = null;

                try {
                    results = queryRelatedLocal(relatedQuery);
                } catch (Exception e) {
                    // After a failure the callback receives an empty map rather than null, before
                    // the exception reaches the future.
                    results = Collections.emptyMap();

                    if (callback != null) {
                        callback.onError(e);
                    }
                    throw e;
                } finally {
                    if (callback != null) {
                        callback.onCallback(results);
                    }
                }

                return results;
            }
        });
    }

    /**
     * Retrieve the relationship object of the given ID defined for this table.
     * @param relId the relationship id.
     * @return the relationship object. null if does not exist.
     */
    protected Relationship getRelationship(int relId) {
        // Linear search that returns the first relationship with the id. It gives null when none
        // matches or the list was never parsed.
        if (getRelationships() != null) {
            for (Relationship r : getRelationships()) {
                if (r.getId() == relId) {
                    return r;
                }
            }
        }

        return null;
    }

    /**
     * An unknown relationship id throws before any native work. The native result maps each source
     * object id to a lazy result over the related table, using that table's own display field, id
     * field and field list. A null parse result becomes an empty map.
     */
    protected Map<Long, FeatureResult> queryRelatedLocal(RelatedQueryParameters relatedQuery) {
        int relId = relatedQuery.getRelationshipId();
        final Relationship relInfo = getRelationship(relId);
        if (relInfo == null) {
            throw new RuntimeException("Relationship ID does not exist.");
        }

        final String json = LocalGDBUtil.nativeRelatedQueryIds(getHandle(), layerId, relatedQuery.toJSON());
        Map<Long, FeatureResult> results = parseRelatedRecords(json, relInfo.getRelatedTable(), relatedQuery.getOutSpatialReference());
        if (results == null) {
            results = Collections.emptyMap();
        }

        return results;
    }

    @Override
    public String toString() {
        // getFeatureServiceLayerId here is the schema id, not the layerId field.
        return "GeodatabaseFeatureTable [Name=" + getTableName() + ", ID=" + getFeatureServiceLayerId() + ", geodatabase=" + geodatabase + "]";
    }

    @Override
    public int hashCode() {
        // Built from the same two values that equals compares, geodatabase and layerId, so equal
        // tables share a hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((geodatabase == null) ? 0 : geodatabase.hashCode());
        result = prime * result + layerId;
        return result;
    }

    /**
     * Two tables are equal when they have the same exact class, the same geodatabase and the same
     * layer id. The schema and relationships are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        GeodatabaseFeatureTable other = (GeodatabaseFeatureTable) obj;

        if (geodatabase == null) {
            if (other.geodatabase != null) {
                return false;
            }
        } else if (!geodatabase.equals(other.geodatabase)) {
            return false;
        }

        if (layerId != other.layerId) {
            return false;
        }

        return true;
    }

    public LayerServiceInfo getLayerServiceInfo() {
        return layerServiceInfo;
    }

    /**
     * The layer's renderer chooses the symbol. The result is null when the schema has no drawing
     * info or no renderer.
     */
    Symbol getFeatureSymbol(Feature feature) {

        DrawingInfo drawInfo = layerServiceInfo.getDrawingInfo();
        if (drawInfo == null) {
            return null;
        }

        Renderer renderer = drawInfo.getRenderer();
        if (renderer == null) {
            return null;
        }

        return renderer.getSymbol(feature);
    }

    /**
     * Expects a top-level object holding a "features" array of feature objects. It returns null
     * when the text does not start with an object, and entries that parseFeature rejects are
     * dropped. Any parse error becomes a RuntimeException.
     */
    private List<Feature> parseFeatures(String feats) {

        Feature feature;
        List<Feature> ret = new ArrayList<Feature>();
        JsonParser jp = null;

        try {
            jp = JsonUtils.createParser(feats);

            JsonToken tok = null;
            String name;

            if (!JsonUtils.isObjectStart(jp)) {
                return null;
            }

            // "features"
            while ((tok = jp.getCurrentToken()) != JsonToken.END_OBJECT) {
                name = jp.getCurrentName();
                tok = jp.nextToken();
                if ("features" == name) {
                    if (tok == JsonToken.START_ARRAY) {
                        while ((tok = jp.nextToken()) != JsonToken.END_ARRAY) {
                            feature = parseFeature(jp);
                            if (feature != null) {
                                ret.add(feature);
                            }
                        }
                    }
                }
            }

            return ret;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Reads "geometry" and "attributes" and skips the values of any other keys. A feature without
     * attributes is rejected with null.
     */
    private Feature parseFeature(JsonParser jp) {

        JsonToken tok = null;
        String name = null;
        Map<String, Object> attrs = null;
        Geometry geom = null;

        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }

        try {
            while ((tok = jp.nextToken()) != JsonToken.END_OBJECT) {

                name = jp.getCurrentName();
                tok = jp.nextToken();

                if ("geometry".equals(name)) {
                    geom = JsonUtils.parseGeometry(jp);
                } else if ("attributes".equals(name)) {
                    attrs = JsonUtils.readAttributes(jp);
                } else {
                    jp.skipChildren();
                }
            }

            if (attrs == null) {
                return null;
            }

            long oid = -1;
            // The object-id field name comes from a native call made for each parsed feature. Only
            // Integer or Long values are used, so {"OBJECTID": 12} gives id 12, while a missing
            // field or another number type leaves -1.
            Object ooid = attrs.get(getObjectIdField());
            if (ooid != null) {
                if (ooid instanceof Integer) {
                    oid = (Integer) ooid;
                } else if (ooid instanceof Long) {
                    oid = (Long) ooid;
                }
            }

            return new GeodatabaseFeature(oid, attrs, geom, this);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Reads {"relatedRecordGroups": [{"objectId": 7, "relatedRecords": [21, 22]}]} into a map of 7
     * to a lazy result over related ids 21 and 22 in relTable. Groups without an objectId are
     * dropped, and text that is not an object gives null.
     */
    private Map<Long, FeatureResult> parseRelatedRecords(String relRec, GeodatabaseFeatureTable relTable, SpatialReference outSR) {
        JsonParser jp = null;
        Map<Long, FeatureResult> ret = new HashMap<Long, FeatureResult>();

        try {
            jp = JsonUtils.createParser(relRec);

            JsonToken tok = null;
            String name;

            if (!JsonUtils.isObjectStart(jp)) {
                return null;
            }

            // "relatedRecordGroups"
            while ((tok = jp.nextToken()) != JsonToken.END_OBJECT) {
                name = jp.getCurrentName();
                tok = jp.nextToken();
                if ("relatedRecordGroups".equals(name)) {
                    if (tok == JsonToken.START_ARRAY) {
                        while ((tok = jp.nextToken()) != JsonToken.END_ARRAY) {
                            long oid = -1;
                            List<Long> rel_oids = new ArrayList<Long>();

                            while ((tok = jp.nextToken()) != JsonToken.END_OBJECT) {
                                name = jp.getCurrentName();
                                tok = jp.nextToken();

                                if ("objectId".equals(name)) {
                                    oid = jp.getLongValue();
                                } else if ("relatedRecords".equals(name)) {
                                    if (tok == JsonToken.START_ARRAY) {
                                        while ((tok = jp.nextToken()) != JsonToken.END_ARRAY) {
                                            rel_oids.add(jp.getLongValue());
                                        }
                                    } else {
                                        jp.skipChildren();
                                    }
                                }

                            }

                            if (oid != -1) {
                                long[] oids = new long[rel_oids.size()];
                                int i = 0;
                                for (Long l : rel_oids) {
                                    oids[i++] = l;
                                }

                                // Each result uses the related table's own display field, id field
                                // and fields, together with the requested output spatial
                                // reference.
                                FeatureResult fr = new LocalFeatureResult(relTable, oids, outSR, relTable.getDisplayField(), relTable.getObjectIdField(), relTable.getFields());

                                ret.put(Long.valueOf(oid), fr);

                            }
                        }

                    }

                }

            }

            return ret;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Holds object ids rather than features. Every iterator call creates a fresh
     * FeatureIdIterator, which filters the ids through native code again and starts at the
     * beginning.
     */
    class LocalFeatureResult extends FeatureResult {

        long[] objectIds = null;
        SpatialReference spatialReference = null;
        GeodatabaseFeatureTable table = null;

        LocalFeatureResult(GeodatabaseFeatureTable table, long[] oids, SpatialReference spatialReference, String displayFieldName, String objectIdFieldName, List<Field> fields) {
            // A null id array becomes an empty one, so the iterator's null check is never reached
            // from here.
            this.objectIds = (oids != null ? oids : new long[] {});
            this.spatialReference = spatialReference;
            this.table = table;

            setDisplayFieldName(displayFieldName);
            setObjectIdFieldName(objectIdFieldName);
            setFields(fields);
        }

        @Override
        public Iterator<Object> iterator() {
            return new FeatureIdIterator(table, objectIds, spatialReference, getFields());
        }

        /**
         * Each call makes a native round trip. No count is cached.
         */
        @Override
        public long featureCount() {
            // Counts the ids that survive nativeCheckIDs, the same array that the iterator walks.
            return nativeCheckIDs(getHandle(), table.layerId, objectIds).length;
        }

    }

    /**
     * Walks the ids that native code confirmed at construction and loads each feature on demand
     * with the stored spatial reference and field list. next can still yield null when loadFeature
     * finds neither attributes nor geometry. remove is not supported.
     */
    class FeatureIdIterator implements Iterator<Object> {

        private final long[] objectIds;
        private final AtomicInteger position = new AtomicInteger(0);
        private final GeodatabaseFeatureTable table;
        private final SpatialReference spatialReference;
        private final List<Field> fields;

        /**
         * The ids are filtered through nativeCheckIDs as the iterator is built, so ids not present
         * in the layer are never visited and size reflects only the ids that remain.
         */
        public FeatureIdIterator(GeodatabaseFeatureTable table, long[] oids, SpatialReference spatialReference, List<Field> fields) {
            if (table == null) {
                throw new RuntimeException("table cannot be null");
            }

            if (oids == null) {
                throw new RuntimeException("oids cannot be null");
            }

            // remove invalid oids
            objectIds = nativeCheckIDs(getHandle(), table.layerId, oids);

            this.table = table;
            this.spatialReference = spatialReference;
            this.fields = fields;
        }

        public int size() {
            return objectIds.length;
        }

        @Override
        public boolean hasNext() {
            return position.get() < size();
        }

        public Feature nextFeature() {
            Feature ret = null;
            try {
                // The position moves only after a successful load, so a failed load leaves it on
                // the same id. Reading past the end turns into NoSuchElementException, as the
                // Iterator contract requires.
                ret = table.loadFeature(objectIds[position.get()], spatialReference, fields);
                position.incrementAndGet();
                return ret;
            } catch (TableException e) {
                throw new RuntimeException(e);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return nextFeature();
        }

    }

    /**
     * Used before each native geometry write, so a table that disallows geometry updates fails
     * before any row changes.
     */
    protected void testAllowGeometryUpdates() throws TableException {
        if (!isAllowGeometryUpdates()) {
            throw new TableException(GEOMETRY_UPDATE_DISABLED_MESSAGE);
        }
    }

    /**
     * Implemented in native code through JNI. Each method takes the geodatabase handle and this
     * table's layerId, and passes features and attributes as JSON text and geometry as shape
     * bytes.
     */
    native long[] nativeAddFeature(long handle, int layerId, String jfeatures) throws TableException;

    native void nativeDeleteRows(long handle, int layerId, long[] rowIds);

    native byte[] nativeGetGeometry(long handle, int layerId, long rowId);

    native String nativeGetAttributes(long handle, int layerId, long rowId, String[] fieldNames);

    native String nativeGetSchema(long handle, int layerId);

    native void nativeUpdateGeometry(long handle, int layerId, long rowId, byte[] geometry) throws TableException;

    native void nativeUpdateAttributes(long handle, int layerId, long rowId, String attributes) throws TableException;

    native double[] nativeGetExtent(long handle, int layerId);

    native int nativeGetSpatialReference(long handle, int layerId);

    /**
     * Every caller passes true for the shapes flag and -1 for the change token.
     */
    native String nativeGetInsertedRows(long handle, int layerId, boolean ashapes, long changeToken);

    native String nativeGetDeletedRows(long handle, int layerId, boolean ashapes, long changeToken);

    native String nativeGetChangedRows(long handle, int layerId, boolean ashapes, long changeToken);

    native void nativeRevertChanges(long handle, int layerId);

    native long nativeGetRowCount(long handle, int layerId);

    native String nativeGetGlobalId(long handle, int layerId);

    native String nativeGetRowId(long handle, int layerId);

    native long nativeAddAttachment(long handle, int layerId, long rowId, String path, String contentType, String name);

    native void nativeUpdateAttachment(long handle, int layerId, long rowId, long attachmentId, String path,
            String contentType, String name);

    native void nativeDeleteAttachment(long handle, int layerId, long rowId, long attachmentId);

    native byte[] nativeRetrieveAttachment(long handle, int layerId, long rowId, long attachmentId);

    native String nativeQueryAttachmentInfos(long handle, int layerId, long objectId);

    /**
     * Used to drop ids that are not present before iteration, and again to count them in
     * featureCount.
     */
    native long[] nativeCheckIDs(long handle, int layerId, long[] rowIds);

    native boolean nativeAttachmentsEnabled(long handle, int layerId);

    native boolean nativeIsTable(long handle, int layerId);

    native long nativeGetAddCount(long handle, int layerId);

    native long nativeGetDeleteCount(long handle, int layerId);

    native long nativeGetUpdateCount(long handle, int layerId);

    native boolean nativeCanUpdate(long handle, int layerId, long rowId);

    native boolean nativeCanDelete(long handle, int layerId, long rowId);
}
