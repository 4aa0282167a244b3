// Stand-in for the ISY controller, written for IntelliHome. It is not part of the ISY Java SDK:
// it plays the controller in-process so the SDK stand-in has something real to talk to.
package com.udi.isy.jsdk.insteon;

import com.nanoxml.XMLElement;
import com.universaldevices.device.model.UDControl;
import com.universaldevices.device.model.UDFolder;
import com.universaldevices.device.model.UDGroup;
import com.universaldevices.device.model.UDNode;
import com.universaldevices.resources.errormessages.Errors;
import com.universaldevices.upnp.UDProxyDevice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An in-process ISY controller whose folders, nodes, scenes and variables are read from an XML
 * file (system property isy.standin.file, default stubs/isy/controller.xml; see that file for the
 * format), and whose state is then held in memory.
 *
 * Events go to the client synchronously, on the calling thread and after the controller's lock is
 * released, and only while the device is subscribed to events. Unknown addresses and REST paths
 * and failed authentication are reported through Errors.
 */
public class StandInController
{
	static final int ON = 255;
	static final int OFF = 0;

	/** Labels for the controls the file names. */
	private static final Map<String, String> CONTROL_LABELS = Map.of(
			"ST", "Status",
			"CLISPH", "Heat Setpoint",
			"CLISPC", "Cool Setpoint",
			"CLIMD", "Mode",
			"CLIHCS", "Heat/Cool State",
			"CLIHUM", "Humidity");

	private static final class Variable
	{
		String name;
		int value;
		int init;
		String lastChanged = timestamp();
	}

	private final ISYInsteonClient client;
	private final UDProxyDevice device = new UDProxyDevice(this);

	private String username;
	private String password;

	private final HashMap<String, UDFolder> folders = new HashMap<String, UDFolder>();
	private final Hashtable<String, UDNode> nodes = new Hashtable<String, UDNode>();
	private final Hashtable<String, UDGroup> groups = new Hashtable<String, UDGroup>();
	/** node address -> control -> current value, in file order */
	private final LinkedHashMap<String, LinkedHashMap<UDControl, Integer>> values = new LinkedHashMap<String, LinkedHashMap<UDControl, Integer>>();
	/** scene address -> member nodes, in file order */
	private final HashMap<String, List<UDNode>> sceneMembers = new HashMap<String, List<UDNode>>();
	/** control name -> the one UDControl for that name */
	private final HashMap<String, UDControl> controls = new HashMap<String, UDControl>();
	/** variable type ("1" integer, "2" state) -> id -> variable */
	private final HashMap<String, TreeMap<Integer, Variable>> variables = new HashMap<String, TreeMap<Integer, Variable>>();

	private boolean subscribed = false;

	private StandInController(ISYInsteonClient client)
	{
		this.client = client;
		variables.put("1", new TreeMap<Integer, Variable>());
		variables.put("2", new TreeMap<Integer, Variable>());
	}

	/**
	 * Reads the controller file; null, after reporting why, when it cannot be read.
	 */
	static StandInController load(ISYInsteonClient client)
	{
		File file = new File(System.getProperty("isy.standin.file", "stubs/isy/controller.xml"));
		StandInController controller = new StandInController(client);
		try
		{
			controller.read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
		}
		catch (Exception ex)
		{
			Errors.report("Cannot load the stand-in ISY controller from " + file.getAbsolutePath() + ": " + ex);
			return null;
		}
		return controller;
	}

	/**
	 * Reads the entries in dependency order, so they may appear in the file in any order.
	 */
	private void read(Element root)
	{
		groups.put("0", new UDGroup("0", "My Lighting", true));
		for (Element e : elements(root, "security"))
		{
			username = e.getAttribute("username");
			password = e.getAttribute("password");
		}
		for (Element e : elements(root, "folder"))
		{
			folders.put(e.getAttribute("id"), new UDFolder(e.getAttribute("id"), e.getAttribute("name"), attribute(e, "parent", null)));
		}
		for (Element e : elements(root, "node"))
		{
			UDNode node = new UDNode(e.getAttribute("address"), e.getAttribute("name"));
			node.typeReadable = e.getAttribute("type");
			node.type = "";
			for (String part : node.typeReadable.split("\\."))
			{
				node.type += (char) Integer.parseInt(part);
			}
			node.setPrimaryNode(attribute(e, "primary", node.address));
			setParent(node, e);
			LinkedHashMap<UDControl, Integer> nodeValues = new LinkedHashMap<UDControl, Integer>();
			for (Element c : elements(e, "control"))
			{
				nodeValues.put(control(c.getAttribute("name")), Integer.valueOf(c.getAttribute("value")));
			}
			nodes.put(node.address, node);
			values.put(node.address, nodeValues);
		}
		for (Element e : elements(root, "scene"))
		{
			UDGroup scene = new UDGroup(e.getAttribute("address"), e.getAttribute("name"), false);
			setParent(scene, e);
			scene.addControl(control("ST"));
			List<UDNode> members = new ArrayList<UDNode>();
			for (Element m : elements(e, "member"))
			{
				UDNode node = nodes.get(m.getAttribute("node"));
				String flag = attribute(m, "flag", "32");
				scene.addMember(node, flag);
				if ("16".equals(flag))
				{
					node.setController(true);
				}
				members.add(node);
			}
			groups.put(scene.address, scene);
			sceneMembers.put(scene.address, members);
		}
		for (Element e : elements(root, "variable"))
		{
			Variable v = new Variable();
			v.name = e.getAttribute("name");
			v.value = Integer.parseInt(attribute(e, "value", "0"));
			v.init = Integer.parseInt(attribute(e, "init", "0"));
			variables.get(e.getAttribute("type")).put(Integer.valueOf(e.getAttribute("id")), v);
		}
		device.securityLevel = (username != null) ? 1 : 0;
		device.isOnline = true;
	}

	private void setParent(UDNode node, Element e)
	{
		UDFolder folder = folders.get(e.getAttribute("parent"));
		if (folder != null)
		{
			node.parent = folder.address;
			node.parentName = folder.name;
			node.parentType = UDNode.PARENT_TYPE_FOLDER;
		}
	}

	private UDControl control(String name)
	{
		return controls.computeIfAbsent(name, n -> new UDControl(n, CONTROL_LABELS.getOrDefault(n, n)));
	}

	/* **************************************************************
	 * The device, as seen by the client and UDProxyDevice
	 ****************************************************************/

	UDProxyDevice getDevice()
	{
		return device;
	}

	Hashtable<String, UDNode> getNodes()
	{
		return nodes;
	}

	Hashtable<String, UDGroup> getGroups()
	{
		return groups;
	}

	/**
	 * Without security any credentials pass. On success the device is marked authenticated and
	 * subscribed to events.
	 */
	boolean authenticate(String user, String pass)
	{
		boolean ok;
		synchronized (this)
		{
			ok = (username == null) || (username.equals(user) && password.equals(pass));
			device.isAuthenticated = ok;
		}
		if (!ok)
		{
			Errors.report("ISY authentication failed for user " + user);
			return false;
		}
		subscribe(true);
		return true;
	}

	/**
	 * Subscribing reports every node's current control values, in file order.
	 */
	public void subscribe(boolean subscribe)
	{
		List<Runnable> events = new ArrayList<Runnable>();
		synchronized (this)
		{
			subscribed = subscribe;
			for (String address : values.keySet())
			{
				reportNode(address, events);
			}
		}
		deliver(events);
	}

	public boolean query(String address)
	{
		List<Runnable> events = new ArrayList<Runnable>();
		boolean known;
		synchronized (this)
		{
			known = nodes.containsKey(address);
			if (known)
			{
				reportNode(address, events);
			}
		}
		if (!known)
		{
			Errors.report("Cannot query unknown ISY node: " + address);
		}
		deliver(events);
		return known;
	}

	void setNodeStatus(String address, int status)
	{
		List<Runnable> events = new ArrayList<Runnable>();
		UDNode node;
		synchronized (this)
		{
			node = nodes.get(address);
			if (node != null)
			{
				setStatus(node, status, events);
			}
		}
		if (node == null)
		{
			Errors.report("Cannot switch unknown ISY node: " + address);
		}
		deliver(events);
	}

	/**
	 * Sets ST on every member of the scene, in file order. The root group has no members.
	 */
	void setSceneStatus(String address, int status)
	{
		List<Runnable> events = new ArrayList<Runnable>();
		List<UDNode> members;
		synchronized (this)
		{
			members = groups.containsKey(address) ? sceneMembers.getOrDefault(address, new ArrayList<UDNode>()) : null;
			if (members != null)
			{
				for (UDNode node : members)
				{
					setStatus(node, status, events);
				}
			}
		}
		if (members == null)
		{
			Errors.report("Cannot switch unknown ISY scene: " + address);
		}
		deliver(events);
	}

	/**
	 * The body for a REST path; for an unknown path an error body, after reporting it.
	 */
	public String rest(String path)
	{
		String body = answer(path);
		if (body == null)
		{
			Errors.report("ISY REST request not found: " + path);
			body = "<RestResponse succeeded=\"false\"><status>404</status></RestResponse>";
		}
		return body;
	}

	/**
	 * The body for a REST path, or null for an unknown one.
	 */
	private synchronized String answer(String path)
	{
		String key = path.substring(path.lastIndexOf('/') + 1);
		String body = null;
		if (path.startsWith("/rest/nodes/") && folders.containsKey(key))
		{
			UDFolder folder = folders.get(key);
			body = "<nodeInfo><folder><address>" + folder.address + "</address><name>" + XMLElement.escape(folder.name) + "</name>"
					+ ((folder.parent == null) ? "" : "<parent type=\"" + UDNode.PARENT_TYPE_FOLDER + "\">" + folder.parent + "</parent>")
					+ "</folder></nodeInfo>";
		}
		else if (path.startsWith("/rest/vars/definitions/") && variables.containsKey(key))
		{
			// always with an explicit </CList>, as callers splice new entries in before it; a line
			// break after the opening tag, as whitespace may come between the elements
			StringBuilder sb = new StringBuilder("<CList type=\"" + key + "\">\n");
			for (Map.Entry<Integer, Variable> entry : variables.get(key).entrySet())
			{
				sb.append("<e id=\"" + entry.getKey() + "\" name=\"" + XMLElement.escape(entry.getValue().name) + "\"/>");
			}
			body = sb.append("</CList>").toString();
		}
		else if (path.startsWith("/rest/vars/get/") && variables.containsKey(key))
		{
			StringBuilder sb = new StringBuilder("<vars>\n");
			for (Map.Entry<Integer, Variable> entry : variables.get(key).entrySet())
			{
				Variable v = entry.getValue();
				sb.append("<var type=\"" + key + "\" id=\"" + entry.getKey() + "\"><init>" + v.init + "</init><val>" + v.value + "</val><ts>" + v.lastChanged + "</ts></var>");
			}
			body = sb.append("</vars>").toString();
		}
		return body;
	}

	/**
	 * Replaces the definitions of one variable type (CONF/INTEGER.VAR 1, CONF/STATE.VAR 2) with the
	 * uploaded <CList>. Variables whose ids remain keep their values; new ones start at 0.
	 */
	public boolean upload(String path, byte[] data)
	{
		String type = "CONF/INTEGER.VAR".equals(path) ? "1" : ("CONF/STATE.VAR".equals(path) ? "2" : null);
		if (type == null)
		{
			Errors.report("ISY upload to an unsupported file: " + path);
			return false;
		}
		NodeList entries;
		try
		{
			entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data)).getElementsByTagName("e");
		}
		catch (Exception ex)
		{
			Errors.report("ISY upload of " + path + " rejected: " + ex);
			return false;
		}
		synchronized (this)
		{
			TreeMap<Integer, Variable> old = variables.get(type);
			TreeMap<Integer, Variable> replaced = new TreeMap<Integer, Variable>();
			for (int i = 0; i < entries.getLength(); i++)
			{
				Element e = (Element) entries.item(i);
				Variable v = old.getOrDefault(Integer.valueOf(e.getAttribute("id")), new Variable());
				v.name = e.getAttribute("name");
				replaced.put(Integer.valueOf(e.getAttribute("id")), v);
			}
			variables.put(type, replaced);
		}
		return true;
	}

	/**
	 * Stores a value (trigger 6) or init value (trigger 7) and reports it through onTriggerStatus.
	 */
	public boolean setVariable(int id, int type, int value, boolean isInit)
	{
		List<Runnable> events = new ArrayList<Runnable>();
		Variable v;
		synchronized (this)
		{
			TreeMap<Integer, Variable> ofType = variables.get(String.valueOf(type));
			v = (ofType == null) ? null : ofType.get(id);
			if (v != null)
			{
				XMLElement var = new XMLElement("var");
				var.setProperty("TYPE", type);
				var.setProperty("ID", id);
				if (isInit)
				{
					v.init = value;
					var.addChild(textElement("init", String.valueOf(value)));
				}
				else
				{
					v.value = value;
					v.lastChanged = timestamp();
					var.addChild(textElement("val", String.valueOf(value)));
					var.addChild(textElement("ts", v.lastChanged));
				}
				if (subscribed)
				{
					XMLElement status = new XMLElement("eventInfo");
					status.addChild(var);
					events.add(() -> client.onTriggerStatus(isInit ? "7" : "6", status));
				}
			}
		}
		if (v == null)
		{
			Errors.report("Cannot set unknown ISY variable " + type + "_" + id);
		}
		deliver(events);
		return v != null;
	}

	/* **************************************************************
	 * Internals; the methods taking an event list are called holding the lock
	 ****************************************************************/

	private void setStatus(UDNode node, int status, List<Runnable> events)
	{
		values.get(node.address).put(control("ST"), status);
		modelChanged(control("ST"), status, node, events);
	}

	private void reportNode(String address, List<Runnable> events)
	{
		for (Map.Entry<UDControl, Integer> entry : values.get(address).entrySet())
		{
			modelChanged(entry.getKey(), entry.getValue(), nodes.get(address), events);
		}
	}

	private void modelChanged(UDControl control, Integer value, UDNode node, List<Runnable> events)
	{
		if (subscribed)
		{
			events.add(() -> client.onModelChanged(control, value, node));
		}
	}

	private static void deliver(List<Runnable> events)
	{
		for (Runnable event : events)
		{
			event.run();
		}
	}

	private static XMLElement textElement(String tag, String text)
	{
		XMLElement e = new XMLElement(tag);
		e.setContents(text);
		return e;
	}

	private static String timestamp()
	{
		return new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
	}

	private static String attribute(Element e, String name, String fallback)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
	}

	private static List<Element> elements(Element parent, String tag)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
		{
			result.add((Element) list.item(i));
		}
		return result;
	}
}
