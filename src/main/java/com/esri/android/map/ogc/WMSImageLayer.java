/*
 * Shows a set of separately fetched images as one dynamic layer. addImage uses the first image to
 * set the layer's spatial reference and extent, then queues a background download for each image
 * that has a URL. loadImage decodes the image, rotates it if needed, and records it with its
 * envelope in bitmapsByImage. getImage clears a bitmap that is shared per output size in the
 * static imageCache. It draws every loaded image that has the map's spatial reference and overlaps
 * the requested extent, then returns the result as PNG bytes. The thread's interrupt flag is
 * checked between steps, and any check that finds it set makes getImage return null.
 */
package com.esri.android.map.ogc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class WMSImageLayer extends DynamicLayer {
	private boolean initialized = false;
	
	List<MapImage> images = null;
	

	/**
	 * Draw order follows insertion order, so later images paint over earlier ones. The map is
	 * synchronized because background loads add entries while getImage reads it.
	 */
	final Map<MapImage, Bitmap> bitmapsByImage = Collections
			.synchronizedMap(new LinkedHashMap<MapImage, Bitmap>());
	
	/**
	 * Static, so all instances share it. The key joins width and height as text: 800 by 600 gives
	 * "800600".
	 */
	final static Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	
	Bitmap currentBitmap = null;

	public WMSImageLayer() {
		super(null);
	}
	
	@Override
	protected void setUrl(String url) {
	}
	
	public void addImage(final MapImage image) {

		// The first image fixes the default spatial reference, the full extent and the only
		// supported spatial reference. If that fails, initialized stays false and the next
		// addImage tries again.
		if (!initialized){
			try {
				this.setDefaultSpatialReference(image.getSpatialReference());
				this.setFullExtent(image.getExtent());
				
				this.supportedSRs = new SpatialReference[]{image.getSpatialReference()};
				
				this.initLayer();
				initialized = true;	
			} catch (Exception e) {	
				Log.w("ArcGIS", "Fails to initialize image layer!");
			}
		}

		// An image without a URL can still initialize the layer, but it is neither stored nor
		// fetched.
		if (image.getUrl() == null)
			return;

		if (this.images == null) {
			this.images = new ArrayList<MapImage>();
		}

		this.images.add(image);

		// The download runs on the pool, so the image can only be drawn after loadImage has stored
		// it and a later getImage call runs.
		getPoolExecutor().submit(new Runnable() {

			@Override
			public void run() {
				loadImage(image);
			}
		});
	}
	
	void loadImage(MapImage image) {
		try {
			byte[] data = HttpRequestHandler2.requestBytes(image.getUrl(),
					(Map) null);
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null) {
				image.height = bmp.getHeight();
				image.width = bmp.getWidth();
				// Rotating the pixel rectangle about its centre and taking its bounding box gives
				// the new bitmap size. For example, 100x50 rotated 90 degrees becomes 50x100.
				if (image.getRotation() != 0.0f) {
					Matrix matrix = new Matrix();
					matrix.setRotate(-image.getRotation(), image
							.getPixelWidth() * 0.5f, image.getPixelHeight()
							* 0.5f);
					RectF rcf = new RectF(0, 0, image.getPixelWidth(), image
							.getPixelHeight());
					matrix.mapRect(rcf);

					image.rotatedWidth = Math.round(rcf.width());
					image.rotatedHeight = Math.round(rcf.height());
					Bitmap altered = Bitmap.createBitmap(image.rotatedWidth,
							image.rotatedHeight, Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(altered);
					matrix.reset();
					// preRotate rotates first, then the translate by -left and -top moves the
					// rotated bounding box so it starts at 0,0 in the new bitmap.
					matrix.setTranslate(-rcf.left, -rcf.top);
					matrix.preRotate(-image.getRotation(), image
							.getPixelWidth() * 0.5f, image.getPixelHeight()
							* 0.5f);
					canvas.drawBitmap(bmp, matrix, null);

					// update extent
					Envelope env = image.getExtent();
					RectF rcf_ = new RectF((float) env.getXMin(), (float) env
							.getYMin(), (float) env.getXMax(), (float) env
							.getYMax());

					matrix.reset();
					// The extent's bounding box is rotated about its centre and kept as the
					// envelope used for drawing. Here RectF top holds yMin and bottom holds yMax,
					// so the Envelope gets xmin, ymin, xmax, ymax.
					matrix.setRotate(image.getRotation(), (float) env
							.getCenterX(), (float) env.getCenterY());
					matrix.mapRect(rcf_);

					image.envelope = new Envelope(rcf_.left, rcf_.top,
							rcf_.right, rcf_.bottom);
					bitmapsByImage.put(image, altered);

					// Only the rotated copy is kept, so the decoded original is recycled.
					bmp.recycle();
				} else {
					image.rotatedWidth = image.width;
					image.rotatedHeight = image.height;
					image.envelope = image.getExtent();
					bitmapsByImage.put(image, bmp);
				}
			}else{
				// The exception is caught just below and logged, so an undecodable image is never
				// stored.
				throw new Exception("the image data could not be decoded.");
			}
		} catch (Exception e) {
			Log.w("ArcGIS", "Fails to fetch the image!", e);
		}
	}
	
	/**
	 * Only images that finished loading are listed; the method returns null when there are none.
	 */
	public MapImage[] getImages() {
		if (this.bitmapsByImage != null && this.bitmapsByImage.size() > 0) {
			return this.bitmapsByImage.keySet().toArray(new MapImage[] {});
		} else
			return null;
	}

	public void clearImages() {
		this.bitmapsByImage.clear();
	}

	public void removeImage(MapImage img) {
		this.bitmapsByImage.remove(img);
	}

	@Override
	protected byte[] getImage(int width, int height, Envelope env)
			throws Exception {
		if (this.bitmapsByImage != null) {
			
			boolean cancel = false; 
			
			byte[] data = null;
			Canvas canvas = null;
			
			//identify the image cache
			String key = getWidth() + String.valueOf(getHeight());
			
			// Thread.interrupted also clears the flag, so each check sees only an interrupt that
			// arrived after the previous check.
			if (Thread.interrupted()) {
				return null;
			}
			//synchronized reuse the same bitmap for the layer
			synchronized (imageCache) {
				if (Thread.interrupted()) {
					cancel = true;
				}else {
					
					this.currentBitmap = imageCache.get(key);
					if(this.currentBitmap == null){
						this.currentBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
						imageCache.put(key, this.currentBitmap);
					}
					
					canvas = new Canvas(this.currentBitmap);
				}
			}
			
			if (cancel)
				return null;
			
			// The shared bitmap stays locked from clearing through PNG encoding, so no other
			// request can redraw it halfway.
			synchronized (this.currentBitmap) {

				if (Thread.interrupted()) {
					cancel = true;
				}else {
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// Iterating over a copy keeps the loop apart from entries that background
					// loads add at the same time.
					Iterator<java.util.Map.Entry<MapImage, Bitmap>> it = new ArrayList<java.util.Map.Entry<MapImage, Bitmap>>(
							this.bitmapsByImage.entrySet()).iterator();
					while (it.hasNext()) {
						java.util.Map.Entry<MapImage, Bitmap> me = it.next();
						MapImage img = me.getKey();
						Bitmap bmp = me.getValue();
						if (img.getSpatialReference().getLatestID() != getSpatialReference()
								.getLatestID())
							continue;

						Envelope intersectImgEnv = img.envelope;
						// intersect changes the copy into the overlap with the requested extent,
						// and leaves the stored envelope untouched.
						Envelope imgEnv = (Envelope) intersectImgEnv.copy();
						// only draw the image intersecting with extent
						boolean flag = (imgEnv.intersect(env));
						if (flag) {
							// get the source rect
							Rect src = this.toPixelRect(imgEnv, intersectImgEnv, bmp.getWidth(), bmp.getHeight());
							// get the destination rect
							Rect dst = this.toPixelRect(imgEnv, env, width, height);
							
							// draw the bmp onto the sub-region of canvas 
							canvas.drawBitmap(bmp, src, dst,null);
						}
					}
				}
				
				if (cancel) {
					return null;
				}
				
				if (Thread.interrupted()) {
					cancel = true;
				}else {
		
					ByteArrayOutputStream tos = new ByteArrayOutputStream();

					// If compression fails, data stays null and null is returned.
					if (this.currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, tos)) {
						data = tos.toByteArray();
						tos.close();
					}
				}
				
				if (cancel) {
					return null;
				}
			}
			
			return data;
		} else
			return null;
	}
	
	private Rect toPixelRect(Envelope imgEnv, Envelope env, int width, int height){
		// pixel rect of imgEnv inside env, for an image of width x height spanning env
		int left = (int) Math.round((imgEnv.getXMin() - env.getXMin())
				/ env.getWidth() * width);
		// Example: env x 0..100 and y 0..100, size 200x200, imgEnv x 25..50 and y 50..100. This
		// gives left 50, right 100, top 0, and bottom 200-100=100.
		int right = (int) Math.round((imgEnv.getXMax() - env
				.getXMin())
				/ env.getWidth() * width);
		int top = (int) Math.round((env.getYMax() - imgEnv.getYMax())
				/ env.getHeight() * height);
		int bottom = height
				- (int) Math.round((imgEnv.getYMin() - env.getYMin())
						/ env.getHeight() * height);
		return new Rect(left, top, right, bottom);
	}
}
