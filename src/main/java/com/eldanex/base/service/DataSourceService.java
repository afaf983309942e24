/*
 * Keeps a static registry of data source services keyed by protocol and name. register adds an
 * entry, or removes it when given null, and get looks it up by the same key string.
 */
package com.eldanex.base.service;

import java.util.HashMap;
import java.util.Map;

public class DataSourceService {
	
	private static Map<String,IDataSourceService> services=new HashMap<String, IDataSourceService>();
	public static void register(IDataSourceService.PROTOCOL protocol,String name,IDataSourceService service){
		if(service==null){
			services.remove(createKey(protocol,name));
			return;
		}		
		services.put(createKey(protocol,name), service);
		
	}
	public static String createKey(IDataSourceService.PROTOCOL protocol,String name){
		return protocol.name()+"://"+name+"/";
	}
    public static IDataSourceService get(String key) throws Exception{
    	IDataSourceService service;
    	if((service=services.get(key))==null){
    		throw new Exception("Invalid key:"+key+". Must be protocol:source");
    	}
        return service;
    }

}
