package com.esri.core.internal;

import android.content.Context;

import java.io.File;

/**
 * The Android side of the runtime: its start, which classes with native methods call before they
 * use them (and the runtime info's loader calls on Android), and the folders the runtime keeps its
 * files in.
 */
public final class RuntimeHelper {

  private RuntimeHelper() {
  }

  /**
   * Starts the runtime. Its work is loading the closed native library, which can't be had: in this
   * build the native methods are the runtime stand-in's (Robolectric shadows), so there is nothing
   * to load.
   */
  public static void initialize() {
  }

  /** The folder for caches, such as tile caches, that the system may clear. */
  public static File getCacheDirectory(Context context) {
    return context.getCacheDir();
  }

  /** The runtime's temporary working folder. */
  public static File getWorkingDirectory(Context context) {
    return context.getCacheDir();
  }

  /** The folder for downloads kept between runs: app storage on external media when mounted. */
  public static File getStorageDirectory(Context context) {
    File external = context.getExternalFilesDir(null);
    return external != null ? external : context.getFilesDir();
  }
}
