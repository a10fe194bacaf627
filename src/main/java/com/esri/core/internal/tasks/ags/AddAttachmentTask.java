/*
 * Uploads one attachment to a feature service and turns the JSON reply into a FeatureEditResult.
 * addAttachment builds the endpoint URL from the service URL and the input's attachment id. It
 * posts either a file or a caller-supplied stream as a multipart part named attachment, then scans
 * the top-level reply object for the addAttachmentResult entry. execute delegates to
 * addAttachment, so a queued run and a direct call take the same path.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.io.FileInputStream;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class AddAttachmentTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public AddAttachmentTask(AttachmentInput actionInput, String serviceURL, UserCredentials credentials,
      TaskListener<FeatureEditResult> responseListener) {
    super(actionInput, serviceURL, credentials, responseListener);
  }

  public AddAttachmentTask(AttachmentInput actionInput, String serviceURL, UserCredentials credentials) {
    super(actionInput, serviceURL, credentials);
  }

  public FeatureEditResult addAttachment() throws Exception {
    AttachmentInput addattchInput = (AttachmentInput) actionInput;

    // For a service URL ending in FeatureServer/0 and id 12, the result ends in
    // FeatureServer/0/12/addAttachment?f=json; &gdbVersion= and the version are appended only when
    // a version is set.
    StringBuilder sb = new StringBuilder(serviceURL);

    sb.append("/");
    sb.append(addattchInput.getAttachmentId());
    sb.append("/addAttachment");
    sb.append("?f=json");
    sb.append(addattchInput.getGdbVersion() == null ? "" : "&gdbVersion=" + addattchInput.getGdbVersion());

    JsonParser jsonParser = null;
    // A file takes precedence; the stream is used only when no file is given.
    if (addattchInput.getFile() != null)
      jsonParser = ServiceRequestHandler2.uploadStream(sb.toString(), new FileInputStream(addattchInput.getFile()),
          "attachment", addattchInput.getFileName(), addattchInput.getContentType(), getServiceCredentials());
    else
      jsonParser = ServiceRequestHandler2.uploadStream(sb.toString(), addattchInput.getInputStream(), "attachment",
          addattchInput.getFileName(),
          addattchInput.getContentType(), getServiceCredentials());

    FeatureEditResult res = null;
    try {
    // A reply that does not open with an object raises an EsriServiceException instead of
    // returning null. If the object has no addAttachmentResult key, res stays null.
    if (JsonUtils.isObjectStart(jsonParser)) {
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonParser.getCurrentName();
        // Move from the field name to its value, so that fromJson or skipChildren starts on the
        // value token.
        jsonParser.nextToken();
        if ("addAttachmentResult".equals(key)) {
          res = FeatureEditResult.fromJson(jsonParser);
        } else {
          jsonParser.skipChildren();
        }
      }
      jsonParser.close();
    } else {
      throw new EsriServiceException("Unable to parse the Add Attachement result response.");
    }
    } finally {
      jsonParser.close();
    }

    return res;
  }

  @Override
  public Object execute() throws Exception {
    return addAttachment();
  }

}
