package com.esri.android.map.ogc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * dynamic layer that wraps a list of images.
 */
class OgcImageLayer extends DynamicLayer {

	private boolean initialized = false;
	List<MapImage> imageInfos = null;

	final Map<MapImage, Bitmap> renderedBitmaps = Collections
			.synchronizedMap(new LinkedHashMap<MapImage, Bitmap>());

	// cache reference to the bitmap used so that VM doesn't have to create a
	// new bitmap (expensive).
	final static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	// placeholder to hold current bitmap in use.
	Bitmap currentBitmap = null;

	public OgcImageLayer() {
		super(null);
	}

	@Override
	protected void setUrl(String url) {
		// do nothing
	}

	/**
	 *NOTES: add the image to this layer; the image is fetched on a background thread.
	 * @param info  image info instance
	 */
	public void addImage(final MapImage info) {
		// The first image added fixes the layer's spatial reference and full extent. If
		// initialization throws, the flag stays false and the next addImage tries again with that
		// image.
		if (!initialized) {
			try {
				this.setDefaultSpatialReference(info.getSpatialReference());
				this.setFullExtent(info.getExtent());
				supportedSRs = new SpatialReference[] { info.getSpatialReference() };
				this.initLayer();
				initialized = true;
			} catch (Exception e) {
				Log.w("ArcGIS", "Fails to initialize image layer!");
			}
		}

		// An image without a url can still initialize the layer, but it is never listed or
		// fetched.
		if (info.getUrl() == null) {
			return;
		}

		if (imageInfos == null) {
			imageInfos = new ArrayList<MapImage>();
		}
		imageInfos.add(info);

		// fetch image on background thread
		getPoolExecutor().submit(new Runnable() {
			@Override
			public void run() {
				// This runs on a pool thread. The image is drawn only after the fetch and decode
				// finish and it lands in renderedBitmaps, so a draw before then leaves it out.
				renderImage(info);
			}
		});
	}

	/**
	 *NOTES: fetches the image from the given url, and renders the transformed image
	 * @param info image info instance
	 */
	void renderImage(MapImage info) {
		try {
			byte[] bytes = com.esri.core.internal.io.handler.ServiceRequestHandler.fetchBytes(info.getUrl(), (Map) null);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap != null) {
				info.height = bitmap.getHeight();
				info.width = bitmap.getWidth();

				// apply rotation if any.
				if(info.getRotation()!=0)						
				{
					// apply rotation.
					Matrix matrix = new Matrix();
					matrix.setRotate(-info.getRotation(), info.getPixelWidth() * 0.5f,
							info.getPixelHeight() * 0.5f);

					// compute bounding rectangle of rotated bitmap.
					RectF rotatedRect = new RectF(0, 0, info.getPixelWidth(), info.getPixelHeight());
					// This turns the rectangle into its axis-aligned bounds after rotation, e.g.
					// 100x50 turned 90 degrees gives 50x100.
					matrix.mapRect(rotatedRect);
					info.rotatedWidth = Math.round(rotatedRect.width());
					info.rotatedHeight = Math.round(rotatedRect.height());

					// render rotated bitmap.
					Bitmap rotatedBitmap = Bitmap.createBitmap(info.rotatedWidth,
							info.rotatedHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(rotatedBitmap);
					matrix.reset();
					// Rotate first, then shift the bounds' top-left to (0,0). Without the shift,
					// parts of the turned image land at negative pixels and are cut off.
					matrix.setTranslate(-rotatedRect.left, -rotatedRect.top);
					matrix.preRotate(-info.getRotation(), info.getPixelWidth() * 0.5f,
							info.getPixelHeight() * 0.5f);
					canvas.drawBitmap(bitmap, matrix, null);

					// compute the extent of rotated bitmap.
					Envelope extent = info.getExtent();
					RectF extentRect = new RectF((float) extent.getXMin(),
							(float) extent.getYMin(),
							(float) extent.getXMax(), (float) extent.getYMax());
					matrix.reset();
					matrix.setRotate(info.getRotation(),
							(float) extent.getCenterX(),
							(float) extent.getCenterY());
					matrix.mapRect(extentRect);
					info.envelope = new Envelope(extentRect.left, extentRect.top,
							extentRect.right, extentRect.bottom);
					renderedBitmaps.put(info, rotatedBitmap);
					// Only this branch recycles, since the other branch stores the decoded bitmap
					// itself.
					bitmap.recycle();
				}
				else {
					info.rotatedWidth = info.width;
					info.rotatedHeight = info.height;
					info.envelope = info.getExtent();
					renderedBitmaps.put(info, bitmap);
				}
			} else {
				// Thrown so undecodable data gets the same warning below. The info stays in
				// imageInfos with no bitmap.
				throw new Exception("the image data could not be decoded.");
			}
		} catch (Exception e) {
			Log.w("ArcGIS", "Fails to fetch the image!", e);
		}
	}
	/**
	 *NOTES: gets the image infos in the layer
	 */
	public MapImage[] getImages() {
		// Images still being fetched are not returned, and null (not an empty array) means none
		// are rendered yet.
		if (this.renderedBitmaps != null && this.renderedBitmaps.size() > 0) {
			return this.renderedBitmaps.keySet().toArray(new MapImage[0]);
		}

		return null;
	}
	/**
	 *NOTES: clears all images in the layer
	 */
	public void clear() {
		if (this.renderedBitmaps != null) {
			this.renderedBitmaps.clear();
		}
	}

	/**
	 *NOTES: removes the image from this layer
	 * @param info - image info
	 */
	public void removeImage(MapImage info) {
		if (this.renderedBitmaps != null) {
			this.renderedBitmaps.remove(info);
		}
	}

	@Override
	protected byte[] getImage(int pixelWidth, int pixelHeight, Envelope extent)
			throws Exception {
		if (renderedBitmaps == null)
			return null;

		Canvas canvas = null;
		// reuse a cached bitmap of the layer's size and update its
		// content instead of creating a new bitmap each time.
		String bitmapKey = "" + getWidth() + "x" + getHeight();
		if (Thread.interrupted()) {
			return null;
		}
		synchronized (bitmapCache) {
			// Checked again after waiting on the shared lock, so a cancelled request stops before
			// drawing.
			if (Thread.interrupted()) {
				return null;
			}
			Bitmap bitmap = bitmapCache.get(bitmapKey);
			if (bitmap == null) {
				currentBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
				bitmapCache.put(bitmapKey, currentBitmap);
			} else {
				currentBitmap = bitmap;
			}
			canvas = new Canvas(currentBitmap);
		}

		synchronized (currentBitmap) {
			// draw images in the layer
			if (Thread.interrupted()) {
				return null;
			}
			// The reused bitmap still holds the last frame, so it is wiped to transparent first.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);

			// Entries go in when their fetch completes, so a later-finished image is drawn over
			// earlier ones.
			synchronized (this.renderedBitmaps) {
			for (Map.Entry<MapImage, Bitmap> entry : this.renderedBitmaps
					.entrySet()) {
				MapImage info = entry.getKey();
				Bitmap bitmap = entry.getValue();
				// Images in another spatial reference are skipped, not reprojected.
				if (info.getSpatialReference().getLatestID() == this.getSpatialReference()
						.getLatestID()) {
					Envelope imageEnv = info.envelope;
					// The copy is taken because intersect shrinks the envelope in place to the
					// overlap with the request.
					Envelope requestEnv = (Envelope) imageEnv.copy();
					boolean intersects = requestEnv.intersect(extent);
					if (intersects) {
						Rect clippedRect = computeBitmapRect(requestEnv,
								imageEnv, bitmap.getWidth(), bitmap.getHeight());
						Rect screenRect = computeBitmapRect(requestEnv, extent,
								pixelWidth, pixelHeight);
						canvas.drawBitmap(bitmap, clippedRect, screenRect, null);
					}
				}
			}
			}
			// encode image into png format
			byte[] bytes = null;
			if (Thread.interrupted()) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// If PNG encoding fails, null is returned.
			if (currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
				bytes = bos.toByteArray();
				bos.close();
			}
			return bytes;
		}
	}

	/**
	 *NOTES: computing a clipped bitmap rect
	 * 
	 * @param clipRect
	 * @param extent
	 * @param width
	 * @param height
	 * @return the pixel rectangle of clipRect within extent
	 */
	private Rect computeBitmapRect(Envelope clipRect, Envelope extent,
			int width, int height) {
		// Example: extent x 0..100, width 200 px, clip x 25..50 gives columns 50..100. Rows count
		// from the top: extent y 0..100, height 200, clip y 25..50 gives rows 100..150.
		int xmin = (int) Math.round((clipRect.getXMin() - extent.getXMin())
				/ extent.getWidth() * width);
		int xmax = (int) Math.round((clipRect.getXMax() - extent.getXMin())
				/ extent.getWidth() * width);
		int ymin = (int) Math.round((extent.getYMax() - clipRect.getYMax())
				/ extent.getHeight() * height);
		int ymax = height
				- (int) Math.round((clipRect.getYMin() - extent.getYMin())
						/ extent.getHeight() * height);
		return new Rect(xmin, ymin, xmax, ymax);
	}

}
