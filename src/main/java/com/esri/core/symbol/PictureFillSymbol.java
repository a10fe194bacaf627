/*
 * Builds a fill drawn with a picture, from JSON, a Drawable with an optional outline, or another
 * instance, and writes it back to JSON. The JSON constructor reads the size and offsets as whole
 * numbers and keeps the url only when it is a network address. It then decodes embedded image
 * bytes, or else opens the url directly, and it prints and swallows any failure in that step, so
 * construction still succeeds. toJson writes either the url with its content type or the image as
 * PNG bytes, then the size, the offsets and the base properties.
 */
package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.URLUtil;

import com.esri.core.internal.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public final class PictureFillSymbol extends FillSymbol {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriPFS";

	private static final String URL_KEY = "url";

	private static final String HEIGHT_KEY = "height";

	private static final String WIDTH_KEY = "width";

	private static final String XOFFSET_KEY = "xoffset";

	private static final String YOFFSET_KEY = "yoffset";

	private static final String CONTENT_TYPE_KEY = "contentType";

	private static final String IMAGE_DATA_KEY = "imageData";

	private float width;

	private float height;

	private float offsetX;

	private float offsetY;

	private String url;

	private Drawable drawable;

	private String contentType;

	public PictureFillSymbol(JsonNode node) throws Exception {
		// After the base properties are read, width, height and offsets default to 0 and are
		// truncated toward zero by the int cast, so 12.7 is stored as 12.0 and -3.5 as -3.0.
		super(node);

		/* assign width */
		setWidth((int) JsonUtils.readFloat(node, WIDTH_KEY, 0.0f));

		/* assign height */
		setHeight((int) JsonUtils.readFloat(node, HEIGHT_KEY, 0.0f));

		/* assign xoffset */
		setOffsetX((int) JsonUtils.readFloat(node, XOFFSET_KEY, 0.0f));

		/* assign yoffset */
		setOffsetY((int) JsonUtils.readFloat(node, YOFFSET_KEY, 0.0f));

		/* assign url from json */
		this.url = JsonUtils.readString(node, URL_KEY);

		// URLUtil.isNetworkUrl accepts http and https addresses only; any other url, such as a
		// file path, becomes null, so it is neither loaded nor written back.
		this.url = URLUtil.isNetworkUrl(url) ? url : null;
		drawable = null;

		/* assign drawable resource from json */
		try {
			byte[] bytes = JsonUtils.readBytes(node, IMAGE_DATA_KEY);

			if (bytes != null) {

				byte[] imageBytes = Base64.decode(bytes, Base64.DEFAULT);

				String imageUrl = (url == null) ? "PFS" + System.nanoTime()
						: url;

				ByteArrayInputStream bais = new ByteArrayInputStream(
						imageBytes);

				drawable = Drawable.createFromStream(bais, imageUrl);

				bais.close();
				bais = null;

			}

			// The url is opened only when no embedded image decoded, so imageData takes priority.
			if (url != null && drawable == null) {

				try {
					loadFromUrl(url);
				} catch (MalformedURLException e) {
					if (drawable == null) {
						throw e;
					}
				}

			}

			/* assign contenttype */
			contentType = JsonUtils.readString(node, CONTENT_TYPE_KEY);

		} catch (Exception e) {

			// A failure here leaves the drawable as it was, and because contentType is read last
			// it stays null whenever an earlier step threw.
			e.printStackTrace();

		}

	}

	public float getWidth() {
		return width;
	}

	void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	void setHeight(float height) {
		this.height = height;
	}

	/**
	 * @param width
	 *            the width to set
	 * @param height
	 *            the height to set
	 */
	public PictureFillSymbol setSize(int width, int height) {
		// Stores the values only; the drawable's bounds are left unchanged.
		setWidth(width);
		setHeight(height);
		return this;
	}

	/**
	 * @return the XOffset
	 */
	public float getOffsetX() {
		return offsetX;
	}

	/**
	 * @param offsetX
	 *            the XOffset to set
	 */
	public PictureFillSymbol setOffsetX(float offsetX) {
		this.offsetX = offsetX;
		return this;
	}

	/**
	 * @return the YOffset
	 */
	public float getOffsetY() {
		return offsetY;
	}

	/**
	 * @param offsetY
	 *            the YOffset to set
	 */
	public PictureFillSymbol setOffsetY(float offsetY) {
		this.offsetY = offsetY;
		return this;
	}

	/**
	 * @return the drawable
	 */
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public String toJson() throws Exception {

		StringWriter sw = new StringWriter();
		JsonGenerator jsonG = JsonUtils.createGenerator(sw);

		jsonG.writeStartObject();

		/* write type */
		jsonG.writeStringField("type", TYPE);

		/* write URL */
		if (url != null && url.length() != 0) {
			// A url wins over the image: the content type, possibly null, and the url are written
			// with no image bytes, even when a drawable is loaded.
			jsonG.writeStringField(CONTENT_TYPE_KEY, contentType);
			jsonG.writeStringField("url", url);
		} else if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				writeImage(jsonG, (BitmapDrawable) drawable);
			} else {
				writeImage(jsonG, toBitmapDrawable());
			}
		}

		/*
		 * the w/h could have been set by user using setSize i.e. !=
		 * drawable.getintrinsic[wh]
		 */
		JsonUtils.writeFloat(jsonG, "width", width);

		JsonUtils.writeFloat(jsonG, "height", height);

		JsonUtils.writeFloat(jsonG, "xoffset", offsetX);

		JsonUtils.writeFloat(jsonG, "yoffset", offsetY);

		super.writeCommonProperties(jsonG);

		jsonG.writeEndObject();
		jsonG.close();

		return sw.toString();

	}

	/* draw the drawable into a BitmapDrawable of the symbol's size */
	private final BitmapDrawable toBitmapDrawable() {

		if (drawable != null) {
			// Width and height are cast to int; Bitmap.createBitmap requires both to be at least
			// 1. A symbol without a size takes the drawable's own.
			Bitmap tBitmap = Bitmap.createBitmap((int) getWidth() > 0 ? (int) getWidth() : drawable.getIntrinsicWidth(),
					(int) getHeight() > 0 ? (int) getHeight() : drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

			Canvas tCanvas = new Canvas(tBitmap);

			// The drawable paints within its current bounds, which this method does not change.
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

				// PNG is lossless and ignores the quality value of 70.
				baos.flush();

				JsonUtils.writeBytes(jsonG, IMAGE_DATA_KEY, baos.toByteArray());
				JsonUtils.writeString(jsonG, CONTENT_TYPE_KEY, "image/png");

				baos.close();
				baos = null;

			}

		}

	}

	private void loadFromUrl(String url) throws MalformedURLException,
			IOException {

		if (url != null) {
			// new URL throws MalformedURLException for a string without a known protocol; read
			// errors surface as IOException, and createFromStream gets the URL's path and query as
			// its source name.
			URL u = new URL(url);
			InputStream in = u.openStream();
			try {
				drawable = Drawable.createFromStream(in, u.getFile());
			} finally {
				in.close();
			}
		}
	}

	@Override
	public Symbol copy() throws Exception {
		return new PictureFillSymbol(this);
	}

	/**
	 * Copies each field directly; the outline is deep-copied through copy(), while the Drawable
	 * object is shared with the source.
	 */
	public PictureFillSymbol(PictureFillSymbol symbol) throws Exception {
		this.color = symbol.color;
		this.width = symbol.width;
		this.height = symbol.height;
		this.offsetX = symbol.offsetX;
		this.offsetY = symbol.offsetY;
		this.url = symbol.url;
		this.contentType = symbol.contentType;
		this.drawable = symbol.getDrawable();
		if (symbol.outline != null) {
			this.outline = (LineSymbol) symbol.getOutline().copy();
		} else {
			this.outline = null;
		}
	}

	public PictureFillSymbol(Drawable drawable) {
		this.drawable = drawable;
		// Opaque white base color; width, height and offsets stay zero, so when the image is drawn
		// for JSON it falls back to the drawable's intrinsic size.
		this.color = Color.argb(255, 255, 255, 255);
	}

	public PictureFillSymbol(Drawable drawable, SimpleLineSymbol outline) {
		this(drawable);
		this.outline = outline;
	}
}
