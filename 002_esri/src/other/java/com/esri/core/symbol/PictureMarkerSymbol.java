/*
 * Builds a marker that draws a picture, from JSON, a Drawable, a URL or another instance, and
 * writes it back to JSON. The constructors that take a Drawable or a URL, and the copy
 * constructor, go through initSize. initSize derives half-size offsets and any missing width or
 * height from the drawable's intrinsic size divided by the display density. The JSON constructor
 * prefers embedded image bytes and loads the url only when none decoded. toJson writes the type,
 * the base properties, the url and the image as PNG bytes, first drawing any drawable that is not
 * a bitmap into a new bitmap.
 */
package com.esri.core.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Create an instance of this class providing a url to a picture or an instance
 * of android.graphics.drawable.Drawable.
 * 
 */
public class PictureMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriPMS";

	String url = null;

	float offsetX = 0.0f;

	float offsetY = 0.0f;

	/**
	 * Excluded from Java serialization, so a deserialized symbol has a null drawable until one is
	 * set or loaded.
	 */
	transient Drawable drawable = null;

	/**
	 * Create an instance of PictureMarkerSymbol
	 * 
	 * @param node
	 * @throws Exception
	 */
	public PictureMarkerSymbol(JsonNode node) throws Exception {
		super(node);

		/*
		 * position the marker symbol relative to the point specified when
		 * added/drawn on a GraphicsLayer
		 */
		offsetX = width / 2;
		// Halving the width and height read by super(node) places the picture relative to the
		// point; for 20 by 10 the offsets are 10 and 5, and initSize keeps them because it only
		// replaces zero offsets.
		offsetY = height / 2;

		/* assign URL */
		url = JsonUtil.readString(node, "url");

		if (url != null) {
		}

		/* assign drawable resource from json */
		byte[] bytes = JsonUtil.readBytes(node, "imageData");

		if (bytes != null) {

			byte[] imageBytes = Base64.decode(bytes, Base64.DEFAULT);

			String imageUrl = (url == null) ? "PMS" + System.nanoTime() : url;

			ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);

			// createFromStream returns null when the bytes cannot be decoded, which leaves the url
			// as the remaining source below.
			drawable = Drawable.createFromStream(bais, imageUrl);

			bais.close();
			bais = null;

		}

		// The url is loaded only when no embedded image decoded, so imageData takes priority over
		// url.
		if (url != null && drawable == null)
			try {
				loadFromUrl(url);
			} catch (MalformedURLException e) {
				if (drawable == null)
					throw e;
			}

	}

	/**
	 * Returns DisplayMetrics.density of the default display, or 1 when there is no context, so the
	 * context-free constructors treat intrinsic sizes as unscaled.
	 */
	protected static float getDensityDPI(Context context) {
		float scale = 1;

		if (context != null) {

			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);

			DisplayMetrics dm = new DisplayMetrics();

			wm.getDefaultDisplay().getMetrics(dm);

			scale = dm.density;

		}

		return scale;

	}

	/**
	 * Fills in only what is still unset. With intrinsic size 64 by 48, density 2 and zero offsets,
	 * offsetX becomes 16 and offsetY 12, width 32 and height 24, and bounds 0,0,32,24 are set if
	 * none were. A null drawable changes nothing.
	 */
	private void initSize(Context ctx) {

		float scale = getDensityDPI(ctx);

		if (drawable != null) {

			if (offsetX == 0f)
				offsetX = (int) (drawable.getIntrinsicWidth() / (2.0f * scale));

			if (offsetY == 0f)
				offsetY = (int) (drawable.getIntrinsicHeight() / (2.0f * scale));

			// When one axis came out zero, for example from an intrinsic size of -1, which
			// truncates to 0, it takes the other axis's value, so the marker stays square.
			offsetX = offsetX > 0 ? offsetX : offsetY;
			offsetY = offsetY > 0 ? offsetY : offsetX;

			if (width == 0f)
				setWidth((offsetX * 2.0f));

			if (height == 0f)
				setHeight((offsetY * 2.0f));

			// Bounds the caller already set are kept; only the empty default rectangle is
			// replaced.
			if (drawable.getBounds().equals(new Rect(0, 0, 0, 0)))
				drawable.setBounds(0, 0, (int) width, (int) height);

		}

	}

	/**
	 * @param drawable
	 *            for marker
	 * 
	 */
	public PictureMarkerSymbol(Drawable drawable) {

		this.drawable = drawable;

		initSize(null);
	}

	/**
	 * @param ctx
	 *            context used to read the display density
	 * @param drawable
	 *            for marker
	 * 
	 */
	public PictureMarkerSymbol(Context ctx, Drawable drawable) {

		this.drawable = drawable;

		initSize(ctx);
	}

	/**
	 * @param url
	 *            path to a valid image
	 * @throws IOException
	 *             if the picture cannot be loaded
	 * @throws MalformedURLException
	 */
	public PictureMarkerSymbol(String url) throws MalformedURLException,
			IOException {

		this.url = url;

		loadFromUrl(url);

	}

	private void loadFromUrl(String url) throws MalformedURLException,
			IOException {

		if (url != null) {

			InputStream inputStream = null;

			try {

				inputStream = RequestHandler.getInputStream(url, (Map) null,
						(RequestConfig) null);

				drawable = Drawable.createFromStream(inputStream, url);

				initSize(null);

			} catch (Exception e) {
				// Any exception while opening, decoding or sizing is rethrown as an IOException
				// that wraps the cause.
				throw new IOException(e);
			} finally {

				if (inputStream != null)
					inputStream.close();

			}

		}

	}

	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hash and equality use the base properties, the offsets and the url but not the drawable,
		// so symbols holding different Drawable objects with equal values match.
		int result = super.hashCode();
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(offsetX);

		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so a subclass instance never equals a
		// PictureMarkerSymbol.
		if (getClass() != obj.getClass())
			return false;
		PictureMarkerSymbol other = (PictureMarkerSymbol) obj;
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
			return false;
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
			return false;

		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;

		return true;
	}

	@Override
	public String toJson() throws Exception {

		StringWriter sw = new StringWriter();

		JsonGenerator jsonG = JsonUtil.createGenerator(sw);

		jsonG.writeStartObject();

		/* Write type */
		JsonUtil.writeString(jsonG, "type", TYPE);

		/* Write super symbol properties */
		super.writeCommonProperties(jsonG);

		/* Write URL */
		if (url != null)
			JsonUtil.writeString(jsonG, "url", url);

		/* Write image */
		if (drawable != null) {

			// Drawables that are not bitmaps are drawn into a new bitmap of the symbol's width and
			// height before encoding.
			if (drawable instanceof BitmapDrawable) {
				writeImage(jsonG, (BitmapDrawable) drawable);
			} else {
				writeImage(jsonG, toBitmapDrawable());
			}

		}

		jsonG.writeEndObject();

		jsonG.close();

		return sw.toString();

	}

	/* convert onscreen picture marker symbols to BitmapDrawable */
	private final BitmapDrawable toBitmapDrawable() {

		if (drawable != null) {
			Bitmap tBitmap = Bitmap.createBitmap((int) getWidth(),
					(int) getHeight(), Bitmap.Config.ARGB_8888);

			Canvas tCanvas = new Canvas(tBitmap);

			drawable.draw(tCanvas);

			return new BitmapDrawable(tBitmap);
		}

		return null;
	}

	static void writeImage(JsonGenerator jsonG, BitmapDrawable drawable)
			throws IOException, Exception {

		if (drawable != null) {

			Bitmap bitmap = drawable.getBitmap();

			if (bitmap != null) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				/* Write bitmap to outputstream */
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);

				// PNG is lossless and ignores the quality value of 70; the bytes are written under
				// imageData with an image/png content type.
				baos.flush();

				JsonUtil.writeBytes(jsonG, "imageData", baos.toByteArray());
				JsonUtil.writeString(jsonG, "contentType", "image/png");

				baos.close();
				baos = null;

			}

		}

	}

	/*
	 * Create a copy of this PictureMarkerSymbol
	 */
	public PictureMarkerSymbol(PictureMarkerSymbol markerSymbol) {
		super(markerSymbol);

		// The copy refers to the same Drawable object, so changes to its bounds or state show in
		// both symbols.
		this.drawable = markerSymbol.getDrawable();
		this.url = markerSymbol.url;
		this.offsetX = markerSymbol.offsetX;
		this.offsetY = markerSymbol.offsetY;

		initSize(null);
	}

	@Override
	public Symbol copy() throws Exception {
		return new PictureMarkerSymbol(this);
	}
}
