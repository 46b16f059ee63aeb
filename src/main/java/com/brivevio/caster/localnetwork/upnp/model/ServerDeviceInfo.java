/*
 * Item subclass for a discovered UPnP server, adding its UDN and icon location.
 */
package com.brivevio.caster.localnetwork.upnp.model;

import com.brivevio.caster.localnetwork.host.Item;

public class ServerDeviceInfo extends Item {
	public String deviceType;
	public String location;
	
	public ServerDeviceInfo() {
        super();
		type = 1;
	}
}
