/*
 * Static helpers for spaces: a name-based ID for a space, fixed sets of space type codes grouped
 * by direction, a subject-name check, and a pair of methods that carry a parameter map inside a
 * URL as the binferuid value. getWebAppURL turns a map into text, encrypts it, Base64-encodes it
 * and URL-encodes it, and convertMessageUIDToMap runs those steps in reverse with the same key
 * expression. No state is kept between calls.
 */
package com.eldanex.base.service;

import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpaceService
{							


	/**
	 * Builds a version 3 (MD5, name-based) UUID from the user ID, space name and type joined with
	 * no separator, so equal inputs always give the same ID. For user "u1", name "Docs" and type 3
	 * the hashed text is "u1Docs3", taken as bytes in the platform default charset.
	 */
	public static String createSpaceID(String spaceName,byte spaceType,String eldanexUserID)
	{
		UUID newSpaceID;
		
	
		
		newSpaceID=UUID.nameUUIDFromBytes((eldanexUserID+spaceName+Byte.toString(spaceType)).getBytes());
		
		return(newSpaceID.toString());
		
	}
	
	
	
	/**
	 * Returns a new mutable set on each call; SYNC is added twice and the set keeps one copy.
	 */
	public static Collection<Byte> getAllSpaceTypes()
	{
		Collection<Byte> allSpaceTypes;
		
		allSpaceTypes=new HashSet<Byte>();
		
		
		allSpaceTypes.add(ISpace.SPACE_TYPE_SENT);
		allSpaceTypes.add(ISpace.SPACE_TYPE_STREAM);
		allSpaceTypes.add(ISpace.SPACE_TYPE_SYNC);
		allSpaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
		allSpaceTypes.add(ISpace.SPACE_TYPE_RECEIVED);
		allSpaceTypes.add(ISpace.SPACE_TYPE_SYNC);		
		allSpaceTypes.add(ISpace.SPACE_TYPE_TRANSFER);
		
		
		return(allSpaceTypes);
		
	}
	
	
	
	/**
	 * SYNC and CONVERSATION are in both this set and getINBinSpaceTypes, so spaces of those types
	 * count on both sides.
	 */
	public static Collection<Byte> getOUTBinSpaceTypes()
	{
		Collection<Byte> outTypes;
		
		
		
		
		outTypes=new HashSet<Byte>();
		
		outTypes.add(ISpace.SPACE_TYPE_SENT);
		outTypes.add(ISpace.SPACE_TYPE_STREAM);
		outTypes.add(ISpace.SPACE_TYPE_SYNC);
		outTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
		
		return(outTypes);
		
		
	}
	
	
	public static Collection<Byte> getINBinSpaceTypes()
	{
		Collection<Byte> inboxTypes;
		
		
		
		
		inboxTypes=new HashSet<Byte>();
		
		inboxTypes.add(ISpace.SPACE_TYPE_RECEIVED);
		inboxTypes.add(ISpace.SPACE_TYPE_SYNC);
		inboxTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
		inboxTypes.add(ISpace.SPACE_TYPE_COMMENT);
		
		return(inboxTypes);
		
		
	}
	
	
	/**
	 * Each call builds a fresh set, so a caller may change it without affecting other callers.
	 */
	public static Collection<Byte> getPushUpdatesSpaceTypes()
	{
		Collection<Byte> inboxTypes;
		
		
		
		
		inboxTypes=new HashSet<Byte>();
		
		inboxTypes.add(ISpace.SPACE_TYPE_TRANSFER);
		inboxTypes.add(ISpace.SPACE_TYPE_SYNC);
		inboxTypes.add(ISpace.SPACE_TYPE_COMMENT);
		inboxTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
		
		return(inboxTypes);
		
		
	}
	
	
	
	
	
	
	/**
	 * Reverses getWebAppURL: it URL-decodes, Base64-decodes, decrypts with the same concatenated
	 * key, then splits on ',' and '=' into a sorted map. Any failure after the URL decode,
	 * including a null messageUID, yields an empty map instead of an exception.
	 */
	public static Map<String,String> convertMessageUIDToMap(String messageUID)
	{
		
		Map<String,String> infoMap;
		
		try
		{
			
			
			try
			{
				// A failed URL decode is ignored and the text is passed on unchanged.
				messageUID=URLDecoder.decode(messageUID,"UTF-8");
				
			}catch(Exception decode)
			{
				
			}
			
			infoMap=Collections.paramsToMap(EncryptionService.deCrypt(new Base64().decode(messageUID.toCharArray()), IEnc.SK1+IEnc.SK4+IEnc.SK3),",","=");
		}
		catch(Exception ps)
		{

			infoMap=new HashMap<String,String>();
			
		}
		
		
		return(infoMap);
		
	}
	
	
	
	
	
    /**
     * Appends the map as an encrypted binferuid parameter. A path without '?' gets one first, so
     * "/app" gives "/app?&binferuid=..." and "/app?x=1" gives "/app?x=1&binferuid=...". A null
     * path or a failure while encrypting is thrown to the caller.
     */
    public static String getWebAppURL(String path,Map<String,String> params) throws Exception
    {
    	
	
    		StringBuilder url;
    		

    			
		 	
	  	 		   url=new StringBuilder();
	  	 		   
	  	 		   url.append(path);
	  	 		   
	  	 		   if(!path.contains("?"))
	  	 		   {
	  	 			 url.append("?");
	  	 		      		   
	  	 		   }
	  	 		   
	  	 		   
	  	 		   
	  	 		   url.append("&binferuid=");
	  	 		   url.append(URLEncoder.encode(new String(new Base64().encode(EncryptionService.enCrypt(Collections.mapToString(params), IEnc.SK1+IEnc.SK4+IEnc.SK3))),"UTF-8"));
	  	 
	  	 		
	  	 		
	  
	
	
		return(url.toString());
		
	}
    
    
    
	/**
	 * Accepts one or more ASCII letters, digits, spaces, hyphens or apostrophes, so an empty
	 * string fails. A null subject makes matcher throw; the stack trace is printed and false is
	 * returned.
	 */
	public static boolean isValidSubjectName(String subject)
	{
		
		Matcher subjectMatcher;
		boolean isValid=false;
		
		
		try
		{ 
			subjectMatcher=Pattern.compile("^[a-zA-Z0-9 \\-']+$").matcher(subject);
			isValid=subjectMatcher.matches();

		}catch(Exception iv)
		{
			
			iv.printStackTrace();
			isValid=false;
		}
		
		return(isValid);
	
	}
	
	


	
	
}
