/*
 * Wraps an input stream, counts the bytes read through it, and reports its close to a callback.
 * The callback receives an empty string and this stream, and it can compare getRead with
 * getExpectedRead to see whether the expected amount was consumed. Bytes passed over with skip are
 * not counted.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.ICallback;

import java.io.IOException;
import java.io.InputStream;

public class CloseDetectInputStream extends InputStream

{


	private InputStream source;
	private long bytesRead=0;
	private ICallback<String,CloseDetectInputStream> callback;
	/**
	 * Only stored for the callback; reading does not stop or fail when this amount is reached.
	 */
	private long expectedRead;
	
	
	
	
	public CloseDetectInputStream(InputStream inSource,long expected,ICallback<String,CloseDetectInputStream> callBackTo)
	{
		source=inSource;
		callback=callBackTo;
		expectedRead=expected;
		
		
	}
	
	
	public long getRead()
	{
		return(bytesRead);
		
	}
	
	public long getExpectedRead()
	{
		return(expectedRead);
		
	}
	
	@Override
	public void close() throws IOException
	{
		
		// The source is closed first, so if that close throws, the callback is not called.
		source.close();
		callback.handleEvent("",this);
	}
	
	
	@Override
	public int read() throws IOException
	{
		int value=source.read();
		// Counts one byte only when the read does not return -1 at end of stream.
		if(value!=-1)
			bytesRead++;
		return(value);
	}
	
	
	@Override
	public int read(byte[] b) throws IOException
	{
		
		int read;
		read=source.read(b);
		// A result of -1 or 0 leaves the count unchanged.
		if(read>0)
			bytesRead+=read;
		
		return(read);
	}
	
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException 
	{
		int read;
		
		read=source.read(b, off, len);
		if(read>0)
			bytesRead+=read;
		
		return(read);
	}
	
	
	@Override
	public synchronized void mark(int readlimit) 
	{
		source.mark(readlimit);
		
	}


	@Override
	public boolean markSupported() 
	{
		return(source.markSupported());
	}


	@Override
	public long skip(long n) throws IOException 
	{
		return(source.skip(n));
	}


	@Override
	public String toString() 
	{
		return(source.toString());
	}


	@Override
	public boolean equals(Object obj) 
	{
		return(source.equals(obj));
	}


	@Override
	public int available() throws IOException 
	{
		return(source.available());
	}



	
	
	
}
