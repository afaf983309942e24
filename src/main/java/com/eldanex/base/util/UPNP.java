/*
 * Opens, closes and checks port mappings on a UPnP internet gateway through the weupnp library.
 * Construction runs discovery and throws when no gateway answers.
 */
package com.eldanex.base.util;

import java.net.InetAddress;

import org.bitlet.weupnp.*;

public class UPNP {

	private GatewayDiscover gatewayDiscover;
	private GatewayDevice gateway;

	public UPNP() throws Exception {
		gatewayDiscover = new GatewayDiscover();
		if (gatewayDiscover.discover().isEmpty()) {
			throw new Exception("UPNP.no gateways found");
		} else {
			gateway = gatewayDiscover.getValidGateway();
		}
	}

	public boolean openPort(int port, String protocol) {
		String desc = "Eldanex-".concat(String.valueOf(port));
		boolean isOpen = false;
		try {
			// The gateway is looked up again before each mapping. The same port is used externally
			// and internally, pointed at this host's address as seen by the gateway.
			gateway = gatewayDiscover.getValidGateway();
			InetAddress local = gateway.getLocalAddress();
			isOpen = gateway.addPortMapping(port, port, local.getHostAddress(), protocol, desc);
		} catch (Exception ex) {

		}
		// Any failure leaves the result false.
		return isOpen;
	}

	public void closePort(int port, String protocol) {
		try {
			gateway.deletePortMapping(port, protocol);
		} catch (Exception ex) {
		}
	}

	public boolean isOpen(int port, String protocol) {
		try {
			PortMappingEntry p = new PortMappingEntry();
			// Reports whether the gateway holds a mapping for this port and protocol; errors count
			// as not open.
			return gateway.getSpecificPortMappingEntry(port, protocol, p);
		} catch (Exception ex) {
			return false;
		}
	}
}
