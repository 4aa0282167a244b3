// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.device.model;

/**
 * The device properties of a node. The stand-in controller models none, so UDNode never hands
 * one out; the type exists for UDNode.getNodeDeviceProperties().
 */
public class UDNodeDeviceProperties
{
	public Object getProperties()
	{
		return null;
	}
}
