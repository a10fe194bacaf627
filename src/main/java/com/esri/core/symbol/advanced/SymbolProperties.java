package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link com.esri.core.symbol.Symbol Symbols} contained in the
 * {@link com.esri.core.symbol.advanced.SymbolDictionary SymbolDictionary} have
 * properties, such as names and category field values (a mapping between field
 * name and value). To access a symbol's properties, use a SymbolProperties
 * instance provided by the symbol.
 */
public class SymbolProperties {
	private String name;
	private HashMap<String, String> values;
	private ArrayList<String> keywords;
	
	private SymbolDictionaryImpl dictionaryImpl;
	
	/**
	 * Details are fetched lazily by name, and one parse fills both keywords and values.
	 */
	SymbolProperties(String name, SymbolDictionaryImpl dictionaryImpl) {
		this.name = name;
		this.dictionaryImpl = dictionaryImpl;
	}
	
	public String getName() {
		return name;
	}
	
	public List<String> getKeywords() {
		// Stays null if loading fails or the data has no "keywords" field, and each call then
		// parses again.
		if (keywords == null) {
			try {
				loadDetails();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return keywords;
	}
	
	/**
	 * @return Filter values; a mapping between field name and field value.
	 */
	public Map<String, String> getValues() {
		if (values == null) {			
			try {
				loadDetails();
			} catch (IOException e) {	
				e.printStackTrace();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return values;
	}
	
	/**
	 * Draws the symbol to the image passed. The image is not resized in this operation.
	 * 
	 * @param bitmap Image to which the symbol is drawn.
	 * 
	 * @return Boolean value indicating whether the symbol is drawn.
	 */
	public boolean getImage(Bitmap bitmap) {
		return dictionaryImpl.getSymbolImage(name, bitmap);
	}
	
	public String toString() {		
		return getName();
	}
	
	private void loadDetails() throws Exception {
		JsonParser parser = JsonUtils.createParser(dictionaryImpl.getSymbolProperties(name));
		
		if (parser == null || !JsonUtils.isObjectStart(parser))
			return;
				
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			// This local shadows the name field, so reassigning it below leaves getName unchanged.
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("values".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {					
					// Every object in the array merges into one map. A field repeated across
					// objects keeps the last value.
					values = new HashMap<String, String>();
					while (parser.nextToken() != JsonToken.END_ARRAY) // array of value property sets
					{
						if (parser.getCurrentToken() == JsonToken.START_OBJECT)
						{
							while (parser.nextToken() != JsonToken.END_OBJECT) // property set
							{
								name = parser.getCurrentName();
								parser.nextToken();						
								values.put(name, parser.getText());
							}
						}
					}
				}
			} else if ("keywords".equals(name)) {
    			keywords = new ArrayList<String>();
				// Keywords arrive as one ';'-separated string, e.g. "Air;Track" gives
				// ["Air","Track"]. split drops trailing empty pieces.
				for (String keyword : parser.getText().split(";")) {
					keywords.add(keyword);
				}						
			} else {
				parser.skipChildren();
			}				
		}

		if (!parser.isClosed())
		    parser.close();
	}
}
