package com.esri.core.analysis;

import com.esri.core.renderer.ColormapRenderer;

import java.util.Map;

/**
 * Colours of a viewshed's output from a colormap: pixel value 1 is visible, 0 is not visible, and
 * any other value is no data.
 */
public final class ViewshedSymbology {

  private ViewshedSymbology() {
  }

  public static void applyColormap(Viewshed viewshed, ColormapRenderer renderer) {
    long handle = viewshed.getId();
    if (handle == 0) {
      return;
    }
    for (Map.Entry<Integer, Integer> entry : renderer.getColormap().entrySet()) {
      if (entry.getKey() == 1) {
        viewshed.nativeSetVisibleColor(handle, entry.getValue());
      } else if (entry.getKey() == 0) {
        viewshed.nativeSetNonVisibleColor(handle, entry.getValue());
      } else {
        viewshed.nativeSetNoDataColor(handle, entry.getValue());
      }
    }
  }
}
