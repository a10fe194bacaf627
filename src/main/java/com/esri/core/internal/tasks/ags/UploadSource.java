package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParams;

import java.io.File;
import java.util.Map;

/**
 * A file for UploadItemTask to upload in parts, with the content type that each part is sent as.
 */
public class UploadSource extends TaskParams {

  private static final long serialVersionUID = 1L;

  private final File file;
  private final String contentType;

  public UploadSource(File file, String contentType) {
    this.file = file;
    this.contentType = contentType;
  }

  public File getFile() {
    return file;
  }

  public String getContentType() {
    return contentType;
  }

  /**
   * None: the upload task builds each request from the file itself.
   */
  @Override
  public Map<String, String> generateRequestParams() {
    return null;
  }
}
