/*
 * Carries the parameters shared by the attachment query, delete and download tasks. attachmentId
 * is never sent as a parameter: those tasks put it into the URL path. generateRequestParams sends
 * only f=json, a comma-separated attachmentIds list and gdbVersion. The file, stream, content type
 * and file name are stored for callers and are not written into the parameter map.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParams;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentInput extends TaskParams {

    private static final long serialVersionUID = 1L;
    
    /**
     * Inserted by the tasks into the request path, before "/attachments" or "/deleteAttachments".
     */
    long attachmentId;
    /**
     * Sent as a comma-separated list by toIdList when the array is non-empty.
     */
    long[] attachmentIds;
    File file;
    InputStream inputStream;
    String contentType;
    String fileName;
    String gdbVersion;

    public long getAttachmentId() {
		return attachmentId;
    }

    public void setAttachmentId(long id) {
		this.attachmentId = id;
	}

    public long[] getAttachmentIds() {
		return attachmentIds;
	}
	
    public void setAttachmentIds(long[] ids) {
		this.attachmentIds = ids;
	}
	
    public File getFile() {
		return file;
	}
	
	/**
	 * Sets the file and the file name together. Any input stream set earlier is left unchanged.
	 */
	public void setFile(File file, String fileName) {
		this.file = file;
		this.fileName = fileName;
	}
	
    /**
     * Sets the stream, content type and file name together. Any file set earlier is left
     * unchanged.
     */
    public void setInputStream(InputStream stream, String contentType, String fileName) {
		this.inputStream = stream;
		this.contentType = contentType;
		this.fileName = fileName;
	}

    public InputStream getInputStream() {
		return inputStream;
	}
	
	public String getFileName() {
		return fileName;
	}
	
    public void setContentType(String type) {
		this.contentType = type;
	}

    public String getContentType() {
		return contentType;
	}

    public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getGdbVersion() {
		return gdbVersion;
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
		
        Map<String, String> params = new LinkedHashMap<String, String>();
		
        params.put("f", "json");
		
        // A null or empty array leaves the key out. If every ID is negative, the key is still
        // sent, with an empty string.
        if (attachmentIds != null && attachmentIds.length > 0) {
            params.put("attachmentIds", this.toIdList(attachmentIds));
        }

        // Both a null and an empty version name leave the key out.
        if (gdbVersion != null && gdbVersion.length() > 0) {
            params.put("gdbVersion", gdbVersion);
        }

		return params;
	}
	
	/**
	 * Drops negative IDs and joins the rest with commas. Example: {3, -2, 4} gives "3,4".
	 */
	String toIdList(long[] oidSet) throws Exception {
		
        StringBuilder sb = new StringBuilder();
        boolean firstOid = true;
		for (long id : oidSet) {
			if (id >= 0) {
				if (firstOid) {
					sb.append(id);
					firstOid = false;
				} else {
					sb.append(',').append(id);
				}
			}
		}
		return sb.toString();
	}
}
