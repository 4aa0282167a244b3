/*
 * Bridges an ISY controller's event callbacks and REST interface into the application's database
 * and ISYManager. Most callbacks only turn the event into a message for logISYEvent, which writes
 * it to the debug log and, when asked, to the insteon_events table. Model changes and trigger 6
 * and 7 payloads are parsed into InsteonStatusEvent and ISYVariable objects and handed to
 * ISYManager. The process methods pull variable definitions, variable values, nodes and scenes
 * through the connected device and pass each item to ISYManager. Node and scene folders are
 * resolved by getFolderPath, which reads the isy_folders table first and fills it from REST calls.
 */
package com.meltelio.intellihome.isy;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.nanoxml.XMLElement;
import com.udi.isy.jsdk.insteon.ISYInsteonClient;
import com.universaldevices.client.NoDeviceException;
import com.universaldevices.common.properties.UDProperty;
import com.universaldevices.device.model.UDControl;
import com.universaldevices.device.model.UDFolder;
import com.universaldevices.device.model.UDGroup;
import com.universaldevices.device.model.UDNode;
import com.universaldevices.upnp.UDProxyDevice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each handler runs on whatever thread the base client uses to deliver events; handlers that log
 * to the database open and close their own DatabaseHelper per call.
 */
public class MyISYInsteonClient extends ISYInsteonClient
{
    private static Logger LOG = Logger.getLogger(MyISYInsteonClient.class);
	/**
	 * Set to true only by onDeviceOnLine, after subscribing on an unsecured device or after a
	 * successful login.
	 */
	private boolean isOnline = false;
	
	
	/**
	 * Reports whether onDeviceOnLine has completed a subscription or authentication at least once.
	 */
	public boolean isOnline()
	{
		return (this.isOnline);	
	}

	
    /* **************************************************************
    ISY EVENT METHODS
     ****************************************************************
    */

    /*
     * when a device is discovered
     */
    @Override
    public void onNewDeviceAnnounced(UDProxyDevice device) {
    	this.logISYEvent(true, "NEW DEVICE: " + device.getFriendlyName());
    }
    
    

    /*
     * linking mode started
     */
    @Override
    public void onDiscoveringNodes() {
    	this.logISYEvent(true, "I am in Linking Mode ...");
    }

    /*
     * linking mode ended
     */
    @Override
    public void onNodeDiscoveryStopped() {
    	this.logISYEvent(true, "I am no longer in Linking mode ...");
    }

    @Override
    public void onGroupRemoved(String groupAddress) {
    	this.logISYEvent(true, "Scene: " + groupAddress + " was removed by someone or something!");
    }

    @Override
    public void onGroupRenamed(UDGroup group) {
    	this.logISYEvent(true, "Scene: " + group.address + " was renamed to " + group.name);
    }

    @Override
    public void onModelChanged(UDControl control, Object value, UDNode node) {
    	// Events missing a control, value or node are dropped without logging.
    	if ( (control!=null) && (value != null) && (node!=null) ) {    		
    		// The value must print as a decimal integer, because parseInt throws out of this
    		// handler for anything else, such as "12.5".
    		InsteonStatusEvent isyEvent = new InsteonStatusEvent(
      				node.name,
    				node.address,
    				control.name,
    				control.label,
    				Integer.parseInt(value.toString())
    				);
    		// Model changes go to ISYManager rather than to the insteon_events table.
    		ISYManager.recordEvent(isyEvent);    	
    	}
    }

    @Override
    public void onNetworkRenamed(String newName) {
    	this.logISYEvent(true, "Ah, the network was renamed to " + newName);
    }

    @Override
    public void onNewGroup(UDGroup newGroup) {
    	this.logISYEvent(true, "Yummy: we now have a new scene with address " + newGroup.address + " and name " +newGroup.name);
    }

    @Override
    public void onNewNode(UDNode newNode) {
    	this.logISYEvent(true, "Yummy: we now have a new Insteon device with address " + newNode.address + " and name "+ newNode.name);
    }

    @Override
    public void onNodeError(UDNode node) {
    	this.logISYEvent(true, "What's going on? The Insteon device at address " + node.address + " and name " + node.name + " is no longer responding to my communication attempts!");
    }

    @Override
    public void onNodeEnabled(UDNode node, boolean b) {
    	this.logISYEvent(true, String.format("Node %s is now %s", node.name, b ? "enabled" : "disabled"));
    }

    @Override
    public void onNodeRemoved(String nodeAddress) {
    	this.logISYEvent(true, "Whooah ... node with address " + nodeAddress + " was permanently removed from ISY");
    }

    @Override
    public void onNodeRemovedFromGroup(UDNode node, UDGroup group) {
    	this.logISYEvent(true, "Insteon device with address " + node.address + " and name " + node.name + " is no longer part of the " + group.name + " scene!");
    }

    @Override
    public void onNodeToGroupRoleChanged(UDNode node, UDGroup group, char new_role) {
        String msg = "Insteon device with address " + node.address + " now has a new role in group with address " + group.address + " : ";
        // Only 0x10 counts as a controller role; every other role value is reported as responder.
        if (new_role == 0x10) // controller role
        	msg += "Controller/Master";
        else
        	msg += "Responder/Slave";
    	this.logISYEvent(true, msg);
    }

    @Override
    public void onNodeRenamed(UDNode node) {
    	this.logISYEvent(true, "Insteon device with address " + node.address + " was renamed to " + node.name);
    }

    @Override
    public void onNodeMovedAsMaster(UDNode node, UDGroup group) {
    	this.logISYEvent(true, "Insteon device " + node.name + " is now part of the " + group.name + " scene as a master/controller");
    }

    @Override
    public void onNodeMovedAsSlave(UDNode node, UDGroup group) {
    	this.logISYEvent(true, "Insteon device " + node.name + " is now part of the " + group.name + " scene as a slave/responder");
    }

    @Override
    public void onDeviceOffLine() {
    	this.logISYEvent(true, "oo; ISY is offLine. Did you unplug it?");
    }


    @Override
    public void onDeviceOnLine() {
        // The message is built up step by step and written once at the end, so a run that reaches
        // the end records which steps were taken.
        String msg = "Hooray: ISY is on line ... ";
        UDProxyDevice device  = this.getDevice();
        // Without a device there is nothing to subscribe or authenticate against, and nothing is
        // logged.
        if(device == null)
            return;

        // no security on the device: just subscribe to events
        if (!device.isSecurityEnabled() && device.securityLevel <= 0)
        {
            msg += "subscribing to events... ";
            // Subscribing happens only when security is off and the security level is zero or
            // below; secured devices take the authentication branch instead.
            device.subscribeToEvents(true);
            msg += "done!";
            this.isOnline = true;
        }
        else
        {
            // if I am authenticated and online, there is nothing more to do
            if(device.isAuthenticated && device.isOnline)
                return;

            // An already authenticated, online device returns above without logging, so this block
            // runs only when a login is still needed.
            try
            {
                msg += "authenticating ... ";
                // Credentials come from the isy.username and isy.password preferences; a false
                // result leaves isOnline unchanged and records "FAILED!" in the message.
                if (!this.authenticate(PrefsHelper.getStringPreference("isy.username"), PrefsHelper.getStringPreference("isy.password")))
                {
                    msg += "FAILED! ";
                	LOG.error("ISY AUTHENTICATION FAILED");
                }
                else
                {
                	msg += "succeeded ... ";
                	this.isOnline = true;
                }
            }
            catch (NoDeviceException e)
            {
            	// A NoDeviceException skips the rest of the try block, but the partial message is
            	// still logged below.
            	LOG.error("Unknown exception with ISY Device: " + e.getMessage());
            }
        }
    	// Records the progress message for both the subscription path and the authentication path.
    	logISYEvent(true, msg);
    }

    @Override
    public void onSystemStatus(boolean busy)
    {
        // A busy notice goes to the database, while the ready notice passes false and so reaches
        // only the debug log.
        if(busy)
        	this.logISYEvent(true, "I am busy now; please give me some reprieve and don't ask me for more!");
        else
        	this.logISYEvent(false, "I am ready and at your service");
    }

    @Override
    public void onInternetAccessDisabled() {
    	this.logISYEvent(true, "You can no longer reach me through the internet");
    }

    @Override
    public void onInternetAccessEnabled(String url) {
    	this.logISYEvent(true, "You can now reach me remotely at: " + url);
    }

    @Override
    public void onTriggerStatus(String triggerId, XMLElement status) {
    	// Every trigger, whatever its id, is logged with its full XML before any id-specific
    	// parsing.
    	this.logISYEvent(true, "Trigger status changed: " + triggerId + ": " + status.toString());
       
        // this code processes initialization values and updates
    	if ("7".equals(triggerId)) { // this is the initialize trigger - all init values are contained here
        	// One try covers the whole loop, so a bad element, such as a missing TYPE property,
        	// stops processing of every variable after it.
        	try {
        		Vector<XMLElement> vars = status.getChildren();
        		Iterator<XMLElement> e = vars.iterator();

         		while (e.hasNext()) {
        			XMLElement el = e.next();
        			
        			// A fresh ISYVariable per child element keeps values from leaking between
        			// variables.
        			ISYVariable tempVariable = new ISYVariable();
        			
        			// Each variable element must carry numeric TYPE and ID properties, or parseInt
        			// throws.
        			tempVariable.setType(Integer.parseInt(el.getProperty("TYPE")));
        			tempVariable.setId(Integer.parseInt(el.getProperty("ID")));
        			
        			Vector<XMLElement> values = el.getChildren();
        			Iterator<XMLElement> e2 = values.iterator();

        			// Every child's contents are parsed as the init value, so with several
        			// children the last one wins.
        			while (e2.hasNext()) {
        				XMLElement el2 = e2.next();
        				
        				tempVariable.setInit(Integer.parseInt(el2.getContents()));
        			}
        			
        			// Variables are updated one at a time as they are parsed, so those before a
        			// failure have already been passed on.
        			ISYManager.updateVariableInit(tempVariable);
        		}      		
        	}
        	catch (Exception e) {
        		LOG.error("Exception processing init variable in trigger: " + e.getMessage(),e);
        	}
        }
        else if ("6".equals(triggerId)) { // this is the state trigger - all current values are contained here
        	// As with trigger 7, one exception ends the loop for all later variables.
        	try {
        		Vector<XMLElement> vars = status.getChildren();
        		Iterator<XMLElement> e = vars.iterator();
        		
         		while (e.hasNext()) {
        			XMLElement el = e.next();
        			
        			ISYVariable tempVariable = new ISYVariable();
        			
        			tempVariable.setType(Integer.parseInt(el.getProperty("TYPE")));
        			tempVariable.setId(Integer.parseInt(el.getProperty("ID")));
        			
        			Vector<XMLElement> values = el.getChildren();
        			Iterator<XMLElement> e2 = values.iterator();
        			
        			// Children other than val and ts are ignored, so a variable with neither is
        			// sent with only its type and id set.
        			while (e2.hasNext()) {
        				XMLElement el2 = e2.next();
        				// A val child of "42" sets value 42, and a ts child's text is stored
        				// unparsed as the last-changed string.
        				if ("val".equals(el2.getTagName()))
        					tempVariable.setValue(Integer.parseInt(el2.getContents()));
        				else if ("ts".equals(el2.getTagName()))
        					tempVariable.setLastChanged(el2.getContents());
        			}
        			// Each state variable is passed on as soon as its children are read.
        			ISYManager.updateVariableState(tempVariable);
        		}
         	}
        	catch (Exception e) {
        		LOG.error("Exception processing state variable in trigger: " + e.getMessage(),e);
        	}
        }
    }

    @Override
    public void onDeviceSpecific(String action, String node, XMLElement info) {
    	this.logISYEvent(true,  "Device Specific action (" + action + "," + node + "): " + info.toString());
    }

    @Override
    public void onProgress(String reportName, XMLElement report) {
    	this.logISYEvent(true,  "Progress Report (" + reportName + "): " + report.toString());
    }

    @Override
    public void cleanUp() {
    	this.logISYEvent(true,  "Clean up whatever other static objects you have around");
    }

    @Override
    public void onSystemConfigChanged(String event, XMLElement eventInfo) {
    	this.logISYEvent(true,  "System configuration changed");
    }


    @Override
    public void onFolderRemoved(String folderAddress) {
    	this.logISYEvent(true,  String.format("Folder removed %s", folderAddress));
    }

    @Override
    public void onFolderRenamed(UDFolder folder) {
    	this.logISYEvent(true,  String.format("Folder renamed from %s to %s", folder.address, folder.name));
    }

    @Override
    public void onNewFolder(UDFolder folder) {
    	this.logISYEvent(true,  String.format("New Folder %s, name %s", folder.address, folder.name));
    }

    @Override
    public void onNodeHasPendingDeviceWrites(UDNode node, boolean hasPending) {
    	this.logISYEvent(true,  String.format("Node %s, %s pending device writes", node.name, hasPending ? "has" : "does not have"));
    }

    @Override
    public void onNodeIsWritingToDevice(UDNode node, boolean isWriting) {
    	this.logISYEvent(true,  String.format("Node %s, %s being programmed", node.name, isWriting ? "is" : "is not"));
    }

    @Override
    public void onNodeParentChanged(UDNode node, UDNode newParent) {
    	this.logISYEvent(true,  String.format("Node %s, has new parent %s", node.name, newParent.name));
    }


    /*
     * DEVICE PROPERTY CHANGE EVENT CALLS
     */

    @Override
    public void onNodePowerInfoChanged(UDNode node) {
    	this.logISYEvent(true,  "PowerInfoChanged not supported - " + node.name);
    }

    @Override
    public void onNodeDeviceIdChanged(UDProxyDevice device, UDNode node) {
    	this.logISYEvent(true,  "onNodeDeviceIdChanged - " + node.name);
    }

    @Override
    public void onNodeDevicePropertiesRefreshed(UDProxyDevice device, UDNode node) {
    	this.logISYEvent(true,  "onNodeDevicePropertiesRefreshed - " + node.name);
    }

    @Override
    public void onNodeDevicePropertiesRefreshedComplete(UDProxyDevice proxyDevice) {
    	this.logISYEvent(true,  "onNodeDevicePropertiesRefreshedComplete");
    }

    @Override
    public void onNodeDevicePropertyChanged(UDProxyDevice device, UDNode node, UDProperty<?> property) {
    	this.logISYEvent(true,  "onNodeDevicePropertyChanged");
    }

    @Override
    public void onNodeRevised(UDProxyDevice device, UDNode node) {
    	this.logISYEvent(true,  "onNodeRevised");
    }

    @Override
    public void onNodeErrorCleared(UDProxyDevice device, UDNode node) {
    	this.logISYEvent(true,  "onNodeErrorCleared");
    }



    /*
     * ISY hands the link a linker event
     */
    @Override
    public void onLinkerEvent( UDProxyDevice device, String linkerEvent, XMLElement info)
    {
    	this.logISYEvent(true,  "onLinkerEvent: " + linkerEvent);
    }
    
    

    /*
     * Do processing here - allows the web ui to just grab from the datastore
     * 
     * Also here are the wrappers for REST calls to ISY
     */
    
    public void processVariableNames() {
    	LOG.debug("------------- VARIABLE NAMES ------------");
    	
    	// Variable types 1 and 2 are fetched in turn, giving one REST request per type.
    	int var_type = 1;
    	
    	try {        		    	    	
    		// The try is outside the loop, so a failure while handling type 1 also skips type 2.
    		for (; var_type <= 2; var_type++) {
            	// The response body is read as a string and re-wrapped as a byte stream for the
            	// DOM parser; getBytes uses the platform's default charset.
            	String intVars = this.getDevice().submitRESTRequest("/rest/vars/definitions/" + var_type).getBody();
            	LOG.debug("REST input stream: " + intVars);
            	InputStream is = new ByteArrayInputStream(intVars.getBytes());
            	
            	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            	// no external entities or DTDs from device responses
            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            	DocumentBuilder db = dbf.newDocumentBuilder();
            	Document dom = db.parse(is);
            	
            	Element root = dom.getDocumentElement();
            	
            	NodeList nl = root.getChildNodes();
            	int length = nl.getLength();
            	
            	// Only the direct children of the root element are read as variables, not deeper
            	// descendants.
            	for (int i=0; i<length; i++) {
            		// skip the whitespace text between the elements
            		if (!(nl.item(i) instanceof Element)) continue;
            		Element el = (Element)nl.item(i);
                	            	
            		// Each definition contributes its type from the loop counter and its id and
            		// name from the element's attributes.
            		ISYVariable tempVariable = new ISYVariable();
            		tempVariable.setType(var_type);
            		tempVariable.setId(Integer.parseInt(el.getAttribute("id")));
            		tempVariable.setName(el.getAttribute("name"));
            		// A non-numeric id attribute throws before createVariable, ending the scan for
            		// this type and any remaining type.
            		ISYManager.createVariable(tempVariable);
            	}
    		}
    	}
    	catch (Exception e) {
    		LOG.error("Exception processing Variables: " + e.getMessage(),e);
    	}
    }
    
    public void processVariableValues() {
    	LOG.debug("------------- VARIABLE VALUES ------------");
    	
    	int var_type = 1;
    	
    	try {        		    	    	
    		// Follows the same type 1 then type 2 pattern as processVariableNames, using the get
    		// endpoint instead of definitions.
    		for (; var_type <= 2; var_type++) {
            	String intVars = this.getDevice().submitRESTRequest("/rest/vars/get/" + var_type).getBody();
            	InputStream is = new ByteArrayInputStream(intVars.getBytes());
            	LOG.debug(intVars);
            	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            	// no external entities or DTDs from device responses
            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            	DocumentBuilder db = dbf.newDocumentBuilder();
            	Document dom = db.parse(is);
            	
            	Element root = dom.getDocumentElement();
            	
            	NodeList nl = root.getChildNodes();
            	int length = nl.getLength();
            	
            	for (int i=0; i<length; i++) {
            		// skip the whitespace text between the elements
            		if (!(nl.item(i) instanceof Element)) continue;
            		Element el = (Element)nl.item(i);
                	
                	ISYVariable tempVariable = new ISYVariable();
            		tempVariable.setType(var_type);
            		tempVariable.setId(Integer.parseInt(el.getAttribute("id")));
            		// Takes the first val descendant's first child text; a missing or empty val
            		// element throws and ends the scan for the remaining variables.
            		tempVariable.setValue(Integer.parseInt(el.getElementsByTagName("val").item(0).getFirstChild().getTextContent()));
            		tempVariable.setInit(Integer.parseInt(el.getElementsByTagName("init").item(0).getFirstChild().getTextContent()));
            		tempVariable.setLastChanged(el.getElementsByTagName("ts").item(0).getFirstChild().getTextContent());
            		// The full value record, with value, init and timestamp, is passed to
            		// createVariable.
            		ISYManager.createVariable(tempVariable);
            	}
    		}
    	}
    	catch (Exception e) {
    		LOG.error("Exception processing Variables: " + e.getMessage(),e);
    	}
    }

    /**
     * Returns a slash-delimited path such as "/Home/Lights/", always ending in a slash when the
     * lookup succeeds.
     */
    private String getFolderPath(int folderID) {
    // Get the folder path from the db
    	String fullPath = "";
    	DatabaseHelper dh = new DatabaseHelper();
    	dh.Connect();
    	// folderID is an int, so the concatenated SQL can only contain digits here.
    	String sql = "select path from isy_folders where id=" + folderID;
    	try {
    		ResultSet rs = dh.Select(sql);
    		// A cache hit closes the result set and connection before returning, so the REST
    		// lookup and insert below are skipped.
    		if (rs.next()) {
    			fullPath = rs.getString("path");
    			rs.close();
    			dh.Close();
    			return fullPath;
    		}
    		rs.close();
    	}
    	catch (Exception ex) {
    		LOG.error("Exception checking DB cache for folder path: " + ex.getMessage(), ex);
    	}
    	
    	// at this point, we don't have it, so we're going to have to make a REST call out to determine it
    	LOG.debug("Getting folder path via REST call for: " + folderID);
    	// A cache miss falls through to asking the device for the node's details.
    	try {
        	// The node details are parsed for their first name and parent elements; the other
        	// fields of the response are not used.
        	String intNodeDetails = this.getDevice().submitRESTRequest("/rest/nodes/" + folderID).getBody();
        	InputStream is = new ByteArrayInputStream(intNodeDetails.getBytes());
        	LOG.debug("Node Details: " + intNodeDetails);
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// no external entities or DTDs from device responses
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	Document dom = db.parse(is);
        	NodeList nList = dom.getElementsByTagName("name");
        	// Starts the path with this folder's own name followed by a slash, e.g. "Lights/".
        	fullPath = nList.item(0).getTextContent() + "/";
        	nList = dom.getElementsByTagName("parent");
        	// A parent element means this folder is nested, so the parent's full path is looked up
        	// first.
        	if (nList.getLength() > 0) {
        		int parentID = Integer.parseInt(nList.item(0).getTextContent());
        		// The recursive call resolves and caches each ancestor in turn; for folder 5
        		// "Lights" under folder 3 "Home" with no parent, getFolderPath(3) yields "/Home/"
        		// and this step gives "/Home/Lights/".
        		fullPath = getFolderPath(parentID) + fullPath;
        	}
        	else {
        		// A folder with no parent is top-level, so it gets a leading slash.
        		fullPath = "/" + fullPath;
        	}
    	}
    	catch (Exception e) {
    		LOG.error("Exception processing folder path for " + folderID + ": " + e.getMessage(), e);
    	}
    	
    	// cache it in the db, unless a REST call failed and left the path without its leading slash
    	if (fullPath.startsWith("/")) {
    		// Only paths that start with a slash are cached; if the parent lookup failed and
    		// returned "", the child path stays "Lights/" and is returned uncached, so it is
    		// retried on the next call.
    		sql = "INSERT into isy_folders (id, path) VALUES (" + folderID + ", '" + fullPath.replaceAll("'", "''") + "')";
    		dh.Insert(sql);
    	}
    	// The connection opened at the start is closed here on every path except the cache hit,
    	// which closed it already.
    	dh.Close();
    	return fullPath;
    }
    
    
    /**
     * Reads the node table held by the base client and sends each node to ISYManager with its
     * folder path.
     */
    public void processListNodes(){
    	LOG.debug("------------- NODES ------------");
    	
    	try { 
        	Enumeration<UDNode> listNodes = this.getNodes().elements();
        	while (listNodes.hasMoreElements()) {
        		UDNode node = listNodes.nextElement();
        		// Nodes without a parent are placed at the root path "/".
        		String folderPath = "/";
    	
        		// The parent is expected to be a numeric folder id.
        		if (node.parent != null) {
        			try {
        				int parentID = Integer.parseInt(node.parent);
        				folderPath = getFolderPath(parentID);
        			}
        			catch (Exception ex) {
        				// A non-numeric parent is marked "-" instead of ending the scan, so the
        				// remaining nodes are still processed.
        				folderPath = "-";
        			}
        		}
        		ISYDataDevice tempNode = new ISYDataDevice(node, folderPath);
        		ISYManager.deviceDiscovered(tempNode);
        	}    		       		
    	}
    	catch (Exception e) {
    		LOG.error("Exception processing Node List: " + e.getMessage(),e);
    	}
     }
    

    /**
     * Reads the group table held by the base client and sends each scene except the root to
     * ISYManager with its folder path.
     */
    public void processListScenes(){
    	LOG.debug("------------- SCENES ------------");
    	try {
    		Enumeration<UDGroup> listScenes = this.getGroups().elements();
    		while (listScenes.hasMoreElements()) {
    			UDGroup scene = listScenes.nextElement();
    			
    			// The root group is not treated as a scene.
    			if (scene.isRootNode())
    				continue;
    			
    			String folderPath = "/";
    			if (scene.parent != null) {
    				// Unlike processListNodes there is no inner catch, so a non-numeric parent
    				// here is caught only by the outer handler and the remaining scenes are not
    				// processed.
    				int parentID = Integer.parseInt(scene.parent);
    				folderPath = getFolderPath(parentID);
    			}
    			ISYDataScene tempScene = new ISYDataScene(scene, folderPath);
    			ISYManager.sceneDiscovered(tempScene);
    					
    		}
    	}
    	catch (Exception e) {
    		LOG.error("Exception processing Scene List: " + e.getMessage(), e);
    	}
     }
    
    
    /*
     * Database Writes
     *
     * Writes timestamped information to the Insteon_event log
     */
    private void logISYEvent(boolean toDB, String message) {
    	// Every message reaches the debug log, whatever toDB is.
    	LOG.debug("ISY: " + message);
    	
    	// Only toDB true writes a row; each call opens and closes its own connection.
    	if (toDB) {
        	Date timeStamp = new Date();
        	// The timestamp uses local time in a fixed "yyyy-MM-dd HH:mm:ss" format, e.g.
        	// "2000-01-02 03:04:05", which is then quoted into the SQL.
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	String timeString = sdf.format(timeStamp);
        	
        	DatabaseHelper db = new DatabaseHelper();
        	db.Connect();
        	
        	// Single quotes in the message are doubled so that text like "What's" stays inside the
        	// SQL string literal.
        	String sql = "INSERT into insteon_events (occurred, message) " +
        			"VALUES ('" + timeString + "'," +
        			"'" + message.replace("'", "''") + "')";
        	db.Insert(sql);
        	db.Close();
    	}
    }  
}
