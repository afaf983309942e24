package com.eldanex.base.http.impl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body in chunked transfer coding (hex size line, data, CRLF, ..., "0" line), the
 * counterpart of AbstractChunkedOutput. Chunk extensions after ';' are ignored. The last chunk
 * ends the body: its trailer section is read up to the empty line that ends it, and nothing past
 * that. A stream that ends inside a chunk gives an IOException.
 */
public class AbstractChunkedInput extends InputStream {

  private InputStream in;

  /** bytes left in the current chunk */
  private int remaining;

  /**
   * Set once the zero-size chunk and its trailer are read; from then on reads return -1 without
   * touching the underlying stream.
   */
  private boolean eof;

  private boolean closed;

  public AbstractChunkedInput(InputStream in) throws IOException {
    if (in == null) {
      throw new IOException("no input stream");
    }
    this.in = in;
  }

  private String readLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) != -1) {
      if (c == '\n') {
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r') {
          line.setLength(len - 1);
        }
        return line.toString();
      }
      line.append((char) c);
      // Caps the size line at 1024 chars, so input with no newline cannot grow the line without
      // bound.
      if (line.length() > 1024) {
        throw new IOException("chunk size line too long");
      }
    }
    throw new EOFException("stream ended in a chunk size line");
  }

  /** reads the next size line; at the last chunk sets eof */
  private void nextChunk() throws IOException {
    String line = readLine();
    int semi = line.indexOf(';');
    if (semi >= 0) {
      line = line.substring(0, semi);
    }
    line = line.trim();
    try {
      // Parsed as an int, so a size above 7fffffff hex fails as a bad size instead of overflowing.
      remaining = Integer.parseInt(line, 16);
    } catch (NumberFormatException e) {
      throw new IOException("bad chunk size: " + line);
    }
    // parseInt accepts a leading sign, so a line like "-1" parses and is rejected here.
    if (remaining < 0) {
      throw new IOException("bad chunk size: " + line);
    }
    if (remaining == 0) {
      eof = true;
      // Trailer lines are skipped up to the empty line, leaving the stream just past the body.
      while (!readLine().isEmpty()) {
      }
    }
  }

  /** the CRLF after a chunk's data */
  private void endChunk() throws IOException {
    int cr = in.read();
    // A bare LF is accepted as the end of the chunk's data as well as CRLF.
    if (cr == '\n') {
      return;
    }
    int lf = in.read();
    if (cr != '\r' || lf != '\n') {
      throw new IOException("missing CRLF after chunk data");
    }
  }

  private boolean ensureData() throws IOException {
    if (closed) {
      throw new IOException("stream closed");
    }
    if (eof) {
      return false;
    }
    if (remaining == 0) {
      nextChunk();
    }
    return !eof;
  }

  @Override
  public int read() throws IOException {
    if (!ensureData()) {
      return -1;
    }
    int b = in.read();
    if (b == -1) {
      throw new EOFException("stream ended inside a chunk");
    }
    if (--remaining == 0) {
      endChunk();
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    if (!ensureData()) {
      return -1;
    }
    // Never reads past the current chunk, so the CRLF and the next size line stay in the stream
    // for endChunk and nextChunk.
    int got = in.read(b, off, Math.min(len, remaining));
    if (got == -1) {
      throw new EOFException("stream ended inside a chunk");
    }
    remaining -= got;
    if (remaining == 0) {
      endChunk();
    }
    return got;
  }

  @Override
  public int available() throws IOException {
    if (closed || eof) {
      return 0;
    }
    // At a chunk boundary remaining is 0, so this reports 0 even when more chunks follow.
    return Math.min(in.available(), remaining);
  }

  /**
   * Marks this decoder closed; the underlying stream belongs to the caller (the request or the
   * connection) and is left open.
   */
  @Override
  public void close() throws IOException {
    closed = true;
  }
}
