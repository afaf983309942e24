/*
 * A plain holder of network and host details with public fields. toString joins them with short
 * labels and leaves out activeInetAddress.
 */
package com.eldanex.base.util;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class NetworkInfo {
	public String externalIP;
	public String internalIP;
	public String deviceID;
	public String hostName;
	/**
	 * Filled in when the object is created, from the JVM's os.name property in lower case.
	 */
	public String clientOS = System.getProperty("os.name").toLowerCase();
	public NetworkInterface activeNetworkInterface;
	public InetAddress activeInetAddress;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("EIP:");
		sb.append(this.externalIP);
		sb.append(", IIP:");
		sb.append(this.internalIP);
		sb.append(", DID:");
		sb.append(this.deviceID);
		sb.append(", os:");
		sb.append(this.clientOS);
		sb.append(", host:");
		sb.append(this.hostName);
		sb.append(", intf:");
		sb.append(this.activeNetworkInterface);

		return sb.toString();
	}
}
