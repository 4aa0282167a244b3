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
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * An in-process ISY controller whose folders, nodes, scenes and variables are read from an XML
 * file, and whose state is then held in memory. The file is named by the system property
 * isy.standin.file (a relative path is resolved against the working directory) and defaults to
 * stubs/isy/controller.xml. See that file for the format.
 *
 * Events go to the client synchronously, on the calling thread and after the controller's lock is
 * released, and only while the device is subscribed to events. Problems (bad file entries, unknown
 * addresses or REST paths, failed authentication, a client callback that throws) are reported
 * through Errors; no operation throws.
 */
public class StandInController
{
	public static final String FILE_PROPERTY = "isy.standin.file";
	public static final String DEFAULT_FILE = "stubs/isy/controller.xml";

	public static final int ON = 255;
	public static final int OFF = 0;

	/** The control that on/off commands change. */
	static final String STATUS = "ST";

	/** Address of the root group, which stands for the whole network. */
	static final String ROOT_GROUP_ADDRESS = "0";

	static final String TRIGGER_VARIABLE_VALUE = "6";
	static final String TRIGGER_VARIABLE_INIT = "7";

	private static final String INTEGER_VARIABLES_FILE = "CONF/INTEGER.VAR";
	private static final String STATE_VARIABLES_FILE = "CONF/STATE.VAR";

	private static final String REST_NODES = "/rest/nodes/";
	private static final String REST_VARIABLE_DEFINITIONS = "/rest/vars/definitions/";
	private static final String REST_VARIABLE_VALUES = "/rest/vars/get/";

	/** Labels for controls whose file entry gives none. */
	private static final Map<String, String> CONTROL_LABELS = Map.of(
			"ST", "Status",
			"OL", "On Level",
			"RR", "Ramp Rate",
			"CLISPH", "Heat Setpoint",
			"CLISPC", "Cool Setpoint",
			"CLIMD", "Mode",
			"CLIHCS", "Heat/Cool State",
			"CLIHUM", "Humidity",
			"CLIFS", "Fan Mode");

	private static final class Variable
	{
		String name;
		int value;
		int init;
		String lastChanged;
	}

	private final ISYInsteonClient client;
	private final UDProxyDevice device;

	private String friendlyName;
	private String username;
	private String password;

	private final LinkedHashMap<String, UDFolder> folders = new LinkedHashMap<String, UDFolder>();
	private final Hashtable<String, UDNode> nodes = new Hashtable<String, UDNode>();
	private final Hashtable<String, UDGroup> groups = new Hashtable<String, UDGroup>();
	/** node address, in file order -> control -> current value */
	private final LinkedHashMap<String, LinkedHashMap<UDControl, Integer>> values = new LinkedHashMap<String, LinkedHashMap<UDControl, Integer>>();
	/** scene address -> member nodes, in file order */
	private final HashMap<String, List<UDNode>> sceneMembers = new HashMap<String, List<UDNode>>();
	/** control name -> the one UDControl for that name */
	private final HashMap<String, UDControl> controls = new HashMap<String, UDControl>();
	/** variable type (1 integer, 2 state) -> id -> variable */
	private final HashMap<Integer, TreeMap<Integer, Variable>> variables = new HashMap<Integer, TreeMap<Integer, Variable>>();

	private boolean subscribed = false;

	private StandInController(ISYInsteonClient client)
	{
		this.client = client;
		this.device = new UDProxyDevice(this);
		variables.put(1, new TreeMap<Integer, Variable>());
		variables.put(2, new TreeMap<Integer, Variable>());
	}

	/**
	 * Reads the controller file. Returns null, after reporting why, when the file cannot be read
	 * or is not XML. Bad entries are reported and skipped.
	 */
	static StandInController load(ISYInsteonClient client)
	{
		File file = controllerFile();
		Document doc;
		try
		{
			doc = parseXml(Files.readAllBytes(file.toPath()));
		}
		catch (Exception ex)
		{
			Errors.report("Cannot load the stand-in ISY controller from " + file.getAbsolutePath() + ": " + ex);
			return null;
		}
		StandInController controller = new StandInController(client);
		List<String> problems = new ArrayList<String>();
		controller.read(doc.getDocumentElement(), problems);
		for (String problem : problems)
		{
			Errors.report("Stand-in ISY controller file " + file.getName() + ": " + problem);
		}
		return controller;
	}

	static File controllerFile()
	{
		String path = System.getProperty(FILE_PROPERTY);
		if ((path == null) || path.trim().isEmpty())
		{
			path = DEFAULT_FILE;
		}
		File file = new File(path.trim());
		if (!file.isAbsolute())
		{
			file = new File(System.getProperty("user.dir"), path.trim());
		}
		return file;
	}

	/* **************************************************************
	 * Reading the controller file
	 ****************************************************************/

	private void read(Element root, List<String> problems)
	{
		friendlyName = attribute(root, "name", "ISY (stand-in)");
		UDGroup rootGroup = new UDGroup(ROOT_GROUP_ADDRESS, attribute(root, "network", "My Lighting"), true);
		groups.put(rootGroup.address, rootGroup);

		for (Element e : children(root, null))
		{
			String tag = e.getTagName();
			if ("security".equals(tag))
			{
				readSecurity(e, problems);
			}
			else if (!"folder".equals(tag) && !"node".equals(tag) && !"scene".equals(tag) && !"variable".equals(tag))
			{
				problems.add("unknown element <" + tag + ">");
			}
		}
		// read in dependency order, so entries may appear in the file in any order
		for (Element e : children(root, "folder"))
		{
			readFolder(e, problems);
		}
		checkFolderParents(problems);
		for (Element e : children(root, "node"))
		{
			readNode(e, problems);
		}
		for (UDNode node : nodes.values())
		{
			if (!nodes.containsKey(node.getPrimaryNode()))
			{
				problems.add("node " + node.address + " has unknown primary node " + node.getPrimaryNode());
			}
		}
		for (Element e : children(root, "scene"))
		{
			readScene(e, problems);
		}
		for (Element e : children(root, "variable"))
		{
			readVariable(e, problems);
		}

		device.securityLevel = (username != null) ? 1 : 0;
		device.isAuthenticated = false;
		device.isOnline = true;
	}

	private void readSecurity(Element e, List<String> problems)
	{
		String user = attribute(e, "username", null);
		String pass = attribute(e, "password", null);
		if ((user == null) || (pass == null))
		{
			problems.add("<security> needs username and password; security left off");
			return;
		}
		username = user;
		password = pass;
	}

	private void readFolder(Element e, List<String> problems)
	{
		String id = attribute(e, "id", null);
		String name = attribute(e, "name", null);
		if ((id == null) || (parseInt(id) == null) || (name == null))
		{
			problems.add("<folder> needs a numeric id and a name: " + describe(e));
			return;
		}
		if (folders.containsKey(id))
		{
			problems.add("duplicate folder id " + id);
			return;
		}
		folders.put(id, new UDFolder(id, name, attribute(e, "parent", null)));
	}

	/**
	 * Unknown parents and loops (which would send a folder path lookup round forever) are reported
	 * and the folder is made top-level.
	 */
	private void checkFolderParents(List<String> problems)
	{
		for (UDFolder folder : folders.values())
		{
			if ((folder.parent != null) && !folders.containsKey(folder.parent))
			{
				problems.add("folder " + folder.address + " has unknown parent folder " + folder.parent + "; made top-level");
				folder.parent = null;
			}
		}
		for (UDFolder folder : folders.values())
		{
			Set<String> seen = new HashSet<String>();
			seen.add(folder.address);
			for (UDFolder up = parentOf(folder); up != null; up = parentOf(up))
			{
				if (up == folder)
				{
					problems.add("folder " + folder.address + " is its own ancestor; made top-level");
					folder.parent = null;
					break;
				}
				if (!seen.add(up.address))
				{
					// a loop above this folder; it is cut when its own members are checked
					break;
				}
			}
		}
	}

	private UDFolder parentOf(UDFolder folder)
	{
		return (folder.parent == null) ? null : folders.get(folder.parent);
	}

	private void readNode(Element e, List<String> problems)
	{
		String address = attribute(e, "address", null);
		String name = attribute(e, "name", null);
		if ((address == null) || (name == null))
		{
			problems.add("<node> needs an address and a name: " + describe(e));
			return;
		}
		if (nodes.containsKey(address) || groups.containsKey(address))
		{
			problems.add("duplicate address " + address);
			return;
		}
		UDNode node = new UDNode(address, name);
		String typeReadable = attribute(e, "type", null);
		if (typeReadable != null)
		{
			node.typeReadable = typeReadable;
			node.type = parseType(typeReadable);
			if (node.type == null)
			{
				problems.add("node " + address + " has a bad type " + typeReadable + " (expected numbers 0-255 separated by dots)");
			}
		}
		node.isEnabled = !"false".equals(attribute(e, "enabled", "true"));
		setParent(node, attribute(e, "parent", null), problems);
		node.setPrimaryNode(attribute(e, "primary", address));

		LinkedHashMap<UDControl, Integer> nodeValues = new LinkedHashMap<UDControl, Integer>();
		for (Element c : children(e, "control"))
		{
			String controlName = attribute(c, "name", null);
			Integer value = parseInt(attribute(c, "value", null));
			if ((controlName == null) || (value == null))
			{
				problems.add("node " + address + ": <control> needs a name and an integer value: " + describe(c));
				continue;
			}
			nodeValues.put(control(controlName, attribute(c, "label", null)), value);
		}
		nodes.put(address, node);
		values.put(address, nodeValues);
	}

	private void readScene(Element e, List<String> problems)
	{
		String address = attribute(e, "address", null);
		String name = attribute(e, "name", null);
		if ((address == null) || (name == null))
		{
			problems.add("<scene> needs an address and a name: " + describe(e));
			return;
		}
		if (nodes.containsKey(address) || groups.containsKey(address))
		{
			problems.add("duplicate address " + address);
			return;
		}
		UDGroup scene = new UDGroup(address, name, false);
		setParent(scene, attribute(e, "parent", null), problems);
		scene.addControl(control(STATUS, null));

		List<UDNode> members = new ArrayList<UDNode>();
		for (Element m : children(e, "member"))
		{
			String nodeAddress = attribute(m, "node", null);
			UDNode node = (nodeAddress == null) ? null : nodes.get(nodeAddress);
			String flag = attribute(m, "flag", "32");
			Integer flagValue = parseInt(flag);
			if (node == null)
			{
				problems.add("scene " + address + ": member " + nodeAddress + " is not a node in the file; skipped");
				continue;
			}
			if ((flagValue == null) || (flagValue < 0) || (flagValue > 255))
			{
				problems.add("scene " + address + ": member " + nodeAddress + " has a bad flag " + flag + "; skipped");
				continue;
			}
			if (members.contains(node))
			{
				problems.add("scene " + address + ": member " + nodeAddress + " listed twice");
				continue;
			}
			scene.addMember(node, String.valueOf(flagValue));
			if (flagValue == 0x10)
			{
				node.setController(true);
			}
			members.add(node);
		}
		groups.put(address, scene);
		sceneMembers.put(address, members);
	}

	private void readVariable(Element e, List<String> problems)
	{
		Integer type = parseInt(attribute(e, "type", null));
		Integer id = parseInt(attribute(e, "id", null));
		String name = attribute(e, "name", null);
		Integer value = parseInt(attribute(e, "value", "0"));
		Integer init = parseInt(attribute(e, "init", "0"));
		if ((type == null) || !variables.containsKey(type) || (id == null) || (id < 0) || (name == null) || (value == null) || (init == null))
		{
			problems.add("<variable> needs type 1 or 2, an id, a name, and integer value and init: " + describe(e));
			return;
		}
		if (variables.get(type).containsKey(id))
		{
			problems.add("duplicate variable " + type + "_" + id);
			return;
		}
		Variable v = new Variable();
		v.name = name;
		v.value = value;
		v.init = init;
		v.lastChanged = timestamp();
		variables.get(type).put(id, v);
	}

	private void setParent(UDNode node, String folderId, List<String> problems)
	{
		UDFolder folder = (folderId == null) ? null : folders.get(folderId);
		if ((folderId != null) && (folder == null))
		{
			problems.add(node.address + " has unknown parent folder " + folderId + "; placed at the top");
		}
		if (folder == null)
		{
			node.parent = null;
			node.parentName = null;
			node.parentType = 0;
		}
		else
		{
			node.parent = folder.address;
			node.parentName = folder.name;
			node.parentType = UDNode.PARENT_TYPE_FOLDER;
		}
	}

	private UDControl control(String name, String label)
	{
		UDControl control = controls.get(name);
		if (control == null)
		{
			control = new UDControl(name, (label != null) ? label : CONTROL_LABELS.getOrDefault(name, name));
			controls.put(name, control);
		}
		return control;
	}

	/**
	 * "1.32.65" -> the chars with codes 1, 32 and 65; null if any part is not a number 0-255.
	 */
	static String parseType(String readable)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : readable.split("\\.", -1))
		{
			Integer code = parseInt(part);
			if ((code == null) || (code < 0) || (code > 255))
			{
				return null;
			}
			sb.append((char) code.intValue());
		}
		return sb.toString();
	}

	/* **************************************************************
	 * The device, as seen by the client and UDProxyDevice
	 ****************************************************************/

	public UDProxyDevice getDevice()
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

	public boolean isSecurityEnabled()
	{
		return username != null;
	}

	public String getFriendlyName()
	{
		return friendlyName;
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
			if (ok)
			{
				device.isAuthenticated = true;
			}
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
			if (subscribe)
			{
				for (String address : values.keySet())
				{
					reportNode(address, events);
				}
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
			known = (address != null) && nodes.containsKey(address);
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
			node = (address == null) ? null : nodes.get(address);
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
		UDGroup scene;
		synchronized (this)
		{
			scene = (address == null) ? null : groups.get(address);
			if (scene != null)
			{
				for (UDNode node : sceneMembers.getOrDefault(address, Collections.<UDNode>emptyList()))
				{
					setStatus(node, status, events);
				}
			}
		}
		if (scene == null)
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
		String body;
		synchronized (this)
		{
			body = answer(path);
		}
		if (body == null)
		{
			Errors.report("ISY REST request not found: " + path);
			body = "<RestResponse succeeded=\"false\"><status>404</status><error>not found: " + XMLElement.escape(String.valueOf(path)) + "</error></RestResponse>";
		}
		return body;
	}

	/**
	 * Replaces the definitions of one variable type with the uploaded <CList>. Variables whose ids
	 * remain keep their values; new ones start at 0.
	 */
	public boolean upload(String path, byte[] data)
	{
		String file = (path == null) ? "" : (path.startsWith("/") ? path.substring(1) : path);
		int type;
		if (INTEGER_VARIABLES_FILE.equals(file))
		{
			type = 1;
		}
		else if (STATE_VARIABLES_FILE.equals(file))
		{
			type = 2;
		}
		else
		{
			Errors.report("ISY upload to an unsupported file: " + path);
			return false;
		}

		TreeMap<Integer, String> names = new TreeMap<Integer, String>();
		try
		{
			Element root = parseXml(data).getDocumentElement();
			if (!"CList".equals(root.getTagName()))
			{
				throw new IllegalArgumentException("root element is <" + root.getTagName() + ">, not <CList>");
			}
			for (Element e : children(root, null))
			{
				Integer id = parseInt(e.getAttribute("id"));
				if (!"e".equals(e.getTagName()) || (id == null) || (id < 0) || !e.hasAttribute("name"))
				{
					throw new IllegalArgumentException("bad entry " + describe(e));
				}
				if (names.put(id, e.getAttribute("name")) != null)
				{
					throw new IllegalArgumentException("duplicate id " + id);
				}
			}
		}
		catch (Exception ex)
		{
			Errors.report("ISY upload of " + path + " rejected: " + ex.getMessage());
			return false;
		}

		synchronized (this)
		{
			TreeMap<Integer, Variable> old = variables.get(type);
			TreeMap<Integer, Variable> replaced = new TreeMap<Integer, Variable>();
			for (Map.Entry<Integer, String> entry : names.entrySet())
			{
				Variable v = old.get(entry.getKey());
				if (v == null)
				{
					v = new Variable();
					v.lastChanged = timestamp();
				}
				v.name = entry.getValue();
				replaced.put(entry.getKey(), v);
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
			TreeMap<Integer, Variable> ofType = variables.get(type);
			v = (ofType == null) ? null : ofType.get(id);
			if (v != null)
			{
				XMLElement var = new XMLElement("var");
				var.setProperty("TYPE", type);
				var.setProperty("ID", id);
				String trigger;
				if (isInit)
				{
					v.init = value;
					var.addChild(textElement("init", String.valueOf(v.init)));
					trigger = TRIGGER_VARIABLE_INIT;
				}
				else
				{
					v.value = value;
					v.lastChanged = timestamp();
					var.addChild(textElement("val", String.valueOf(v.value)));
					var.addChild(textElement("ts", v.lastChanged));
					trigger = TRIGGER_VARIABLE_VALUE;
				}
				if (subscribed)
				{
					XMLElement status = new XMLElement("eventInfo");
					status.addChild(var);
					events.add(() -> client.onTriggerStatus(trigger, status));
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
		UDControl st = control(STATUS, null);
		values.get(node.address).put(st, status);
		modelChanged(st, status, node, events);
	}

	private void reportNode(String address, List<Runnable> events)
	{
		UDNode node = nodes.get(address);
		for (Map.Entry<UDControl, Integer> entry : values.get(address).entrySet())
		{
			modelChanged(entry.getKey(), entry.getValue(), node, events);
		}
	}

	private void modelChanged(UDControl control, int value, UDNode node, List<Runnable> events)
	{
		if (subscribed)
		{
			Integer boxed = Integer.valueOf(value);
			events.add(() -> client.onModelChanged(control, boxed, node));
		}
	}

	/**
	 * Runs the events in order. A callback that throws is reported and the rest still run.
	 */
	private void deliver(List<Runnable> events)
	{
		for (Runnable event : events)
		{
			try
			{
				event.run();
			}
			catch (RuntimeException ex)
			{
				Errors.report("ISY client callback failed: " + ex);
			}
		}
	}

	private String answer(String path)
	{
		if (path == null)
		{
			return null;
		}
		if (path.startsWith(REST_NODES))
		{
			UDFolder folder = folders.get(path.substring(REST_NODES.length()));
			return (folder == null) ? null : folderInfo(folder);
		}
		if (path.startsWith(REST_VARIABLE_DEFINITIONS))
		{
			TreeMap<Integer, Variable> ofType = variablesOfType(path.substring(REST_VARIABLE_DEFINITIONS.length()));
			return (ofType == null) ? null : definitions(path.substring(REST_VARIABLE_DEFINITIONS.length()), ofType);
		}
		if (path.startsWith(REST_VARIABLE_VALUES))
		{
			TreeMap<Integer, Variable> ofType = variablesOfType(path.substring(REST_VARIABLE_VALUES.length()));
			return (ofType == null) ? null : variableValues(path.substring(REST_VARIABLE_VALUES.length()), ofType);
		}
		return null;
	}

	private TreeMap<Integer, Variable> variablesOfType(String type)
	{
		Integer t = ("1".equals(type) || "2".equals(type)) ? Integer.valueOf(type) : null;
		return (t == null) ? null : variables.get(t);
	}

	private String folderInfo(UDFolder folder)
	{
		StringBuilder sb = new StringBuilder("<nodeInfo><folder>");
		sb.append("<address>").append(XMLElement.escape(folder.address)).append("</address>");
		sb.append("<name>").append(XMLElement.escape(folder.name)).append("</name>");
		if (folder.parent != null)
		{
			sb.append("<parent type=\"").append(UDNode.PARENT_TYPE_FOLDER).append("\">").append(XMLElement.escape(folder.parent)).append("</parent>");
		}
		sb.append("</folder></nodeInfo>");
		return sb.toString();
	}

	/**
	 * Always written with an explicit </CList>, even when empty, because callers splice new
	 * entries in before it.
	 */
	private String definitions(String type, TreeMap<Integer, Variable> ofType)
	{
		StringBuilder sb = new StringBuilder("<CList type=\"").append(type).append("\">");
		for (Map.Entry<Integer, Variable> entry : ofType.entrySet())
		{
			sb.append("<e id=\"").append(entry.getKey()).append("\" name=\"").append(XMLElement.escape(entry.getValue().name)).append("\"/>");
		}
		sb.append("</CList>");
		return sb.toString();
	}

	private String variableValues(String type, TreeMap<Integer, Variable> ofType)
	{
		StringBuilder sb = new StringBuilder("<vars>");
		for (Map.Entry<Integer, Variable> entry : ofType.entrySet())
		{
			Variable v = entry.getValue();
			sb.append("<var type=\"").append(type).append("\" id=\"").append(entry.getKey()).append("\">");
			sb.append("<init>").append(v.init).append("</init>");
			sb.append("<val>").append(v.value).append("</val>");
			sb.append("<ts>").append(v.lastChanged).append("</ts>");
			sb.append("</var>");
		}
		sb.append("</vars>");
		return sb.toString();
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

	private static Integer parseInt(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			return Integer.valueOf(text.trim());
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	private static String attribute(Element e, String name, String fallback)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
	}

	/**
	 * The element children of parent, all of them or only those with the given tag.
	 */
	private static List<Element> children(Element parent, String tag)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if ((n instanceof Element) && ((tag == null) || tag.equals(((Element) n).getTagName())))
			{
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String describe(Element e)
	{
		StringBuilder sb = new StringBuilder("<").append(e.getTagName());
		for (int i = 0; i < e.getAttributes().getLength(); i++)
		{
			Node a = e.getAttributes().item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
		}
		return sb.append("/>").toString();
	}

	/**
	 * Parses without DTDs or external entities, and without printing parse errors to stderr.
	 */
	private static Document parseXml(byte[] data) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		dbf.setIgnoringComments(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new ErrorHandler()
		{
			@Override
			public void warning(SAXParseException ex)
			{
			}

			@Override
			public void error(SAXParseException ex) throws SAXParseException
			{
				throw ex;
			}

			@Override
			public void fatalError(SAXParseException ex) throws SAXParseException
			{
				throw ex;
			}
		});
		return db.parse(new ByteArrayInputStream(data));
	}
}
