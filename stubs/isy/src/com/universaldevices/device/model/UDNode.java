// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.device.model;

/**
 * A node (one addressable part of a device) as the controller describes it.
 *
 * type holds the Insteon category, model and version as chars whose numeric codes are the values,
 * e.g. (char)1,(char)32,(char)65 for "1.32.65"; typeReadable holds the dotted text. parent is the
 * id of the containing folder (parentType 3) or null. The stand-in models Insteon nodes only, so
 * every node is in the default family ("1") and has no device properties or endpoints.
 */
public class UDNode
{
	/** Parent type of a node or scene that sits in a folder. */
	public static final int PARENT_TYPE_FOLDER = 3;

	public String address;
	public String name;
	public String type;
	public String typeReadable;
	public String parent;
	public String parentName;
	public int parentType;
	public String uuid;
	public int wattage;
	public int dcPeriod;
	public int deviceClass;
	public boolean isEnabled = true;

	private String primaryNode;
	private boolean controller;
	protected boolean responder = true;
	protected boolean queryable = true;

	public UDNode(String address, String name)
	{
		this.address = address;
		this.name = name;
		this.primaryNode = address;
	}

	/**
	 * The stand-in has no structured device type, so callers fall back to typeReadable.
	 */
	public Object getDeviceType()
	{
		return null;
	}

	public String getFamilyId()
	{
		return "1";
	}

	public boolean isDefaultFamilyId()
	{
		return true;
	}

	public String getFormattedDeviceId()
	{
		return null;
	}

	public boolean getHasPendingDeviceWrites()
	{
		return false;
	}

	public boolean isWritingToDevice()
	{
		return false;
	}

	public boolean isInError()
	{
		return false;
	}

	public boolean isController()
	{
		return controller;
	}

	public void setController(boolean controller)
	{
		this.controller = controller;
	}

	public boolean isResponder()
	{
		return responder;
	}

	public boolean isQueryable()
	{
		return queryable;
	}

	public UDNodeDeviceProperties getNodeDeviceProperties()
	{
		return null;
	}

	/**
	 * The address of the device's primary node; a node's own address unless set otherwise, and
	 * null for a scene.
	 */
	public String getPrimaryNode()
	{
		return primaryNode;
	}

	public void setPrimaryNode(String primaryNode)
	{
		this.primaryNode = primaryNode;
	}

	public boolean isDevicePrimaryNode()
	{
		return (address != null) && address.equals(primaryNode);
	}

	public long getTxEndpointMask()
	{
		return 0;
	}

	public long getRxEndpointMask()
	{
		return 0;
	}

	public String getResponderType()
	{
		return null;
	}
}
