package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportImageTask;
import com.esri.core.internal.tasks.ags.ExportImageInput;
import com.esri.core.internal.tasks.ags.ValueTask;
import com.esri.core.internal.value.ServiceValue;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;

import java.util.concurrent.RejectedExecutionException;

/**
 * Displays images exported from an ArcGIS image service.
 * 
 */
public class ArcGISImageServiceLayer extends DynamicLayer {

	private final ImageServiceParameters options;

	/**
	 * Filled only by a successful initLayer; until then they hold 0 or null.
	 */
	private String copyrightText;
	private int bandCount;
	private double pixelSizeX;
	private double pixelSizeY;
	private ImageServiceParameters.PIXEL_TYPE pixelType;

	/**
	 * Constructs the <code>ArcGISImageServiceLayer</code> for the specified URL
	 * and image service parameters.
	 * 
	 * @param url
	 *            the URL input to the constructor is an Image service url that
	 *            typically looks like
	 *            http://host[:port]/<context>/rest/services/<imgSrvName
	 *            /ImageServer.
	 * 
	 * @param options
	 *            The image service parameters.
	 */
	public ArcGISImageServiceLayer(String url, ImageServiceParameters options) {
		this(url, options, null);
	}

	/**
	 * Constructs the <code>ArcGISImageServiceLayer</code> for the specified URL,
	 * credentials and image service parameters.
	 * 
	 * @param url
	 *            the URL input to the constructor is an Image service url that
	 *            typically looks like
	 *            http://host[:port]/<context>/rest/services/<imgSrvName
	 *            /ImageServer.
	 * @param credentials
	 *            credentials passed to the constructor are used when the service
	 *            being accessed is an image service that requires authentication
	 * @param options
	 *            The image service parameters.
	 */
	public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
			UserCredentials credentials) {
		this(url, options, credentials, true);
	}

	/**
	 * Constructs the <code>ArcGISImageServiceLayer</code> for the specified URL,
	 * credentials, initLayer and image service parameters.
	 * @param url
	 * @param options
	 * @param credentials
	 * @param initLayer
	 */
	public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
			UserCredentials credentials, boolean initLayer) {
		super(url);

		// The layer keeps its own ImageServiceParameters built from the caller's, so the setters
		// below act on this instance and the export requests built from it.
		this.options = new ImageServiceParameters(options);
		this.credentials = credentials;

		// Initialization runs on the service executor, so the constructor returns before the
		// service info is loaded and the fields below stay at their defaults until then.
		if (initLayer) {
			try {
				// If the executor rejects the task, the exception is swallowed, no status change
				// is reported and the layer remains uninitialized.
				getServiceExecutor().submit(new Runnable() {
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException rejectedExecutionException) {
				// do nothing
			}
		}
	}

	/**
	 * Initializes the resource used by ArcGISImageServiceLayer.
	 * 
	 * @exclude
	 * */
	@Override
	protected void initLayer() {
		// The native handle is created only once and reused on later initializations.
		if (nativeHandle == 0L) {
			nativeHandle = create();
		}

		// A zero handle means native creation failed; the status becomes -1000 and no service info
		// is requested.
		if (nativeHandle == 0L) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			Log.e("ArcGIS",
					"initialize fail : "
							+ OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
		} else {
			try {
				ServiceValue serviceValues = ArcGISImageServiceLayer.this
						.loadServiceInfo(new ValueTask(getUrl(), credentials));

				// A null service info is turned into an exception so it takes the same catch path
				// and status -1002 as any other load failure.
				if (serviceValues == null) {
					throw new Exception(
							"layer initialization failed due to invalid URL or credential");
				}

				// The service name is used only when no non-empty name was set on the layer.
				if (getName() == null || getName().length() < 1) {
					setName(serviceValues.getName());
				}

				this.pixelSizeX = serviceValues.getPixelSizeX();
				this.pixelSizeY = serviceValues.getPixelSizeY();
				this.pixelType = serviceValues.getPixelType();
				this.bandCount = serviceValues.getBandCount();
				this.copyrightText = serviceValues.getCopyrightText();

				// When the service reports no extent, both the full extent and the default spatial
				// reference are set to null.
				final MapGeometry geometry = serviceValues.getExtent();
				final SpatialReference spatialReference = (geometry != null) ? geometry
						.getSpatialReference() : null;
				// The extent geometry is cast to Envelope; any other geometry type throws
				// ClassCastException, which the catch below reports as status -1002.
				final Envelope fullExtent = (geometry != null) ? ((Envelope) geometry
						.getGeometry()) : null;

				initializeMinMaxScale(serviceValues.getMinScale(),
						serviceValues.getMaxScale());

				setFullExtent(fullExtent);

				setDefaultSpatialReference(spatialReference);

				// Runs last, after the scales, full extent and spatial reference have been applied
				// from the service info.
				super.initLayer();
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
				// Security failures report their own code as the status; every other failure
				// reports -1002.
				if (e instanceof EsriSecurityException) {
					changeStatus(OnStatusChangedListener.STATUS
							.fromInt(((EsriSecurityException) e).getCode()));
				} else {
					changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
				}
			}
		}
	}

	/**
	 * Builds a new export request for each image, passing the live options, so setter changes
	 * apply from the next export; the bounding box and the output image both use the layer's
	 * spatial reference.
	 */
	@Override
	protected byte[] getImage(int width, int height, Envelope extent)
			throws Exception {
		ExportImageTask imageTask;
		ExportImageInput exportImageInput = new ExportImageInput();
		imageTask = new ExportImageTask(exportImageInput, getUrl(), credentials);

		exportImageInput.setWrapAroundEnabled(isWrapAroundEnabled());
		exportImageInput.setCenterMeridian(getCenterMeridan());
		exportImageInput.setCrossDateline(isCrossDateline());

		exportImageInput.setBoundingBox(extent);
		exportImageInput.setBboxSpatialReference(getSpatialReference());

		exportImageInput.setWidth(width);
		exportImageInput.setHeight(height);
		exportImageInput.setImageParameters(this.options);
		exportImageInput.setImageSpatialReference(getSpatialReference());
		return imageTask.exportImage();

	}

	/**
	 * Sets the bands to be displayed.
	 * 
	 * @param bandIds
	 *            band IDs.
	 */
	public void setBandIds(int[] bandIds) {
		options.setBandIds(bandIds);
	}

	/**
	 * Returns the bands to be displayed.
	 * 
	 * @return returns the bands to be displayed.
	 */
	public int[] getBandIds() {
		return options.getBandIds();
	}

	/**
	 * Sets the quality of compression.
	 * 
	 * @param compressionQuality
	 *            quality of compression.
	 */
	public void setCompressionQuality(int compressionQuality) {
		options.setCompressionQuality(compressionQuality);
	}

	/**
	 * Returns the compression quality.
	 * 
	 * @return the compression quality.
	 */
	public int getCompressionQuality() {
		return options.getCompressionQuality();
	}

	/**
	 * Sets the format in which the image should be returned.
	 * 
	 * @param imageFormat
	 *            the format in which the image should be returned.
	 */
	public void setImageFormat(ImageServiceParameters.IMAGE_FORMAT imageFormat) {
		options.setFormat(imageFormat);
	}

	/**
	 * Returns the image format set to image service parameters.
	 * 
	 * @return the image format set to image service parameters.
	 */
	public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
		return options.getFormat();
	}

	/**
	 * Sets the resampling method.
	 * 
	 * @param rsp
	 *            Resampling method.
	 */
	public void setInterpolation(ImageServiceParameters.RSP rsp) {
		options.setInterpolation(rsp);
	}

	/**
	 * Returns the interpolation set for the image service parameters.
	 * 
	 * @return the interpolation set for the image service parameters
	 */
	public ImageServiceParameters.RSP getInterpolation() {
		return options.getInterpolation();
	}

	/**
	 * Sets the mosaic rule to image service parameters.
	 * 
	 * @param mosaicRule
	 *            the mosaic rule to be set for the image service parameters
	 */
	public void setMosaicRule(MosaicRule mosaicRule) {
		options.setMosaicRule(mosaicRule);
	}

	/**
	 * Returns the mosaic rule set.
	 * 
	 * @return the mosaic rule set.
	 */
	public MosaicRule getMosaicRule() {
		return options.getMosaicRule();
	}

	/**
	 * Sets the rendering rule for image service parameters.
	 * 
	 * @param renderingRule
	 *            the rendering rule for image service parameters
	 */
	public void setRenderingRule(RasterFunction renderingRule) {
		options.setRenderingRule(renderingRule);
	}

	/**
	 * Returns the rendering rule set for image service parameters.
	 * 
	 * @return the rendering rule set for image service parameters.
	 */
	public RasterFunction getRenderingRule() {
		return options.getRenderingRule();
	}

	/**
	 * Returns the pixel size in the X dimension.
	 * 
	 * @return the pixel size in the X dimension
	 */
	public double getPixelSizeX() {
		return pixelSizeX;
	}

	/**
	 * Returns the pixel size in the Y dimension.
	 * 
	 * @return the pixel size in the Y dimension
	 */
	public double getPixelSizeY() {
		return pixelSizeY;
	}

	/**
	 * Returns the pixel type reported by the image service.
	 * 
	 * @return the pixel type when the image service is first accessed
	 */
	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	/**
	 * Returns the band count when the image service is first accessed.
	 * 
	 * @return the band count when the image service is first accessed
	 */
	public int getBandCount() {
		return bandCount;
	}

	/**
	 * Returns the copyright text when the image service is first accessed.
	 * 
	 * @return the copyright text when the image service is first accessed
	 */
	public String getCopyrightText() {
		return copyrightText;
	}

	/**
	 * Returns the ImageServiceParameters of this image service layer.
	 * 
	 * @return the ImageServiceParameters of this image service layer
	 */
	public ImageServiceParameters getOptions() {
		// Returns the layer's own instance, not a copy, so changes made through it affect later
		// exports.
		return options;
	}

}
