/*
 * Builds the parameter map for an image export request. f is always "image". bbox, size and
 * imageSR are added only when set, and so are the ImageServiceParameters fields and the time
 * extent. Spatial references are written as JSON when both inherited flags allow it, and as their
 * numeric ID otherwise. The map is a HashMap, so parameter order is not kept.
 * generateRequestParams returns buildParams unchanged.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.TimeExtent;

import java.util.HashMap;
import java.util.Map;

public class ExportImageInput extends ExportInput {

	private static final long serialVersionUID = 1L;
	
    int width;
    int height;
    SpatialReference imageSpatialReference;
    Envelope boundingBox;
    SpatialReference bboxSpatialReference;
    ImageServiceParameters imageParameters;
    /**
     * Read only inside the imageParameters block of buildParams, so it is not sent unless
     * imageParameters is also set.
     */
    private TimeExtent timeExtent;
	
    /**
     * Setting -1 for both sizes means "size" is left out until both are set to positive values.
     */
    public ExportImageInput() {
		width = -1;
		height = -1;
	}
	
    public int getWidth() {
		return width;
	}

    public void setWidth(int w) {
		this.width = w;
	}
	
    public int getHeight() {
		return height;
	}

    public void setHeight(int h) {
		this.height = h;
	}
	
    public SpatialReference getImageSpatialReference() {
		return imageSpatialReference;
	}
	
    public void setImageSpatialReference(SpatialReference imageSpatialRef) {
		this.imageSpatialReference = imageSpatialRef;
	}
	
    public Envelope getBoundingBox() {
		return boundingBox;
	}

    public void setBoundingBox(Envelope boundingBox) {
		this.boundingBox = boundingBox;
	}
	
    public SpatialReference getBboxSpatialReference() {
		return bboxSpatialReference;
	}

    public void setBboxSpatialReference(SpatialReference bboxSpatialRef) {
		this.bboxSpatialReference = bboxSpatialRef;
	}
	
    public ImageServiceParameters getImageParameters() {
		return imageParameters;
	}

    public void setImageParameters(ImageServiceParameters imageParameters) {
		this.imageParameters = imageParameters;
	}


    public HashMap<String, String> buildParams() throws Exception {

        HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("f", "image");

		if (boundingBox != null) {

			StringBuilder bBoxString = new StringBuilder();
			// Writes the envelope in the order xmin,ymin,xmax,ymax.
			bBoxString.append(boundingBox.getXMin()).append(",");
			bBoxString.append(boundingBox.getYMin()).append(",");
			bBoxString.append(boundingBox.getXMax()).append(",");
			bBoxString.append(boundingBox.getYMax());
			
			params.put("bbox", bBoxString.toString());

			// bboxSR is sent only together with bbox. If boundingBox is null, a bbox spatial
			// reference is ignored.
			if (bboxSpatialReference != null) {
				// spatial references go out as JSON where allowed, else as their ID
                if (isJsonSpatialReferenceEnabled() && isJsonSpatialReferenceSupported()) {
                    params.put("bboxSR", toSpatialReferenceJson(bboxSpatialReference));
				} else {	
					if (bboxSpatialReference != null) {
						params.put("bboxSR", Integer.toString(bboxSpatialReference.getID()));
					}
				}
			}
		}

		// Both sizes must be positive. Example: 800 and 600 give "800,600", while a width of 0 or
		// -1 leaves the key out.
		if (width > 0 && height > 0) {

			StringBuilder sizeString = new StringBuilder();
			sizeString.append(width).append(",");
			sizeString.append(height);
			
			params.put("size", sizeString.toString());
		}

		// imageSR is sent independently of bbox, using the same choice between JSON and a numeric
		// ID.
		if (imageSpatialReference != null) {
            if (isJsonSpatialReferenceEnabled() && isJsonSpatialReferenceSupported()) {
				params.put("imageSR", toSpatialReferenceJson(imageSpatialReference));
			} else {
				params.put("imageSR", Integer.toString(imageSpatialReference.getID()));
			}
		}

		if (imageParameters != null) {

			if (imageParameters.getFormat() != null) {
				params.put("format", imageParameters.getFormat().toString());
			}
			if (imageParameters.getPixelType() != null) {
				params.put("pixelType", imageParameters.getPixelType()
						.toString());
			}
			// null means no noData value. Any other value, including "0", is sent.
			if (imageParameters.getNoData() != null) {
				params.put("noData", imageParameters.getNoData());
			}
			if (imageParameters.getInterpolation() != null) {
				params.put("interpolation", imageParameters.getInterpolation().toString());
			}
			// A compression quality of zero or less leaves the key out.
			if (imageParameters.getCompressionQuality() > 0) {
				params.put("compressionQuality", Integer
						.toString(imageParameters.getCompressionQuality()));
			}
			{
				// Band IDs are joined with commas in the order given. Example: {3, 2, 1} gives
				// "3,2,1", and an empty array sends an empty string.
				int[] bandIds = imageParameters.getBandIds();
				if (bandIds != null) {
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					for (int bandId : bandIds) {
						if (first) {
							first = false;
						} else {
							sb.append(',');
						}
						sb.append(bandId);
					}
					params.put("bandIds", sb.toString());
				}
			}
			if (imageParameters.getRenderingRule() != null) {
                // The rendering and mosaic rules are each written as JSON through their own
                // toJson.
                params.put("renderingRule", (imageParameters.getRenderingRule()).toJson());
			}
			if (imageParameters.getMosaicRule() != null) {
				params.put("mosaicRule", (imageParameters.getMosaicRule()).toJson());
			}
			if (timeExtent != null) {
				params.put("time", timeExtent.toString());
			}
		}
		
		return params;

	}
	
	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	
	@Override
	public boolean validate() {
		return true;
	}

	
	/**
	 * Returns the HashMap from buildParams.
	 */
	@Override
    public Map generateRequestParams() throws Exception {
		
        return buildParams();
	}

}
