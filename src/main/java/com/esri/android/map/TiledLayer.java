package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.popup.PopupLayer;
import com.esri.core.map.Feature;

/**
 * Base class for tiled layers.
 */
public abstract class TiledLayer extends Layer implements PopupLayer {

  /**
   * Maximum pixels per inch for rendering
   */
  static float maxRenderDpi = 192;

  /**
   * buffer/screen ratio, between 1 and 2
   */
  protected float bufferExpansionFactor = 1.0f;

  /**
   * Popups on tiled layers are read-only: no edit, delete or geometry update.
   */
  @Override
  public boolean isPopupEditable(Feature feature) {
    return false;
  }

  @Override
  public boolean isPopupDeletable(Feature feature) {
    return false;
  }

  @Override
  public boolean isPopupAllowGeometryUpdate(Feature feature) {
    return false;
  }

  /**
   * Constructs a new tiled layer with the specified URL of the map service to
   * which this layer connects.
   * 
   * @param url
   *          The URL of the map service that this layer accesses.
   * @param initLayer
   *          passed on to the {@link Layer} constructor.
   */
  public TiledLayer(String url, boolean initLayer) {
    super(initLayer);
    setUrl(url);
  }

  /**
   * Constructs a new tiled layer without a URL.
   * 
   * @param initLayer
   *          passed on to the {@link Layer} constructor.
   */
  public TiledLayer(boolean initLayer) {
    super(initLayer);
  }

  /**
   * Gets the image brightness level for the tiled layer.
   * 
   * @return the brightness level for the tiled layer. <code>Float.NaN</code> if
   *         the layer is not yet initialized.
   */
  public float getBrightness() {
    // get the brightness
    if (nativeHandle != 0L)
      return nativeGetBrightness(nativeHandle);
    else
      return Float.NaN;

  }

  /**
   * Sets the image brightness level for the tiled layer.
   * 
   * @param factor
   *          the brightness level for the tiled layer.
   */
  public void setBrightness(float factor) {
    // set the brightness
    if (nativeHandle != 0L)
      nativeSetBrightness(nativeHandle, factor);

  }

  /**
   * Gets the contrast level for the tiled layer.
   * 
   * @return the contrast level for the tiled layer. <code>Float.NaN</code> if
   *         the layer is not yet initialized.
   */
  public float getContrast() {
    // get the contrast
    if (nativeHandle != 0L)
      return nativeGetContrast(nativeHandle);
    else
      return Float.NaN;
  }

  /**
   * Sets the contrast level for the tiled layer.
   * 
   * @param factor
   *          the contrast level for the tiled layer.
   */
  public void setContrast(float factor) {
    // set the contrast
    if (nativeHandle != 0L)
      nativeSetContrast(nativeHandle, factor);
  }

  /**
   * Gets the gamma level for the tiled layer.
   * 
   * @return the gamma level for the tiled layer. <code>Float.NaN</code> if the
   *         layer is not yet initialized.
   */
  public float getGamma() {
    // get the gamma
    if (nativeHandle != 0L)
      return nativeGetGamma(nativeHandle);
    else
      return Float.NaN;
  }

  /**
   * Sets the gamma level for the tiled layer.
   * 
   * @param factor
   *          the gamma level for the tiled layer.
   */
  public void setGamma(float factor) {
    // set the gamma
    if (nativeHandle != 0L)
      nativeSetGamma(nativeHandle, factor);
  }

  /**
   * Removes (unloads) the tiles from their tile store.
   */
  public void clearTiles() {
    // A nativeHandle of 0 means the layer is not initialized. As in the brightness, contrast and
    // gamma setters, the call is then skipped.
    if (nativeHandle != 0L)
      clearTiles(nativeHandle);
  }

  /**
   * Gets the current level of the tiles used by this layer
   * 
   * @return current level of downloaded tiles; -1 is returned if it is not yet
   *         initialized.
   */
  public int getCurrentLevel() {

    if (nativeHandle != 0L) {
      // Also returns -1 when the layer has no map, since the level is computed against the map's
      // viewer.
      if (surface != null)
        return nativeComputeLOD(nativeHandle, surface.mapHandle);
    }

    return -1;
  }

  /**
   * Sets/unsets rendering the image using the native resolution of the screen.
   * Otherwise the render resolution is capped at 192 pixels per inch.
   * 
   * @param renderNativeResolution
   *          true if you want to render image with the native resolution;
   *          otherwise, false.
   * @see #setRenderPixelsPerInch(float)
   */
  @Override
  public void setRenderNativeResolution(boolean renderNativeResolution) {

    super.setRenderNativeResolution(renderNativeResolution);

    // The base class has already stored the flag. A dpi of 0 means the layer is not loaded, so no
    // render dpi is set now.
    if (getDpi() == 0)
      // the layer is not loaded yet
      return;

    float dpi = getDpi();
    if (renderNativeResolution == true)
      setRenderPixelsPerInch(dpi);
    else {
      // Without native resolution the dpi is capped: a 320 dpi screen renders at 192 and a 160 dpi
      // screen at 160. maxRenderDpi is static, so changing it affects every tiled layer.
      if (dpi >= TiledLayer.maxRenderDpi)
        setRenderPixelsPerInch(TiledLayer.maxRenderDpi);
      else
        setRenderPixelsPerInch(dpi);
    }
  }

  /**
   * Gets buffer/screen ratio. Explained in {@link #setBufferExpansionFactor}.
   * 
   * @return the buffer expansion factor.
   * @see #setBufferExpansionFactor
   */
  public float getBufferExpansionFactor() {
    return this.bufferExpansionFactor;
  }

  /**
   * Sets the buffer expansion factor. Default value is 1. Valid input is a
   * value between 1 and 2, lesser values are reset to 1, and larger values are
   * reset to 2.
   * 
   * @param factor
   *          the buffer expansion factor
   */
  public void setBufferExpansionFactor(float factor) {

    // Checking if the given value is legal or not
    if (factor >= 1 && factor <= 2) {
      this.bufferExpansionFactor = factor;
    } else {
      // Out-of-range values are clamped: 0.5 becomes 1 and 3 becomes 2. NaN fails both comparisons
      // and becomes 1.
      this.bufferExpansionFactor = factor > 2f ? 2 : 1f;
      Log.w("ArcGIS",
          "buffer factor is not valid, it is reset as "
              + this.bufferExpansionFactor);
    }

    // setting the new value to the native code
    nativeSetBufferExpansionFactor(this.nativeHandle, this.bufferExpansionFactor);
  }

  /*
   * Native methods
   */

  native void clearTiles(long handle);

  native void nativeSetBrightness(long handle, float brightness);

  native float nativeGetBrightness(long handle);

  native void nativeSetContrast(long handle, float contrast);

  native float nativeGetContrast(long handle);

  native void nativeSetGamma(long handle, float gamma);

  native float nativeGetGamma(long handle);

  native int nativeComputeLOD(long handle, long mglViewer);

  native void nativeSetBufferExpansionFactor(long handle, float factor);
}
