/*
 * Holds the file and file name for UploadFileTask. generateRequestParams returns null because the
 * upload URL already carries f=json and the file itself is sent as a form part.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParams;

import java.io.File;
import java.util.Map;

public class UploadInput extends TaskParams {

	private static final long serialVersionUID = 1L;
	
	private File file;
	private String fileName;

	public UploadInput(File file, String name) {
		this.file = file;
		this.fileName = name;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {

		return null;

	}

	@Override
	public boolean validate() {

		return true;
	}

	public File getFile() {
		return file;
	}

	public String getFileName() {
		return fileName;
	}
	
}
