// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.device.model;

/**
 * A folder in the controller's node tree. address is the numeric folder id as a string; parent is
 * the parent folder's id, or null for a top-level folder.
 */
public class UDFolder
{
	public String address;
	public String name;
	public String parent;

	public UDFolder(String address, String name, String parent)
	{
		this.address = address;
		this.name = name;
		this.parent = parent;
	}
}
