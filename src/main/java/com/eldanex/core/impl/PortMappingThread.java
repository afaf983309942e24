package com.eldanex.core.impl;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.UPNP;

import java.util.logging.Level;

/**
 * tries to map the http port through upnp and switches to external http when the mapped port is reachable
 */
final class PortMappingThread extends Thread
{
	/**
	 * Connection state is read from and written back to this owner.
	 */
	private NetworkServiceImpl owner;
	
	PortMappingThread(NetworkServiceImpl owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Failures in reachability, saving, restart or login end the thread with a warning log;
		// nothing propagates to the caller.
		try
		{
	        //start with the current port
	        int tryNextPort = this.owner.getSelfHttpPort();
			
	        boolean s = false;
	        // Up to 10 ports are tried, each 100 above the previous one. Starting at 8080, the
	        // candidates are 8080, 8180 and so on up to 8980.
	        int maxtries = 10;
	        UPNP u = new UPNP();
	        //attempt to do mapping, moving to the next port on failure
	        for(int i = 0; i < maxtries; i++)
	        {
	        	try
        		{
	        		// An exception here leaves s as false, so it counts as a failed attempt and
	        		// the next port is tried.
	        		s = u.openPort(tryNextPort, "TCP");
        		}
        		catch (Exception ex)
        		{
        		}
        		
        		if(!s)
        		{
        			tryNextPort = tryNextPort + 100;
        			continue;
        		}
        		else if(s) break;
	        }
	        
	        // No mapping succeeded; the peer type set during detection stays as it was.
	        if(!s) return;
	        
        	// The new port is saved and the server restarted only if the mapped port is reachable
        	// from outside.
        	if(this.owner.isPortReachable(tryNextPort))
        	{
        		//saving port
        		NetworkServiceImpl.saveHttpPort(tryNextPort);
        		
        		//set forwarded
        		this.owner.setSelfPeerType(INetwork.PEER_HTTP_EXT);
        		
        		//start http
        		this.owner.stopHTTP();
        		// Restarting calls detectHTTP again; because the port is now reachable, detection
        		// stops before starting another mapping thread.
        		this.owner.startHTTP();
        		
        		//login
        		this.owner.service.getUserService().login();
        	}
		}
		catch (Exception ex)
		{
			LogService.log("upnp port mapping or http restart failed, err:" + ex.getMessage()
					+ "\ntrace:" + LogService.getStackTrace(ex, 25), Level.WARNING);
		}
	}
}
