/*
 * Wraps a native geodatabase handle and forwards each operation to a native method along with that
 * handle. A constructor obtains the handle from nativeOpen, nativeOpenShapefile or nativeCreate.
 * Table, layer-name, sync and delta methods then pass it to the native side, and release frees it
 * once and sets it back to 0. On Android, the static initializer prepares a temp folder first and
 * registers it through setTempFolder. Equality and hashing use the path alone.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.PlatformManager;
import com.esri.core.internal.util.StorageUtil;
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
 * Instances made through the shapefile or no-arg constructors keep a null path, so any two of them
 * are equal to each other.
 */
public class Geodatabase {

  /**
   * Holds the absolute file path when opened from a file and the gdbName when created for a
   * service. It stays null for the other constructors and is what getRasterLayerNames passes to
   * native code.
   */
  private String path;
  /**
   * Stays 0 until a native open or create succeeds, and returns to 0 after release.
   */
  private long handle = 0;
  /**
   * Lets dispose and finalize both call release while nativeRelease still runs at most once.
   */
  private final AtomicBoolean released = new AtomicBoolean(false);
  private UserCredentials credentials;
  /**
   * Assigned only on Android in the static block; it stays null on other platforms.
   */
  private static File tempFolder = null;

  private final static String tempFolderName = "/GeodatabaseTempFolder";

  static File getTempFolder() {

    return tempFolder;
  }

  static {
    // The platform must be initialized before isAndroid is asked.
    PlatformManager.getInstance().initialize();
    if (PlatformManager.getInstance().isAndroid()) {
      try {
        final File parentFolder = StorageUtil.getCacheFolder();
        final String tmp = parentFolder.getAbsolutePath() + tempFolderName;
        tempFolder = new File(tmp);
        if (tempFolder.exists()) {
          // listFiles returns null if the folder cannot be read, which is why the null check
          // follows.
          File gdb[] = tempFolder.listFiles();
          if (gdb != null) {
            for (File file : gdb) {
              try {
                file.delete(); // files that cannot be deleted are skipped
              } catch (Exception e) {
              }
            }
          }
        } else {
          tempFolder.mkdir(); // ensure we have directory
        }
        // Throws a RuntimeException if the folder is not a writable directory, for example when
        // mkdir failed. Thrown from a static initializer, it surfaces as an
        // ExceptionInInitializerError.
        setTempFolder(tmp);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The path is checked but never stored, so the instance's path stays null.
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

  public Geodatabase(String path) throws FileNotFoundException {
    this(path, false);
  }

  /**
   * Checks existence before native work. The stored path is made absolute, but nativeOpen receives
   * the path exactly as the caller gave it.
   */
  public Geodatabase(String path, boolean enableAdvancedSymbology)
      throws FileNotFoundException {
    File gdbFile = new File(path);
    if (!gdbFile.exists()) {
      throw new FileNotFoundException(gdbFile + " does not exist.");
    }
    this.path = gdbFile.getAbsolutePath();
    handle = nativeOpen(path, enableAdvancedSymbology);
  }

  Geodatabase() {
  }

  Geodatabase(String userName, String hostedServiceURl, String gdbName,
      SpatialReference syncSref, UserCredentials userCredentials) {
    // A null spatial reference is sent as wkid 0.
    int wkid = (syncSref != null) ? syncSref.getID() : 0;
    this.handle = nativeCreate(userName, hostedServiceURl, gdbName, wkid);
    this.path = gdbName;
    this.credentials = userCredentials;
  }

  public long getHandle() {
    return handle;
  }

  /**
   * Builds one table wrapper per native layer id, all sharing this geodatabase.
   */
  public List<GeodatabaseFeatureTable> getGeodatabaseTables() {
    ArrayList<GeodatabaseFeatureTable> tables = new ArrayList<GeodatabaseFeatureTable>();
    int[] ids = nativeGetLayerIds(handle);
    for (int id : ids) {
      tables.add(new GeodatabaseFeatureTable(id, this));
    }
    return tables;
  }

  public GeodatabaseFeatureTable getGeodatabaseFeatureTableByLayerId(
      int layerId) {
    // Asks native code first, so an unknown layerId fails with a RuntimeException instead of
    // yielding a table wrapper.
    if (nativeCheckTableValid(handle, layerId)) {
      return new GeodatabaseFeatureTable(layerId, this);
    } else {
      throw new RuntimeException("Table for layer " + layerId
          + " does not exist in the geodatabase.");
    }
  }

  public boolean hasLocalEdits() {
    return nativeHasChanges(handle);
  }

  /**
   * Gets the sync model of the geodatabase.
   */
  public SyncModel getSyncModel() throws Exception {
    // Stays GEODATABASE when there are no sync parameters.
    SyncModel model = SyncModel.GEODATABASE;
    SyncGeodatabaseParameters params = getSyncParameters();
    if (params != null) {
      model = params.getSyncModel();
    }
    return model;
  }

  /**
   * Returns if the geodatabase is synchronizable.
   */
  public boolean isSyncEnabled() {
    return nativeIsSyncEnabled(getHandle());
  }

  @Override
  public String toString() {
    return "Geodatabase [gdbPath=" + path + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // With a null path the hash is 31 * 1 + 0 = 31.
    int result = 1;
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // The handle is ignored, so two separate opens of the same path are equal.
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

  @Override
  protected void finalize() {
    release();
  }

  public void dispose() {
    release();
  }

  private void release() {
    // compareAndSet lets only the first caller through, even if dispose and finalize race.
    if (released.compareAndSet(false, true)) {
      nativeRelease(getHandle());
      handle = 0;
    }
  }

  public String getPath() {
    return path;
  }

  /**
   * Gets GenerateGeodatabaseParameters built from the sync parameters of this
   * Geodatabase.
   * 
   * @return GenerateGeodatabaseParameters
   */
  public GenerateGeodatabaseParameters getRegisterParameters()
      throws IOException, Exception {
    SyncGeodatabaseParameters syncParams = getSyncParameters();
    // Callers get null when there are no sync parameters.
    if (syncParams == null) {
      return null;
    }
    return new GenerateGeodatabaseParameters(
        syncParams.toJson(true));
  }

  public SyncGeodatabaseParameters getSyncParameters() throws Exception {
    String syncParamsJson = nativeGetSyncParameters(handle);
    // The native JSON is normalized before SyncGeodatabaseParameters parses it.
    String json = JsonUtil.normalizeJson(syncParamsJson);
    return SyncGeodatabaseParameters
        .fromJson(json);
  }

  /**
   * Set the SyncGeodatabaseParameters instance on this Geodatabase.
   * 
   * @param parameters
   * @throws IOException
   */
  public void setSyncParameters(SyncGeodatabaseParameters parameters)
      throws IOException {
    nativeSetSyncParameters(handle, parameters.toJson(false));
  }

  public void createClientDelta(String pathToDatabase) {
    nativeCreateDeltaDatabase(handle, pathToDatabase);
  }

  public void acknowledgeUpload(SyncGeodatabaseParameters syncParams) {
    nativeAcknowledgeUpload(handle);
  }

  public String syncServerDelta(String deltaFilePath) {
    return nativeSyncServerDeltaDatabase(handle, deltaFilePath);
  }

  public void reRegister(String geodatabaseId, String userName) {
    nativeReRegister(handle, geodatabaseId, userName);
  }

  /**
   * Sets the folder used for temporary geodatabase files.
   * 
   * @param tmpFolder an existing, writable directory
   */
  @Deprecated
  public static void setTempFolder(String tmpFolder) {
    boolean success = false;
    // A null or empty name, or a path that is not a writable directory, leaves success false and
    // throws.
    if (tmpFolder != null && tmpFolder.length() > 0) {
      File temp = new File(tmpFolder);
      success = temp.isDirectory() && temp.canWrite();
    }
    if (success) {
      nativeSetTempDir(tmpFolder);
    } else {
      throw new RuntimeException("The geodatabase temporary folder "
          + tmpFolder + " is not set.");
    }
  }

  List<String> getLayerNames() {
    String[] names = nativeGetLayerNames(handle);
    // A null native result becomes an empty list; Arrays.asList gives a fixed-size list.
    return names == null ? Collections.<String> emptyList() : Arrays
        .asList(names);
  }

  List<String> getRasterLayerNames() {
    // Looks names up by path, not by handle, so it works from the stored path alone.
    String[] names = nativeGetRasterLayerNames(path);
    return names == null ? Collections.<String> emptyList() : Arrays
        .asList(names);
  }

  public String getServiceURL() {
    String url = nativeGetServiceURL(handle);
    // A missing URL is returned as "" rather than null.
    return url == null ? "" : url;
  }

  void setUserInfo(String provider, String token) {
    nativeSetUserInfo(getHandle(), provider, token);
  }

  void addTable(String tableName, String tableSource,
      SpatialReference spatialRef) {
    // A null spatial reference becomes wkid 0, as in the create constructor.
    int wkid = (spatialRef != null) ? spatialRef.getID() : 0;
    nativeAddTable(handle, tableName, tableSource, wkid);
  }

  /**
   * Linear scan over the native ids; a null id array yields false.
   */
  boolean hasLayerId(int layerId) {
    int[] ids = nativeGetLayerIds(handle);
    boolean found = false;
    if (ids != null) {
      for (int id : ids) {
        if (id == layerId) {
          return true;
        }
      }
    }
    return found;
  }

  /**
   * Each native method is bound to this class's native library, and the instance ones take the
   * handle held above.
   */
  native long nativeOpen(String path, boolean enableAdvancedSymbology);

  static native long nativeOpenShapefile(String path);

  native long nativeCreate(String userName, String featureServiceURL,
      String gdbName, int sref);

  native int[] nativeGetLayerIds(long nativeHandle);

  native boolean nativeCheckTableValid(long nativeHandle, int i);

  native boolean nativeRelease(long handle);

  native void nativeAddTable(long gdbHandle, String name, String url,
      int sref);

  native String[] nativeGetLayerNames(long gdbHandle);

  native String[] nativeGetRasterLayerNames(String path);

  native String nativeGetSyncParameters(long handle);

  native void nativeSetSyncParameters(long handle, String params);

  native void nativeCreateDeltaDatabase(long handle, String destinationPath);

  native void nativeAcknowledgeUpload(long handle);

  native void nativeAcknowledgeUploadByIds(long handle, int[] partialSync);

  native String nativeSyncServerDeltaDatabase(long handle,
      String deltaDatabasePath);

  static native void nativeSetTempDir(String path);

  native boolean nativeIsSyncEnabled(long handle);

  native boolean nativeHasChanges(long handle);

  native String nativeGetServiceURL(long handle);

  native void nativeSetUserInfo(long handle, String provider, String token);

  native void nativeReRegister(long handle, String newUrl, String newName);
}
