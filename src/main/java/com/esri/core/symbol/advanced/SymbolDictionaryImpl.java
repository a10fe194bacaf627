/*
 * Wraps a native symbol dictionary reached through a handle. The constructor opens the dictionary
 * and parses its metadata JSON into the keyword list and the filter map. findSymbols encodes a
 * query as JSON, passes it to the native search and wraps each returned name in a SymbolProperties
 * that calls back here for its properties and image. The handle is released when the object is
 * finalized.
 */
package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class SymbolDictionaryImpl {
	/**
	 * A value of zero makes finalize skip the native release.
	 */
	long nativeHandle;
	
	private SymbolDictionary.DictionaryType dictionaryType;	
	private List<String> keywords = new ArrayList<String>();
	private Map<String, List<String>> filters = new HashMap<String, List<String>>();

	public SymbolDictionaryImpl(
			SymbolDictionary.DictionaryType dictionaryType, String dictionaryPath) {
		this.dictionaryType = dictionaryType;
		nativeHandle = nativeCreateDictionary(dictionaryType.toString(), dictionaryPath);
		
		try {
			// A metadata failure is only logged, so keywords and filters stay empty while the
			// dictionary can still be searched.
			loadMetadata(JsonUtils.createParser(nativeGetMetadata(nativeHandle)));
		} catch (Exception e) {
			Log.w("SymbolDictionary", "Symbol dictionary fails to retrieve meta daya" + e);
		}
	}
	
	/**
	 * Returns the same list that loadMetadata filled, not a copy, so changes by callers alter this
	 * dictionary's keywords.
	 */
	public List<String> getKeywords() {
		return keywords;
	}
	
	public Map<String, List<String>> getFilters() {
		return filters;
	}
	
	String getSymbolProperties(String name) {
		return nativeGetSymbolProperties(dictionaryType.toString(), name);
	}
	
	public List<SymbolProperties> findSymbols(List<String> keywords, Map<String, List<String>> filters) {
		StringWriter writer = new StringWriter();
		JsonGenerator json;
		
		try {
			json = JsonUtils.createGenerator(writer);
			
			json.writeStartObject();
			json.writeArrayFieldStart("keywords");
			
			if (keywords != null) {
				for (String k : keywords) {
					json.writeString(k);
				}
			}
			json.writeEndArray();
			// Each filter value becomes its own single-field object; for example {"Affiliation":
			// ["Friend", "Hostile"]} is written as
			// [{"Affiliation":"Friend"},{"Affiliation":"Hostile"}]. A null argument leaves its
			// array empty.
			json.writeArrayFieldStart("filters");
			
			if (filters != null) {
				for (Map.Entry<String, List<String>> f : filters.entrySet()) {					
					for (String v : f.getValue()) {
						json.writeStartObject();
						json.writeStringField(f.getKey(), v);
						json.writeEndObject();
					}					
				}
			}
			json.writeEndArray();	
			json.writeEndObject();
			json.close();
		} catch (IOException e) {
			// A failure to build the request gives null, the same result as a search with no
			// matches.
			return null;
		}
		
		ArrayList<SymbolProperties> results = new ArrayList<SymbolProperties>();
		String[] names = nativeFindSymbols(nativeHandle, writer.toString());
		
		// No matches gives null rather than an empty list.
		if (names == null || names.length == 0)
			return null;
		
		for (String name : names)
			results.add(new SymbolProperties(name, this));
		
		return results;
	}
	
	@Override
    protected void finalize() throws Throwable {
		super.finalize();
		if (nativeHandle == 0)
			return;
		nativeReleaseDictionary(nativeHandle);
	}
	
	private static native long nativeCreateDictionary(String dictionaryType,
			String dictionaryPath);

	private static native void nativeReleaseDictionary(long handle);
	
	private static native boolean nativeGetSymbolImage(String dictionaryType, String symbolName, Bitmap bitmapImage);
	
	private native String nativeGetMetadata(long handle);
	
	private native String[] nativeFindSymbols(long handle, String request);
	
	private native String nativeGetSymbolProperties(String dictionaryType, String symbolName);
		
	private void loadMetadata(JsonParser parser) throws JsonParseException, IOException, Exception {
		if (parser == null || !JsonUtils.isObjectStart(parser))
			return;
				
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("filters".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each filter entry is an object with one field holding an array of values:
					// the loop test consumes START_OBJECT, the next step reaches the field name,
					// then the value array is read, and the step at the end consumes END_OBJECT.
					while (parser.nextToken() != JsonToken.END_ARRAY) { // in array
						parser.nextToken();
						String key = parser.getCurrentName();
						ArrayList<String> values = new ArrayList<String>();
						
						parser.nextToken();
						if (parser.getCurrentToken() == JsonToken.START_ARRAY)
							while (parser.nextToken() != JsonToken.END_ARRAY) // in array
								values.add(parser.getText());
						
						filters.put(key, values);
						
						parser.nextToken(); // end group
					}
				}
			} else if ("keywords".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) { // in array
					while (parser.nextToken() != JsonToken.END_ARRAY)
						keywords.add(parser.getText());
				}										
			} else {
				// Unknown fields are skipped together with any nested content, so the loop stays
				// aligned on top-level fields.
				parser.skipChildren();
			}
		}
	}
	
	boolean getSymbolImage(String symbolName, Bitmap bitmapImage) {
		if (!nativeGetSymbolImage(dictionaryType.toString(), symbolName, bitmapImage))
			return false;
		return true;
	}
}
