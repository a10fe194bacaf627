/*
 * A marker symbol that draws an image, held as a Drawable that comes from base64 imageData in
 * JSON, from a Drawable the caller supplies, or from a stream opened on a URL. The Drawable-based
 * constructors and loadDrawable pass through initialize. It derives half-sizes from the drawable's
 * pixel size and the screen density, fills the superclass width and height with twice those values
 * while they are unset, and gives the drawable bounds if it has none. toJson writes the type, the
 * common properties, the url and the image re-encoded as PNG. The callback form of fetchDrawable
 * runs the blocking fetch on a shared thread pool.
 */
package com.esri.core.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * PictureMarkerSymbol class represents a 2D image symbol.
 */
public class PictureMarkerSymbol extends MarkerSymbol
{

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriPMS";
	String url = null;
	/**
	 * Half of the superclass width; initialize only derives it while it is still 0, so a value set
	 * earlier survives.
	 */
	float width = 0.0f;
	float height = 0.0f;
	/**
	 * Transient, so a deserialized instance has a null drawable, and toJson then writes no image.
	 */
	transient Drawable drawable = null;

    public PictureMarkerSymbol(JsonNode json) throws Exception{
        super(json);

        // default width/height is half of the symbol size
        width = super.width/2;
        height = super.height/2;

        // This constructor never calls initialize, so the decoded drawable keeps whatever bounds
        // createFromStream gave it.
        url = JsonUtils.readString(json, "url");
        byte[] rawData = JsonUtils.readBytes(json, "imageData");
        if (rawData != null) {
            byte[] data = android.util.Base64.decode(rawData, android.util.Base64.DEFAULT);

            String name = url;
            // Without a url, a nanoTime-based name is used so createFromStream still gets a
            // distinct source name.
            if (name==null)
                name = "PMS"+System.nanoTime();

            ByteArrayInputStream in = null;
            try{
                in = new ByteArrayInputStream(data);
                drawable = Drawable.createFromStream(in, name);
            } finally {
                if(in!=null){
                    in.close();
                    in = null;
                }
            }
        }
    }


	/**
	 * The display density scales the derived size; for example, a 96 px image at density 2.0 gives
	 * a half-width of 96 / 4 = 24 and a symbol width of 48.
	 */
	public PictureMarkerSymbol(Context context, Drawable drawable) {
		this.drawable = drawable;
		initialize(context);
	}

	/**
	 * With no context the density is taken as 1.0, so a 96 px image gives a half-width of 48 and a
	 * symbol width of 96.
	 */
	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
		initialize(null);
	}

	public PictureMarkerSymbol(PictureMarkerSymbol copy) {
		super(copy);
		this.url = copy.getUrl();
		// The drawable is shared with the source, not copied. width and height are copied, so
		// initialize keeps them instead of deriving them again from the drawable.
		this.width = copy.width;
		this.height = copy.height;
		this.drawable = copy.getDrawable();
		initialize(null);
	}

	public PictureMarkerSymbol() {
	}

	/**
	 * Constructs a PictureMarkerSymbol instance using the specified URL of an
	 * image to be displayed at graphic locations.
	 * 
	 * @param url
	 *            The image URL to be displayed at graphic locations.
	 * @throws IOException
	 */
	@Deprecated
	public PictureMarkerSymbol(String url) throws IOException {
		super();
		this.url = url;
		// Blocks while the image is read; any failure reaches the caller as an IOException.
		loadDrawable(url);
	}

	/**
	 * Set the image to be used by the marker symbol graphic.
	 * 
	 * @param url
	 *            the image url to set.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets the image to be used by the marker symbol graphic.
	 * 
	 * @return the image url.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Fetches the image at the given URL and returns it as a Drawable.
	 * 
	 * @return a drawable containing the given URL image
	 * @throws IOException
	 */
	public Drawable fetchDrawable() throws IOException {
		if (url == null) {
			throw new IllegalStateException(
					"URL must be set before calling PictureMarkerSymbol.fetchDrawable()");
		}

		// Reads the URL again on every call and replaces the current drawable; sizes that are
		// already nonzero are kept.
		loadDrawable(url);

		return drawable;
	}

    /**
     * Runs fetchDrawable on the shared thread pool. On failure, onError is called and the
     * exception is rethrown into the Future. onCallback is called only when the fetch succeeds.
     */
    public Future<Drawable> fetchDrawable(final CallbackListener<Drawable> callback) {
        return ThreadPools.executor.submit(new Callable<Drawable>() {

            public Drawable fetchWithCallback() throws Exception {
                Drawable result = null;
                // Lets the finally block tell success from failure, so exactly one of onError or
                // onCallback runs.
                boolean failed = false;
                try {
                    // A pool thread that is already interrupted fails at once, and that failure
                    // goes through onError like any other.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    result = fetchDrawable();
                    return result;
                } catch (Exception e) {
                    failed = true;
                    if (callback != null) {
                        callback.onError(e);
                    }
                    throw e;
                } finally {
                    // On success the result is already fixed here, so onCallback receives the same
                    // Drawable the Future returns.
                    if (callback != null && !failed) {
                        callback.onCallback(result);
                    }

                }

            }

            @Override
            public Drawable call() throws Exception {
                return fetchWithCallback();
            }
        });
    }
	
	/**
	 * Returns the DisplayMetrics scale factor of the default display, not a dots-per-inch value; a
	 * null context yields 1.0.
	 */
	protected static float getDensityDPI(Context context) {

        if (context != null) {
            WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            Display display = wmgr.getDefaultDisplay();
            display.getMetrics(dm);
            return dm.density;
        }

        return 1.0f;

    }
	

	private void initialize(Context context) {

        float density = getDensityDPI(context);

        if (drawable != null) {
            if (width==0.0f)
                width = (int)(drawable.getIntrinsicWidth() / (2*density));
            if (height==0.0f)
                height = (int)(drawable.getIntrinsicHeight() / (2*density));

            // If one side came out 0, it borrows the other side, which keeps the marker square;
            // when both are 0 they stay 0.
            width = width > 0.0f ? width : height;
            height = height > 0.0f ? height : width;
            // Only fills an unset superclass size, so sizes read from JSON or copied from another
            // symbol are not overwritten.
            if (super.width==0.0f)
                setWidth(width*2);
            if (super.height==0.0f)
                setHeight(height*2);

            // Bounds the caller already set are kept; only an unbounded drawable is sized to the
            // symbol.
            if (drawable.getBounds().equals(new Rect(0, 0, 0, 0))) {
                drawable.setBounds(0, 0, (int) super.width, (int) super.height);
            }
        }
    }

	private void loadDrawable(String value) throws IOException {
		if (value != null) {
			InputStream is = null;
			try {
                is = ServiceRequestHandler.openInputStream(value, (Map) null, (AuthenticatedUrl) null);
				drawable = Drawable.createFromStream(is, value);
				initialize(null);

			} catch (Exception e) {
				// Wraps every exception, including runtime ones, so the caller sees a single
				// failure type.
				throw new IOException(e);
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
	}

	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public int hashCode() {

		final int innerPrime = 31;

		// The drawable takes no part in the hash, matching equals, so two symbols that differ only
		// in their image are equal.
		int hash = super.hashCode();
		hash = innerPrime * hash + Float.floatToIntBits(height);
		hash = innerPrime * hash + Float.floatToIntBits(width);
		hash = innerPrime * hash + (url == null ? 0 : url.hashCode());
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact class must match, so a subclass instance never equals a plain
		// PictureMarkerSymbol.
		if (getClass() != obj.getClass())
			return false;
		PictureMarkerSymbol other = (PictureMarkerSymbol) obj;
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
			return false;
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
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
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);

		g.writeStartObject();

		JsonUtils.writeString(g, "type", TYPE);

		super.writeCommonProperties(g);

		if (url != null) {
			JsonUtils.writeString(g, "url", url);
		}

		if (drawable != null)
		{
			// A drawable that is not a BitmapDrawable is first drawn into a bitmap at the symbol
			// size.
			if (!(drawable instanceof BitmapDrawable)) {
				writeImage(g, toBitmapDrawable());
			} else {
				writeImage(g, (BitmapDrawable) drawable);
			}
		}
		g.writeEndObject();

		g.close();

		return writer.toString();
	}

	private final BitmapDrawable toBitmapDrawable() {
		if (drawable != null) {
			// The bitmap uses the symbol's getWidth and getHeight; Android rejects a zero width or
			// height here.
			Bitmap bitmap = Bitmap.createBitmap(
					(int) (getWidth()),
					(int) (getHeight()),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.draw(canvas);
			return new BitmapDrawable(bitmap);
		}
		return null;
	}

	static void writeImage(JsonGenerator g, BitmapDrawable bd)
			throws IOException, Exception {
		if (bd != null) {
			Bitmap bmp = bd.getBitmap();
			if (bmp != null) {

				ByteArrayOutputStream bs = new ByteArrayOutputStream();

				// PNG is lossless, so Android ignores the quality value of 70.
				bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 70, bs);
                bs.flush();
				JsonUtils.writeBytes(g, "imageData", bs.toByteArray());
				JsonUtils.writeString(g, "contentType", "image/png");

				bs.close();
			}
		}
	}

	@Override
	public Symbol copy() throws Exception {
		// The copy shares this symbol's Drawable object instead of duplicating it.
		return new PictureMarkerSymbol(this);
	}
}
