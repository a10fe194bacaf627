package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.features.FeatureResultParser;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * <p>
 * A feature table read from a geopackage.
 * </p>
 * <p>
 * For general information about working with feature tables, see
 * {@link FeatureTable}.
 * </p>
 */
public final class GeopackageFeatureTable extends FeatureTable
{

	private final static String notSupportedMessage = "Not supported yet.";

	private final Geopackage geopackage;
	/**
	 * Index of this table inside the geopackage, resolved once in the constructor; -1 means the
	 * name was not found. Identity in equals and hashCode rests on it and the geopackage.
	 */
	private int tableIndex = -1;
	private final String tableName;
	/**
	 * Field cache: null until the first successful native read, then returned as is.
	 */
	private List<Field> fields = null;
	/**
	 * Always WGS84. getFeature projects from it, and toJson writes geometries in it.
	 */
	private final SpatialReference spatialReference = SpatialReference
			.create(SpatialReference.WKID_WGS84);

	/**
	 * Feature result over a fixed id array. Features are read lazily, one per step of an iterator.
	 */
	class GeopackageFeatureResult extends FeatureResult
	{

		long[] featureIds = null;
		SpatialReference spatialReference = null;
		GeopackageFeatureTable table = null;

		/**
		 * Creates a new FeatureResult object that iterates over the features
		 * with the given ids of a particular table.
		 * 
		 * @param table
		 *            GeopackageFeatureTable that contains the Features in the
		 *            FeatureResult
		 * @param ids
		 *            Features ids
		 * @param spatialReference
		 *            spatial reference to project the geometries to, or null
		 *            to keep the table's spatial reference.
		 * @param displayFieldName
		 *            display field of
		 *            {@linkplain com.esri.core.map.FeatureResult} object.
		 * @param objectIdField
		 *            objectIdField of {@linkplain com.esri.core.map.FeatureResult}
		 *            object.
		 * @param fields
		 *            fields of the result.
		 */
		GeopackageFeatureResult(GeopackageFeatureTable table, long[] ids,
				SpatialReference spatialReference, String displayFieldName,
				String objectIdField, List<Field> fields)
		{

			// Null ids become an empty array, so featureCount returns 0 and iterator() does not
			// throw.
			featureIds = ids != null ? ids : new long[0];
			this.spatialReference = spatialReference;
			this.table = table;
			setDisplayFieldName(displayFieldName);
			setObjectIdFieldName(objectIdField);
			setFields(fields);
		}

		@Override
		public Iterator<Object> iterator()
		{
			// Every call builds a new iterator, which checks the ids natively again and starts at
			// the first one.
			return new FeatureIterator(table, featureIds, spatialReference);
		}

		@Override
		public long featureCount()
		{
			// Counts the ids that survive nativeCheckIDs, the same array that the iterator walks.
			return nativeCheckIDs(table.getHandle(), table.getTableIndex(),
					featureIds).length;
		}

	}

	/**
	 * Walks the ids returned by nativeCheckIDs and fetches each feature from the table only when
	 * next is called.
	 */
	class FeatureIterator implements Iterator<Object>
	{

		private long[] checkedIds;

		AtomicInteger position = new AtomicInteger(0);

		GeopackageFeatureTable table;

		SpatialReference spatialReference;

		public FeatureIterator(GeopackageFeatureTable table, long[] ids,
				SpatialReference spatialRef)
		{
			if (table == null)
				throw new RuntimeException("table cannot be null");
			if (ids == null)
				throw new RuntimeException("oids cannot be null");
			// The ids are checked once, here. hasNext and next use only checkedIds.
			checkedIds = nativeCheckIDs(getHandle(), table.getTableIndex(), ids);
			this.table = table;
			this.spatialReference = spatialRef;
		}

		public int size()
		{
			return checkedIds.length;
		}

		@Override
		public boolean hasNext()
		{
			int pos = position.get();
			return pos < size();
		}

		public Feature nextFeature()
		{
			Feature feature = null;
			try
			{
				// position advances only after getFeature returns, so a TableException leaves the
				// iterator on the same id. getFeature can return null for an id with neither
				// attributes nor geometry, and next then returns null.
				feature = table.getFeature(checkedIds[position.get()],
						spatialReference);
				position.incrementAndGet();
			} catch (TableException e)
			{
				throw new RuntimeException(e);
			} catch (ArrayIndexOutOfBoundsException e)
			{
				// Reading past the end is reported as NoSuchElementException, as the Iterator
				// contract requires.
				throw new NoSuchElementException();
			}
			return feature;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Object next()
		{
			return nextFeature();
		}

	}

	/**
	 * @param tableName
	 *            requires table name.
	 * @param geopackage
	 *            requires an open geopackage.
	 */
	GeopackageFeatureTable(String tableName, Geopackage geopackage)
	{
		// A zero handle means the geopackage is not open. It is rejected before any native lookup.
		if (geopackage == null || geopackage.getHandle() == 0)
			throw new NullPointerException("Input geopackage is not valid.");
		// nativeGetTableIndex returns -1 for an unknown table name.
		tableIndex = nativeGetTableIndex(geopackage.getHandle(), tableName);
		if (tableIndex == -1)
			throw new IllegalArgumentException("Input table name is not valid.");
		this.tableName = tableName;
		this.geopackage = geopackage;
	}

	/**
	 * Creates a new Feature object with null attributes and null geometry.
	 * This is the same as calling createNewFeature(null, null).
	 * 
	 * @return New Feature object appropriate for this FeatureTable.
	 */
	public GeopackageFeature createNewFeature() throws TableException
	{
		Map<String, Object> nullAttrs = null;
		Geometry nullGeom = null;
		return new GeopackageFeature(nullAttrs, nullGeom, this);
	}

	/**
	 * Creates a new Feature object for this table.
	 * <p>
	 * As an example, in order to construct a {@linkplain Feature} object for a
	 * table that has a single text column Description, the input arguments for
	 * this method would look something like this: <br>
	 * {@code
	 * <br>attributes.put("Description", "A Test Feature");
	 * <br>createNewFeature(attributes, geometry);
	 * }
	 * </p>
	 * 
	 * @param attributeValues
	 *            Attribute values keyed by the field name.
	 * @param geometry
	 *            New geometry.
	 * @return Returns a new Feature. Throws TableException.
	 */
	public GeopackageFeature createNewFeature(
			Map<String, Object> attributeValues, Geometry geometry)
			throws TableException
	{
		return new GeopackageFeature(attributeValues, geometry, this);
	}

	protected int getTableIndex()
	{
		return tableIndex;
	}

	protected long getHandle()
	{
		return geopackage.getHandle();
	}

	/**
	 * Adds the feature to the table.
	 * 
	 * @param feature
	 *            Feature to add.
	 * @return Returns the added Feature ID, or -1 if nothing was added.
	 * @throws TableException
	 */
	@Override
	public long addFeature(Feature feature) throws TableException
	{
		// A zero handle or a null feature returns -1 without calling native code.
		if (getHandle() == 0)
		{
			return -1;
		}
		if (feature == null)
		{
			return -1;
		}

		String message = null;
		try
		{
			// Geometry is included and the array is wrapped, e.g. { "features":
			// [{"attributes":{...},"geometry":{...}}]}.
			message = toJson(new Feature[]
			{ feature }, true, true);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		long[] arr = null;
		arr = nativeAddFeature(getHandle(), getTableIndex(), message);
		// Only one feature is sent, so only the first returned id is used.
		return arr != null ? arr[0] : -1;
	}

	/**
	 * Adds the features to the table.
	 * 
	 * @param features
	 *            Features to add.
	 * @return Returns the ids of the added Features.
	 * @throws TableException
	 */
	@Override
	public long[] addFeatures(List<Feature> features) throws TableException
	{
		// Returns null for a closed geopackage. A null list throws at toArray. toJson drops null
		// entries, so they never reach native code.
		if (getHandle() == 0)
		{
			return null;
		}
		String message = null;
		try
		{
			message = toJson(features.toArray(new Feature[0]), true, true);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return nativeAddFeature(getHandle(), getTableIndex(), message);
	}

	/**
	 * Deletes a Feature object from the table.
	 * 
	 * @param featureId
	 *            ID of feature to delete.
	 */
	@Override
	public void deleteFeature(long featureId)
	{
		if (getHandle() == 0)
		{
			return;
		}
		// The single id is wrapped in an array because only the batch native delete exists.
		nativeDeleteRows(getHandle(), getTableIndex(),
				new long[]
				{ featureId });
	}

	/**
	 * Deletes a set of Feature objects from the table.
	 * 
	 * @param featureId
	 *            IDs of features to delete.
	 */
	@Override
	public void deleteFeatures(long[] featureId)
	{
		if (getHandle() == 0)
		{
			return;
		}
		nativeDeleteRows(getHandle(), getTableIndex(), featureId);
	}

	/**
	 * Updates the attributes of a Feature object from the table, identified by
	 * a feature object id.
	 * 
	 * @param featureId
	 *            Id of Feature to update.
	 * @param attributes
	 *            Map of attribute names to values.
	 * @throws TableException
	 */
	public void updateFeature(long featureId, Map<String, Object> attributes)
			throws TableException
	{
		updateFeature(featureId, new GeopackageFeature(attributes, null, this));
	}

	/**
	 * Updates the geometry of a Feature object from the table.
	 * 
	 * @param featureId
	 *            The ID of a Feature object to update.
	 * @param geometry
	 *            New geometry.
	 * @throws TableException
	 */
	public void updateFeature(long featureId, Geometry geometry)
			throws TableException
	{
		updateFeature(featureId, new GeopackageFeature(null, geometry, this));
	}

	/**
	 * Updates a Feature object from the table.
	 * 
	 * @param featureId
	 *            The ID of a Feature object to update.
	 * @param attributes
	 *            Map of attribute names to values.
	 * @param geometry
	 *            New geometry.
	 * @throws TableException
	 */
	public void updateFeature(long featureId, Map<String, Object> attributes,
			Geometry geometry) throws TableException
	{
		updateFeature(featureId, new GeopackageFeature(attributes, geometry,
				this));
	}

	/**
	 * Updates a Feature object from the table. The geometry is only updated
	 * if the feature has one.
	 * 
	 * @param featureId
	 *            The ID of a Feature object to update.
	 * @param feature
	 *            feature object with new information.
	 * @throws TableException
	 */

	@Override
	public void updateFeature(long featureId, Feature feature)
			throws TableException
	{
		// The geometry is written first, as Esri shape bytes in its own native call. The
		// attributes follow as JSON without geometry (addGeometry false), so the geometry is not
		// sent twice. If the JSON step throws, the geometry write has already happened. A null
		// feature throws at getGeometry.
		if (getHandle() == 0)
		{
			return;
		}
		if (feature.getGeometry() != null)
		{
			nativeUpdateGeometry(getHandle(), getTableIndex(), featureId,
					GeometryEngine.geometryToEsriShape(feature.getGeometry()));
		}

		String message = null;

		try
		{
			// A feature with no attributes serializes to {}, giving { "features": [{}]}.
			message = toJson(new Feature[]
			{ feature }, false, true);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		nativeUpdateAttributes(getHandle(), getTableIndex(), featureId, message);
	}

	/**
	 * Updates a set of Feature objects from the table.
	 * 
	 * @param featuresIds
	 *            The IDs of the Feature objects to update.
	 * @param features
	 *            Feature objects with new information.
	 * @throws TableException
	 */
	@Override
	public void updateFeatures(long[] featuresIds, List<Feature> features)
			throws TableException
	{
		if (getHandle() == 0)
		{
			return;
		}
		// Ids and features are paired by index. features must hold at least featuresIds.length
		// entries or get throws, and any extra entries are ignored. Each pair takes the same
		// geometry-then-attributes path as the single update.
		for (int i = 0; i != featuresIds.length; i++)
		{
			Feature feature = features.get(i);
			Geometry geometry = feature.getGeometry();
			if (geometry != null)
			{

				nativeUpdateGeometry(getHandle(), getTableIndex(),
						featuresIds[i],
						GeometryEngine.geometryToEsriShape(geometry));

			}
			String message = null;
			try
			{
				message = toJson(new Feature[]
				{ features.get(i) }, false, true);
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			nativeUpdateAttributes(getHandle(), getTableIndex(),
					featuresIds[i], message);
		}
	}

	/**
	 * Returns a single feature, given the unique object identifier in the
	 * table. Returns null if the feature has neither attributes nor geometry.
	 * 
	 * @param id
	 *            ID to a Feature object.
	 * @return Feature at the specified id.
	 */
	@Override
	public Feature getFeature(long id) throws TableException
	{
		// A null output spatial reference keeps geometries in WGS84.
		return getFeature(id, null);
	}

	/**
	 * Reads one row by id and optionally projects its geometry to outSR. Returns null when the
	 * geopackage is closed or the row yields neither attributes nor geometry.
	 */
	public Feature getFeature(long id, SpatialReference outSR)
			throws TableException
	{
		if (getHandle() == 0)
		{
			return null;
		}
		byte[] geomBuf;
		geomBuf = nativeGetGeometry(getHandle(), getTableIndex(), id);
		Geometry geometry = null;
		// A null buffer means the row has no geometry. The geometry stays null and is never
		// projected.
		if (geomBuf != null)
		{
			geometry = GeometryEngine.geometryFromEsriShape(geomBuf,
					Geometry.Type.UNKNOWN);
			if (outSR != null)
			{
				// The source is always the table's WGS84 reference.
				geometry = GeometryEngine.project(geometry,
						getSpatialReference(), outSR);
			}
		}

		Map<String, Object> attrs = null;
		attrs = JsonUtils.fromJson(nativeGetAttributes(getHandle(),
				getTableIndex(), id));

		// An unknown id is reported as null rather than as an exception.
		if (attrs.isEmpty() == true && geometry == null)
		{
			// most likely an invalid id was passed in
			return null;
		}
		else
		{
			return new GeopackageFeature(id, attrs, geometry, this);
		}
	}

	/**
	 * Checks if the feature exists in the table.
	 * 
	 * @param fid
	 * @return True, only if a feature with the ID exists in the table.
	 */
	public boolean checkFeatureExists(long fid)
	{
		// True whenever nativeCheckIDs keeps fid. No feature is read.
		Iterator<Object> e = getFeatures(new long[]
		{ fid }).iterator();
		return e.hasNext();
	}

	/**
	 * Returns a FeatureResult object that contains the Features with the
	 * specified IDs. A FeatureResult object is similar to an iterator over a
	 * set of Feature objects. The Features in the FeatureResult object are in
	 * the spatial reference system of the FeatureTable.
	 * 
	 * @param ids
	 *            IDs of Features in this table.
	 * @return FeatureResult corresponding to the IDs of the input.
	 */
	@Override
	public FeatureResult getFeatures(long[] ids)
	{
		if (getHandle() == 0)
		{
			return null;
		}
		// A null output reference means features stay in WGS84.
		return new GeopackageFeatureResult(this, ids, null,
				getDisplayFieldName(), getObjectIdField(), getFields());
	}

	/**
	 * Geopackage tables have no copyright text.
	 * 
	 * @return null
	 */
	@Override
	public String getCopyright()
	{
		return null;
	}

	/**
	 * Returns the geometry type of the FeatureTable.
	 * 
	 * @return Geometry Type.
	 */
	public Geometry.Type getGeometryType()
	{
		if (getHandle() == 0)
		{
			return Geometry.Type.UNKNOWN;
		}
		String nativeGetGeometryType = nativeGetGeometryType(getHandle(),
				getTableIndex());
		return JsonUtils.geometryTypeFromString(nativeGetGeometryType);
	}

	/**
	 * Returns the number of features in the FeatureTable.
	 * 
	 * @return Number of features in FeatureTable.
	 */
	@Override
	public long getNumberOfFeatures()
	{
		// -1 for a closed geopackage, so it cannot be mistaken for an empty table (0).
		return getHandle() == 0 ? -1 : nativeGetRowCount(getHandle(),
				getTableIndex());
	}

	/**
	 * Returns name of attribute identifier.
	 * 
	 * @return Object ID Field.
	 */
	public String getObjectIdField()
	{
		return getHandle() == 0 ? null : nativeGetRowId(getHandle(),
				getTableIndex());
	}

	/**
	 * Returns the SpatialReference.
	 * 
	 * @return SpatialReference.
	 */
	@Override
	public SpatialReference getSpatialReference()
	{
		return spatialReference;
	}

	/**
	 * @return true if the table has a known geometry type.
	 */
	@Override
	public boolean isEditable()
	{
		Geometry.Type geometryType = getGeometryType();
		// Both null and UNKNOWN mean not editable. A closed geopackage reports UNKNOWN, so it is
		// never editable.
		return (geometryType != null && geometryType != Geometry.Type.UNKNOWN);
	}

	/**
	 * Returns the name of the GeopackageFeatureTable.
	 * 
	 * @return GeopackageFeatureTable name.
	 */
	@Override
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Serializes features as a JSON array. Null features, and features whose JSON is null, are
	 * skipped. Two features with wrapping give { "features": [{...},{...}]}. No usable features
	 * give [] or { "features": []}.
	 */
	protected String toJson(Feature[] addFeatures, boolean addGeometry,
			boolean wrapFeatures) throws Exception
	{
		StringBuilder jsonBuilder = new StringBuilder();

		if (wrapFeatures)
		{
			jsonBuilder.append("{ \"features\": ");
		}

		jsonBuilder.append('[');
		boolean first = true;

		for (Feature feature : addFeatures)
		{
			if (feature == null)
			{
				continue;
			}

			// first is cleared only once something is appended, so skipped leading entries never
			// cause a leading comma.
			if (first)
			{
				String json = null;
				json = featureToJson(feature, getSpatialReference(),
						addGeometry);

				if (json != null)
				{
					jsonBuilder.append(json);
					first = false;
				}
			}
			else
			{
				String json = null;
				json = featureToJson(feature, getSpatialReference(),
						addGeometry);

				if (json != null)
				{
					jsonBuilder.append(',');
					jsonBuilder.append(json);
				}
			}
		}

		jsonBuilder.append(']');

		if (wrapFeatures)
		{
			jsonBuilder.append("}");// for the opening '{'
		}

		return jsonBuilder.toString();
	}

	/**
	 * Writes one object with optional "attributes" and "geometry" members. If both are absent the
	 * result is {}. getAttributes must not return null. Both values are already JSON and are
	 * inserted raw.
	 */
	private static String featureToJson(Feature feature,
			SpatialReference geomSR, boolean includeGeom) throws Exception
	{
		StringWriter writer = new StringWriter();

		JsonGenerator generator = new MappingJsonFactory()
				.createJsonGenerator(writer);

		generator.writeStartObject();

		if (!feature.getAttributes().isEmpty())
		{

			Map<String, Object> attributes = feature.getAttributes();
			generator.writeFieldName("attributes");
			generator.writeRawValue(JsonUtils.mapToJson(attributes));

		}
		if (feature.getGeometry() != null && includeGeom)
		{
			generator.writeFieldName("geometry");
			String geometryJson = GeometryEngine.geometryToJson(geomSR,
					feature.getGeometry());
			generator.writeRawValue(geometryJson);
		}

		generator.writeEndObject();
		// Closing flushes the generator into the writer before the buffer is read.
		generator.close();

		return writer.getBuffer().toString();
	}

	/**
	 * Returns the field with the given name, compared case-insensitively.
	 * 
	 * @param name
	 *            name of field.
	 * @return Geopackage field.
	 */
	@Override
	public Field getField(String name)
	{
		if (getHandle() == 0)
		{
			return null;
		}

		Iterator<Field> iter = getFields().iterator();
		while (iter.hasNext())
		{
			Field f = iter.next();
			// Names are compared ignoring case, and the first match wins.
			if (f.getName().equalsIgnoreCase(name))
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Get all the geopackage fields. The fields are read once and cached.
	 * 
	 * @return List of the table's fields.
	 */
	@Override
	public List<Field> getFields()
	{
		if (getHandle() == 0)
		{
			// A closed geopackage gets an empty list, and nothing is cached.
			return Collections.emptyList();
		}

		if (fields != null)
		{
			return fields;
		}

		try
		{
			String resultStr = nativeGetFields(getHandle(), getTableIndex());
			// A null native result leaves the cache null, so this call returns null and the next
			// call asks native code again.
			if (resultStr != null)
			{
				fields = Field.fromJson(resultStr);
			}
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return fields;
	}

	/**
	 * Returns true if the FeatureTable is feature-based. Always true for a
	 * geopackage feature table.
	 * 
	 * @return true : if the table is feature-based.
	 */
	@Override
	public boolean hasGeometry()
	{
		return true;
	}

	public Geopackage getGeopackage()
	{
		return geopackage;
	}

	/**
	 * Geopackage tables have no display field name.
	 * 
	 * @return an empty string
	 */
	String getDisplayFieldName()
	{
		return "";
	}

	/**
	 * 
	 * @return The extent of the FeatureTable.
	 */
	@Override
	public Envelope getExtent()
	{
		if (getHandle() == 0)
		{
			return null;
		}
		double nativeGetExtent[] = nativeGetExtent(getHandle(),
				getTableIndex());
		// Exactly four values are passed in order to the four-double Envelope constructor. Any
		// other shape yields null.
		if (nativeGetExtent != null && nativeGetExtent.length == 4)
		{
			return new Envelope(nativeGetExtent[0], nativeGetExtent[1],
					nativeGetExtent[2], nativeGetExtent[3]);
		}
		return null;
	}

	@Override
	public Future<FeatureResult> queryFeatures(final QueryParameters query,
			final CallbackListener<FeatureResult> callback)
	{
		Callable<FeatureResult> run = new Callable<FeatureResult>()
		{

			public FeatureResult runQuery()
			{
				// A non-empty outStatistics array routes to the aggregate query. Otherwise
				// matching ids are wrapped as features.
				if (query.getOutStatistics() != null
						&& query.getOutStatistics().length > 0)
				{
					return queryAggregates(query, callback);
				}
				else
				{
					return queryFeatureResult(query, callback);
				}
			}

			@Override
			public FeatureResult call() throws Exception
			{
				return runQuery();
			}
		};

		// Runs on the shared executor. Callbacks fire on that worker thread, and the Future yields
		// the same result.
		return ThreadPools.executor.submit(run);

	}

	/**
	 * With a callback, a failure calls onError and then onCallback(null), and the method returns
	 * null. On success only onCallback fires. Without a callback, the failure is rethrown, and
	 * Future.get reports it as an ExecutionException.
	 */
	private FeatureResult queryAggregates(QueryParameters query,
			CallbackListener<FeatureResult> callback)
	{
		FeatureResult result = null;
		try
		{
			String content = LocalGDBUtil.nativeQueryAggregateTableIdx(
					getHandle(), tableIndex, query.toJSON());
			result = FeatureResultParser.parseFeatureResult(content);
		} catch (Exception ex)
		{
			if (callback != null)
			{
				callback.onError(ex);
			}
			else
			{
				throw new RuntimeException(ex);
			}
		} finally
		{
			if (callback != null)
			{
				callback.onCallback(result);
			}
		}
		return result;
	}

	@Override
	public Future<long[]> queryIds(final QueryParameters query,
			final CallbackListener<long[]> callback)
	{
		// Same error and callback order as queryAggregates, with the id array as the result.
		return ThreadPools.executor.submit(new Callable<long[]>()
		{

			public long[] runQuery()
			{
				long[] results = null;
				try
				{
					results = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(),
							tableIndex, query.toJSON());
				} catch (Exception ex)
				{
					if (callback != null)
					{
						callback.onError(ex);
					}
					else
					{
						throw new RuntimeException(ex);
					}
				} finally
				{
					if (callback != null)
					{
						callback.onCallback(results);
					}
				}
				return results;
			}

			@Override
			public long[] call() throws Exception
			{
				return runQuery();
			}
		});

	}

	private FeatureResult queryFeatureResult(final QueryParameters query,
			final CallbackListener<FeatureResult> callback)
	{
		GeopackageFeatureResult result = null;
		long[] results = null;
		try
		{
			results = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(),
					tableIndex, query.toJSON());
			// Fields are left null and the display field empty. The query's output spatial
			// reference is handed to the iterator, which projects each feature as it is read.
			result = new GeopackageFeatureResult(this, results,
					query.getOutSpatialReference(), "", getObjectIdField(),
					null);
		} catch (Exception ex)
		{
			if (callback != null)
			{
				callback.onError(ex);
			}
			else
			{
				throw new RuntimeException(ex);
			}
		} finally
		{
			if (callback != null)
			{
				callback.onCallback(result);
			}
		}
		return result;
	}

	native int nativeGetTableIndex(long handle, String tableName);

	native String nativeGetFields(long handle, int tableIndex);

	native long[] nativeAddFeature(long handle, int tableIndex, String featuresJson)
			throws com.esri.core.table.TableException;

	native void nativeDeleteRows(long handle, int tableIndex, long[] rowIds);

	native byte[] nativeGetGeometry(long handle, int tableIndex, long rowId);

	native String nativeGetAttributes(long handle, int tableIndex, long rowId);

	native String nativeGetSchema(long handle, int tableIndex);

	native void nativeUpdateGeometry(long handle, int tableIndex, long rowId, byte[] esriShape)
			throws com.esri.core.table.TableException;

	native void nativeUpdateAttributes(long handle, int tableIndex, long rowId,
			String featuresJson) throws com.esri.core.table.TableException;

	native double[] nativeGetExtent(long handle, int tableIndex);

	native int nativeGetSpatialReference(long handle, int tableIndex);

	native String nativeGetInsertedRows(long handle, int tableIndex, boolean flag, long startFrom);

	native String nativeGetDeletedRows(long handle, int tableIndex, boolean flag, long startFrom);

	native String nativeGetChangedRows(long handle, int tableIndex, boolean flag, long startFrom);

	native String nativeGetGeometryType(long handle, int tableIndex);

	native long nativeGetRowCount(long handle, int tableIndex);

	native String nativeGetGlobalId(long handle, int tableIndex);

	native String nativeGetRowId(long handle, int tableIndex);

	native long nativeAddAttachment(long handle, int tableIndex, long rowId, String fileName,
			String contentType, String features);

	native void nativeUpdateAttachment(long handle, int tableIndex, long rowId, long attachId,
			String fileName, String contentType, String features);

	native void nativeDeleteAttachment(long handle, int tableIndex, long rowId, long attachId);

	native byte[] nativeRetrieveAttachment(long handle, int tableIndex, long rowId, long attachId);

	native String nativeQueryAttachmentInfos(long handle, int tableIndex, long rowId);

	native long[] nativeCheckIDs(long handle, int tableIndex, long[] oids);

	native boolean nativeAttachmentsEnabled(long handle, int tableIndex);

	native boolean nativeIsTable(long handle, int tableIndex);

	native long nativeGetAddCount(long handle, int tableIndex);

	native long nativeGetDeleteCount(long handle, int tableIndex);

	native long nativeGetUpdateCount(long handle, int tableIndex);

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("GeopackageFeatureTable [Name=");
		builder.append(this.getTableName());
		builder.append(", geopackage=");
		builder.append(geopackage);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same members as equals: geopackage and table index. The table name is not part
		// of identity.
		result = prime * result + ((geopackage == null) ? 0 : geopackage.hashCode());
		result = prime * result + tableIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeopackageFeatureTable other = (GeopackageFeatureTable) obj;
		if (geopackage == null)
		{
			if (other.geopackage != null)
				return false;
		}
		else if (!geopackage.equals(other.geopackage))
			return false;
		if (tableIndex != other.tableIndex)
			return false;
		return true;
	}

}
