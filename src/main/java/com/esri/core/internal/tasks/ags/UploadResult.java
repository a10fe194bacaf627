package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The reply to one step of an upload (register, part, commit): whether it succeeded, the upload's
 * id and its status. An empty result (no file to upload) is not a success.
 */
public class UploadResult {

  private boolean success;
  private String uploadId;
  private String status;

  public boolean isSuccess() {
    return success;
  }

  public String getUploadId() {
    return uploadId;
  }

  /**
   * True once the server has committed the upload's parts.
   */
  public boolean isComplete() {
    return "completed".equals(status);
  }

  /**
   * Reads {"success": ..., "item": {"itemID": ..., "status": ...}}; null when the parser is not on
   * an object.
   */
  public static UploadResult fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    UploadResult result = new UploadResult();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("success".equals(key)) {
        result.success = parser.getBooleanValue();
      } else if ("item".equals(key) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          String name = parser.getCurrentName();
          parser.nextToken();
          if ("itemID".equals(name)) {
            result.uploadId = parser.getText();
          } else if ("status".equals(name)) {
            result.status = parser.getText();
          } else {
            parser.skipChildren();
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    return result;
  }
}
