/*
 * Offline locator that forwards every geocoding operation to a native locator opened from a file,
 * identified by the handle in mNativePtr. Geocode and find both flatten their input into a string
 * array and pass through nativeGeocode, which projects the search extent, serializes it and calls
 * the native geocode. getInfo rebuilds the service description from flat string arrays returned by
 * the native side. Batch geocoding and suggestions are refused with a GeocodeException, and
 * dispose releases the native locator and zeroes the handle.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.ArcGISRuntimeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LocalLocator extends Locator {

    static {
        // Runs once, when the class is first initialized, so the runtime loader is set up before
        // any native method below is invoked.
        ArcGISRuntimeInfo.getLoader().initialize();
    }

    /**
     * Sent as the only out field when the caller gives no out-field list.
     */
    private static final String WILDCARD = "*";

    private static final String BATCH_GEOCODING_NOT_SUPPORTED =
        "Batch geocoding not supported for offline locators.";
    private static final String SUGGEST_NOT_SUPPORTED =
        "Suggestions not supported for offline locators.";
    private static final String REVERSE_ERROR =
            "Unable to find address for the specified location.";

    /**
     * Compared with case-sensitive equals, so any other flag text, including null-free variants
     * such as "True", marks the field as not required.
     */
    private static final String TRUE = "true";

    /**
     * Result cap for geocode(LocatorGeocodeParameters); find passes the caller's own maximum
     * instead.
     */
    private static final int MAX_LOCATIONS = 10;

    /**
     * Handle passed to every native call; dispose sets it back to 0.
     */
    private long mNativePtr = 0;
    private String mFilePath = null;

    public LocalLocator(String filepath) {
        // Passes isSet as false together with fixed values instead of caller settings.
        mNativePtr = createNativeLocator(filepath, false, false, true, false, 200);
        mFilePath = filepath;
    }

    /**
     * settings must not be null: its getters are called before the native locator is created.
     */
    public LocalLocator(String filepath, LocatorSettings settings) {
        mNativePtr = createNativeLocator(
                filepath,
                true,
                settings.getCacheRelations(),
                settings.getExcludeRedundantRelations(),
                settings.getPreloadDictionaries(),
                settings.getMemoryLimit());
        mFilePath = filepath;
    }

    @Override
    public String getUrl() {
        return mFilePath;
    }

    @Override
    public LocatorServiceInfo getInfo() throws Exception {

        LocatorServiceInfo sinfo = new LocatorServiceInfo();

        String[] natcands = getCandidateFields(mNativePtr);
        List<LocatorFieldInfo> nfields = new ArrayList<LocatorFieldInfo>();

        // the native layer returns fields as flat groups of name, alias, type, required
        if ((natcands != null) && ((natcands.length % 4) == 0)) {
            for (int i = 0; i < natcands.length; i += 4) {
                LocatorFieldInfo fi = new LocatorFieldInfo();
                fi.setName(natcands[i + 0]);
                fi.setAlias(natcands[i + 1]);
                fi.setType(natcands[i + 2]);
                fi.setRequired(natcands[i + 3].equals(TRUE));
                nfields.add(fi);
            }
        }
        sinfo.setCandidateFields(nfields);

        nfields = new ArrayList<LocatorFieldInfo>();

        String[] nataddr = getAddressFields(mNativePtr);
        if ((nataddr != null) && ((nataddr.length % 4) == 0)) {
            for (int i = 0; i < nataddr.length; i += 4) {
                LocatorFieldInfo fi = new LocatorFieldInfo();
                fi.setName(nataddr[i + 0]);
                fi.setAlias(nataddr[i + 1]);
                fi.setType(nataddr[i + 2]);
                fi.setRequired(nataddr[i + 3].equals(TRUE));
                nfields.add(fi);
            }
        }
        sinfo.setAddressFields(nfields);

        nfields = new ArrayList<LocatorFieldInfo>();

        String[] natix = getIntersectionCanditateFields(mNativePtr);
        if ((natix != null) && ((natix.length % 4) == 0)) {
            for (int i = 0; i < natix.length; i += 4) {
                LocatorFieldInfo fi = new LocatorFieldInfo();
                fi.setName(natix[i + 0]);
                fi.setAlias(natix[i + 1]);
                fi.setType(natix[i + 2]);
                fi.setRequired(natix[i + 3].equals(TRUE));
                nfields.add(fi);
            }
        }
        sinfo.setIntersectionCandidateFields(nfields);

        String[] natsladdr = getSingleLineAddressField(mNativePtr);
        // The length check matters because an empty array passes the modulo test but has no
        // elements to read; only the first group of four is used, so an 8-string array still
        // yields one field.
        if ((natsladdr != null) && (natsladdr.length > 0) && ((natsladdr.length % 4) == 0)) {
            LocatorFieldInfo fi = new LocatorFieldInfo();
            fi.setName(natsladdr[0]);
            fi.setAlias(natsladdr[1]);
            fi.setType(natsladdr[2]);
            fi.setRequired(natsladdr[3].equals(TRUE));
            sinfo.setSingleLineAddressField(fi);
        }

        String nspatialRefx = getSpatialReference(mNativePtr);
        sinfo.setSpatialReference(SpatialReference.create(nspatialRefx));

        sinfo.setServiceDescription(getServiceDescription(mNativePtr));

        return sinfo;
    }

	@Override
	public List<LocatorGeocodeResult> geocode(
			Map<String, String> address,
			List<String> outFields) throws Exception {

		return geocode(address, outFields, (SpatialReference)null);
	}

	@Override
	public List<LocatorGeocodeResult> geocode(
			Map<String, String> address,
			List<String> outFields,
			SpatialReference outSR) throws Exception {
		LocatorGeocodeParameters params = new LocatorGeocodeParameters();
		params.setAddressFields(address);
		params.setOutFields(outFields);
		params.setOutSR(outSR);
		return geocode(params);
	}

	@Override
	public List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters geocodeParams)
			throws Exception {
		Map<String, String> address = geocodeParams.getAddressFields();
		// A null or empty address map fails before any native call.
		if (address == null || address.isEmpty())
			throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
		// flatten the address map into alternating key/value entries
		int i = 0;
		// Two slots per entry, filled in the map's iteration order; {"Address":"1
		// Main","City":"X"} becomes ["Address","1 Main","City","X"], so this path never produces
		// the length 1 that nativeGeocode treats as single-line input.
		String[] kv = new String[address.size() * 2];
		for (Map.Entry<String, String> e : address.entrySet()) {
			kv[i++] = e.getKey();
			kv[i++] = e.getValue();
		}

		List<LocatorGeocodeResult> results = nativeGeocode(
				kv,
				geocodeParams.getOutFields(),
				geocodeParams.getSearchExtent(),
				geocodeParams.getInSR(),
				geocodeParams.getOutSR(),
				MAX_LOCATIONS);
		return results;
	}

    @Override
    public List<LocatorGeocodeResult> find(LocatorFindParameters findParams)
    		throws Exception {

		// The single-line text becomes a one-element array, which nativeGeocode detects by its
		// length and searches as one field.
		String singleLine = findParams.getText();
    	if (singleLine == null || singleLine.isEmpty())
			throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
		String[] kv = new String[] {singleLine};

		List<LocatorGeocodeResult> results = nativeGeocode(
				kv,
				findParams.getOutFields(),
				findParams.getSearchExtent(),
				findParams.extentSR,
				findParams.getOutSR(),
				findParams.getMaxLocations());
		return results;
	}

	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point point,
			double searchDistance) throws Exception {
		// With both spatial references null the point is not projected and no output spatial
		// reference text reaches the native call.
		return reverseGeocode(point, searchDistance, null, null);
	}

	@Override
	public LocatorReverseGeocodeResult reverseGeocode(
			Point point,
			double searchDistance,
			SpatialReference inSR,
			SpatialReference outSR) throws Exception {

        // The point is projected only when both references are given and their texts differ;
        // otherwise its coordinates go to the native call as they are.
        if ((inSR != null) && (outSR != null)) {
        	if (!inSR.getText().equals(outSR.getText())) {
        		point = (Point)GeometryEngine.project(point, inSR, outSR);
        	}
        }
        LocatorReverseGeocodeResult result =
            reverseGeocode(
            		mNativePtr,
            		point.getX(),
            		point.getY(),
            		searchDistance,
            		outSR == null ? null : outSR.getText());
        // A null native result becomes a GeocodeException carrying REVERSE_ERROR, so callers never
        // receive a null result.
        if (result == null) {
            throw new GeocodeException(REVERSE_ERROR);
        }

        return result;
	}

	@Override
	public BatchGeocodeResult batchGeocode(
			List<Map<String, String>> addresses,
			SpatialReference outSR)
			throws Exception {
		throw new GeocodeException(BATCH_GEOCODING_NOT_SUPPORTED);
	}

	@Override
	public List<String> suggest(LocatorSuggestionParameters suggestParams)
			throws Exception {
		// Offline locators make no suggestions.
		throw new GeocodeException(SUGGEST_NOT_SUPPORTED);
	}

    @Override
    public void dispose() {
        dispose(mNativePtr);
        // Zeroing the handle after the native release is what finalize relies on when it calls
        // dispose again.
        mNativePtr = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native locator at garbage collection if dispose was never called.
        dispose();
        super.finalize();
    }

    private List<LocatorGeocodeResult> nativeGeocode(
    		String[] address,
    		List<String> out,
			Geometry searchExtent,
			SpatialReference inSR,
			SpatialReference outSR,
			int maxResults) {
        // A null list becomes {"*"}; otherwise the list is copied element by element into an array
        // of the same size.
        String[] outfields = null;
        if (out == null) {
            outfields = new String[1];
            outfields[0] = WILDCARD;
        }
        else {
            outfields = new String[out.size()];
            if (out != null) {
                for (int outi = 0, count = outfields.length; outi < count; outi++) {
                    outfields[outi] = out.get(outi);
                }
            }
        }

        // The search extent is reprojected from inSR to outSR before being serialized into the
        // byte buffer the native call expects; a null extent stays null.
        Geometry boundingBox =
            checkAndProject(searchExtent, inSR, outSR);

        byte[] boundingBoxBuffer =
            boundingBox == null ? null : GeometryEngine.geometryToEsriShape(boundingBox);

        String outWKT = outSR == null ? null : outSR.getText();

        boolean searchSingleField = false;
        // Only find produces a one-element array, because geocode always writes key and value
        // pairs.
        if (address.length == 1) {
        	searchSingleField = true;
        }

        LocatorGeocodeResult[] results =
        	geocode(
        			mNativePtr,
        			searchSingleField,
        			address,
                    true,
                    false,
                    outfields,
                    boundingBoxBuffer,
                    outWKT,
                    maxResults);

        // Arrays.asList is fixed-size, so the copy gives callers a modifiable list; a null native
        // result becomes an empty list.
        return (results == null) ? new ArrayList<LocatorGeocodeResult>() :
            new ArrayList<LocatorGeocodeResult>(Arrays.asList(results));
    }

    private static Geometry checkAndProject(
            Geometry boundingbox,
            SpatialReference locatorsr,
            SpatialReference userSR) {

        // Projection happens only when the geometry and both references are non-null and their
        // texts differ ignoring case; in every other case the geometry is returned unchanged.
        if ((boundingbox != null) && (locatorsr != null) && (userSR != null)) {
            if (locatorsr.getText().equalsIgnoreCase(userSR.getText()))
                return boundingbox;

            if (!locatorsr.getText().equalsIgnoreCase(userSR.getText())) {
                return GeometryEngine.project(boundingbox, locatorsr, userSR);
            }
        }

        return boundingbox;
    }

    /**
     * Returns the handle stored in mNativePtr; when isSet is false the remaining setting arguments
     * come from the fixed values of the one-argument constructor.
     */
    private native long createNativeLocator(
    		String filePath,
    		boolean isSet,
    		boolean cacheRelations,
    		boolean excludeRedundant,
    		boolean preloadDictionary,
    		long memoryLimit);

    private native void dispose(long nativePtr);

    private native String[] getAddressFields(long nativePtr);
    private native String[] getCandidateFields(long nativePtr);
    private native String[] getIntersectionCanditateFields(long nativePtr);
    private native String[] getSingleLineAddressField(long nativePtr);
    private native String getSpatialReference(long nativePtr);
    private native String getServiceDescription(long nativePtr);

    private native LocatorReverseGeocodeResult reverseGeocode(
            long nativePtr,
            double x,
            double y,
            double searchDistance,
            String outSR);

    /**
     * kv holds either alternating field names and values or, when singleField is true, the
     * single-line text alone; searchExtent is an Esri shape buffer and outSR spatial reference
     * text, either may be null.
     */
    private native LocatorGeocodeResult[] geocode(
    		long nativePtr,
    		boolean singleField,
    		String[] kv,
            boolean returnCandidates,
            boolean returnIntersections,
            String[] outFields,
            byte[] searchExtent,
            String outSR,
            int maxResults);
}
