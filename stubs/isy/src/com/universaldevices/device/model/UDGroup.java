// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.device.model;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * A scene. groupNodeFlags maps each member node's address to its flag in the scene (16 for a
 * controller, 32 for a responder); deviceNodes maps each member device's primary node address to
 * the addresses of its nodes in the scene. The root group stands for the whole network and has
 * no members.
 */
public class UDGroup extends UDNode
{
	public Hashtable<Object, Set<String>> deviceNodes = new Hashtable<Object, Set<String>>();
	public Hashtable<String, String> groupNodeFlags = new Hashtable<String, String>();

	private final Vector<UDControl> controls = new Vector<UDControl>();
	private final boolean rootNode;

	public UDGroup(String address, String name, boolean rootNode)
	{
		super(address, name);
		this.rootNode = rootNode;
		setPrimaryNode(null);
		setResponder(false);
		setQueryable(false);
	}

	public boolean isRootNode()
	{
		return rootNode;
	}

	public void addMember(UDNode node, String flag)
	{
		groupNodeFlags.put(node.address, flag);
		Object device = (node.getPrimaryNode() != null) ? node.getPrimaryNode() : node.address;
		Set<String> nodesOfDevice = deviceNodes.get(device);
		if (nodesOfDevice == null)
		{
			nodesOfDevice = new HashSet<String>();
			deviceNodes.put(device, nodesOfDevice);
		}
		nodesOfDevice.add(node.address);
	}

	public void addControl(UDControl control)
	{
		if (!controls.contains(control))
		{
			controls.add(control);
		}
	}

	/**
	 * A fresh enumeration of the controls the scene accepts on every call.
	 */
	public Enumeration<UDControl> getControls()
	{
		return controls.elements();
	}

	/**
	 * The stand-in does not model the scene's own flag.
	 */
	public String getNodeFlag()
	{
		return null;
	}

	/**
	 * The stand-in does not model Insteon group numbers.
	 */
	public String getPhysicalGroupAddress()
	{
		return null;
	}
}
