// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.device.model;

import com.universaldevices.common.properties.UDProperty;

import java.util.Hashtable;

/**
 * The device properties of a node. The stand-in controller models none, so UDNode never hands
 * one out; the type exists for UDNode.getNodeDeviceProperties().
 */
public class UDNodeDeviceProperties
{
	private final Hashtable<String, UDProperty<?>> properties = new Hashtable<String, UDProperty<?>>();

	public Hashtable<String, UDProperty<?>> getProperties()
	{
		return properties;
	}
}
