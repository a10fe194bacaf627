/*
 * Fetches the bytes of one WMTS tile, using the request built by WMTSTileParams; execute delegates
 * to fetchTile.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.wms.WmsServiceTask;
import com.esri.core.io.UserCredentials;

import java.util.Map;

public class WMTSTileTask extends ServiceTask<byte[]> {
    private static final long serialVersionUID = 1L;

    public WMTSTileTask(WMTSTileParams params, String url,
                        UserCredentials userCredentials) {
        super(params, url, userCredentials);
    }

    public WMTSTileTask(WMTSTileParams params, String url,
                        UserCredentials userCredentials, TaskListener<byte[]> listener) {
        super(params, url, userCredentials, listener);
    }

    public byte[] fetchTile() throws Exception {
        // Returned as null if the mode matches no case.
        byte[] tile = null;

        // The cast relies on both constructors accepting only WMTSTileParams.
        WMTSTileParams params = (WMTSTileParams)getActionInput();
        switch (params.getServiceMode()) {
        case REST:
            // In REST mode the filled-in template is the whole request URL, so serviceURL is not
            // used and no parameters are passed.
            Map<String,String> reqParams = params.generateRequestParams();
            tile = HttpRequestHandler2.requestBytes(reqParams.get(WMTSTileParams.REST_URL_KEY), null, getServiceCredentials(), getResponseListener());
            break;
        // In KVP mode the tile is requested from serviceURL with the generated key-value pairs,
        // and with those of the URL's own query.
        case KVP:
            reqParams = params.generateRequestParams();
            tile = HttpRequestHandler2.requestBytes(WmsServiceTask.splitQuery(serviceURL, reqParams), reqParams,
                    getServiceCredentials(), getResponseListener());
            break;
        default:
            break;
        }

        return tile;
    }

    @Override
    public Object execute() throws Exception {
        return fetchTile();
    }
}
