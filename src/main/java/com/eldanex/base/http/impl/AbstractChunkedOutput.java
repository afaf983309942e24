/*
 * Writes bytes to a wrapped PrintStream in HTTP chunked transfer encoding, where each chunk is its
 * hex length, CRLF, the data and another CRLF. Data collects in one buffer whose front is reserved
 * for the chunk header. When the buffer fills, write sends a full chunk. flush sends whatever is
 * pending as a shorter chunk, and close also writes the zero-length terminating chunk. All of this
 * works on shared position counters that reset returns to the start of the data area after every
 * emitted chunk.
 */
package com.eldanex.base.http.impl;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class AbstractChunkedOutput extends PrintStream {

  private static final byte[] CRLF = {'\r', '\n'};

  private PrintStream sink;

  private byte[] chunkHeader;

  private byte[] buffer;

  /**
   * pos is the next free index in buffer (data starts at headerSize), count is the number of data
   * bytes in the current chunk, and remaining is the free data space left before the chunk is
   * full.
   */
  private int pos;
  private int count;
  private int remaining;
  private int chunkSize;
  private int headerSize;
  private int bufferLen;

  /**
   * The terminating chunk's size line is "0" plus CRLF, so lastChunkLen is 3.
   */
  private static final byte[] lastChunk = hexHeader(0);
  private static final int lastChunkLen = hexSize(0);

  /**
   * Counts the hex digits plus two for the CRLF, e.g. 4089 gives "ff9" and so 5.
   */
  private static int hexSize(int n) {
    return Integer.toHexString(n).length() + 2;
  }

  private static byte[] hexHeader(int n) {
    try {
      byte[] base = Integer.toHexString(n).getBytes("US-ASCII");
      byte[] rv = new byte[hexSize(n)];
      for (int i = 0; i < base.length; i++) {
        rv[i] = base[i];
      }
      rv[base.length] = CRLF[0];
      rv[base.length + 1] = CRLF[1];
      return rv;
    } catch (UnsupportedEncodingException x) {
      throw new InternalError(x.getMessage(), x);
    }
  }

  public AbstractChunkedOutput(PrintStream out) {
    this(out, 4096);
  }

  public AbstractChunkedOutput(PrintStream out, int size) {
    super(out);
    sink = out;

    if (size <= 0) {
      size = 4096;
    }
    if (size > 0) {
      // The chunk size is chosen so header, data and trailing CRLF fill exactly size bytes. For
      // 4096, hexSize is 6, giving 4089 with adjust 1 because hexSize(4089) is 5, not 6.
      int adjust = hexSize(size - hexSize(size) - 2 + 1) < hexSize(size) ? 1 : 0;
      size = size - hexSize(size) - 2 + adjust;
    }
    // Tiny sizes end up at zero or below, e.g. 3 becomes -2, and then fall back to 4088 data
    // bytes.
    if (size > 0) {
      chunkSize = size;
    } else {
      chunkSize = 4096 - hexSize(4096) - 2;
    }
    headerSize = hexSize(chunkSize);
    // The buffer layout is the header slot, then chunkSize data bytes, then room for the closing
    // CRLF.
    bufferLen = headerSize + chunkSize + 2;
    chunkHeader = hexHeader(chunkSize);
    buffer = new byte[bufferLen];
    reset();
  }

  private void emitChunk(boolean flush) {
    if (remaining == 0) {
      sink.write(buffer, 0, bufferLen);
    } else if (flush) {
      if (count > 0) {
        // there is some data, but less than a full chunk
        int start = headerSize - hexSize(count);
        System.arraycopy(hexHeader(count), 0, buffer, start, hexSize(count));
        buffer[pos++] = CRLF[0];
        buffer[pos++] = CRLF[1];
        sink.write(buffer, start, pos - start);
      } else {
        // just write the last chunk
        sink.write(lastChunk, 0, lastChunkLen);
        // The extra CRLF after the zero chunk is the empty trailer that ends the chunked body.
        sink.write(CRLF, 0, CRLF.length);
      }
    } else {
      // partial chunk and no flush requested: keep buffering
      return;
    }

    // Every emitted chunk is flushed through, and the counters are reset for the next chunk.
    sink.flush();
    reset();
  }

  @Override
  public boolean checkError() {
    return sink.checkError();
  }

  private void ensureOpen() {
    if (sink == null) {
      setError();
    }
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) {
    ensureOpen();

    if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    do {
      // An input that exactly fills the free space also completes and sends a full chunk here.
      if (len >= remaining) {
        // byte array is larger or equal to remaining space in the buffer
        for (int i = 0; i < chunkHeader.length; i++) {
          buffer[i] = chunkHeader[i];
        }
        System.arraycopy(b, off, buffer, pos, remaining);
        off += remaining;
        len -= remaining;
        pos += remaining;
        buffer[pos++] = CRLF[0];
        buffer[pos++] = CRLF[1];
        remaining = 0;
        // With remaining at zero, emitChunk sends the whole buffer including the full-size header.
        emitChunk(false);
        // On a sink error the loop stops, and the unwritten rest of the input is dropped.
        if (checkError()) {
          return;
        }
      } else {
        // byte array is smaller than space in the buffer
        System.arraycopy(b, off, buffer, pos, len);
        pos += len;
        count += len;
        remaining -= len;
        len = 0;
      }
    } while (len > 0);
  }

  @Override
  public synchronized void write(int b) {
    byte[] temp = new byte[1];
    temp[0] = (byte) b;
    write(temp, 0, 1);
  }

  public synchronized void reset() {
    pos = headerSize;
    count = 0;
    remaining = chunkSize;
  }

  /**
   * Counts only the bytes buffered in the current, not yet emitted chunk.
   */
  public int size() {
    return count;
  }

  @Override
  public synchronized void close() {
    ensureOpen();
    // both calls are intended since data
    // may be in the buffer as well as last chunk
    if (count > 0) {
      emitChunk(true);
    }
    emitChunk(true);
    // With sink cleared, later checkError or write calls reach a null sink.
    sink = null;
  }

  @Override
  public synchronized void flush() {
    ensureOpen();
    // Pending data goes out as its own shorter chunk, and with nothing pending the sink is not
    // flushed.
    if (count > 0) {
      emitChunk(true);
    }
  }
}
