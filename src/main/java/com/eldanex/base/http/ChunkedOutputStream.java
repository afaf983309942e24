/*
 * Writes chunked HTTP output by wrapping the stream in a buffered, auto-flushing PrintStream that
 * uses IHttpService.encoding.
 */
package com.eldanex.base.http;

import com.eldanex.base.http.impl.AbstractChunkedOutput;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class ChunkedOutputStream extends AbstractChunkedOutput {
	
	public ChunkedOutputStream(OutputStream os) throws Exception {
		super(new PrintStream(new BufferedOutputStream(os), true, IHttpService.encoding));
	}	
	
	/**
	 * wrapSize is passed on unchanged to the base class.
	 */
	public ChunkedOutputStream(OutputStream os, int wrapSize) throws Exception {
		super(new PrintStream(new BufferedOutputStream(os), true, IHttpService.encoding),wrapSize);
	}	
}
