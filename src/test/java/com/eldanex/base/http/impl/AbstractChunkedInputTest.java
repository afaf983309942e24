/*
 * Checks that ChunkedInputStream decodes exactly what AbstractChunkedOutput encodes. encode writes
 * a byte array through the chunked writer into an in-memory wire buffer, and each test feeds those
 * bytes, whole or cut short, to a ChunkedInputStream that StreamTransfer drains. One test checks
 * that decoding stops at the end of the chunked body and leaves any following bytes unread. The
 * other checks that a body ending mid-chunk raises IOException.
 */
package com.eldanex.base.http.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.http.ChunkedInputStream;
import com.eldanex.base.impl.StreamTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class AbstractChunkedInputTest {

    private static byte[] encode(byte[] data, int chunk) {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        AbstractChunkedOutput out = new AbstractChunkedOutput(new PrintStream(wire), chunk);
        out.write(data, 0, data.length);
        // The wire bytes are taken only after close(), so whatever close writes is part of them.
        out.close();
        return wire.toByteArray();
    }

    @Test
    void decodesWhatTheChunkedOutputWrote() throws Exception {
        byte[] data = new byte[10_000];
        new Random(1).nextBytes(data);
        byte[] wire = encode(data, 512);
        // followed by bytes of the next message, which must stay unread
        byte[] withTail = Arrays.copyOf(wire, wire.length + 3);
        ByteArrayInputStream raw = new ByteArrayInputStream(withTail);

        ChunkedInputStream in = new ChunkedInputStream(raw);
        assertArrayEquals(data, StreamTransfer.readStreamIntoByteArray(in));
        assertEquals(-1, in.read());
        // Three zero bytes were appended after the chunked body, so 3 still available proves the
        // decoder read nothing past its end.
        assertEquals(3, raw.available());
    }

    @Test
    void truncatedChunkFails() throws Exception {
        byte[] wire = encode("hello chunked world".getBytes(), 4096);
        // The 19-byte payload fits in one chunk of at most 4096 bytes, so halving the wire cuts
        // that single chunk short.
        byte[] cut = Arrays.copyOf(wire, wire.length / 2);
        ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(cut));
        assertThrows(IOException.class, () -> StreamTransfer.readStreamIntoByteArray(in));
    }
}
