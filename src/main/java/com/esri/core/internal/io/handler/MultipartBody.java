/*
 * Serializes a multipart/form-data request body. Each entry of the optional parameter map becomes
 * a text field, then one file part is copied from a caller's stream or from a File, then a fixed
 * f=json field and the closing delimiter follow. writeTo drives that order. getContentType must be
 * sent as the header, since it advertises the boundary that every delimiter line repeats after a
 * leading "--".
 */
package com.esri.core.internal.io.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class MultipartBody {

	  /**
	   * Shared prefix of every boundary; the per-instance boundary bytes are appended after it.
	   */
	  private static final byte[] BOUNDARY_DASHES = "---------------------------".getBytes();

	  private static final int BUFFER_SIZE = 4096;
	  private InputStream stream = null;
	  private File file = null;
	  private final Map<String, Object> parameters;
	  private final byte[] boundary;
	  private String fileName;
	  private String fieldName;
	  private String contentType;

	  public MultipartBody(InputStream stream, String fileName, String fieldName, String contentType) {
	    this(stream, fileName, fieldName, contentType, null);
	  }

	  public MultipartBody(InputStream stream, String fileName, String fieldName, String contentType, Map<String, Object> parameters) {
	    this.stream = stream;
	    this.contentType = contentType;
	    // The boundary suffix is the construction time in milliseconds as decimal text, e.g. 12345
	    // gives delimiter lines of "--", then the dashes, then 12345.
	    boundary = ("" + System.currentTimeMillis()).getBytes();
	    this.fieldName = fieldName;
	    this.parameters = parameters;
	    this.fileName = fileName;
	  }

	  public MultipartBody(File file, String fieldName, String contentType) {
	    this(file, fieldName, contentType, null);
	  }

	  public MultipartBody(File file, String fieldName, String contentType, Map<String, Object> parameters) {
	    this.file = file;
	    this.contentType = contentType;
	    boundary = ("" + System.currentTimeMillis()).getBytes();
	    this.fieldName = fieldName;
	    this.parameters = parameters;
	    // The part's filename comes from the File's own name, not from a caller argument.
	    this.fileName = file.getName();
	  }

	  void writeParameter(final OutputStream out, final Object value, final String name) throws IOException {
	    out.write('-');
	    out.write('-');
	    out.write(BOUNDARY_DASHES);
	    out.write(boundary);
	    out.write('\r');
	    out.write('\n');
	    out.write(("Content-Disposition: form-data; name=\"" + name + "\"").getBytes());
	    out.write('\r');
	    out.write('\n');
	    out.write('\r');
	    out.write('\n');
	    out.write(value.toString().getBytes());
	    out.write('\r');
	    out.write('\n');
	  }

	  void writeFile(final OutputStream out, String fileName) throws IOException {
	    int fBufferLength = BUFFER_SIZE;
	    int rLen = -1;

	    // A File-backed body opens its stream lazily here, on the first write.
	    if (stream == null && file != null) {
	      this.stream = new FileInputStream(file);
	    }

	    // With neither stream nor file, nothing is written here, not even the trailing f field,
	    // and writeEnd still closes the body.
	    if (stream == null) {
	      return;
	    }

	    try {

	    out.write('-');
	    out.write('-');
	    out.write(BOUNDARY_DASHES);
	    out.write(boundary);
	    out.write('\r');
	    out.write('\n');

	    out.write(("Content-Disposition: form-data; name=\"" + this.fieldName + "\"; filename=\"").getBytes());
	    out.write(fileName.getBytes());
	    out.write("\"\r\n".getBytes());
	    out.write("Content-Type: ".getBytes());

	    // A null content type falls back to application/octet-stream.
	    out.write(contentType == null ? "application/octet-stream".getBytes() : contentType.getBytes());
	    out.write('\r');
	    out.write('\n');
	    out.write('\r');
	    out.write('\n');

	    final byte[] buffer = new byte[fBufferLength];
	    // Copies in chunks of up to BUFFER_SIZE bytes until read returns -1, so the stream is left
	    // at its end.
	    while ((rLen = this.stream.read(buffer)) != -1) {
	      out.write(buffer, 0, rLen);
	    }

	    out.write('\r');
	    out.write('\n');

	    out.write('-');
	    out.write('-');
	    out.write(BOUNDARY_DASHES);
	    out.write(boundary);
	    out.write('\r');
	    out.write('\n');
	    // An extra field f=json is written after the file part, by this method rather than from
	    // the parameter map.
	    out.write("Content-Disposition: form-data; name=\"f\"\r\n".getBytes());
	    out.write("\r\njson\r\n".getBytes());
	    } finally {
	      // Only a stream opened from the File is closed here; a stream passed to a constructor
	      // stays open for its owner.
	      if (file != null) {
	        this.stream.close();
	      }
	    }
	  }

	  public String getContentType() {
	    return "multipart/form-data; boundary="  + new String(BOUNDARY_DASHES) + new String(boundary);
	  }

	  void writeEnd(final OutputStream out) throws IOException {
	    out.write('-');
	    out.write('-');
	    out.write(BOUNDARY_DASHES);
	    out.write(boundary);
	    // The final delimiter ends with "--" and no CRLF, and the output is then flushed.
	    out.write('-');
	    out.write('-');
	    out.flush();
	  }

	public void writeTo(OutputStream outs) throws IOException {
		if (parameters != null) {
		      for (final Map.Entry<String, Object> param : parameters.entrySet()) {
		        writeParameter(outs, param.getValue(), param.getKey());
		      }
		    }
		writeFile(outs, fileName);
	    writeEnd(outs);
	}
	}
