/*
 * Checked exception that carries an error code, a detail text and the throwable that led to it,
 * all read through toString and getMessage.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IErrors;

public class ErrorException extends Exception
{

	public IErrors.CODE errorCode;
	public String details;
	private Throwable cause;
	
	
	public ErrorException(IErrors.CODE error,String detailsString,Throwable tie)
	{
		
		errorCode=error;
		// Null details fall back to the throwable's message, and then to empty.
		details=detailsString==null?((tie==null||tie.getMessage()==null)?"":tie.getMessage()):detailsString;
		cause=tie;
		
	}
	
	
	 @Override
    public String toString()
  	{
  	
	 
		StringBuilder exp;
		 
		exp=new StringBuilder();
				
		
		// Builds "CODE. cause-message(details)". With no cause that part is empty, and empty
		// details are left out.
		exp.append(errorCode.name()+". "+(cause==null?"":cause.getMessage()));
		exp.append((details.isEmpty()?"":"("+details+")"));
	 
		return(exp.toString());
		
		
  	}
  
	 @Override
    public String getMessage()
  	{
      return(toString());
  	}
  
	
}
