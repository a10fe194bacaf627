/*
 * Solves routes through a remote route service at a URL, creating a RouteService with the stored
 * credentials for each request. The network description is fetched once and cached. Fetching it
 * also builds the native attribute helper from the cost attribute names and units and the
 * description's default impedance, accumulate and directions time attributes. solve runs the same
 * attribute augmentation as the local task before it sends the request, and finalize releases the
 * helper.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.network.RouteService;
import com.esri.core.internal.tasks.network.RouteServiceParameters;
import com.esri.core.io.UserCredentials;

import java.util.List;

class OnlineRouteTask extends RouteTask {

    /**
     * Zero until getNetworkDescription builds the helper, so solve passes 0 before then.
     */
    private long mAttributeHelper = 0;
    private NetworkDescription mDescription = null;
    String _url;
    UserCredentials credentials;


    public OnlineRouteTask(String url) {
        this._url = url;
    }

    public OnlineRouteTask(String url, UserCredentials userCredentials) {
        this._url = url;
        credentials = (userCredentials == null) ? null : userCredentials
                .getCopy();
    }

    @Override
    public RouteParameters retrieveDefaultRouteTaskParameters()
            throws Exception {
        // Created with no parameters only to fetch the service defaults, which become the new
        // parameters' internal set.
        RouteService t = new RouteService(null,
                _url, credentials);
        OnlineRouteParameters parameters = new OnlineRouteParameters();
        parameters._params = t.retrieveDefaultParameters();

        if (mDescription == null)
            mDescription = getNetworkDescription();

        return parameters;
    }

    @Override
    public RouteResult solve(RouteParameters rp) throws Exception {
        String codes[] = new String[3];
        double values[] = new double[]{1, 1, 1};

        String[] accumulates = LocalRouteTask.augmentAttributes(mAttributeHelper, rp.getImpedanceAttributeName(), rp.getAccumulateAttributeNames(), codes, values);
        // Same rule as the local task: attributes are rewritten only when both an impedance name
        // and an accumulate list come back.
        if (codes[0] != null && accumulates != null) {
            rp.setImpedanceAttributeName(codes[0]);
            rp.setAccumulateAttributeNames(accumulates);
            ((OnlineRouteParameters) rp).setDirectionsTimeAttributeName(codes[1]);
        }

        RouteServiceParameters p = ((OnlineRouteParameters) rp).getParams();
        RouteService t = new RouteService(
                p, _url, credentials);
        RouteResult r = t.solve();
        // codes and values come from augmentAttributes; any value slot it leaves untouched reaches
        // updateConvenience as 1.
        r.updateConvenience(codes[1], codes[2], values[0], values[1], values[2]);
        return r;
    }

    @Override
    public NetworkDescription getNetworkDescription() throws Exception {
        if (mDescription != null)
            return mDescription;

        RouteService t = new RouteService(null, _url, credentials);
        NetworkDescription descr = t.retrieveNetworkDescription();
        mDescription = descr;


        List<CostAttribute> costAttributes = mDescription.getCostAttributes();

        // Parallel arrays: index i holds one cost attribute's name and the name of its units enum
        // constant.
        String[] costNames = new String[costAttributes.size()];
        String[] costUnits = new String[costAttributes.size()];
        for (int i = 0; i < costAttributes.size(); i++) {
            costNames[i] = costAttributes.get(i).getName();
            costUnits[i] = costAttributes.get(i).getUnits().name();
        }
        // Unlike the local task, no task handle is passed; the helper receives the names, units
        // and defaults explicitly.
        mAttributeHelper = LocalRouteTask.createAttributeHelper(0, costNames, costUnits, mDescription.mDefaultImpedance, mDescription.mDefaultAccumulates.toArray(new String[mDescription.mDefaultAccumulates.size()]), mDescription.mDefaultDirectionsTimeAttribute);

        return descr;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the helper built in getNetworkDescription, then zeroes the handle.
        LocalRouteTask.releaseAttributeHelper(mAttributeHelper);
        mAttributeHelper = 0;
        super.finalize();
    }

}
