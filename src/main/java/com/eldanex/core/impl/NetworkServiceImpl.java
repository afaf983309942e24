package com.eldanex.core.impl;

import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.NetworkInfo;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.EndPoint;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Network state for this peer: self addresses, device ID, HTTP port, buffer sizes and the detected
 * peer type used across the network.
 */
public final class NetworkServiceImpl implements INetworkService
{
	IService service;
	
	private NetworkInfo networkInfo;
	private byte peerType = INetwork.PEER_BASIC;
	
	/**
	 * constructor
	 * @param service
	 */
	public NetworkServiceImpl(IService service)
	{
		this.service = service;
		// Runs in the constructor, so the preferences service may not exist yet; the IP prefs
		// write below is then skipped with a warning.
		this.extractNetworkInfo();
	}
	
	/**
	 * extracts network info
	 */
	@Override
	public final void extractNetworkInfo()
	{
		this.networkInfo = NetworkService.getSelfNetworkInfo();
		
		try
		{
			//put in prefs
			this.service.getPreferencesService().setPref(INetwork.INTERNALIP, this.networkInfo.internalIP);
			this.service.getPreferencesService().setPref(INetwork.EXTERNALIP, this.networkInfo.externalIP);
		}
		catch (Exception ex)
		{
			LogService.log("network service. failed to set IP prefs because pref service is not yet inited" + ex.getMessage(), Level.WARNING);
		}
	}
	
	private AtomicBoolean httpStarting = new AtomicBoolean(false);

	@Override
	public final void startHTTP()
	{
		//start server
		if(EldanexProperties.getBooleanProperty(IPreferences.STARTSERVER, true))
		{
			// Guard against a second concurrent start; the flag is reset in the finally block, so
			// a failed start can be retried.
			if(this.httpStarting.get()) return;
			this.httpStarting.set(true);
			
			try
			{
				// A reply within 3000 ms on this device's own internal address and port counts as
				// an instance already running, and the start is turned into a failure.
				if(NetworkService.isHttpOpen(this.getSelfInternalIP(), this.getSelfHttpPort(), 3000, this.getSelfDeviceID()))
				{
					//exit assuming the server is already running
					LogService.log("xferly already running on port " + this.getSelfHttpPort()
							+ ", localip:" + this.getSelfInternalIP()
							+ ", externalip:" + this.getSelfExternalIP(), Level.WARNING);
					throw new Exception("Xferly already running on port " + this.getSelfHttpPort());
				}
				
				//start the http server
				EldanexHttpServer.startServer(this.service, this.getSelfHttpPort());
				
				LogService.log("http server started on port " + this.getSelfHttpPort()
						+ ", localip:" + this.getSelfInternalIP()
						+ ", externalip:" + this.getSelfExternalIP(), Level.WARNING);
				
				//detect peer type
				this.detectHTTP();
			}
			catch (Throwable ex)
			{
				LogService.log(ex.getMessage()
						+ ", failed to start http on port " + this.getSelfHttpPort()
						+ ", localip:" + this.getSelfInternalIP()
						+ ", expernalip:" + this.getSelfExternalIP()
						+ "\ntrace:" + LogService.getStackTrace(ex, 25), Level.SEVERE);
				
				// Any failure, including the already-running case, reaches the caller as a
				// RuntimeException after logging.
				throw new RuntimeException("Failed to start server because " + ex.getMessage());
			}
			finally
			{
				this.httpStarting.set(false);
			}
		}
		else
		{
			LogService.log("internal http server has been disabled in xferly.properties", Level.SEVERE);
		}
	}
	
	/**
	 * stops the http server
	 */
	@Override
	public final void stopHTTP()
	{
		// Both shutdown steps swallow their errors so the connections close even if the server
		// stop fails.
		try
		{
			EldanexHttpServer.stopServer();
		}
		catch (Exception ex)
		{
		}
		
		//close the network connections
		try
		{
			NetworkService.close();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * detects the http access type
	 * sets the peer type to be used over the overall network
	 */
	@Override
	public final void detectHTTP()
	{
		//check port fwding
		if(this.isPortReachable(this.getSelfHttpPort()))
		{
			// An externally reachable port ends detection here, so no port mapping is attempted.
			this.setSelfPeerType(INetwork.PEER_HTTP_EXT);
			return;
		}
		else
		{
        	//check local reachable
			if(NetworkService.isHttpOpen(this.getSelfInternalIP(), this.getSelfHttpPort(), 3000, this.getSelfDeviceID()))
        	{
        		this.setSelfPeerType(INetwork.PEER_HTTP_LOCAL);
        	}
			else this.setSelfPeerType(INetwork.PEER_BASIC);
		}
		
		//attempt to port forward if enabled in props
		if(EldanexProperties.getBooleanProperty(IPreferences.STARTSERVER, true)
				&& Boolean.parseBoolean(EldanexProperties.getProperty(IPreferences.AUTOCONFIGFW, IStrings.STR_TRUE)))
		{
			// Port mapping runs on its own thread; after a successful mapping it restarts HTTP,
			// which runs detection again.
			new PortMappingThread(this).start();
		}
	}
	
	/**
	 * checks whether the port is reachable from outside, directly or via the private cloud domain
	 * @param port
	 * @return true if reachable
	 */
	final boolean isPortReachable(int port)
	{
		//check b4
		boolean b4 = this.isPortOpenRemotely(this.getSelfExternalIP(), port);
		
		//check pvt domain
		boolean pvtb4 = false;
		
		try
		{
			pvtb4 = this.isPortOpenRemotely(this.service.getPrivateCloudService().getDomain(), this.service.getPrivateCloudService().getDomainPort());
		}
		catch (Exception ex)
		{
		}
		
		// Reachable if either the external IP or the private cloud domain answers; a failed domain
		// lookup counts as unreachable.
		if(pvtb4 || b4) return true;
		else return false;
	}
	
	/**
	 * executes the epr service and does actual detection and returns
	 * @return true if the port is open, false otherwise or on error
	 */
	private boolean isPortOpenRemotely(String ip, int port)
	{
		boolean success = false;
		
		try
		{
			Map<String, String> requestProps = new HashMap<>();
			Map<String, String> parms;
			
			//set request params
			parms = new HashMap<>();
			parms.put("ip", ip);
			parms.put("port", Integer.toString(port));
			parms.put(IUser.DEVICEID, this.getSelfDeviceID());
			
			// The check returns true only when the response body parses as "true"; any other body,
			// timeout or error gives false.
			// PORTCHECKURL points the check at another host (tests: this machine).
			String output = NetworkService.get(EldanexProperties.getProperty("PORTCHECKURL", "https://www.xferly.example/b4/epr"), requestProps, parms, 3000, INetwork.TRANSPORT.HUC);
			
			if(Boolean.parseBoolean(output)) success = true;
		}
		catch(Exception ex)
		{
			//return false
		}
		
		return success;
	}
	
	/**
	 * saves the port in the properties file
	 * @param port
	 */
	public static void saveHttpPort(int port)
	{
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.save();
	}
	
	/**
	 * @return the device id
	 */
	@Override
	public final String getSelfDeviceID()
	{
		// A device ID stored in the properties overrides the one found in the network info.
		return EldanexProperties.getProperty(IUser.DEVICEID, this.networkInfo.deviceID);
	}
	
	/**
	 * sets self http port
	 * @param port
	 */
	@Override
	public final void setSelfHttpPort(int port)
	{
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.save();
	}
	
	/**
	 * self peer type
	 * @return peer type
	 */
	@Override
	public final byte getSelfPeerType()
	{
		return this.peerType;
	}
	
	/**
	 * self q
	 * @return q
	 */
	@Override
	public final String getSelfQ()
	{
		return MessageService.getContactQ(this.service.getUserService().getSelfID(), this.getSelfDeviceID());
	}
	
	/**
	 * sets peer type
	 * @param peerType
	 */
	@Override
	public final void setSelfPeerType(byte peerType)
	{
		this.peerType = peerType;
	}
	
	/**
	 * gets the http port from the properties
	 * @return port
	 */
	@Override
	public final int getSelfHttpPort()
	{
		// Falls back to port 1212 when no port is stored.
		return EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212);
	}
	
	/**
	 * gets local ip
	 * @return ip
	 */
	@Override
	public final String getSelfInternalIP()
	{
		// Re-extracts lazily in case network info was never set.
		if(this.networkInfo == null) this.extractNetworkInfo();
		return this.networkInfo.internalIP;
	}
	
	/**
	 * gets external ip
	 * @return ip
	 */
	@Override
	public final String getSelfExternalIP()
	{
		if(this.networkInfo == null) this.extractNetworkInfo();
		return this.networkInfo.externalIP;
	}
	
	/**
	 * @return client os
	 */
	@Override
	public final String getClientOS()
	{
		// Unlike the IP getters, this does not re-extract when network info is null.
		return this.networkInfo.clientOS;
	}

	@Override
	public final int getBuffer()
	{
		// Default buffer is 262144 bytes (256 KiB).
		return EldanexProperties.getIntegerProperty(IPreferences.BUFFER, IPreferences.BUFFER_DEFAULT);
	}
	
	@Override
	public final void setBuffer(int buffer)
	{
		
		try
		{
			EldanexProperties.setProperty(IPreferences.BUFFER, Integer.toString(buffer));
			EldanexProperties.save();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * @return server buffer size
	 */
	@Override
	public final int getBufferServer()
	{
		return EldanexProperties.getIntegerProperty(IPreferences.BUFFER_SERVER, IPreferences.BUFFER_SERVER_DEFAULT);
	}
	
	/**
	 * @param buffer
	 */
	@Override
	public final void setBufferServer(int buffer)
	{
		EldanexProperties.setProperty(IPreferences.BUFFER_SERVER, Integer.toString(buffer));
		EldanexProperties.save();
	}
	
	/**
	 * @param buffCount
	 */
	@Override
	public final void setBufferCount(int buffCount)
	{
		EldanexProperties.setProperty(IPreferences.BUFFER_COUNT, Integer.toString(buffCount));
		EldanexProperties.save();
	}
	
	/**
	 * @return buffer count
	 */
	@Override
	public final int getBufferCount()
	{
		// -1 is returned when no buffer count is stored.
		return EldanexProperties.getIntegerProperty(IPreferences.BUFFER_COUNT, IPreferences.BUFFER_COUNT_DEFAULT);
	}
	
	/**
	 * @param domain
	 * @param port
	 * @throws Exception 
	 */
	@Override
	public final Xfer testReceiveBandwidth(String domain, String port) throws Exception
	{
		XferClient xc = new XferClient();
		xc.requestTransfer(this.service, domain, port);
		return xc.xfer;
	}
	
	@Override
	public final EndPoint getEndPoint(IService instance, String ip, String deviceId)
	{
		return new EndPoint(instance, ip, deviceId);
	}
}
