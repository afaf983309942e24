/*
 * Wraps an input stream and closes it as soon as any read reports end of stream, so a reader that
 * stops at -1 need not close it. Bytes read are counted in bytesRead.
 */
package com.eldanex.base.util;

import java.io.IOException;
import java.io.InputStream;

public class AutoCloseInputStream extends InputStream
{

	
	private InputStream source;
	
	
	/**
	 * Grows by each non-negative read result, so a read that returns 0 adds nothing.
	 */
	private long bytesRead;
	

	
	public AutoCloseInputStream(InputStream inStream)
	{
		source=inStream;
		
		
	}
	
	
	@Override
	public int read() throws IOException 
	{

		int data;
		
		
		data=source.read();
		
		if(data==-1)
		{
			close();
			
		}else
		{
			bytesRead++;
			
		}
		
		
		return data;
	}
	
	
	@Override
	public int read(byte[] b) throws IOException 
	{

		int len;
		
		len=source.read(b);
		
		if(len==-1)
		{
			close();
			
		}else
		{
			bytesRead+=len;
			
			
		}
		
		
		return(len);
		
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException 
	{

		
		len=source.read(b, off, len);
		
		if(len==-1)
		{
			close();
			
		}else
		{
			bytesRead+=len;
			
		}
		
		
		return(len);
		
	}
	
	
	@Override
	public int available() throws IOException 
	{
		return source.available();
	}
	
	
	@Override
	public synchronized void reset() throws IOException 
	{
	
		source.reset();
		
	}
	
	/**
	 * Errors from the source's close are swallowed, so a second close, including one after the
	 * automatic close at end of stream, never throws from here.
	 */
	@Override
	public void close()
	{
		
      	try
    	{
      		source.close();
      		   		
    	}catch(Exception closee)
    	{
    		
    	
    	}
		
	}
	

	
}
