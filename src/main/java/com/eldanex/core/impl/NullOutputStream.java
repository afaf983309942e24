package com.eldanex.core.impl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that discards everything written to it.
 */
final class NullOutputStream extends OutputStream {

	public NullOutputStream() {
	}

	@Override
	public final void write(int b) throws IOException {
	}

	// Writes b.length bytes from the specified byte array
	// to this output stream.
	@Override
	public final void write(byte[] b) throws IOException {
		// Goes through the three-argument form, which also discards the data.
		write(b, 0, b.length);
	}

	// Discards len bytes from the specified byte array
	// starting at offset off.
	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
	}
}
