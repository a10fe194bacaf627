/*
 * Records how far a multi-step sync has progressed in a JSON file, so that a retried sync can skip
 * steps already done. The constructor loads that file if it exists, or creates its parent folders.
 * Each setter changes the in-memory flags and then rewrites the whole file through updateFile, so
 * the file always matches the latest call. The steps are delta creation, upload, acknowledgement
 * and completion with a status URL. cleanupRecoveryInfo removes the file's folder once it is no
 * longer needed. With a null file, state is kept in memory only.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

// storage for recovery of a failed sync
// used to resume a sync from the point at which the failure occurred
// to avoid repeating operations that were already done ie temp file creation
// and upload.
class SyncProcessRecoveryInfo{

	private static final String SYNC_STATUS_URL_FIELD = "syncStatusUrl";
	private static final String SYNC_COMPLETE_FIELD = "syncComplete";
	private static final String ACKNOWLEDGED_UPLOAD_FIELD = "acknowledgedUpload";
	private static final String UPLOADED_CLIENT_DELTA_FIELD = "uploadedClientDelta";
	private static final String CREATED_CLIENT_DELTA_FIELD = "createdClientDelta";
	private static final String CLIENT_DELTA_PATH_FIELD = "clientDeltaPath";
	private static final String UPLOAD_ID_FIELD = "uploadId";

	/**
	 * Holds either the server's upload id or UPLOAD_FAILED, as passed to setUploadClientDeltaDone.
	 */
	private String _uploadId;
	
	private String _clientDeltaPath;
	private boolean _createdClientDelta;
	private boolean _uploadedClientDelta;
	
	private boolean _acknowledgedUpload;
	
	private boolean _syncComplete;
	private String _syncStatusUrl;
	
	/**
	 * Upload id value that marks a failed upload.
	 */
	static final String UPLOAD_FAILED = "Upload Failed";
	
	/**
	 * When null, updateFile does nothing, so no progress is persisted.
	 */
	private File _recoveredStatusFile;

	
	
	/**
	 * Parse errors from an existing file propagate to the caller. The stream is closed in finally
	 * either way.
	 */
	public SyncProcessRecoveryInfo(File f) throws Exception{
		
		_recoveredStatusFile = f;
		
		if(f == null){
			return;
		}
		
		if(f.exists()){

			FileInputStream inputStream = new FileInputStream(f);
			try {
				JsonParser jsonParser =JsonUtils.createParser(inputStream);

				fromJson(jsonParser);
			} finally {
				inputStream.close();
			}

		}
		else{
			// create any missing directories
			File parent = f.getParentFile();

			if (!parent.exists()) {
				parent.mkdirs();
			}
		}
		
	}
	
	
	/**
	 * The id is stored even if it is null or UPLOAD_FAILED. In those cases the flags are left as
	 * they were rather than cleared.
	 */
	public void setUploadClientDeltaDone(String uploadId){
		
		_uploadId = uploadId;
		
		// only a real upload id marks the delta as created and uploaded
		if(uploadId != null && !UPLOAD_FAILED.equals(uploadId)){
			_createdClientDelta = true;
			_uploadedClientDelta = true;
		}
		
		updateFile();
	}
	
	public boolean createdClientDelta(){
		return _createdClientDelta;
	}
	
	/**
	 * Saves the delta path so a retry can reuse the temporary file instead of creating it again.
	 */
	public void setCreatedClientDelta(String path){
		_clientDeltaPath = path;
		_createdClientDelta = true;
		updateFile();
	}

	public String getClientDeltaPath(){
		return _clientDeltaPath;
	}
	
	public boolean uploadClientDeltaDone(){
		return _uploadedClientDelta;
	}

	public String getUploadId(){
		return _uploadId;
	}

	public boolean acknowledgedUpload(){
		return _acknowledgedUpload;
	}
	
	public void setAcknowledgedUpdload(){
		_acknowledgedUpload = true;
		updateFile();
	}
	
	public boolean syncComplete(){
		return _syncComplete;
	}
	
	public void setSyncComplete(String statusUrl){
		_syncComplete = true;
		_syncStatusUrl = statusUrl;
		updateFile();
	}

	/**
	 * Clears the status URL so a retry does not reuse it. The delta and upload flags are kept, so
	 * finished steps are not repeated.
	 */
	public void setSyncFailed(){
		_syncComplete = false;
		_syncStatusUrl = null;
		updateFile();
	}

	public String getSyncStatusUrl(){
		return _syncStatusUrl;
	}

	// deletes the recovery folder and its files unless the current thread is interrupted
	public void cleanupRecoveryInfo(){
		// Only the direct children of the folder are deleted. Failed deletions are ignored. An
		// interrupted thread keeps the recovery data for a later retry.
		File f = _recoveredStatusFile.getParentFile();
		
		if(f != null && f.exists() && !Thread.currentThread().isInterrupted()){
			File[] files = f.listFiles(); 
			if(files != null){
				for(File toDelete : files){
					toDelete.delete();
				}
			}
			f.delete();
		}
	
	}
	
	/**
	 * PrintStream truncates the file and rewrites it whole each time. Errors are printed rather
	 * than thrown, so setters do not fail when the file can't be written.
	 */
	private void updateFile(){
		if(_recoveredStatusFile == null){
			return;
		}
		PrintStream ps = null;
		try {
			
			ps = new PrintStream(_recoveredStatusFile);
			
			ps.print(toJson());
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(ps != null)
				ps.close();
		}
	}

	/**
	 * Returns with no changes unless the parser is at an object start. A JSON null in a string
	 * field becomes null, matching what toJson writes for unset strings.
	 */
	private void fromJson(JsonParser jsonParser) throws Exception{
		if(!JsonUtils.isObjectStart(jsonParser))
			return;
		
		while(jsonParser.nextToken() != JsonToken.END_OBJECT){
				
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
				
			if(fieldname.equals(UPLOAD_ID_FIELD)){
				_uploadId = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : jsonParser.getText();
			}
			else if(fieldname.equals(CLIENT_DELTA_PATH_FIELD)){
				_clientDeltaPath = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : jsonParser.getText();
			}
			else if(fieldname.equals(CREATED_CLIENT_DELTA_FIELD)){
				_createdClientDelta = jsonParser.getBooleanValue();
			}
			else if(fieldname.equals(UPLOADED_CLIENT_DELTA_FIELD)){
				_uploadedClientDelta = jsonParser.getBooleanValue();
			}
			else if(fieldname.equals(ACKNOWLEDGED_UPLOAD_FIELD)){
				_acknowledgedUpload = jsonParser.getBooleanValue();
			}
			else if(fieldname.equals(SYNC_COMPLETE_FIELD)){
				_syncComplete = jsonParser.getBooleanValue();
			}
			else if(fieldname.equals(SYNC_STATUS_URL_FIELD)){
				_syncStatusUrl = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : jsonParser.getText();
			}
			else{
				// Skips an unknown field's nested value so the END_OBJECT test stays aligned.
				jsonParser.skipChildren();
			}	
		}
	}
	
	/**
	 * Always writes all seven fields, with unset strings as JSON null, so fromJson can restore
	 * every value.
	 */
	private String toJson() throws IOException{

		StringWriter sw = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(sw);
		
		gen.writeStartObject();
	
		gen.writeStringField(UPLOAD_ID_FIELD, _uploadId);
		gen.writeStringField(CLIENT_DELTA_PATH_FIELD, _clientDeltaPath);
		gen.writeBooleanField(CREATED_CLIENT_DELTA_FIELD, _createdClientDelta);
		gen.writeBooleanField(UPLOADED_CLIENT_DELTA_FIELD, _uploadedClientDelta);
		gen.writeBooleanField(ACKNOWLEDGED_UPLOAD_FIELD, _acknowledgedUpload);
		gen.writeBooleanField(SYNC_COMPLETE_FIELD, _syncComplete);
		gen.writeStringField(SYNC_STATUS_URL_FIELD, _syncStatusUrl);
		
		gen.writeEndObject();			
		gen.close();
		return sw.toString();			
	}
	
}
