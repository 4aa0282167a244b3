// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.upnp;

import com.udi.isy.jsdk.insteon.StandInController;

/**
 * The client's handle on the controller. Every call is answered by the in-process stand-in
 * controller that the client loaded in start().
 */
public class UDProxyDevice
{
	/** Above 0 when the controller requires authentication. */
	public int securityLevel;
	/** Set once authenticate() succeeded. */
	public boolean isAuthenticated;
	/** Set once the controller was loaded. */
	public boolean isOnline;

	private final StandInController controller;

	public UDProxyDevice(StandInController controller)
	{
		this.controller = controller;
	}

	public boolean isSecurityEnabled()
	{
		return securityLevel > 0;
	}

	public String getFriendlyName()
	{
		return "ISY (stand-in)";
	}

	/**
	 * With true, the client's callbacks start receiving events, beginning with every node's current
	 * control values; with false they stop.
	 */
	public void subscribeToEvents(boolean subscribe)
	{
		controller.subscribe(subscribe);
	}

	public RESTResponse submitRESTRequest(String path)
	{
		return new RESTResponse(controller.rest(path));
	}

	/**
	 * Reports the node's current control values through onModelChanged. The flag is accepted and
	 * not used.
	 */
	public boolean queryAll(String address, boolean flag)
	{
		return controller.query(address);
	}

	/**
	 * Replaces the variable definitions in CONF/INTEGER.VAR (type 1) or CONF/STATE.VAR (type 2).
	 * The char and listener are accepted and not used.
	 */
	public boolean uploadFile(String path, byte[] data, char c, Object listener)
	{
		return controller.upload(path, data);
	}

	public boolean setVariable(int id, int type, int value, boolean isInit)
	{
		return controller.setVariable(id, type, value, isInit);
	}
}
