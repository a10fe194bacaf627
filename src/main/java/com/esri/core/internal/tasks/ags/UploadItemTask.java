/*
 * Uploads a local file to a service in parts and returns the server's parsed reply. upload checks
 * that the file exists, and uploadFile then registers the upload by item name. It posts each chunk
 * as a numbered multipart part while the bytes pass through an MD5 digest, then commits with the
 * list of parts and the checksum. Each step's JSON reply becomes an UploadResult, and a failed
 * step skips the steps after it.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.FilePart;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class UploadItemTask extends ServiceTask {

    private static final long serialVersionUID = 1L;

    /**
     * This is the read buffer size, so each part holds at most 2*1024*1024 bytes.
     */
    private static final int chunkSize = 2*1024*1024;
    
    public UploadItemTask(UploadSource inputParams, 
    		String pathAppend, UserCredentials credentials) {
        super(inputParams, pathAppend, credentials);
    }

    public UploadItemTask(UploadSource inputParams, 
    		String pathAppend, UserCredentials credentials,
    		TaskListener<UploadResult> listener) {
        super(inputParams, pathAppend, credentials, listener);
    }
    
    public UploadResult upload() throws Exception {
    	UploadResult results = null;
    	UploadSource params = (UploadSource)getActionInput();
		File file = params.getFile();
		if(file.exists()){
			AuthenticatedUrl requestContext = getServiceCredentials();
			results = uploadFile(file, params.getContentType(), requestContext);
		}else{
			// A missing file sends no request and returns an empty UploadResult instead of
			// throwing.
			results = new UploadResult();
		}
        return results;
    }

    /*
     * Chunked uploading of file
     */
    private UploadResult uploadFile(File afile, String contentType,
    		AuthenticatedUrl requestContext) throws Exception
    {
    	//Register the upload
    	Map params = new HashMap();
    	String itemName = afile.getName();
    	params.put("itemName", itemName);
    	JsonParser parser = null;
    	UploadResult result = null;
    	try{
    		// Registration returns the upload id that every later part URL and the commit URL
    		// contain.
    		parser = ServiceRequestHandler2.sendPostRequest(getServiceURL() + "/uploads/register?f=json",
    						params, false, requestContext);
    		result = UploadResult.fromJson(parser);
    	}finally{
    		if(parser != null)
    			parser.close();
    	}
    	if(result.isSuccess()){
    		int part = 0;
    		String uploadId = result.getUploadId();
    		Map paramsAppend = new HashMap();
    		String parts = "";
    		FileInputStream fis = null;
    		MessageDigest md = null;
    		DigestInputStream dis = null;
    		try {
    			fis = new FileInputStream(afile);
    			md = MessageDigest.getInstance("MD5");
    			dis = new DigestInputStream(fis, md);
    			byte[] bytes = new byte[chunkSize];
    			while(true){
    				int val = dis.read(bytes);
    				if(val <= -1)
    				    break;
    				// Parts are numbered from 1: for "map.zip", the first part is named
    				// "map.zip_1", and parts grows as "1", "1,2", "1,2,3".
    				String name = itemName + "_" + (++part);
		
    				if(!parts.isEmpty()){
    				    parts += ",";
    				}
                    parts += part;

    				// This wraps only the val bytes just read, because the reused buffer may still
    				// hold bytes from the previous chunk.
    				ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, val);
    				// The same map is reused, so each put replaces partId with the current part
    				// number.
    				paramsAppend.put("partId", Integer.toString(part));
                    parser = ServiceRequestHandler2.postMultipart(getServiceURL() + 
                    				"/uploads/" + uploadId + "/uploadPart", 
                    				new FilePart(bais, name, "file", contentType, paramsAppend),
                    				1, requestContext);
        			result = UploadResult.fromJson(parser);
        			parser.close();
        			// If a part fails, the loop ends and result keeps that failure, so the commit
        			// is skipped.
        			if(!result.isSuccess())
        			    break;
    			} 
    		}finally {
    			if(fis != null)
    				fis.close();
    			if(parser != null)
	    			parser.close();
    		}

    		// Commit the file
    		if(result.isSuccess()){
    		    try{
    		        // The registration map is reused for the commit, so itemName is dropped and
    		        // replaced by parts and checksum.
    		        params.remove("itemName");
    		        params.put("parts", parts);
    		        // The digest covers every byte read through dis, which means every byte of the
    		        // file sent in the parts.
    		        params.put("checksum", new String(md.digest()));
        			parser = ServiceRequestHandler2.sendPostRequest(getServiceURL() + "/uploads/"
        							+ uploadId + "/commit" ,
        							params,
        							false, requestContext);
        			result = UploadResult.fromJson(parser);
    		    }finally{
    		    	if(parser != null)
    	    			parser.close();
    		    }
    		}
    	}
    	// This is the commit reply on success; otherwise it is the failed registration or part
    	// reply.
    	return result;
    }

    @Override
    public Object execute() throws Exception {
        return upload();
    }
}
