package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

/**
 * Callback notified with the job status while an export tile cache job on the server is polled.
 **/
interface ExportTileCacheStatusCallback extends PollingHelper.PollingStatusCallback<GPJobResource> {
    /**
     * Callback implementation to notify client the status of the export tile cache on the server.
     *
     * @param jobResource the status of current job for export tile cache request.
     */
    void statusUpdated(GPJobResource jobResource);
}
