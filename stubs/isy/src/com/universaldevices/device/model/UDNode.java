// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.device.model;

/**
 * A node (one addressable part of a device) as the controller describes it.
 *
 * type holds the Insteon category, model and version as chars whose numeric codes are the values,
 * e.g. (char)1,(char)32,(char)65 for "1.32.65"; typeReadable holds the dotted text. parent is the
 * id of the containing folder (parentType 3) or null. The stand-in models Insteon nodes only, so
 * every node is in the default family.
 */
public class UDNode
{
	/** Parent type of a node or scene that sits in a folder. */
	public static final int PARENT_TYPE_FOLDER = 3;

	/** The Insteon family id; the default family. */
	public static final String INSTEON_FAMILY_ID = "1";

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
	private boolean responder;
	private boolean queryable;

	public UDNode(String address, String name)
	{
		this.address = address;
		this.name = name;
		this.primaryNode = address;
		this.responder = true;
		this.queryable = true;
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
		return INSTEON_FAMILY_ID;
	}

	public boolean isDefaultFamilyId()
	{
		return INSTEON_FAMILY_ID.equals(getFamilyId());
	}

	/**
	 * The stand-in keeps no product catalogue, so there is no formatted device id.
	 */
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

	protected void setResponder(boolean responder)
	{
		this.responder = responder;
	}

	public boolean isQueryable()
	{
		return queryable;
	}

	protected void setQueryable(boolean queryable)
	{
		this.queryable = queryable;
	}

	/**
	 * Always null: the stand-in models no device properties.
	 */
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

	/**
	 * Only non-Insteon families have responder types, so the stand-in has none.
	 */
	public String getResponderType()
	{
		return null;
	}
}
