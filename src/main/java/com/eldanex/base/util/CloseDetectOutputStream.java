/*
 * Wraps an output stream, counts every byte written, and calls a callback with an empty string and
 * this stream after the target is closed. getWritten and getExpectedWrite let the callback check
 * whether the expected amount was written; nothing here enforces that amount.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.ICallback;

import java.io.IOException;
import java.io.OutputStream;

public class CloseDetectOutputStream extends OutputStream

{


	private OutputStream target;
	private long bytesWritten=0;
	private ICallback<String,CloseDetectOutputStream> callback;
	private long expectedWrite;
	
	
	
	
	public CloseDetectOutputStream(OutputStream inSource,long expected,ICallback<String,CloseDetectOutputStream> callBackTo)
	{
		target=inSource;
		callback=callBackTo;
		expectedWrite=expected;
		
		
	}
	
	
	public long getWritten()
	{
		return(bytesWritten);
		
	}
	
	public long getExpectedWrite()
	{
		return(expectedWrite);
		
	}
	
	@Override
	public void close() throws IOException
	{
		// If the target's close throws, the exception leaves this method before the callback runs.
		target.close();
		callback.handleEvent("",this);
	}


	
	
	@Override
	public void write(int b) throws IOException 
	{
		
		target.write(b);
		// The count rises only after the target write returns, so a write that throws is not
		// counted.
		bytesWritten++;
	}


	@Override
	public void write(byte[] b) throws IOException 
	{
        target.write(b);
        bytesWritten+=b.length;
	}


	@Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
	    target.write( b, off, len);
        bytesWritten+=len;		
	}
	

 
	@Override
	public void flush() throws IOException 
	{
		
		target.flush();
	}


	@Override
	public boolean equals(Object obj) 
	{
		return(target.equals(obj));
	}


	@Override
	public String toString() 
	{
		return(target.toString());
	}


	
	
	
}
