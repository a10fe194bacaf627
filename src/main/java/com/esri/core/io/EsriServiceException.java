package com.esri.core.io;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An error reported by a service: an HTTP status with its reason, or the "error" object of a JSON
 * reply, such as {"error":{"code":498,"message":"Invalid token.","details":[]}}.
 */
public class EsriServiceException extends RuntimeException implements EsriErrorCode {
  private static final long serialVersionUID = 1L;

  private int code = -1;

  public EsriServiceException(String message) {
    super(message);
  }

  public EsriServiceException(int code, String message) {
    super(message);
    this.code = code;
  }

  @Override
  public int getCode() {
    return code;
  }

  @Override
  public String getDescription() {
    return getMessage();
  }

  /**
   * Reads a reply whose parser stands on its opening brace. Returns null when the reply holds no
   * "error" object. The details, when there are any, follow the message.
   */
  public static EsriServiceException fromJson(JsonParser parser) throws IOException {
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }
    EsriServiceException error = null;
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("error".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
        error = readError(parser);
      } else {
        parser.skipChildren();
      }
    }
    return error;
  }

  /** Reads the "error" object of a location-trigger API reply given as text. */
  public static EsriServiceException fromGeotriggerJson(String json) throws IOException {
    JsonParser parser = JsonUtils.createParser(json);
    try {
      parser.nextToken();
      return fromJson(parser);
    } finally {
      parser.close();
    }
  }

  private static EsriServiceException readError(JsonParser parser) throws IOException {
    int code = -1;
    String message = "";
    StringBuilder details = new StringBuilder();
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("code".equals(name)) {
        code = parser.getValueAsInt(-1);
      } else if ("message".equals(name)) {
        message = parser.getText();
      } else if ("details".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          details.append(' ').append(parser.getText());
        }
      } else {
        parser.skipChildren();
      }
    }
    return new EsriServiceException(code, message + details);
  }
}
