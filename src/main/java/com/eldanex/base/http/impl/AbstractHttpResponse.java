/*
 * Holds a response's status, headers and raw output stream, and leaves header and body writing to
 * subclasses. A no-cache header is set at construction. Once chunked is set, getOutputStream hands
 * out a single lazily created chunked wrapper over the raw stream. close flushes and closes that
 * wrapper before closing the raw stream.
 */
package com.eldanex.base.http.impl;

import com.eldanex.base.http.ChunkedOutputStream;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractHttpResponse {
  private String status;
  private Map<String, String> headers = new HashMap<String, String>();
  protected OutputStream os;

  private ChunkedOutputStream chunkedOut;

  private boolean chunked = false;

  protected AbstractHttpResponse(OutputStream os) throws Exception {

    // Runs before the stream is stored, and subclasses may replace the default through addHeader.
    this.setNoCache();

    this.os = os;
  }

  public abstract void writeHeaders() throws Exception;

  public abstract void print(String toWrite) throws Exception;

  public abstract void write(byte[] arr) throws Exception;

  protected Map<String, String> getHeaders() {
    return this.headers;
  }

  protected void addHeader(String key, String value) {
    this.headers.put(key, value);
  }

  protected void setStatus(String status) {
    this.status = status;

  }

  protected String getStatus() {
    return this.status;
  }

  protected void setContentType(String mimeType) {
    this.headers.put("Content-Type", mimeType);
  }

  protected void setContentLength(long length) {
    this.headers.put("Content-Length", Long.toString(length));
  }

  protected void setNoCache() {
    this.headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
  }
  
  public boolean isChunked() {
    return this.chunked;
  }

  public void setChunked(boolean chunked) {
    this.chunked = chunked;
    // Passing false does not remove a Transfer-Encoding header set earlier.
    if (this.chunked) {
      this.headers.put("Transfer-Encoding", "chunked");
    }
  }

  public void setBufferSize(int bufSize) {
  }

  protected OutputStream getOutputStream() throws Exception {
    if (this.chunked) {
      // One wrapper is created and reused for every later call.
      if (this.chunkedOut == null) {
        this.chunkedOut = new ChunkedOutputStream(this.os);
      }
      return this.chunkedOut;
    }
    return this.os;
  }

  protected void flush() throws Exception {
    this.os.flush();
  }

  protected void close() {
    try {
      // Any failure while flushing or closing the wrapper is swallowed, and the raw stream is
      // still closed below.
      this.flush();
      if (this.chunkedOut != null) {
        this.chunkedOut.flush();
        this.chunkedOut.close();
      }
    } catch (Exception e1) {
    }
    try {
      this.os.close();
    } catch (Exception e) {
    }
  }
}
