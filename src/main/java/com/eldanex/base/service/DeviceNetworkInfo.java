/*
 * Probes a peer's internal address, external address and domain over HTTP at construction and
 * records which ones answered, then classifies the peer. Each probe is independent, so a missing
 * or malformed map entry leaves only its own flag false.
 */
package com.eldanex.base.service;

import java.util.Map;

public class DeviceNetworkInfo {
	public boolean isReachableIIP=false,isReachableEIP=false,isReachableDomain=false;
	public byte deviceType=INetwork.PEER_BASIC;
	public DeviceNetworkInfo(Map<String,? extends Object> peermap,int timeout){
		long checktime=System.currentTimeMillis();
        try{
        	this.isReachableIIP = NetworkService.isHttpOpen(peermap.get(INetwork.INTERNALIP).toString(),
                    Integer.parseInt(peermap.get(INetwork.HTTPPORT).toString()),timeout, peermap.get(IUser.DEVICEID).toString());
        }catch(Exception e){
        }
        // The local type is set first; a successful external or domain probe below overrides it,
        // so a peer reachable both ways ends up as the external type.
        if(isReachableIIP){
        	deviceType=INetwork.PEER_HTTP_LOCAL;
        }
        try{
			this.isReachableEIP = NetworkService.isHttpOpen(peermap.get(INetwork.EXTERNALIP).toString(),
                    Integer.parseInt(peermap.get(INetwork.HTTPPORT).toString()),timeout, peermap.get(IUser.DEVICEID).toString());
        }catch(Exception e){
        }
        try{
        	String domain= peermap.get(INetwork.DOMAIN).toString();
        	// An empty domain skips the probe, and isReachableDomain stays false.
        	if(domain!=null&&!domain.isEmpty()){
        	this.isReachableDomain=NetworkService.isHttpOpen(peermap.get(INetwork.DOMAIN).toString(),
                    Integer.parseInt(peermap.get(INetwork.DOMAINPORT).toString()),timeout, peermap.get(IUser.DEVICEID).toString());
        	}
        }catch(Exception e){
        }
        if(isReachableDomain||isReachableEIP){
        	deviceType=INetwork.PEER_HTTP_EXT;
        }
	}
}
