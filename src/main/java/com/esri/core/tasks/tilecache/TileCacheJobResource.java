/*
 * Parses the JSON response of a tile-export job into its id, status and result URLs. fromJson
 * reads one object: a non-null "output" marks an online cache whose URLs come straight from
 * "output.outputUrl". Otherwise the whole object is reparsed as a geoprocessing job, and if that
 * job succeeded, a second request to clippedUrl plus "/exportTiles" fetches its "out_service_url"
 * result. Failures of that request are kept, not thrown.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class TileCacheJobResource {

	private String mJobID;
	private GPJobResource.JobStatus mJobStatus;
	private GPJobResource mGpJobResource;
	private boolean mIsOnlineTileCache = false;
	private String mItemId;
	private ArrayList<String> mResultUrls = new ArrayList<String>();
	/**
	 * Set only by the exception constructor or by a failed result request in
	 * getUrlFromGpJobResource.
	 */
	private Exception mException;
	
	public TileCacheJobResource(Exception exception) {
		mException = exception;
	}
	public TileCacheJobResource() {
		
	}
	
	public static TileCacheJobResource fromJson(JsonParser parser, String clippedUrl, UserCredentials userCredentials) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			throw new EsriServiceException("Unable to parse the Response for this TileCacheJobResource.");

		TileCacheJobResource jobResource = new TileCacheJobResource();
		
		JsonNode node = JsonUtils.readTree(parser);

		// Both "jobId" and "jobStatus" are required here, since get returns null for a missing key
		// and the asText call then fails.
		jobResource.mJobID = node.get("jobId").asText();
        jobResource.mJobStatus = GPJobResource.JobStatus.fromString(node.get("jobStatus").asText());
        
        JsonNode outputNode = node.get("output");
        if (outputNode != null && !outputNode.isNull()) {
            jobResource.mIsOnlineTileCache = true;
            jobResource.mItemId = outputNode.get("itemId").asText();
            for (Iterator<JsonNode> iterator = outputNode.get("outputUrl").getElements(); iterator.hasNext();) {
				JsonNode urlNode = iterator.next();
				jobResource.mResultUrls.add(urlNode.asText());
			}
        }
        
        // Online caches skip the geoprocessing path, so getGPJobResource returns null for them.
        if (!jobResource.mIsOnlineTileCache) {
        	jobResource.mGpJobResource = GPJobResource.fromJson(JsonUtils.createParser(node.toString()));
        }
        
        if (jobResource.mGpJobResource != null) {
        	jobResource.getUrlFromGpJobResource(clippedUrl, userCredentials);
        }
        
		return jobResource;
	}

	public GPJobResource.JobStatus getJobStatus() {
		return mJobStatus;
	}

	/**
	 * Returns only the first URL, or an empty string when none was collected, for example while
	 * the job is still running.
	 */
	public String getResultUrl() {
		String url = "";
		
		if (!mResultUrls.isEmpty()) {
			url = mResultUrls.get(0);
		}
    	return url;
	}

	public String getJobID() {
		return mJobID;
	}

	boolean isOnlineTileCache() {
		return mIsOnlineTileCache;
	}

	public GPJobResource getGPJobResource() {
		return mGpJobResource;
	}

	public Exception getException() {
		return mException;
	}

	/**
	 * If the job succeeded, fetches its result URL and adds it to the result URLs.
	 * Any failure is stored and can be read with getException().
	 */
	private void getUrlFromGpJobResource(String clippedUrl, UserCredentials userCredentials)  {
		// An unfinished or failed job leaves the URL list empty.
		if (!GPJobResource.JobStatus.SUCCEEDED.equals(mJobStatus)) {
			return;
		}
		GPGetJobResultParameters parameters = new GPGetJobResultParameters(mGpJobResource, "out_service_url", false);
		GPGetJobResultTask task = new GPGetJobResultTask(parameters, clippedUrl + "/exportTiles", userCredentials);
		try {
			// Any exception from execute, including a failed cast to GPString, lands in the catch
			// below.
			GPString resultUrl = (GPString) task.execute();
			mResultUrls.add(resultUrl.getValue());
		} catch (Exception e) {
			mException = e;
		}
	}
	
}
