/*
 * Builds a NetworkInfo in one static pass. It finds the local address by routing a UDP socket
 * toward a probe IP, and gathers every interface's hardware address into a sorted set. It marks
 * the interface that holds the local address as active, and asks a configurable URL for the
 * external IP, falling back to the internal one. A device ID is then derived from the MACs, or
 * from host and JVM details, and persisted so later runs can reuse it.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.NetworkInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.prefs.Preferences;

public final class NetworkInfoCollector
{
	/**
	 * Settings for the two outside addresses used here, so runs and tests can point them at this
	 * machine: the URL that answers with this machine's external IP, and the address a UDP socket
	 * "connects" to (no packet is sent) to find the outgoing interface.
	 */
	public static final String EXTERNALIPURL = "EXTERNALIPURL";
	public static final String EXTERNALIPURL_DEFAULT = "https://www.appcore.example/b4/geip";
	public static final String ROUTEPROBEIP = "ROUTEPROBEIP";
	public static final String ROUTEPROBEIP_DEFAULT = "8.8.8.8";

	public static NetworkInfo collectNetworkInfo()
	{
		NetworkInfo netinfo = new NetworkInfo();

		try{
			// If no address is found, the NPE from getHostAddress is logged here and internalIP
			// and hostName stay null.
			netinfo.activeInetAddress = detectLocalAddress();
			netinfo.internalIP = netinfo.activeInetAddress.getHostAddress();
			netinfo.hostName = netinfo.activeInetAddress.getHostName();
		}catch(Exception e){
			LogService.log("!EXPN.extractNetworkInfo. failed to extract local network info "
					+ "because "+e.getMessage(), Level.SEVERE);
		}

		// A TreeSet keeps the MACs sorted, so the concatenated identity string is the same on
		// every run, whatever order the interfaces are listed in.
		Set<String> macs = new TreeSet<>();
		try
		{
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			// The result is discarded. If the local host name cannot be resolved, the outer catch
			// ends the whole scan with no MACs collected.
			InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for(; nets.hasMoreElements();)
			{
				try{
					NetworkInterface iface = nets.nextElement();
					byte ha[] = iface.getHardwareAddress();
					StringBuilder xbld = new StringBuilder();
					// Addresses of one byte or less are skipped. Each byte prints as two unsigned
					// hex digits joined by hyphens, for example 00-1A-2B-3C-4D-5E.
					if (ha != null && ha.length > 1)
						for(int i=0; i<ha.length; ++i)
							xbld.append(String.format("%02X%s", ha[i], (i < ha.length-1) ? "-" : "" ));
					if(xbld.length() > 0 && !macs.contains(xbld.toString()))
						macs.add(xbld.toString());

					if(iface.isUp() && !iface.isLoopback() && !iface.isVirtual()) {
						for(InterfaceAddress address : iface.getInterfaceAddresses()) {
							InetAddress t = address.getAddress();
							// When activeInetAddress is null this throws inside the per-interface
							// catch, after the MAC has already been recorded.
							if(netinfo.activeInetAddress.getHostAddress().equals(t.getHostAddress())) {
								netinfo.activeNetworkInterface = iface;
								break;
							}
						}
					}
				}catch(Exception e){}
			}
		}catch(Exception e){}

		//! mac-address or any other network address that serves as device identity
		StringBuilder xbld = new StringBuilder();
		// With no MACs, host name, working directory, data directory, user name and OS and JVM
		// properties are concatenated instead. Any null system property here appends the text
		// "null".
		if(macs.isEmpty()){	//extra info to build a device id
			try {	xbld.append(InetAddress.getLocalHost().getHostName());
			}catch (Exception e) { }
			try {
				if(System.getProperty("user.dir") != null)
					xbld.append(System.getProperty("user.dir"));
			} catch (Exception e) { }
			try {
				if(DownloadService.getDataDir() != null)
					xbld.append(DownloadService.getDataDir());
			} catch (Exception e) { }
			try {
				if(System.getProperty("user.name") != null)
					xbld.append(System.getProperty("user.name"));
			} catch (Exception e) { }
			xbld.append(System.getProperty("os.arch")).append(System.getProperty("os.name"))
			.append(System.getProperty("os.version")).append(System.getProperty("java.vm.name"))
			.append(System.getProperty("java.vm.version")).append(System.getProperty("java.vm.vendor"))
			.append(System.getProperty("java.home"));
		}else{
			for(String a : macs)
				xbld.append(a);
		}

		try{
			netinfo.externalIP = NetworkService.get(EldanexProperties.getProperty(EXTERNALIPURL, EXTERNALIPURL_DEFAULT), new HashMap(),
					new HashMap(), 65000);
			// A loopback answer, or a response that is not valid IPv4, is replaced by the internal
			// IP, which may itself be null.
			if(netinfo.externalIP.equalsIgnoreCase("127.0.0.1"))
				netinfo.externalIP = netinfo.internalIP;
			if(!NetworkService.isValidIPv4(netinfo.externalIP))
				netinfo.externalIP = (netinfo.internalIP == null) ? null : netinfo.internalIP;
		}catch(Exception e){
			netinfo.externalIP = null;
		}

		if(netinfo.internalIP == null){
			LogService.log(IErrors.CODE.INTERNAL_IP_NOT_FOUND+". Appcore was not able to detect internal IP. Data transfer may not work.", 
					Level.WARNING);
			// When only the external IP is known, it also serves as the internal one.
			if(netinfo.externalIP != null)
				netinfo.internalIP = netinfo.externalIP;
		}

		if(xbld.length() <= 0){
			if(netinfo.externalIP != null)
				xbld.append(netinfo.externalIP);
			if(netinfo.internalIP != null)
				xbld.append(netinfo.internalIP);
		}

		//! if xbld is empty, nothing else matters here, we have to stop
		netinfo.deviceID = deriveDeviceId(xbld);
		return netinfo;
	}

	/*
	 * deviceID is never null. It is stored in the system's preferences and in the java properties
	 */
	private static String deriveDeviceId(StringBuilder xbld)
	{
		// An empty identity string is logged and the process exits with status 0.
		if(xbld.length() == 0){
			LogService.log("unsupported environment. deviceid could not be generated:"+xbld, Level.WARNING);
			System.exit(0);
		}

		String deviceID = null;
		try{
			// Lookup order is the user Preferences node, then EldanexProperties, then a new ID.
			// Preference errors are swallowed so the next source is tried.
			if((deviceID = Preferences.userRoot().node("Eldanex").get(com.eldanex.base.service.IUser.DEVICEID, null)) == null || deviceID.isEmpty())
				throw new Exception();
		}catch(Exception e){}

		if(deviceID == null || deviceID.isEmpty())
			deviceID = EldanexProperties.getProperty(com.eldanex.base.service.IUser.DEVICEID);
		if(deviceID == null || deviceID.isEmpty()){
			// nameUUIDFromBytes is deterministic, so the same identity string, encoded in the
			// platform charset, gives the same ID on every machine run.
			deviceID = UUID.nameUUIDFromBytes(xbld.toString().getBytes()).toString();
			EldanexProperties.setProperty(com.eldanex.base.service.IUser.DEVICEID, deviceID);
		}

		try{
			// The ID is written back on every call, so a value found only in EldanexProperties is
			// copied into Preferences as well.
			Preferences.userRoot().node("Eldanex").put(com.eldanex.base.service.IUser.DEVICEID, deviceID);
		}catch(Exception e){}

		return deviceID;
	}

	private static InetAddress detectLocalAddress()
	{
		InetAddress addr = null;
		try(final DatagramSocket dsoc = new DatagramSocket();){
			// Connecting a UDP socket sends no packet. It only makes the OS choose the outgoing
			// interface, whose address getLocalAddress then reports.
			dsoc.connect(InetAddress.getByName(EldanexProperties.getProperty(ROUTEPROBEIP, ROUTEPROBEIP_DEFAULT)), 10002);
			addr = dsoc.getLocalAddress();
		}catch (Exception e){
			LogService.log("Failed to get local datagram socket because "
					+e.getMessage(), Level.SEVERE);
		}
		// Falls back to getLocalHost. If that also fails, this returns null.
		if(addr == null){
			try {
				addr = InetAddress.getLocalHost();
			}catch(Exception e){
				LogService.log("Failed to get localhost because "
						+e.getMessage(), Level.SEVERE);
			}
		}
		return addr;
	}
}
