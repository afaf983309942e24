/*
 * Reads chunked HTTP input by passing the given stream straight to the base class.
 */
package com.eldanex.base.http;

import com.eldanex.base.http.impl.AbstractChunkedInput;

import java.io.InputStream;

public class ChunkedInputStream extends AbstractChunkedInput {

	public ChunkedInputStream(InputStream is) throws Exception {
		super(is);		
	}	
	
}
