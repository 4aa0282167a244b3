// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.device.model;

/**
 * A control a node reports, such as ST (status) or CLISPH (heat set point).
 */
public class UDControl
{
	public String name;
	public String label;

	public UDControl(String name, String label)
	{
		this.name = name;
		this.label = label;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
