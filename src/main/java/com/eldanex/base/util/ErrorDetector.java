/*
 * Turns a throwable into an error code and message, and separately checks whether a file's
 * directory exists, is writable and has room for a given size. Results go into the public fields
 * errorCode and errorMessage, which start as NO_ERROR and empty. Callers read them after the
 * constructor or determineDiskIssues returns, and toString joins the two.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IErrors.CODE;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;

import java.io.File;
import java.util.logging.Level;

public  class ErrorDetector
{

	public CODE errorCode=IErrors.CODE.NO_ERROR;
	public  Throwable errorException;//detect errors using Throwable where possible
	public String errorMessage="";
	
	
	public ErrorDetector(Throwable e)
	{
		
	
		errorException=e;
		ErrorDetector detected;
		
		
		detected=this;
		

		try
		{
		
		
			String message;
	
			   StringBuilder fm;
			   
			   
			   fm=new StringBuilder();
			   
			   // A null throwable leaves the message empty, which falls through to UNKNOWN_ERROR.
			   if(detected.errorException!=null)
			   {
				   
				     if(detected.errorException.getMessage()!=null)
				     {
				    	 
				       fm.append(detected.errorException.getMessage().toLowerCase());
				       
				     }
				     
				     Throwable ce;				     
				     ce=detected.errorException.getCause();

				     if(ce!=null&&ce.getMessage()!=null)
				     {
	
				       // The cause's message is appended after a comma so that keywords found only
				       // in the cause also count.
				       fm.append(", ");	
				       fm.append(ce.getMessage().toLowerCase());
				       
	
				     }
			
			}
	
		   message=fm.toString();
		   detected.errorMessage=message;
		  
		   
		 // Order matters: the authentication code's name must appear, and the three network terms
		 // are tested before "invalid" and "failed to login". So "FAILED_TO_AUTHENTICATE:
		 // Connection refused" becomes ELDANEX_SERVER_NOT_ACCESSIBLE, while
		 // "FAILED_TO_AUTHENTICATE: invalid password" becomes FAILED_TO_AUTHENTICATE.
		 if(message.contains(CODE.FAILED_TO_AUTHENTICATE.name().toLowerCase())&&(message.contains("FileNotFoundException".toLowerCase())||message.contains("connection refused".toLowerCase())||message.contains("SocketException".toLowerCase())))
		 {
		   
			 
		   
		   
		   	detected.errorCode=CODE.ELDANEX_SERVER_NOT_ACCESSIBLE;
		   
		 }
		 else if(message.contains(CODE.FAILED_TO_AUTHENTICATE.name().toLowerCase())&&(message.contains("invalid")||(message.contains("failed to login"))))
		  {

			   detected.errorCode=CODE.FAILED_TO_AUTHENTICATE;

		  }
		 else if(message.contains(CODE.FAILED_TO_AUTHENTICATE.name().toLowerCase()))
		  {
	
			   // Any other message that contains the authentication code's name.
			   detected.errorCode=CODE.UNKNOWN_AUTHENTICATION_ERROR;
			  
		  }else if(message.contains(CODE.FILE_CANNOT_BE_WRITTEN.name().toLowerCase()))
		  {
			   
			 	// Matched by the lowercased name of the FILE_CANNOT_BE_WRITTEN code.
			 	detected.errorCode=CODE.FILE_CANNOT_BE_WRITTEN;

		  }
		  else
		  {

			   detected.errorCode=CODE.UNKNOWN_ERROR;

		  		   
		 }
		
		}catch(Exception detect)
		{
			
			// If classification itself throws, the code keeps its last value and the message
			// becomes that exception's text.
			detected.errorMessage=detect.getMessage();
			
		}
		
		
	}
	
	public ErrorDetector()
	{
		
		
		
	}
	
	
	/**
	 * Checks, in order, that the directory exists or can be made, that it is writable, and that it
	 * has enough free space. The first failure sets errorCode and errorMessage and skips the later
	 * checks. When every check passes, both fields are left unchanged.
	 */
	public void determineDiskIssues(File target,long expectedSize)
	{
		
		
		File controlFile;
	
		
		try
		{
			
		
		// The parent directory is checked, and a path with no parent is checked itself.
		controlFile=target.getParentFile()==null?target:target.getParentFile();
		
		
		
        if (!controlFile.exists())
        {

           try
           {
        	   // A failure to create the directory is caught by the exists check below, not by
        	   // this catch.
        	   controlFile.mkdirs();
           }catch(Exception fe)
           {
        	   
           }
	           

	        if (!controlFile.exists())
	        {
	           
	        	errorCode=IErrors.CODE.DIRECTORY_NOT_FOUND;
	        	errorMessage= controlFile.getAbsolutePath();
	        	
	            return;
	           
	        }

        }
        		
        
        
        if(!controlFile.canWrite())
        {
        	
        	errorCode=IErrors.CODE.NO_WRITE_PERMISSION;
        	errorMessage=controlFile.getAbsolutePath(); 
        	
        	return;
        }

        // A size of zero or less skips the free-space check. When 500 MB are needed and 200 MB are
        // free, the message names the directory and both sizes in friendly units.
        if(expectedSize>0)
        {
        	
	        if(controlFile.getFreeSpace()<expectedSize)
	        {
	        	
	        	 errorCode=IErrors.CODE.NOT_ENOUGH_DISK_SPACE;
	 
	        	 errorMessage=controlFile.getAbsolutePath()+". "+"Needed "+IOService.bytesToFriendlyString(expectedSize)+", "+"available: "+IOService.bytesToFriendlyString(controlFile.getFreeSpace());
	        	
	        }
	        
        }//expectedSize
        	
		}catch(Exception ce)
		{
			// A failure during the checks is logged and leaves the fields as they were.
			LogService.log(">> Check failed because "+ce.getMessage(),Level.SEVERE);

		}
		
		
	}//determineDiskIssues()
	
	
	
	@Override
    public String toString()
	{
		
		return(errorCode.name()+", "+errorMessage);
		
	}
	
	
}
