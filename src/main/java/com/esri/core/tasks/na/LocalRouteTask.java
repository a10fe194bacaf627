/*
 * Runs route solves on a local network dataset through a native route engine whose handle is
 * created in the constructor and released by dispose or finalize. Before each solve, the
 * directions settings are checked against the fixed language and style tables. The matching JSON
 * directions resource is then loaded into the engine, and the last style and language are cached
 * so the same pair is not loaded twice. A native attribute helper, built when the network
 * description is first created, may rewrite the impedance, accumulate and directions time
 * attributes before the native solve; its outputs feed the result's convenience values.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.ArcGISRuntimeInfo;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

class LocalRouteTask extends RouteTask {
    static {
        // Loads the native runtime before any native method of this class is called.
        ArcGISRuntimeInfo.getLoader().initialize();
    }

    /**
     * Accepted directions codes, published through the network description and matched exactly or
     * by prefix in generateFallbackLanguage; each one is used as a res/<type>/<code>.json resource
     * name.
     */
    private static final String[] directions_languages = new String[]{"ar", "de", "en", "es", "fr", "he", "it", "ja", "ko", "lt", "nl", "pl", "pt-BR", "pt-PT", "ru", "sv", "zh-CN"};
    /**
     * Accepted style names, compared ignoring case; updateDirectionsRes maps each one to a
     * resource folder.
     */
    private static final String[] directions_styles = new String[]{"NA Desktop", "NA Campus", "NA Navigation"};

    private long mNativePtr;
    /**
     * Native attribute helper handle; it stays 0 until getNetworkDescription builds it, which
     * retrieveDefaultRouteTaskParameters also triggers.
     */
    private long mAttributeHelper;
    private NetworkDescription mDescription = null;
    /**
     * Style and language whose directions resource was last pushed into the engine; both are null
     * until the first load.
     */
    private String mCachedDirectionsLanguage = null;
    private String mCachedDirectionsStyle = null;

    public LocalRouteTask(String gdbPath, String networkName) throws Exception {
        mNativePtr = createNativeRouteTask(gdbPath, networkName);
    }

    @Override
    public RouteParameters retrieveDefaultRouteTaskParameters() throws Exception {
        long nativeParamsHandle = getDefaultParameters(mNativePtr);
        RouteParameters rp = new LocalRouteParameters(nativeParamsHandle);
        // Engine defaults are then set to English and the desktop style, both of which pass the
        // checks in updateDirectionsRes.
        rp.setDirectionsLanguage("en");
        rp.setDirectionsStyleName("NA Desktop");

        // Building the description here also creates the attribute helper that solve uses.
        if (mDescription == null)
            mDescription = getNetworkDescription();

        return rp;
    }

    @Override
    public RouteResult solve(RouteParameters rp) {
        // Throws NetworkAnalystException for an unsupported language or style before any native
        // solve work is done.
        updateDirectionsRes(rp);

        String codes[] = new String[3];
        // codes and values are output slots for augmentAttributes; values start at 1, so
        // updateConvenience receives 1 for any slot the helper leaves untouched.
        double values[] = new double[]{1, 1, 1};

        String[] accumulates = augmentAttributes(mAttributeHelper, rp.getImpedanceAttributeName(), rp.getAccumulateAttributeNames(), codes, values);
        // Parameters are rewritten only when the helper returns both an impedance name and an
        // accumulate list; otherwise the caller's attributes go to the solver unchanged.
        if (codes[0] != null && accumulates != null) {
            rp.setImpedanceAttributeName(codes[0]);
            rp.setAccumulateAttributeNames(accumulates);
            ((LocalRouteParameters) rp).setDirectionsTimeAttributeName(codes[1]);
        }

        long h = solve(mNativePtr, ((LocalRouteParameters) rp).getNativeHandle(), 0, rp);
        RouteResult r = new RouteResult(h, rp);
        r.updateConvenience(codes[1], codes[2], values[0], values[1], values[2]);
        return r;
    }

    @Override
    public NetworkDescription getNetworkDescription() throws Exception {
        if (mDescription != null)
            return mDescription;

        NetworkDescription desc = getNetworkDescription(mNativePtr);
        desc.mSupportedDirectionsLanguages = Arrays.asList(directions_languages);
        desc.mSupportedDirectionsStyles = Arrays.asList(directions_styles);
        mDescription = desc;

        // Created after mDescription is set, so a later call returns early and never builds a
        // second helper.
        mAttributeHelper = createAttributeHelper(mNativePtr, null, null, null, null, null);

        return mDescription;
    }

    @Override
    public void dispose() {
        dispose(mNativePtr);
        // Handles are zeroed after release, so the dispose run from finalize passes 0 rather than
        // the released handles.
        mNativePtr = 0;
        releaseAttributeHelper(mAttributeHelper);
        mAttributeHelper = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    private native long getDefaultParameters(long nativePtr);

    private native long solve(long nativePtr, long nativeParamsHandle, long temp, RouteParameters rp);

    private native NetworkDescription getNetworkDescription(long nativePtr);

    private native long createNativeRouteTask(String gdbPath, String networkName);

    private native void dispose(long nativePtr);


    private void updateDirectionsRes(RouteParameters rp) {
        if (!rp.isReturnDirections()) {
            return;
        }

        SolveCondition errorStyle = new SolveCondition(SolveCode.INVALID_DIRECTIONS_STYLE);
        SolveCondition errorLang = new SolveCondition(SolveCode.INVALID_DIRECTIONS_LANGUAGE);

        String style = rp.getDirectionsStyleName();

        String lang = rp.getDirectionsLanguage();
        // Maps the requested code to a supported one, so en-US becomes en; a null request or one
        // with no match gives null.
        lang = generateFallbackLanguage(lang);
        if (lang == null) {
            throw new NetworkAnalystException(new SolveCondition[]{errorLang}, rp);
        }

        // Style is checked only after language, so a request that is bad in both reports the
        // language error.
        if (!containsCaseIgnore(LocalRouteTask.directions_styles, style)) {
            throw new NetworkAnalystException(new SolveCondition[]{errorStyle}, rp);
        }

        // The directions resource for this style and language is already loaded
        if (mCachedDirectionsStyle != null && mCachedDirectionsStyle.equalsIgnoreCase(style) && mCachedDirectionsLanguage != null && mCachedDirectionsLanguage.equalsIgnoreCase(lang)) {
            return;
        }

        // NA Desktop is the only accepted style left, so it takes the default folder.
        String type = "desktop";
        if ("NA Campus".equalsIgnoreCase(style)) {
            type = "campus";
        } else if ("NA Navigation".equalsIgnoreCase(style)) {
            type = "navigation";
        }

        // The relative name resolves against this class's package; NA Campus with pt-br reads
        // res/campus/pt-BR.json, because lang now has the table's casing.
        InputStream inputStream = this.getClass().getResourceAsStream("res/" + type + "/" + lang + ".json");
        if (inputStream == null)
            throw new NetworkAnalystException("Directions file missing");

        Scanner scanner = new Scanner(inputStream);
        // The \A delimiter makes next() return the whole stream as one token.
        String json = scanner.useDelimiter("\\A").next();
        scanner.close();

        setDirectionsResource(mNativePtr, json);

        // The cache changes only after the resource has been handed to the engine, so a throw
        // earlier keeps the previous cache.
        mCachedDirectionsStyle = style;
        mCachedDirectionsLanguage = lang;
    }

    private static String generateFallbackLanguage(String lang) {
        if (lang == null)
            return null;

        String exact = null;
        String prefix = null;


        // The whole table is scanned: an exact match, ignoring case, wins; otherwise the last code
        // that starts the request is returned, e.g. zh-CN for zh-CN-x.
        for (String str : LocalRouteTask.directions_languages) {
            if (str.equalsIgnoreCase(lang)) {
                exact = str;
            } else if (lang.toLowerCase().startsWith(str.toLowerCase())) {
                prefix = str;
            }
        }

        if (exact == null)
            return prefix;

        return exact;
    }

    private static boolean containsCaseIgnore(String[] arr, String str) {
        // Null or empty input gives false instead of an exception.
        if (arr == null || arr.length == 0 || str == null) {
            return false;
        }

        for (String s : arr) {
            if (str.equalsIgnoreCase(s)) {
                return true;
            }
        }

        return false;
    }

    private native void setDirectionsResource(long nativePtr, String json);

    /**
     * Shared with the online task, which passes 0 and explicit cost names, units and defaults
     * instead of a native task handle and nulls.
     */
    static native long createAttributeHelper(long t, String[] codes, String[] units, String impedance, String[] accumulates, String time);

    static native String[] augmentAttributes(long helper, String impedance, String[] accumulates, String codes[], double values[]);

    static native void releaseAttributeHelper(long h);

}
