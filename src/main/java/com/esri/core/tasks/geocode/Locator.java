package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The <code>Locator</code> task provides access to geocode operations of
 * online and offline locators.
 * <p>
 * <code>Locator</code> supports the following operations.
 * <ul>
 * <li>{@link Locator#getInfo()}</li>
 * <li>{@link Locator#geocode(Map,List)}</li>
 * <li>{@link Locator#geocode(Map,List,SpatialReference)}</li>
 * <li>{@link Locator#geocode(LocatorGeocodeParameters)}</li>
 * <li>{@link Locator#find(LocatorFindParameters)}</li>
 * <li>{@link Locator#reverseGeocode(Point,double)}</li>
 * <li>{@link Locator#reverseGeocode(Point,double,SpatialReference,SpatialReference)}
 * </li>
 * <li>{@link Locator#batchGeocode(List,SpatialReference)}</li>
 * <li>{@link Locator#suggest(LocatorSuggestionParameters)}</li>
 * </ul>
 */
public abstract class Locator {
	/**
	 * Search distance that findAddress passes to reverseGeocode. It is read in whatever units the
	 * locator applies to searchDistance.
	 */
	private static final int TOLERANCE = 100;

	/**
	 * Package-private, so only classes in this package can subclass. Applications obtain instances
	 * from the static factory methods.
	 */
	Locator() {
		// should not be instantiated by user application
	}

	/**
	 * Creates instance of {@link Locator} initialized with the default online
	 * ArcGIS geocode service URL.
	 * 
	 * @return instance of {@link Locator} initialized with the default online
	 *         ArcGIS geocode service URL.
	 */
	public static Locator createOnlineLocator() {
		return new OnlineLocator();
	}

	/**
	 * Creates instance of {@link Locator} initialized with the specified online
	 * ArcGIS geocode service <code>url</code>.
	 * 
	 * @param url
	 *            the URL of the geocode service to be established with this
	 *            task.
	 * 
	 * @return instance of {@link Locator} initialized with the specified online
	 *         ArcGIS geocode service <code>url</code>.
	 */
	public static Locator createOnlineLocator(String url) {
		return new OnlineLocator(url);
	}

	/**
	 * Creates instance of {@link Locator} initialized with the specified secure
	 * online ArcGIS geocode service <code>url</code>.
	 * 
	 * @param url
	 *            the URL of the geocode service to be established with this
	 *            task.
	 * @param credentials
	 *            the credentials to be used to connect to the geocode service.
	 * 
	 * @return instance of {@link Locator} initialized with the specified online
	 *         ArcGIS geocode service <code>url</code>.
	 */
	public static Locator createOnlineLocator(String url,
			UserCredentials credentials) {
		return new OnlineLocator(url, credentials);
	}

	/**
	 * Creates an instance of {@link Locator} initialized with the .loc or .loz
	 * file of the offline ArcGIS locator referenced by the specified <code>path</code>.
	 * The <code>Locator</code> with default <code>LocatorSettings</code> is created.
	 * @see Locator#createLocalLocator(String, LocatorSettings)
	 * 
	 * @param path
	 *            the path to the offline locator (.loz|.loc file).
	 * 
	 * @return an instance of <code>Locator</code> initialized with the .loc/.loz file
	 *         of the offline ArcGIS locator referenced by the specified path.
	 */	
	public static Locator createLocalLocator(String path) {
		// The native locator is created during construction. Callers release it with dispose.
		return new LocalLocator(path);
	}

	
	/**
	 * Creates an instance of {@link Locator} initialized with the .loc or .loz
	 * file of the offline ArcGIS locator referenced by the specified <code>path</code> and
	 * <code>settings</code>.
	 * 
	 * @param path
	 *            the path to the offline locator (.loz|.loc file).
	 * @param settings
	 *            The settings that define behavior of the locator.
	 * @return an instance of <code>Locator</code> initialized with the .loc/.loz file
	 *         of the offline ArcGIS locator referenced by the specified path.
	 */
    public static Locator createLocalLocator(String path, LocatorSettings settings) {
        return new LocalLocator(path, settings);
    }

	/**
	 * Returns the URL of the geocode service being geocoded.
	 * 
	 * @return the URL of the geocode service being geocoded.
	 */
	public abstract String getUrl();

	/**
	 * Synchronously performs getInfo operation.
	 * <p>
	 * Returns the result of the getInfo operation describing the geocode
	 * service represented by this <code>Locator</code> task.
	 * 
	 * @return the result of the getInfo operation.
	 * @throws Exception
	 *             if any error occurs while executing the operation.
	 */
	public abstract LocatorServiceInfo getInfo() throws Exception;

	/**
	 * Synchronously performs geocode operation using the provided parameters.
	 * {@link com.esri.core.tasks.geocode.Locator#geocode(LocatorGeocodeParameters)}
	 * is the recommended alternative and advanced geocoding method.
	 * <p>
	 * Geocodes the information in <code>address</code> parameter and finds the
	 * corresponding geographic location.
	 * 
	 * @param address
	 *            map containing address fields and their values. Each address
	 *            field is represented by an entry in the map with the address
	 *            field name as a key and the address field value as the map
	 *            value.
	 * @param outFields
	 *            list of the out fields for {@link LocatorGeocodeResult}. If
	 *            "*" is specified, all available fields are returned.
	 * 
	 * @return the list of the potential locations.
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract List<LocatorGeocodeResult> geocode(
			Map<String, String> address,
			List<String> outFields) throws Exception;

	/**
	 * Synchronously performs geocode operation using the provided parameters.
	 * {@link com.esri.core.tasks.geocode.Locator#geocode(LocatorGeocodeParameters)}
	 * is the recommended alternative and advanced geocoding method.
	 * <p>
	 * Geocodes the information in <code>address</code> parameter and finds the
	 * corresponding geographic location. The result geometry are in
	 * <code>outSR</code> <code>SpatialReference</code>.
	 * 
	 * @param address
	 *            map containing address fields and their values. Each address
	 *            field is represented by an entry in the map with the address
	 *            field name as a key and the address field value as the map
	 *            value.
	 * @param outFields
	 *            list of the out fields for {@link LocatorGeocodeResult}. If
	 *            "*" is specified, all available fields are returned.
	 * @param outSR
	 *            spatial reference of geometry in geocoding result.
	 * @return the list of the potential locations.
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract List<LocatorGeocodeResult> geocode(
			Map<String, String> address,
			List<String> outFields,
			SpatialReference outSR) throws Exception;

	/**
	 * Synchronously performs geocode operation using the provided parameters.
	 * 
	 * @param geocodeParams parameters to be used for the geocoding operation.
	 * 
	 * @return the list of the potential locations.
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters geocodeParams)
			throws Exception;

	/**
	 * Synchronously performs find operation using specified find parameters
	 * in the <code>findParams</code> object.
	 * 
	 * @param findParams find parameters
	 * 
	 * @return the list of the potential locations.
     *         
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract List<LocatorGeocodeResult> find(LocatorFindParameters findParams)
			throws Exception;

	/**
	 * Synchronously reverse geocodes information describing a geographic
	 * location and finds the appropriate address.
	 * <p>
	 * This method calculates spatial reference of the result address as
	 * geometry of the specified <code>point</code>.
	 * 
	 * @param point
	 *            geographic location represented as {@link Point} in assumed
	 *            {@link SpatialReference}.
	 * @param searchDistance
	 *            distance from <code>point</code> for which the search should be
	 *            performed.
	 * 
	 * @return address information at the specified location.
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract LocatorReverseGeocodeResult reverseGeocode(Point point,
			double searchDistance) throws Exception;

	/**
	 * Synchronously reverse geocodes information describing a geographic
	 * location and finds the appropriate address.
	 * <p>
	 * This method calculates spatial reference of the result address in
	 * <code>outSR</code>,
	 * 
	 * @param point
	 *            geographic location represented as {@link Point} in
	 *            <code>inSR</code> {@link SpatialReference}.
	 * @param searchDistance
	 *            distance from <code>point</code> for which search should be
	 *            performed.
	 * @param inSR
	 *            spatial reference of <code>point</code>.
	 * @param outSR
	 *            spatial reference of the result address.
	 * @return address information at the specified location.
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract LocatorReverseGeocodeResult reverseGeocode(Point point,
			double searchDistance, SpatialReference inSR, SpatialReference outSR)
			throws Exception;

	/**
	 * Synchronously performs batch geocode operation on list of addresses.
	 * 
	 * @param addresses
	 *            List of addresses to be geocoded. Each address is represented
	 *            by a map with pairs address field name - address field value.
	 * @param outSR
	 *            spatial reference of the geocoding result.
	 * @return the results of the batch geocoding operation.
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract BatchGeocodeResult batchGeocode(
			List<Map<String, String>> addresses, SpatialReference outSR)
			throws Exception;

	/**
	 * Synchronously asks for suggestions that complete the text of the
	 * parameters, such as the addresses that begin with it.
	 * 
	 * @param suggestParams
	 *            the text and the other suggestion parameters.
	 * @return the texts of the suggestions, best first.
	 * @throws Exception
	 *             throws when the device encountered a problem and could not
	 *             perform the operation.
	 */
	public abstract List<String> suggest(LocatorSuggestionParameters suggestParams)
			throws Exception;
	
	/**
	 * Releases the resources held by the <code>Locator</code>. For local
	 * locators releases the native locator.
	 */
	public void dispose() {
	}

	/**
	 * Asynchronously performs geocode operation using the provided parameters.
	 * {@link com.esri.core.tasks.geocode.Locator#geocode(LocatorGeocodeParameters)}
	 * is the recommended alternative and advanced geocoding method.
	 * <p>
	 * Geocodes the information in <code>address</code> parameter and finds the
	 * corresponding geographic location.
	 * 
	 * @param address
	 *            map containing address fields and their values. Each address
	 *            field is represented by an entry in the map with the address
	 *            field name as a key and the address field value as the map
	 *            value.
	 * @param outFields
	 *            list of the out fields for {@link LocatorGeocodeResult}. If
	 *            "*" is specified, all available fields are returned.
	 * @param callback
	 *            the callback to be invoked when asynchronous geocode operation
	 *            completes. The <code>callback</code> will receive the list of
	 *            {@link com.esri.core.tasks.geocode.LocatorGeocodeResult}
	 *            containing the potential locations.
	 * 
	 * @return the instance of {@link Future} representing the pending
	 *         asynchronous geocode operation.
	 */
	public Future<List<LocatorGeocodeResult>> geocode(
			final Map<String, String> address,
			final List<String> outFields,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Runs on the shared geocodeExecutor. The Future yields the same list given to the
		// callback, or null after an exception, because exceptions are reported only through the
		// callback and never rethrown.
		return ThreadPools.geocodeExecutor
				.submit(new Callable<List<LocatorGeocodeResult>>() {

					@Override
					public List<LocatorGeocodeResult> call() {
						List<LocatorGeocodeResult> results = null;
						try {
							// Delegates to the abstract synchronous overload, so the actual
							// behavior and exceptions come from the subclass.
							results = geocode(address, outFields);

							// If the worker was interrupted, for example by Future.cancel(true),
							// the results are returned without notifying the callback.
							if (Thread.currentThread().isInterrupted()) {
								return results;
							}

							if (callback != null)
								callback.onCallback(results);

						} catch (Exception e) {
							// An exception thrown by onCallback itself also lands here and is
							// passed to onError, so one call can reach both methods.
							if (callback != null)
								callback.onError(e);
						}
						return results;
					}
				});
	}

	/**
	 * Asynchronously performs geocode operation using the provided parameters.
	 * {@link com.esri.core.tasks.geocode.Locator#geocode(LocatorGeocodeParameters)}
	 * is the recommended alternative and advanced geocoding method.
	 * <p>
	 * Geocodes the information in <code>address</code> parameter and finds the
	 * corresponding geographic location with result geometry in
	 * <code>outSR</code> <code>SpatialReference</code>.
	 * 
	 * @param address
	 *            map containing address fields and their values. Each address
	 *            field is represented by an entry in the map with the address
	 *            field name as a key and the address field value as the map
	 *            value.
	 * @param outFields
	 *            list of the out fields for {@link LocatorGeocodeResult}. If
	 *            "*" is specified, all available fields are returned.
	 * @param outSR
	 *            spatial reference of geometry in geocoding result.
	 * @param callback
	 *            the callback to be invoked when asynchronous geocode operation
	 *            completes. The <code>callback</code> will receive the list of
	 *            {@link com.esri.core.tasks.geocode.LocatorGeocodeResult}
	 *            containing the potential locations.
	 * 
	 * @return the instance of {@link Future} representing the pending
	 *         asynchronous geocode operation.
	 */
	public Future<List<LocatorGeocodeResult>> geocode(
			final Map<String, String> address,
			final List<String> outFields,
			final SpatialReference outSR,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Same pattern as the two-argument overload, with results in outSR. Exceptions go only to
		// onError, and the Future then yields null.
		return ThreadPools.geocodeExecutor
				.submit(new Callable<List<LocatorGeocodeResult>>() {

					@Override
					public List<LocatorGeocodeResult> call() {
						List<LocatorGeocodeResult> results = null;
						try {
							results = geocode(address, outFields, outSR);

							// An interrupted worker skips the callback, as in the other
							// asynchronous methods.
							if (Thread.currentThread().isInterrupted()) {
								return results;
							}

							if (callback != null)
								callback.onCallback(results);

						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}
						return results;
					}
				});
	}

	/**
	 * Asynchronously performs geocode operation using the provided parameters.
	 * 
	 * @param geocodeParams
	 *            parameters to be used for the geocoding operation.
	 * 
	 * @param callback
	 *            the callback to be invoked when asynchronous geocode operation
	 *            completes. The <code>callback</code> will receive the list of
	 *            {@link LocatorGeocodeResult} containing the potential
	 *            locations.
	 * 
	 * @return the instance of {@link Future} representing the pending
	 *         asynchronous geocode operation.
	 */	
	public Future<List<LocatorGeocodeResult>> geocode(
			final LocatorGeocodeParameters geocodeParams,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {

		// Same executor and interruption handling as the other geocode overloads.
		return ThreadPools.geocodeExecutor
				.submit(new Callable<List<LocatorGeocodeResult>>() {

					@Override
					public List<LocatorGeocodeResult> call() {
						List<LocatorGeocodeResult> results = null;
						try {
							results = geocode(geocodeParams);

							if (Thread.currentThread().isInterrupted()) {
								return results;
							}

							if (callback != null)
								callback.onCallback(results);

						} catch (Exception e) {
							if (callback != null) {
								callback.onError(e);
							}
						}
						return results;
					}
				});
	}

	/**
	 * Asynchronously performs find operation using specified find parameters
	 * in the <code>findParams</code> object.
	 * 
	 * @param findParams find parameters
	 * 
	 * @param callback
	 *            the callback to be invoked when asynchronous find operation
	 *            completes. The <code>callback</code> will receive the list of
	 *            {@link LocatorGeocodeResult} containing the potential
	 *            locations.
	 * 
	 * @return the instance of {@link Future} representing the pending
	 *         asynchronous find operation.
	 */
	public Future<List<LocatorGeocodeResult>> find(
			final LocatorFindParameters findParams,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {

		// Runs find on geocodeExecutor. Exceptions reach the caller only through onError, and the
		// Future then yields null.
		return ThreadPools.geocodeExecutor
				.submit(new Callable<List<LocatorGeocodeResult>>() {

					@Override
					public List<LocatorGeocodeResult> call() {
						List<LocatorGeocodeResult> results = null;
						try {
							results = find(findParams);

							// An interrupted worker returns without notifying the callback.
							if (Thread.currentThread().isInterrupted()) {
								return results;
							}

							if (callback != null)
								callback.onCallback(results);

						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}
						return results;
					}
				});
	}

	/**
	 * Asynchronously reverse geocodes information describing a geographic
	 * location and finds the appropriate address.
	 * <p>
	 * This method returns spatial reference of the result address as geometry
	 * of the specified <code>point</code>.
	 * 
	 * @param point
	 *            geographic location represented as {@link Point} in assumed
	 *            {@link SpatialReference}.
	 * @param searchDistance
	 *            distance from <code>point</code> for which search should be
	 *            performed.
	 * @param callback
	 *            the callback to be invoked when asynchronous reverse geocode
	 *            operation completes. The <code>callback</code> will receive an
	 *            instance of {@link LocatorReverseGeocodeResult} containing the
	 *            address information at the specified location.
	 * 
	 * @return the instance of {@link Future} representing the pending
	 *         asynchronous reverse geocode operation.
	 */
	public Future<LocatorReverseGeocodeResult> reverseGeocode(
			final Point point,
			final double searchDistance,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		// Reverse geocodes without explicit spatial references. Errors are delivered only through
		// onError, and the Future then yields null.
		return ThreadPools.geocodeExecutor
				.submit(new Callable<LocatorReverseGeocodeResult>() {

					@Override
					public LocatorReverseGeocodeResult call() {
						LocatorReverseGeocodeResult result = null;
						try {
							result = reverseGeocode(point, searchDistance);

							if (Thread.currentThread().isInterrupted()) {
								return result;
							}

							if (callback != null)
								callback.onCallback(result);

						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}
						return result;
					}
				});
	}

	/**
	 * Asynchronously reverse geocodes information describing a geographic
	 * location and finds the appropriate address.
	 * <p>
	 * This method returns spatial reference of the result address as geometry
	 * in <code>outSR</code>,
	 * 
	 * @param point
	 *            geographic location represented as {@link Point} in
	 *            <code>inSR</code> {@link SpatialReference}.
	 * @param searchDistance
	 *            distance from <code>point</code> for which the search should be
	 *            performed.
	 * @param inSR
	 *            spatial reference of <code>point</code>.
	 * @param outSR
	 *            spatial reference of the result address.
	 * @param callback
	 *            the callback to be invoked when asynchronous reverse geocode
	 *            operation completes. The <code>callback</code> will receive an
	 *            instance of {@link LocatorReverseGeocodeResult} containing the
	 *            address information.
	 * 
	 * @return the instance of {@link Future} representing the pending
	 *         asynchronous reverse geocode operation.
	 */
	public Future<LocatorReverseGeocodeResult> reverseGeocode(
			final Point point,
			final double searchDistance,
			final SpatialReference inSR,
			final SpatialReference outSR,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		// As above, but with explicit input and output references. LocalLocator projects the point
		// only when both are given and differ.
		return ThreadPools.geocodeExecutor
				.submit(new Callable<LocatorReverseGeocodeResult>() {

					@Override
					public LocatorReverseGeocodeResult call() {
						LocatorReverseGeocodeResult result = null;
						try {
							result = reverseGeocode(point, searchDistance, inSR, outSR);

							if (Thread.currentThread().isInterrupted()) {
								return result;
							}

							if (callback != null)
								callback.onCallback(result);

						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}
						return result;
					}
				});
	}

	/**
	 * Asynchronously performs batch geocode operation with list of addresses.
	 * 
	 * @param addresses
	 *            List of addresses to be geocoded. Each address is represented
	 *            by a map with pairs address field name - address field value.
	 * @param outSR
	 *            spatial reference of the geocoding result.
	 * @param callback
	 *            the callback to be invoked when asynchronous batch geocode
	 *            operation completes. The <code>callback</code> will receive an
	 *            instance of {@link BatchGeocodeResult} containing the results
	 *            of batch geocoding operation.
	 * @return the instance of {@link Future} representing the pending
	 *         asynchronous batch geocode operation.
	 */
	public Future<BatchGeocodeResult> batchGeocode(
			final List<Map<String, String>> addresses,
			final SpatialReference outSR,
			final CallbackListener<BatchGeocodeResult> callback) {
		// LocalLocator always throws from batchGeocode, so for offline locators the callback
		// receives onError and the Future yields null.
		return ThreadPools.geocodeExecutor
				.submit(new Callable<BatchGeocodeResult>() {

					@Override
					public BatchGeocodeResult call() {
						BatchGeocodeResult results = null;
						try {
							// Delegates to the synchronous batch operation of the concrete
							// subclass.
							results = batchGeocode(addresses, outSR);

							if (Thread.currentThread().isInterrupted()) {
								return results;
							}

							if (callback != null)
								callback.onCallback(results);

						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}
						return results;
					}
				});
	}

	/**
	 * Asynchronously performs POI find operation for the given keywords or name
	 * of the POI and returns one or more locations in WGS84.
	 * 
	 * @param name
	 *            the name or keywords of the POI to search for.
	 * @param locator
	 *            the locator to search with; if <code>null</code>, the
	 *            default online locator is used.
	 * @param callback
	 *            the callback to be invoked when asynchronous find operation
	 *            completes. The <code>callback</code> will receive the list of
	 *            {@link LocatorGeocodeResult} containing the corresponding
	 *            locations.
	 * 
	 * @return the instance of {@link Future} representing pending
	 *         operation.
	 */
	public static Future<List<LocatorGeocodeResult>> findLocation(
			final String name,
			final Locator locator,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Runs on findExecutor, separate from geocodeExecutor, which the instance methods use.
		return ThreadPools.findExecutor
				.submit(new Callable<List<LocatorGeocodeResult>>() {

					@Override
					public List<LocatorGeocodeResult> call() {
						// With a null locator, a new default online locator is created on the
						// worker thread for every call.
						Locator loc = locator == null ? createOnlineLocator() : locator;
						List<LocatorGeocodeResult> results = null;
						try {
							// For LocalLocator, a null or empty name raises
							// REQUIRED_FIELD_MISSING, which is delivered through onError.
							LocatorFindParameters params = new LocatorFindParameters(name);
							// Results are always requested in WGS84, whatever the locator's own
							// spatial reference.
							params.setOutSR(SpatialReference.create(SpatialReference.WKID_WGS84));
							results = loc.find(params);

							if (Thread.currentThread().isInterrupted()) {
								return results;
							}

							if (callback != null)
								callback.onCallback(results);

						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}

						return results;
					}
				});
	}

	/**
	 * Asynchronously reverse geocodes information describing a geographic
	 * location and finds an address for it.
	 * 
	 * @param lat
	 *            geographic location latitude.
	 * @param lon
	 *            geographic location longitude.
	 * @param locator
	 *            the instance of {@link Locator} to geocode the
	 *            location; if <code>null</code>, the default online locator
	 *            is used.
	 * @param callback
	 *            the callback to be invoked when asynchronous reverse geocode
	 *            operation completes. The <code>callback</code> will receive an
	 *            instance of {@link LocatorReverseGeocodeResult} containing the
	 *            address information.
	 * 
	 * @return the instance of {@link Future} of {@link LocatorReverseGeocodeResult}
	 *         representing pending operation.
	 */
	public static Future<LocatorReverseGeocodeResult> findAddress(
			final double lat,
			final double lon,
			final Locator locator,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		// Runs on findExecutor. A null locator means a new default online locator is created for
		// each call.
		return ThreadPools.findExecutor
				.submit(new Callable<LocatorReverseGeocodeResult>() {

					@Override
					public LocatorReverseGeocodeResult call() {
						Locator loc = locator == null ? createOnlineLocator() : locator;
						LocatorReverseGeocodeResult result = null;
						try {
							SpatialReference wgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
							// Point takes x then y, so longitude comes first, the reverse of this
							// method's parameter order. Input and output use the same reference,
							// so LocalLocator skips projection.
							result = loc.reverseGeocode(new Point(lon, lat), TOLERANCE, wgs84, wgs84);

							if (Thread.currentThread().isInterrupted()) {
								return result;
							}

							if (callback != null)
								callback.onCallback(result);

						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}

						return result;
					}
				});
	}
}
