/*
 * Holds the parts of one HTTP request: method, URI, version, headers, query parameters and the
 * body stream. It is built either by parsing the request line and header lines from a stream or
 * from values parsed elsewhere. Query parameters go into a multi-valued map, except an nlw
 * parameter, whose decrypted map is merged into the headers. Header lines named h3 or nlw are
 * handled the same way. The body is read through getInputStream, which wraps the raw input in a
 * chunked decoder once the request is marked chunked.
 */
package com.eldanex.base.http.impl;

import com.eldanex.base.http.ChunkedInputStream;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractHttpRequest {
  private String method;
  private String uri;
  private String version;
  private Map<String, String> headers = new HashMap<String, String>();
  /**
   * Each parameter name maps to all of its values in query order.
   */
  protected Map<String, List<String>> params = new HashMap<String, List<String>>();
  private String remoteAddr;

  private InputStream input;
  private ChunkedInputStream chunkedInput;
  private boolean chunked = false;

  protected AbstractHttpRequest(InputStream input) throws Exception {

    this.input = input;

    // The first line read is the request line, e.g. "GET /x?a=1 HTTP/1.1".
    String line = new String(IOService.readLine(input));

    try {
      // A request line with fewer than three whitespace-separated tokens throws here and fails
      // construction.
      String[] parts = line.split("\\s+");
      this.method = parts[0];
      this.uri = parts[1];
      this.version = parts[2];
      // The query is parsed before the header lines, so a header line with the same name
      // overwrites a value decrypted from an nlw parameter.
      parseQuery(this.uri);
    } catch (Throwable t) {
      throw t;
    }

    // Header lines are read until the blank line that ends the header block.
    while (!line.equals("")) {
      try {
        // A line without a colon makes parts[1] throw, and the outer catch swallows this, so the
        // line is skipped and reading goes on.
        if (!(line = new String(IOService.readLine(input))).equals("")) {
          try {
            // The split limit of 2 keeps later colons in the value, e.g. "Host: a:80" gives
            // "a:80".
            String[] parts = line.split(":", 2);
            if (parts[0].equalsIgnoreCase("h1") || parts[0].equalsIgnoreCase("h2") || parts[0].equalsIgnoreCase("h4") || parts[0].equalsIgnoreCase("h5") || parts[0].equalsIgnoreCase("pqz")
                || parts[0].equalsIgnoreCase("bxt")) {
              // these headers are ignored
            } else if (parts[0].equalsIgnoreCase("h3") || parts[0].equalsIgnoreCase("nlw")) {
              this.headers.putAll(NetworkService.decryptHeader(parts[1].trim()));
            } else {
              // The name keeps its case, and a repeated name keeps only its last value.
              this.headers.put(parts[0].trim(), parts[1].trim());
            }
          } catch (Exception e) {
            throw e;
          }
        }
      } catch (Exception e) {
      }
    }
  }

  protected AbstractHttpRequest(String method, String uri, String version, String remoteAddress, Map<String, String> headers, InputStream inputStream) throws IOException {

    this.method = method;
    this.uri = uri;
    this.version = version;
    this.remoteAddr = remoteAddress;
    // Given headers are copied first, so entries decrypted from an nlw query parameter overwrite
    // them.
    this.headers.putAll(headers);
    this.parseQuery(uri);
    this.input = inputStream;
  }

  private void parseQuery(String query) {
    // Any exception ends the parse silently and keeps the parameters already collected.
    try {
      // For "/x?a=1&a=2&b", a gets [1, 2] and b gets one empty string.
      String[] qParts = query.split("\\?");
      if (qParts.length > 1) {
        String[] parms = qParts[1].split("&");
        for (String parm : parms) {
          String[] parmParts = parm.split("=");
          String parmName = URLDecoder.decode(parmParts[0].trim(), "UTF-8");
          if (parmName.equalsIgnoreCase("nlw")) {
            Map<String, String> map = NetworkService.decryptHeader(URLDecoder.decode(parmParts[1].trim(), "UTF-8"));
            for (String key : map.keySet()) {
              this.headers.put(key, map.get(key));
            }
          } else {
            String parmValue = "";
            if (parmParts.length > 1) {
              parmValue = URLDecoder.decode(parmParts[1].trim(), "UTF-8");
            }
            List<String> vals = this.params.get(parmName);
            if (vals == null) {
              vals = new LinkedList<String>();
              this.params.put(parmName, vals);
            }
            vals.add(parmValue);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  protected Map<String, String> getHeaders() {
    return this.headers;
  }

  protected String getHeader(String key) {
    // Tries the exact key first, then its lower-case form, with no other case-insensitive
    // matching.
    if (this.headers.containsKey(key)) {
      return this.headers.get(key);
    }
    if (this.headers.containsKey(key.toLowerCase())) {
      return this.headers.get(key.toLowerCase());
    }
    return null;
  }

  protected String getParameter(String key) {
    if (this.params.containsKey(key)) {
      // Only the first value of a repeated parameter is returned.
      return this.params.get(key).get(0);
    }
    return null;
  }

  protected String getRemoteAddr() {
    return this.remoteAddr;
  }

  protected void setRemoteAddress(String remoteAddr) {
    this.remoteAddr = remoteAddr;
  }

  public boolean isChunked() {
    return this.chunked;
  }

  public void setChunked(boolean chunked) {
    this.chunked = chunked;
    // Passing false leaves any Transfer-Encoding header already set in place.
    if (this.chunked) {
      this.headers.put("Transfer-Encoding", "chunked");
    }
  }

  protected InputStream getInputStream() throws Exception {

    if (this.chunked) {
      // One decoder is created and then reused, so its read position carries across calls.
      if (this.chunkedInput == null) {
        this.chunkedInput = new ChunkedInputStream(this.input);
      }
      return this.chunkedInput;
    } else {
      return this.input;
    }
  }

  protected String getURI() {
    return this.uri;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("URI:").append(this.uri).append("IP:").append(this.getRemoteAddr()).append(", M:").append(this.method).append(", VER:").append(this.version).append(", from:")
        .append(this.headers.get(IUser.FROM)).append("#").append(this.headers.get(IUser.DEVICEIDFROM)).append(", queue:").append(this.headers.get(IMessage.QUEUE)).append(", size:")
        .append(this.headers.get("Content-Length"));

    return sb.toString();
  }

  protected void close() {
    try {
      // The two closes are tried independently, so a failure on the wrapper still lets the raw
      // stream close.
      if (this.chunkedInput != null) {
        chunkedInput.close();
      }
    } catch (Exception e) {

    }
    try {
      this.input.close();
    } catch (Exception e) {
    }
  }

}
