package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.analysis.Viewshed;
import com.esri.core.analysis.ViewshedSymbology;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.AnalysisLayerInternal;
import com.esri.core.internal.map.RasterLayerInternal;
import com.esri.core.io.UserCredentials;
import com.esri.core.raster.FileRasterSource;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.raster.RasterSource;
import com.esri.core.renderer.ColormapRenderer;
import com.esri.core.renderer.RasterRenderer;

/**
 * Displays a RasterSource as a layer.
 *
 */
public class RasterLayer extends Layer {
	private RasterSource rasterSource;
	private RasterRenderer renderer;
	private boolean isFunctionSource = false;
	
	/**
	 * Constructs a RasterLayer object.
	 * 
	 * @param rasterSource
	 *            The raster source to display.
	 */
	public RasterLayer(RasterSource rasterSource) {
		super(false);
		this.rasterSource = rasterSource;
		// Runs after rasterSource is assigned, because initLayer reads it.
		initLayer();
	}

	@Override
	protected long create() {
		return RasterLayerInternal.createLayer(this);
	}

	@Override
	protected void initLayer() {
		try {
			if (rasterSource instanceof FileRasterSource) {
				// An existing native handle is reused. A new layer is created only while the
				// handle is 0.
				if (nativeHandle == 0)
					nativeHandle = create();
				
				FileRasterSource frSource = (FileRasterSource) rasterSource;
				
				RasterLayerInternal.bindFileSource(nativeHandle, frSource
						.getId());
			} else if (rasterSource instanceof FunctionRasterSource) {
				// This flag routes every later call to the analysis path or to a logged no-op.
				isFunctionSource = true;
				if (nativeHandle == 0)
					nativeHandle = AnalysisLayerInternal.createLayer();
				
				FunctionRasterSource frSource = (FunctionRasterSource)rasterSource;
				
				AnalysisLayerInternal.setAnalysisFunction(nativeHandle, frSource.getId());
			}

			// The handle stays 0 when the source is null, of another type, or could not be
			// created, and that case reports status -1009.
			if (nativeHandle != 0) {
				SpatialReference sr = null;
				
				if(!isFunctionSource){
					sr = SpatialReference.create(RasterLayerInternal
							.getSpatialReference(nativeHandle));
				}
				else {
					// A function source gets WGS84 only if the native check accepts it. Otherwise
					// the default spatial reference is null.
					sr = AnalysisLayerInternal.checkSpatialReference(nativeHandle, SpatialReference.WKID_WGS84) ? SpatialReference.create(SpatialReference.WKID_WGS84) : null;
				}
				
				setDefaultSpatialReference(sr);
				final Envelope e = getFullExtent();
				setFullExtent(e);
				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			} else {
				Log.e("ArcGIS", "Could not access the raster source.");
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1009));
			}
		} catch (Exception e) {
			Log.e("ArcGIS", "Could not access the raster source.", e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1009));
		}
	}
	
	/**
	 * Re-initializes this <code>RasterLayer</code> instance with the specified
	 * user credentials.
	 * 
	 * @param userCredentials
	 *            The credentials to use.
	 */
	@Override
	public void reinitializeLayer(UserCredentials userCredentials) {
		super.reinitializeLayer(userCredentials);
	}

	/**
	 * Returns the brightness value of the raster layer. Currently not supported 
	 * for FunctionRasterSource.
	 * 
	 * @return The brightness value, or NaN for a FunctionRasterSource.
	 */
	public float getBrightness() {
		if (isFunctionSource) {
			Log.w("ArcGIS", "Method getBrightness() is not yet supported for FunctionRasterSource.");
			return Float.NaN;
		} else 
			return RasterLayerInternal.getBrightness(nativeHandle);
	}

	/**
	 * Sets the brightness of the raster layer. Currently not supported 
	 * for FunctionRasterSource.
	 * 
	 * @param brightness
	 *            The brightness value.
	 */
	public void setBrightness(float brightness) {
		if (isFunctionSource) {
			Log.w("ArcGIS", "Method setBrightness(float) is not yet supported for FunctionRasterSource.");
		} else
			RasterLayerInternal.setBrightness(nativeHandle, brightness);
	}

	/**
	 * Returns the contrast value of the raster layer. Currently not supported 
	 * for FunctionRasterSource.
	 * 
	 * @return The contrast value, or NaN for a FunctionRasterSource.
	 */
	public float getContrast() {
		if (isFunctionSource) {
			Log.w("ArcGIS", "Method getContrast() is not yet supported for FunctionRasterSource.");
			return Float.NaN;
		} else 
			return RasterLayerInternal.getContrast(nativeHandle);
	}

	/**
	 * Sets the contrast of the raster layer. Currently not supported 
	 * for FunctionRasterSource.
	 * 
	 * @param contrast
	 *            The contrast value.
	 */
	public void setContrast(float contrast) {
		if (isFunctionSource) {
			Log.w("ArcGIS", "Method setContrast(float) is not yet supported for FunctionRasterSource.");
		} else
			RasterLayerInternal.setContrast(nativeHandle, contrast);
	}

	/**
	 * Returns the value of the gamma parameter of the rasterlayer. Currently 
	 * not supported for FunctionRasterSource.
	 * 
	 * @return The value of gamma, or NaN for a FunctionRasterSource.
	 */
	public float getGamma() {
		if (isFunctionSource) {
			Log.w("ArcGIS", "Method getGamma() is not yet supported for FunctionRasterSource.");
			return Float.NaN;
		} else
			return RasterLayerInternal.getGamma(nativeHandle);
	}

	/**
	 * Sets the gamma value of the raster layer. Currently not supported 
	 * for FunctionRasterSource.
	 * 
	 * @param gamma
	 *            The value of gamma.
	 */
	public void setGamma(float gamma) {
		if (isFunctionSource) {
			Log.w("ArcGIS", "Method setGamma(float) is not yet supported for FunctionRasterSource.");
		} else 
			RasterLayerInternal.setGamma(nativeHandle, gamma);
	}

	/**
	 * Sets the RasterRenderer on this rasterlayer. For a FunctionRasterSource
	 * only ColormapRenderer is supported.
	 * 
	 * @see com.esri.core.renderer.RasterRenderer
	 * @param renderer
	 *            The RasterRenderer object that was created.
	 */
	public void setRenderer(RasterRenderer renderer) {
		if(isFunctionSource) {
			if(renderer instanceof ColormapRenderer) {
				// The source's last function is cast to Viewshed, so any other last function
				// throws ClassCastException here.
				ViewshedSymbology.applyColormap((Viewshed)((FunctionRasterSource)rasterSource).getFunctions().getLast(), 
						(ColormapRenderer)renderer);
				
				this.renderer = renderer;
			} else {
				// The renderer is not stored here, so getRenderer keeps returning the previous
				// one.
				Log.w("ArcGIS", "Method setRenderer(RasterRenderer) is not yet supported for FunctionRasterSource.");
			}
		}else {
			// For file sources, the native renderer is applied before the field records it.
			RasterLayerInternal.setRenderer(nativeHandle, renderer);
			this.renderer = renderer;
		}
	}

	/**
	 * Returns the RasterRenderer on this rasterlayer.
	 * 
	 * @return The current renderer on this rasterlayer.
	 */
	public RasterRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Returns the full extent from the Layer class.
	 */
	@Override
	public Envelope getFullExtent() {
		return super.getFullExtent();
	}

	/**
	 * Returns the Raster Source to the RasterLayer.
	 * 
	 * @return RasterSource.
	 */
	public RasterSource getRasterSource() {
		return rasterSource;
	}

}
