package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.ArcGISRuntimeInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A geodatabase file on the file system, backed by a native geodatabase
 * object. Upon loading, the user can get the list of tables contained in the
 * geodatabase in the form of GeodatabaseFeatureTable.
 */
public class Geodatabase {

	static {
		// Runs once when the class loads, before any constructor or native method of this class is
		// used.
		ArcGISRuntimeInfo.getLoader().initialize();
	}

	private String path;
	/**
	 * Zero means there is no native object; release() sets it back to zero.
	 */
	private long handle = 0L;
	/**
	 * Guards release() so the native object is freed at most once, even if dispose() and
	 * finalize() both run or race.
	 */
	private final AtomicBoolean released = new AtomicBoolean(false);
	private UserCredentials credentials;

	/**
	 * Initializes a new instance of the Geodatabase object.
	 * 
	 * @param path
	 *            the path to a geodatabase file on the file system.
	 * @throws FileNotFoundException
	 *             if the file does not exist.
	 */
	public Geodatabase(String path) throws FileNotFoundException {
		this(path, null);
	}

	/**
	 * Initializes a new instance of the Geodatabase object.
	 * 
	 * @param path
	 *            the path to a geodatabase file on the file system.
	 * @param credentials
	 *            the optional user credentials to access the respective
	 *            geodatabase service.
	 * @throws FileNotFoundException
	 *             if the file does not exist.
	 */
	public Geodatabase(String path, UserCredentials credentials)
			throws FileNotFoundException {
		// The existence check comes first, so a missing file throws before any native open is
		// attempted.
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(file + " does not exist.");
		}
		// Equality, hashing and toString use this absolute form of the path.
		this.path = file.getAbsolutePath();
		this.handle = nativeOpen(path);
		this.credentials = credentials;
	}

	/**
	 * Leaves handle at zero and path null.
	 */
	Geodatabase() {

	}

	/**
	 * Opens a shapefile through the geodatabase engine. The result has a null path.
	 */
	static Geodatabase openShapefile(String path) throws FileNotFoundException {
		File shapefile = new File(path);
		if (!shapefile.exists()) {
			throw new FileNotFoundException(shapefile + " does not exist.");
		}
		return new Geodatabase(nativeOpenShapefile(path));
	}

	private Geodatabase(long handle) {
		this.handle = handle;
	}

	Geodatabase(String gdbPath, String syncServiceUrl,
			String connectionString, SpatialReference sr,
			UserCredentials credentials) {
		// A null spatial reference is passed to the native side as id 0.
		handle = nativeCreate(gdbPath, syncServiceUrl, connectionString,
				sr != null ? sr.getID() : 0);
		// Here path holds the connection string, so equals, hashCode and toString compare and
		// print that value.
		this.path = connectionString;
		this.credentials = credentials;
	}

	/**
	 * Returns the user credentials given for this geodatabase.
	 * 
	 * @return the user credentials, or null if none were given.
	 */
	public UserCredentials getCredentials() {
		return credentials;
	}

	/**
	 * Returns the native handle of the geodatabase object.
	 * 
	 * @return handle of native geodatabase object.
	 */
	public long getHandle() {
		return handle;
	}

	/**
	 * Returns a list of tables contained in this geodatabase.
	 * 
	 * @return The geodatabase tables of the loaded geodatabase or an empty list
	 *         if no such tables were found.
	 */
	public List<GeodatabaseFeatureTable> getGeodatabaseTables() {
		ArrayList<GeodatabaseFeatureTable> list = new ArrayList<GeodatabaseFeatureTable>();
		// Builds a new list and new table objects on every call, one per layer id, in the order
		// the native side returns them.
		int[] layers = nativeGetLayerIds(handle);

		for (int i = 0; i < layers.length; i++)
			list.add(new GeodatabaseFeatureTable(layers[i], this));
		return list;
	}

	/**
	 * Gets the feature table for a layer id in the geodatabase.
	 * 
	 * @param layerId
	 *            the layer id for which the feature table is requested.
	 * @return the feature table.
	 */
	public GeodatabaseFeatureTable getGeodatabaseFeatureTableByLayerId(
			int layerId) {
		// An unknown layer id throws instead of returning null.
		if (nativeCheckTableValid(handle, layerId)) {
			return new GeodatabaseFeatureTable(layerId, this);
		}
		throw new RuntimeException("Table for layer " + layerId
				+ " does not exist in the geodatabase.");
	}

	/**
	 * Determines if the geodatabase has local edits.
	 * 
	 * @return true if there are local edits.
	 */
	public boolean hasLocalEdits() {
		return nativeHasChanges(handle);
	}

	/**
	 * Returns the sync model.
	 * 
	 * @return sync model of geodatabase.
	 */
	public SyncModel getSyncModel() throws Exception {
		// GEODATABASE is the result whenever no sync parameters come back.
		SyncModel sm = SyncModel.GEODATABASE;
		SyncGeodatabaseParameters sgp = getSyncParameters();
		if (sgp != null) {
			sm = sgp.getSyncModel();
		}
		return sm;
	}

	/**
	 * Determines if sync is enabled on this geodatabase.
	 * 
	 * @return true if sync is enabled.
	 */
	public boolean isSyncEnabled() {
		return nativeIsSyncEnabled(getHandle());
	}

	@Override
	public String toString() {
		return "Geodatabase [gdbPath=" + path + "]";
	}

	/**
	 * Hash and equality depend only on path, so two instances opened on the same file are equal
	 * even though each holds its own handle.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Geodatabase other = (Geodatabase) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

	/**
	 * Acts as a fallback only; dispose() frees the native object without waiting for garbage
	 * collection.
	 */
	@Override
	protected void finalize() {
		release();
	}

	/**
	 * Disposes the Geodatabase.
	 */
	public void dispose() {
		release();
	}

	private void release() {
		// Only the first caller passes; after that the handle is zero, so later native calls on
		// this object receive 0.
		if (released.compareAndSet(false, true)) {
			nativeRelease(getHandle());
			handle = 0L;
		}
	}

	/**
	 * Path to the connection information used to create the local geodatabase.
	 * 
	 * @return path (file location of gdb database)
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Gets the GenerateGeodatabaseParameters from the sync parameters.
	 * 
	 * @return the GenerateGeodatabaseParameters.
	 * @see GenerateGeodatabaseParameters
	 */
	public GenerateGeodatabaseParameters getRegisterParameters()
			throws IOException, Exception {
		SyncGeodatabaseParameters sgp = getSyncParameters();
		if (sgp == null) {
			return null;
		}
		return new GenerateGeodatabaseParameters(sgp.toJson(true));
	}

	/**
	 * Gets the sync parameters used by sync.
	 * 
	 * @return the sync parameters.
	 * @see SyncGeodatabaseParameters
	 */
	public SyncGeodatabaseParameters getSyncParameters() throws Exception {
		return SyncGeodatabaseParameters.fromJson(JsonUtils
				.createParser(nativeGetSyncParameters(handle)));
	}

	/**
	 * Sets the sync parameters used by sync.
	 * 
	 * @param params
	 *            the sync parameters.
	 * @see SyncGeodatabaseParameters
	 */
	public void setSyncParameters(SyncGeodatabaseParameters params)
			throws IOException {
		nativeSetSyncParameters(handle, params.toJson(false));
	}

	/**
	 * Creates a client database delta at the given location.
	 * 
	 * @param location
	 *            the file location for the client database delta.
	 */
	public void createClientDelta(String location) {
		nativeCreateDeltaDatabase(handle, location);
	}

	/**
	 * Acknowledges a successful upload of a geodatabase's local changes to the
	 * server.
	 */
	public void acknowledgeUpload(SyncGeodatabaseParameters params) {
		nativeAcknowledgeUpload(handle);
	}

	/**
	 * Synchronizes a geodatabase's local edits with an exported server
	 * delta/replica.
	 * 
	 * @param location
	 *            the path to the delta database.
	 * @return the result returned by the native sync.
	 */
	public String syncServerDelta(String location) {
		return nativeSyncServerDeltaDatabase(handle, location);
	}

	/**
	 * Points the geodatabase at its new registration on the service.
	 */
	public void reRegister(String geodatabaseId, String userName) {
		nativeReRegister(handle, geodatabaseId, userName);
	}

	/**
	 * The names of the feature layers; empty when the engine gives none.
	 */
	List<String> getLayerNames() {
		String[] names = nativeGetLayerNames(handle);
		return names == null ? Collections.<String> emptyList() : Arrays.asList(names);
	}

	/**
	 * The names of the raster layers in the file at this path; empty when the engine gives none.
	 */
	List<String> getRasterLayerNames() {
		String[] names = nativeGetRasterLayerNames(path);
		return names == null ? Collections.<String> emptyList() : Arrays.asList(names);
	}

	/**
	 * Sets the temporary folder where delta and server databases will be
	 * created.
	 * 
	 * @param folder
	 *            the path to a folder where the geodatabase creates temporary
	 *            folders.
	 */
	public static void setTempFolder(String folder) {
		boolean bFolder = false;
		// Only an existing, writable directory is accepted; a null, empty, missing or read-only
		// path throws, and the message then shows the value as given (for example "null").
		if (folder != null && folder.length() > 0) {
			File f = new File(folder);
			if (f.isDirectory()) {
				if (f.canWrite())
					bFolder = true;
			}
		}
		if (bFolder) {
			nativeSetTempDir(folder);
		} else {
			throw new RuntimeException("The geodatabase temporary folder "
					+ folder + " is not set.");
		}
	}

	public String getServiceURL() {
		String url = nativeGetServiceURL(handle);
		// A null URL from the native side becomes an empty string, so callers never receive null.
		if (url == null) {
			return "";
		}
		return url;
	}

	native long nativeOpen(String gdbPath);

	static native long nativeOpenShapefile(String path);

	native long nativeCreate(String gdbPath, String syncServiceUrl,
			String connectionString, int sr);

	native int[] nativeGetLayerIds(long geodatabaseHandle);

	native boolean nativeCheckTableValid(long geodatabaseHandle, int layerId);

	native boolean nativeRelease(long geodatabaseHandle);

	native String[] nativeGetLayerNames(long geodatabaseHandle);

	native String[] nativeGetRasterLayerNames(String path);

	native String nativeGetSyncParameters(long geodatabaseHandle);

	native void nativeSetSyncParameters(long geodatabaseHandle,
			String syncPrameters);

	native void nativeCreateDeltaDatabase(long geodatabaseHandle,
			String toLocation);

	native void nativeAcknowledgeUpload(long geodatabaseHandle);

	native void nativeAcknowledgeUploadByIds(long geodatabaseHandle,
			int[] layerIds);

	native String nativeSyncServerDeltaDatabase(long geodatabaseHandle,
			String fromLocation);

	static native void nativeSetTempDir(String path);

	native boolean nativeIsSyncEnabled(long geodatabaseHandle);

	native boolean nativeHasChanges(long geodatabaseHandle);

	native String nativeGetServiceURL(long geodatabaseHandle);

	native void nativeReRegister(long geodatabaseHandle, String newUrl, String newName);
}
