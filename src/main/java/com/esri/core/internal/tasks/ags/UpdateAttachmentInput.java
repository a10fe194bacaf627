/*
 * Describes an update to one attachment: the object ID, the attachment ID, new content from either
 * a File or an InputStream with a content type, a file name and an optional gdbVersion. Both
 * public constructors pass through a private one that sets the IDs and the name. A given object is
 * therefore created from either a file or a stream. generateRequestParams returns null, and
 * UpdateAttachmentTask builds its request from the getters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParams;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class UpdateAttachmentInput extends TaskParams {

    private static final long serialVersionUID = 1L;

    long objectId;
    long attachmentId;
    File file;
    InputStream inputStream;
    String contentType;
    String fileName;
    String gdbVersion;
    
    /**
     * The file constructor leaves contentType null, and the task then passes null as the part's
     * content type.
     */
    public UpdateAttachmentInput(long objectId, long attachmentId, File file, String fileName) {
    	this(objectId, attachmentId, fileName);
    	this.file = file;
    }

    /**
     * The stream constructor leaves file null, so the task uses the stream.
     */
    public UpdateAttachmentInput(long objectId, long attachmentId, 
    		InputStream stream, String contenType, String fileName ) {
    	this(objectId, attachmentId, fileName);
    	this.inputStream = stream;
		this.contentType = contenType;
    }

    private UpdateAttachmentInput(long objectId, long attachmentId, String fileName) {
		this.objectId = objectId;
		this.attachmentId = attachmentId;
		this.fileName = fileName;
    }
    
    public long getObjectId() {
		return objectId;
    }

    public long getAttachmentId() {
		return attachmentId;
	}

    public File getFile() {
		return file;
	}

    public InputStream getInputStream() {
		return inputStream;
	}
	
    public String getFileName() {
		return fileName;
	}
	
    public String getContentType() {
		return contentType;
	}
	
	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setFileName(String name)
	{
		this.fileName = name;
	}
	
	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}
	
	
	@Override
	public boolean validate() {
		return true;
	}

	@Override
    public Map<String, String> generateRequestParams() throws Exception {
		
		// UpdateAttachmentTask builds its own parameter map and does not call this method.
		return null;
	}

}
