package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.RuntimeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines a dictionary of symbol definitions.
 */
public class SymbolDictionary {
    /**
	 * The type of dictionary to use.
	 */
	public static enum DictionaryType {
		/**
		 * The Mil2525C symbol standard.
		 */
		MIL2525C("Mil2525C"),
		
		/**
		 * The APP6B symbol standard.
		 */
		APP6B("App6B");
		
		/**
		 * This value names the ".dat" file and is passed to native calls, e.g. "App6B" requires
		 * "App6B.dat".
		 */
		String value;
		private DictionaryType(String s) {
			value = s;
		}
		
		/**
		 * The enum string representation is a special string that is used internally.
		 */
		public String toString() {
			return value;
		}
   	}
	
    /**
     * Used by the one-argument constructor, regardless of storage state.
     */
    private final static String DEFAULT_DICTIONARY_PATH = "/sdcard/ArcGIS/SymbolDictionary/";

	static {
		RuntimeHelper.initialize();		
	}

	private SymbolDictionaryImpl symbolDictionaryImpl;
	private DictionaryType dictionaryType;
	
	/**
	 * Copied from the impl. Zero means no native dictionary, and getFilterNames checks for it.
	 */
	private long nativeHandle = 0;
	
	private LinkedHashMap<String, ArrayList<String>> filterNameMap = null;
	
	private ArrayList<String> filterNames = null;
	
	public SymbolDictionary(DictionaryType type) throws FileNotFoundException {
		this(type, DEFAULT_DICTIONARY_PATH);
	}
	
	/**
	 * A blank path or a missing file throws FileNotFoundException before native code runs. For
	 * example, MIL2525C with "/x/dict" requires "/x/dict/Mil2525C.dat". A null type throws
	 * NullPointerException at the file check.
	 */
	public SymbolDictionary(DictionaryType type, String dictionaryPath) throws FileNotFoundException {			
		if(dictionaryPath == null || dictionaryPath.trim().equals("")) 
			throw new FileNotFoundException("A complete path to the dictionary file must be provided.");
		
		dictionaryType = type;			
		
		File file = new File(dictionaryPath, dictionaryType.toString() + ".dat");		
        if (!file.exists())
            throw new FileNotFoundException("The dictionary could not be found at the location provided: " + dictionaryPath);

		symbolDictionaryImpl = new SymbolDictionaryImpl(type, dictionaryPath);
		nativeHandle = symbolDictionaryImpl.nativeHandle;
	}

	/**
	 * Draws a symbol to the image passed. The image is not resized in this operation.
	 * 
	 * @param symbolName Name of symbol to be retrieved.
	 * 
	 * @param bitmapImage The image to draw the symbol to.
	 * 
	 * @return A Boolean value indicating whether the symbol is drawn.
	 */
	public boolean getSymbolImage(String symbolName, Bitmap bitmapImage) {
		boolean result = false;
		// A null name returns false without logging. A warning is logged only when the native draw
		// reports failure.
		if (symbolDictionaryImpl != null && symbolName != null) {
			result = symbolDictionaryImpl.getSymbolImage(symbolName, bitmapImage);
			if (!result) {
				Log.w("SymbolDictionary", String.format(
						"The image for the symbol %1$s could not be retrieved.", symbolName));
			}
		}
		return result;
	}

    /**
	 * Gets the names for the filters that are supported by the symbol dictionary.
	 * 
	 * <p><strong>Warning:</strong> this method is deprecated. 
	 * Please use {@link #getFilters()} instead.</p> 
	 * 
	 * @return Filter names. Returns null if the dictionary has no native handle.
	 */
	@Deprecated
	public Set<String> getFilterNames() {
		// Loaded once and cached. Only the keys are used; the map values are always null. Keys
		// keep the native order, with duplicates collapsed.
		if (nativeHandle == 0) {
			return null;
		}
		if (filterNameMap == null) {
			loadFilterNames();
		}
		return filterNameMap.keySet();
	}

	private void loadFilterNames() {
		if (nativeHandle == 0) {
			return;
		}
		filterNameMap = new LinkedHashMap<String, ArrayList<String>>();
		String[] fNames = nativeGetFilterNames(nativeHandle);
		if (fNames != null) {
			for (String s : fNames) {
				filterNameMap.put(s, null);
			}
		}
	}
	
	/**
	 * Gets keywords associated with the symbol dictionary. These keywords can be passed to the "keywords" parameter when calling findSymbols().
	 * 
	 * @return List of keywords. Empty if no keywords exist.
	 */
	public List<String> getKeywords() {
		// Returns the impl's own list, so callers can modify it. It is empty if metadata failed to
		// load.
		return symbolDictionaryImpl.getKeywords();
	}
	
	/**
	 * Gets filters, each containing potential values, associated with the symbol dictionary. These filters can be passed to
	 * the "filters" parameter when calling findSymbols().
	 * 
	 * @return Map which contains a filter name as key, and a list of that filter's potential values as value. Empty if no filters exist.
	 */
	public Map<String, List<String>> getFilters() {
		return symbolDictionaryImpl.getFilters();
	}
	
	/** 
	 * Retrieves all symbols in the symbol dictionary.
	 * 
	 * @return List of {@link com.esri.core.symbol.advanced.SymbolProperties SymbolProperties}, which can be used to retrieve the symbol' name, keywords and category values. Returns null if an error occurs or no symbol is found.
	 */
	public List<SymbolProperties> findSymbols() throws IOException {
		return findSymbols(null, null);
	}
	
	/**
	 * Finds symbols that contains certain keywords.
	 * 
	 * @param keywords List of keywords to search for.
	 * 
	 * @return List of {@link com.esri.core.symbol.advanced.SymbolProperties SymbolProperties}, which can be used to retrieve the symbol' name, keywords and category values. Returns null if an error occurs or no symbol is found.
	 */
	public List<SymbolProperties> findSymbols(List<String> keywords) throws IOException {
		return findSymbols(keywords, null);
	}
	
	/**
	 * Finds symbols that matches certain category filter criteria.
	 * 
	 * @param filters Map which contains a filter/attribute name as key, and a list of that filter's potential values as value.
	 * 
	 * @return List of {@link com.esri.core.symbol.advanced.SymbolProperties SymbolProperties}, which can be used to retrieve the symbol' name, keywords and category values. Returns null if an error occurs or no symbol is found.
	 */
	public List<SymbolProperties> findSymbols(Map<String, List<String>> filters) {
		return findSymbols(null, filters);
	}
	
	/**
	 * Finds symbols that contains certain keywords and matches certain category filter criteria.
	 * 
	 * @param keywords List of keywords to search for.
	 * 
	 * @param filters Map which contains a filter/attribute name as key, and a list of that filter's potential values as value.
	 * 
	 * @return List of {@link com.esri.core.symbol.advanced.SymbolProperties SymbolProperties}, which can be used to retrieve the symbol' name, keywords and category values. Returns null if an error occurs or no symbol is found.
	 */
	public List<SymbolProperties> findSymbols(List<String> keywords, Map<String, List<String>> filters) {	
		// Returns null, not an empty list, when nothing matches or the request cannot be written.
		return symbolDictionaryImpl.findSymbols(keywords, filters);
	}
	
    private static native String[] nativeGetFilterNames(long handle);

    private static native String[] nativeGetFilterValues(long handle, String filterName);
    
    private static native String[] nativeGetKeywords(long handle);

    private static native String nativeGetSymbolKeywords(String symbolName, String languageId);

    private static native String[][] nativeGetSymbolValues(String symbolName, String languageId);

    private static native String[] nativeGetSymbolNames(long handle, String[] keywords, String[] filterNames, String[] filterValues);

}
