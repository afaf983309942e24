/*
 * Counts the bytes written to a target stream and flushes and closes the target once the count
 * reaches the expected total. Every write calls close, and close acts only when bytesWritten is at
 * least expectedBytes. With an expected total of 10, writes of 4 and then 6 bytes close the target
 * after the second write.
 */
package com.eldanex.base.util;

import java.io.IOException;
import java.io.OutputStream;

public class AutoCloseOutputStream extends OutputStream
{

	
	
	private long expectedBytes;
	private OutputStream target;
	private long bytesWritten;
	
	
	public AutoCloseOutputStream(OutputStream targetStream,long expected)
	{
		
		expectedBytes=expected;
		target=targetStream;
		
	}
	
	@Override
	public void write(int b) throws IOException
	{
		
		target.write(b);
		
		bytesWritten++;
		
		// Checked after every write, so an expected total of zero or less closes the target on the
		// first write.
		close();
		
		
		
	}
	
	
	
	@Override
	public void write(byte[] b) throws IOException
	{
		
		target.write(b);
	
		bytesWritten+=b.length;
		
		close();
		
	}
	
	
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		
		
		target.write(b, off, len);
		bytesWritten+=len;
		
		close();
		
	}
	
	
	
	
	@Override
	public void close()
	{

        // An explicit close before the expected total is reached does nothing and leaves the
        // target open.
        if (bytesWritten>=expectedBytes)
        {
        
        	try
        	{
 
        		System.out.println("!!com.eldanex.base.util.AutoCloseOutputStream.close()."+"written:"+String.valueOf(bytesWritten)+"/"+expectedBytes);
        		
        		target.flush();  		
        		target.close();
        		
        		
        		
        	}
        	catch(Exception closef)
        	{
        		
        	}
        		
	    }			

	}
	
	
}
