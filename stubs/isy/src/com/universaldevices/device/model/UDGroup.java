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
 * no members. The stand-in models no scene flag or Insteon group number.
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
		responder = false;
		queryable = false;
	}

	public boolean isRootNode()
	{
		return rootNode;
	}

	public void addMember(UDNode node, String flag)
	{
		groupNodeFlags.put(node.address, flag);
		deviceNodes.computeIfAbsent(node.getPrimaryNode(), k -> new HashSet<String>()).add(node.address);
	}

	public void addControl(UDControl control)
	{
		controls.add(control);
	}

	/**
	 * A fresh enumeration of the controls the scene accepts on every call.
	 */
	public Enumeration<UDControl> getControls()
	{
		return controls.elements();
	}

	public String getNodeFlag()
	{
		return null;
	}

	public String getPhysicalGroupAddress()
	{
		return null;
	}
}
