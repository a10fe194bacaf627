/*
 * Polls the export-tiles job of a tile cache service through the PollingHelper status callback
 * contract. getStatusObject fetches the job resource for the stored job id, getStatus reads its
 * status, and isComplete decides whether that status is final. determineFailedStatus turns an
 * exception into a job resource holding the job id and one Error message, shaped like a server
 * reply.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

final class TileCacheLayerStatusPollHelper implements PollingHelper.StatusCallback<GPJobResource, GPJobResource.JobStatus> {

    private String _jobId;

    public TileCacheLayerStatusPollHelper(String jobId) {
        _jobId = jobId;
    }

    @Override
    public GPJobResource getStatusObject(String resourceURL, UserCredentials credentials) throws Exception {
        return checkJobStatus(resourceURL, _jobId, credentials);
    }

    @Override
    public GPJobResource.JobStatus getStatus(GPJobResource statusObject) {
        return statusObject.getJobStatus();
    }

    @Override
    public boolean isComplete(GPJobResource.JobStatus status) {
        // Cancelled, deleted, failed, succeeded and timed-out count as final. Any other status,
        // including null, returns false because equals is called on the constant.
        return GPJobResource.JobStatus.CANCELLED.equals(status) || GPJobResource.JobStatus.DELETED.equals(status)
               || GPJobResource.JobStatus.FAILED.equals(status) || GPJobResource.JobStatus.SUCCEEDED.equals(status)
               || GPJobResource.JobStatus.TIMED_OUT.equals(status);
    }

    private GPJobResource checkJobStatus(String url, String jobId, UserCredentials credentials) throws Exception {
        // The job path is appended to the service URL: a url ending in MapServer and job id j1
        // requests .../MapServer/exportTiles/jobs/j1. The authenticated URL is built from the
        // plain service URL.
        JsonParser parser = ServiceRequestHandler2.sendRequest(url + "/exportTiles/jobs/" + jobId, null,
                AuthenticatedUrl.create(url, credentials));
        GPJobResource jobRes = GPJobResource.fromJson(parser);
        parser.close();
        return jobRes;
    }

    /**
     * Builds a job resource carrying a single error message taken from the given exception.
     */
    @Override
    public GPJobResource determineFailedStatus(Exception ex) {
        GPJobResource resource = null;

        StringWriter sw = new StringWriter();

        JsonGenerator gen = null;
        try {
            // The JSON is written to an in-memory buffer and parsed back, giving {"jobId":...,
            // "messages":[{"type":"Error","description":...}]}.
            gen = JsonUtils.createGenerator(sw);

            gen.writeStartObject();
            gen.writeStringField("jobId", this._jobId);
            gen.writeFieldName("messages");

            gen.writeStartArray();
            gen.writeStartObject();
            gen.writeStringField("type", "Error");
            gen.writeStringField("description", ex.getMessage());
            gen.writeEndObject();
            gen.writeEndArray();

            gen.writeEndObject();
            // Closing flushes buffered output into sw, which must happen before sw.toString() is
            // read.
            gen.close();

            resource = GPJobResource.fromJson(JsonUtils.createParser(sw.toString()));
        } catch (Exception wrapEx) {
            // Any generator or parse error is rethrown unchecked, so a normal return always
            // carries the parsed resource.
            throw new RuntimeException(wrapEx);
        } finally {
            if (gen != null)
                try {
                    gen.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
        }

        return resource;
    }

}
