package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.SymbolFactoryRegistry;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Parses symbol JSON by its "type" field and renders legend swatch bitmaps through native code.
 * Loading this class registers an instance with SymbolFactoryRegistry, so the registry only has
 * this factory once something has loaded the class.
 */
public class SymbolHelper implements SymbolFactory {

	static {
		SymbolFactoryRegistry.setSymbolFactory(new SymbolHelper());
	}
	
	static final int DEFAULT_MARKER_SIZE = 48;
		
	/**
	 * Deserializes a symbol from a reader.
	 * 
	 * @param json the reader positioned at the beginning of a Symbol instance.
	 * 
	 * @return a new Symbol instance, or null if it cannot be parsed.
	 */
	public static Symbol createSymbol(JsonParser json) {
		
		Symbol symbol = null;
		
		// Any failure is printed and becomes a null return, including a reader that is not at an
		// object start. A missing or unknown "type" also gives null. This list accepts "esriCS"
		// but not "esriPFS", which is the reverse of parseSymbol.
		try {
			if (!JsonUtils.isObjectStart(json)) {
				throw new EsriServiceException("This symbol cannot be parsed.");
			}
			JsonNode root = JsonUtils.readTree(json);
			
			JsonNode type = root.get( "type" );
			if (type != null) {
				String typeName = type.getTextValue();
				if (typeName != null) {
					if ("esriPMS".equals(typeName)) {
						symbol = new PictureMarkerSymbol(root);
					} else if ("esriSFS".equals(typeName)) {
						symbol = new SimpleFillSymbol(root);
					} else if ("esriSLS".equals(typeName)) {
						symbol = new SimpleLineSymbol(root);
					} else if ("esriSMS".equals(typeName)) {
						symbol = new SimpleMarkerSymbol(root);
					} else if ("esriTS".equals(typeName)) {
						symbol = new TextSymbol(root);
					} else if ("esriCS".equals(typeName)) {
						symbol = new CompositeSymbol(root);
					} else if (typeName.startsWith(MultiLayerSymbol.TYPE_PREFIX)) {
						symbol = new MultiLayerSymbol(root);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Fail silently
		}
		
		return symbol;
	}

	@Override
	public Symbol getSymbol(JsonParser json) {
		return createSymbol(json);
	}
	
	/**
	 * Create an image with the symbol drawn in a default swatch geometry,
	 * of width and height legendWidth, legendHeight.
	 * 
	 * @param symbol
	 * 
	 * @param legendWidth Must be >= 1.
	 * 
	 * @param legendHeight Must be >= 1.
	 * 
	 * @return Legend image of the specified width and height.
	 * Returns null if the symbol is null or a size is below 1.
	 * 
	 * @throws IllegalArgumentException if the image cannot be created.
	 */
	public static Bitmap getLegendImage(Symbol symbol, int legendWidth, int legendHeight) {
		Bitmap legendImage = null;
		// A null symbol or a size below 1 returns null instead of throwing. Only a drawing failure
		// throws.
		if(symbol != null && legendWidth >= 1 && legendHeight >= 1) {
			// A text symbol is drawn from a copy, whose text the default swatch replaces.
			if(symbol instanceof TextSymbol)
				symbol = new TextSymbol((TextSymbol) symbol);
			Geometry swatch = createSwatchGeometry(symbol, legendWidth, legendHeight);
			legendImage = getLegendImage(symbol, swatch, legendWidth, legendHeight, 0);
		}
		return legendImage;
	}

	/**
	 * Create an image with the given symbol drawn in the given swatch geometry.
	 * 
	 * @param symbol
	 * 
	 * @param swatch The swatch geometry the symbol is drawn in.
	 * 
	 * @param legendWidth Must be >= 1.
	 * 
	 * @param legendHeight Must be >= 1.
	 * 
	 * @param bkColor The background color of the image.
	 * 
	 * @return Legend image of the specified width and height.
	 * Returns null if a size is below 1, and null if the symbol or swatch is null.
	 * 
	 * @throws IllegalArgumentException if the image cannot be created.
	 */
	public static Bitmap getLegendImage(Symbol symbol, Geometry swatch, int legendWidth, int legendHeight, int bkColor) {
		Bitmap legendImage = null;
		if(legendWidth >= 1 && legendHeight >= 1) {
			if(swatch != null && symbol != null) {
				// The bitmap is allocated before drawing. If drawing fails it is dropped and the
				// exception is rethrown as IllegalArgumentException.
				legendImage = Bitmap.createBitmap(legendWidth, legendHeight, Bitmap.Config.ARGB_8888);
				try {
					
					// The background color is repacked as alpha, blue, green, red before it
					// reaches native code. Keep that channel order when editing this call.
					nativeCreateSymbolImage(symbol.toJson(), Color.argb(Color.alpha(bkColor), Color.blue(bkColor), Color.green(bkColor), Color.red(bkColor)), legendImage, 
							GeometryEngine.geometryToEsriShape(swatch));
					
				}
				catch (Exception e)	{
					Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
					
					throw new IllegalArgumentException(e); 
				}
			}
		}
		return legendImage;
	}
	
	private static Geometry.Type getGeometryType(Symbol symbol) {
		Geometry.Type retType = Geometry.Type.UNKNOWN;
		
		if(symbol instanceof MarkerSymbol)
			retType = Geometry.Type.POINT;
		else if(symbol instanceof LineSymbol)
			retType = Geometry.Type.LINE;
		else if(symbol instanceof FillSymbol)
			retType = Geometry.Type.POLYGON;
		
		return retType;
	}	
	
	/**
	 * Builds the swatch in pixel coordinates. Markers get a point at the centre, so 40x20 gives
	 * (20,10). Lines get a diagonal from (0,0) to (width,height), and fills get a closed rectangle
	 * covering the whole image.
	 */
	private static Geometry createSwatchGeometry(Symbol symbol, int width, int height) {
		Geometry geom = null;
		
		Geometry.Type geomType = getGeometryType(symbol);
		
		switch(geomType) {
		// Symbols that are neither marker, line nor fill fall through to the point case.
		default:
		case POINT:
			if(symbol instanceof MarkerSymbol) {
				// Sizes below 1 only reach here through getLegendImages, which does not check
				// them. The 48-pixel default then centres the point at (24,24).
				if(height <= 0)
					height = DEFAULT_MARKER_SIZE;
				if(width <= 0)
					width = DEFAULT_MARKER_SIZE;
			}
			// A text symbol has its text replaced by a sample and is anchored at the origin, not
			// the centre.
			if(symbol instanceof TextSymbol) {
				((TextSymbol)symbol).setText("abc");
				
				geom = new Point(0, 0);
			}
			else			
				geom = new Point(width / 2, height / 2);
			break;
		case LINE:
		case POLYLINE:
			geom = new Polyline();
			((Polyline)geom).startPath(0, 0);
			((Polyline)geom).lineTo(width, height);
			break;
		case POLYGON:
		case MULTIPOINT:
		case ENVELOPE:
			geom = new Polygon();		
			((Polygon)geom).startPath(0, 0);
			((Polygon)geom).lineTo(0, height);
			((Polygon)geom).lineTo(width, height);
			((Polygon)geom).lineTo(width, 0);
			((Polygon)geom).lineTo(0, 0);
			break;
		}
		
		return geom;
	}
	
	/**
	 * Create an array of images with each symbol in symbols drawn in a default swatch geometry,
	 * of width and height width, height.
	 * 
	 * @param symbols The symbols to create the images with.
	 * 
	 * @param width Must be >= 1.
	 * 
	 * @param height Must be >= 1.
	 * 
	 * @return an array of images created with each symbol.
	 * Returns an empty array if symbols is null.
	 * 
	 * @throws IllegalArgumentException if the images cannot be created.
	 */
	public static Bitmap[] getLegendImages(Symbol[] symbols, int width, int height) {
		return getLegendImages(symbols, null, width, height, 0);
	}
		
	/**
	 * Create an array of images with each symbol in symbols drawn inside each geometry in swatchGeoms,
	 * of width and height width, height.
	 * 
	 * @param symbols The symbols to create the images with.
	 * 
	 * @param swatchGeoms An array of geometries the symbols are drawn in. Must have the
	 * 					same number of elements as symbols.
	 * 
	 * @param width Must be >= 1.
	 * 
	 * @param height Must be >= 1.
	 * 
	 * @param bkColor The background color of the image.
	 * 
	 * @return an array of images created with each symbol.
	 * Returns an empty array if symbols is null.
	 * 
	 * @throws IllegalArgumentException if the images cannot be created.
	 */
	public static Bitmap[] getLegendImages(Symbol[] symbols, Geometry[] swatchGeoms, int width, int height, int bkColor) {
		// A null array gives an empty result. A null entry, or a swatch array shorter than
		// symbols, fails inside the try and surfaces as IllegalArgumentException. All images are
		// drawn in the single native call after the loop.
		Bitmap[] images = new Bitmap[0];
		if(symbols != null) {
			images = new Bitmap[symbols.length];
			
			String[] symbolStrs = new String[symbols.length];
			Object[] shapes = new Object[symbols.length];
			
			// Default swatches are built per symbol at the same size as the images. Text symbols
			// are drawn from copies, whose text the default swatch replaces.
			if(swatchGeoms == null) {
				symbols = symbols.clone();
				for(int i = 0; i < symbols.length; i++) {
					if(symbols[i] instanceof TextSymbol)
						symbols[i] = new TextSymbol((TextSymbol) symbols[i]);
				}
				swatchGeoms = createSwatchGeometries(symbols, width, height);
			}
			
			try {
				for(int i = 0; i < symbols.length; i++) {
					symbolStrs[i] = symbols[i].toJson();
					shapes[i] = GeometryEngine.geometryToEsriShape(swatchGeoms[i]);
					
					images[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);			
				}
				nativeCreateSymbolImages(symbolStrs.length, symbolStrs, shapes, width, height, 
						Color.argb(Color.alpha(bkColor), Color.blue(bkColor), Color.green(bkColor), Color.red(bkColor)), images);
			}
			catch (Exception e) {
				Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
				
				throw new IllegalArgumentException(e); 
			}
		}
		return images;
	}
		
	static Geometry[] createSwatchGeometries(Symbol[] symbols, int width, int height) {
		Geometry[] geoms = new Geometry[symbols.length];
		for(int i = 0; i < symbols.length; i++) {
			geoms[i] = createSwatchGeometry(symbols[i], width, height);
		}
		
		return geoms;
	}
	
	
	/**
	 * From a JsonNode create an object of the given symbol type.
	 * 
	 *  Null is returned if it can't be parsed as a symbol.
	 */
	public final static Symbol parseSymbol(JsonNode symbolNode) throws Exception {
		Symbol symbol = null;
		// A null node or a node without "type" gives null. Constructor exceptions propagate to the
		// caller instead of being swallowed.
		JsonNode typeNode = symbolNode != null ? symbolNode.get("type") : null;
		if (typeNode != null) {
			String type = typeNode.getTextValue();
			
			if ("esriTS".equals(type)) {
				symbol = new TextSymbol(symbolNode);
			} else if ("esriSMS".equals(type)) {
				symbol = new SimpleMarkerSymbol(symbolNode);
			} else if ("esriSLS".equals(type)) {
				symbol = new SimpleLineSymbol(symbolNode);
			} else if ("esriSFS".equals(type)) {
				symbol = new SimpleFillSymbol(symbolNode);
			} else if ("esriPMS".equals(type)) {
				symbol = new PictureMarkerSymbol(symbolNode);
			} else if ("esriPFS".equals(type)) {
				symbol = new PictureFillSymbol(symbolNode);
			} else if (type != null && type.startsWith(MultiLayerSymbol.TYPE_PREFIX)) {
				symbol = new MultiLayerSymbol(symbolNode);				
			}
		}
		return symbol;
	}
		
	/**
	 * Native method to create the image.
	 */	
    static native void nativeCreateSymbolImage(String symbolStr, int bkColor, Bitmap image, byte[] shape);
    
    static native void nativeCreateSymbolImages(int numSymbols, String[] symbolStrs, Object[] shapes, int width, int height, int bkColor, Bitmap[] images);

}
