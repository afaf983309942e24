/*
 * String and list helpers for the services. A map is written as "key=value," text and parsed back
 * into a sorted map, a list of maps is sorted by one key, and a case-insensitive membership test
 * is offered.
 */
package com.eldanex.base.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Collections 
{
	
	
	public Collections()
	{
		
	
		
	}
	
	
	
	
	/**
	 * Each entry becomes key=value followed by a comma, so {a=1, b=null} gives "a=1,b=," in the
	 * map's iteration order. Keys and values are written as they are, without escaping.
	 */
	public static String mapToString(Map<String,String> map)
	{
		
		StringBuilder mapStr;
		
		
		
		mapStr=new StringBuilder();
		
		for(String key:map.keySet())
		{
			
			String value;
			
			value=map.get(key);
			
			if(value==null||value.length()<=0)
			{
				
				value="";
				
			}
			
			mapStr.append(key);
			mapStr.append("=");
			mapStr.append(value);
			mapStr.append(",");
			
		}
		
		
		
		return(mapStr.toString());
		
		
		
	}
	
	
	
	public static Map<String,String> paramsToMap(String params,String splitData,String splitKV)
    {
    	
    	String[] putParams;
    	Map<String,String> putParamMap;

    	
    	
    	try
		{
    		// Braces are removed so that Map.toString text such as "{a=1, b=2}" also parses. Only
    		// a null params reaches the catch, and it then throws NullPointerException at split.
    		params=params.replaceAll("\\{|\\}","");
    		
		}catch(Throwable ics)
		{
		
		}
     	
       	putParamMap=new TreeMap<String,String>();
    	// Both separators are regular expressions because String.split is used.
    	putParams=params.split(splitData);
    	

    	for(String put:putParams)
    	{
    		
    		try
    		{
    			if(put.length()>0)
    			{
    				String[] kv;
    				
    				
    				// An entry with no value, such as "b=", splits into one part and is dropped by
    				// the catch, so "a=1,b=," parses to {a=1}. For "a=1=2", a=1 is kept, and a
    				// repeated key keeps its last value.
    				kv=put.trim().split(splitKV);
    				
    				putParamMap.put(kv[0].trim(),kv[1].trim());
    			}
    		}catch(Exception pe)
    		{
    			//entries without a <KEY>=<VALUE> pair are skipped
    		}

    		
    		
    	}
    			
  	
    
    	
    	
		return(putParamMap);
    	
    }
    
 
	
	public static void sort(List<Map<String,String>> toSort,final String key,final boolean ascending)
	{
		
		
		java.util.Collections.sort(toSort, new Comparator<Map<String, String>>()
		    {
		        @Override
		        public final int compare(final Map<String, String> ivapp,final Map<String, String>oivapp)
		        {

		        	int sortResult;

		        	sortResult=0;
		        	
		        	
		        	try
		        	{
		        		if(ascending)
		        		{
		        		
		        			// A null value for the key throws inside compare and the pair counts
		        			// as equal. Values compare as strings, so "10" sorts before "9".
		        			sortResult=ivapp.get(key).compareTo(oivapp.get(key));
		        			
		        		}else
		        		{
		        			
		        			sortResult=oivapp.get(key).compareTo(ivapp.get(key));
		        			
		        		}
		        		
		        	}catch(Exception cse)
		        	{
		        	
		        	}
		        	
		              	
		        	
		        	return(sortResult);
		        }
		    });
		
		
	}
	

	public static boolean isPresent(String toSearch,Collection<String> options)
	{
	
		boolean present=false;    	
 		 		  

		 			
    	for(String key:options)
    	{
    								
    		// A null toSearch never matches, while a null element in options throws
    		// NullPointerException.
    		if(key.equalsIgnoreCase(toSearch))
    		{
    	 			
    			present=true;
    			break;
	    			
    		}
    		
    	}
    	
    	return(present);

	}
	
	
	
}
