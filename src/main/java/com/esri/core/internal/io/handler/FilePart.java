package com.esri.core.internal.io.handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data request body holding one file, or the content of a stream, with optional
 * form fields: a {@link MultipartBody} sent as the entity of an HTTP request. It is written once;
 * a given stream is closed after that.
 */
public class FilePart extends AbstractHttpEntity {

  private final MultipartBody body;
  private final InputStream stream;

  public FilePart(File file, String fieldName, String contentType) {
    this.body = new MultipartBody(file, fieldName, contentType);
    this.stream = null;
    setContentType(body.getContentType());
  }

  public FilePart(InputStream stream, String fieldName, String fileName, String contentType) {
    this(stream, fileName, fieldName, contentType, null);
  }

  public FilePart(InputStream stream, String fileName, String fieldName, String contentType,
      Map<String, Object> parameters) {
    this.body = new MultipartBody(stream, fileName, fieldName, contentType, parameters);
    this.stream = stream;
    setContentType(body.getContentType());
  }

  @Override
  public boolean isRepeatable() {
    return false;
  }

  @Override
  public long getContentLength() {
    return -1;
  }

  @Override
  public InputStream getContent() {
    throw new UnsupportedOperationException("A multipart body is only written");
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    try {
      body.writeTo(out);
    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  @Override
  public boolean isStreaming() {
    return true;
  }
}
