/*
 * Keeps an in-memory picture of an ISY controller's devices, scenes, thermostats and variables in
 * four static maps, and writes it to a database. Servlet start calls initializeISY, which connects
 * the client once and then loads nodes, scenes, variable names and values before working out scene
 * levels. Status events from the client go through recordEvent, which updates the device maps and
 * recomputes the levels of scenes that contain the device. Scheduled jobs call the record methods
 * to save snapshots or changed rows. Discovery callbacks fill the maps, and a status that arrives
 * before its device is discovered is carried into the discovered device.
 */
package com.meltelio.intellihome.isy;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.universaldevices.resources.errormessages.Errors;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registered as a servlet context listener so that startup connects the client; all state is
 * static and shared by every caller.
 */
public class ISYManager implements ServletContextListener {
	
	/**
	 * getInstance returns this one object; none of the other members read instance state.
	 */
	private final static ISYManager INSTANCE = new ISYManager();
	private static Logger LOG = Logger.getLogger(ISYManager.class);
	
	private static MyISYInsteonClient myISY = null;
	/**
	 * Keyed by node address; entries without a name are placeholders made by recordEvent before
	 * discovery.
	 */
	private static ConcurrentHashMap<String, ISYDataDevice> devices = new ConcurrentHashMap<String, ISYDataDevice>();
	private static ConcurrentHashMap<String, ISYDataScene> scenes = new ConcurrentHashMap<String, ISYDataScene>();
	private static ConcurrentHashMap<String, ISYDataThermostat> thermostats = new ConcurrentHashMap<String, ISYDataThermostat>();
	/**
	 * Keyed by each variable's getUniqueId value; setVariable by name scans the values instead.
	 */
	private static ConcurrentHashMap<String, ISYVariable> variables = new ConcurrentHashMap<String, ISYVariable>();
	
	public static ISYManager getInstance()
	{
		LOG.debug("ISYManager getInstance()");
		return INSTANCE;
	}
	
	/*
	 * Record the event to the DB and apply it:
	 *  - devices -> status updated on ST events
	 *  - thermostats -> status updated for every event
	 */
	public static void recordEvent(InsteonStatusEvent isyEvent) {
		// The event row is saved first, so it is kept even when the device is unknown and only a
		// placeholder gets the status.
		isyEvent.persistToDB();
		if ("ST".equals(isyEvent.getControl_name())) 
		{
			ISYDataDevice tempDevice = devices.get(isyEvent.getNode_address());
			// A device with no name is a placeholder that recordEvent made earlier, so it is not
			// persisted and no scenes are updated from it.
			if ((tempDevice != null) && (tempDevice.getName() != null))
			{
				tempDevice.setStatus(isyEvent.getValue());
				tempDevice.persistToDB();
				updateSceneStatus(isyEvent.getNode_address());
			}
			else
			{
				LOG.warn("Device status received for " + isyEvent.getNode_address() + " but device not ready for storage yet.");
				// The placeholder keeps the status until deviceDiscovered replaces it and copies
				// this status into the real device.
				tempDevice = new ISYDataDevice();
				tempDevice.setStatus(isyEvent.getValue());
				tempDevice.setAddress(isyEvent.getNode_address());
				devices.put(isyEvent.getNode_address(), tempDevice);
			}
		}
		// This check is separate from the ST branch, so a thermostat gets every control name, each
		// stored through setStatus under its own name.
		if (thermostats.containsKey(isyEvent.getNode_address()))
		{
			LOG.debug("Thermostat Event: " + isyEvent.toString());
			ISYDataThermostat tempThermostat = thermostats.get(isyEvent.getNode_address());
			tempThermostat.setStatus(isyEvent.getControl_name(), isyEvent.getValue());
		}
	}
	
	/*
	 * Saves the status of all devices to the DB.
	 * On -1 the status table columns are reconciled and the save is retried.
	 */
	public static int recordDeviceData() {
		int status = safeRecordDeviceData();
		// The save is retried only when reconciling added at least one column; with nothing added,
		// the -1 is returned as is.
		if (status == -1 && reconcileStatusTable() > 0)
		{
			status = safeRecordDeviceData();
		}
		return status;
	}
	
	/**
	 * Builds one row for insteon_status with a timestamp column and one column per device address
	 * holding that device's status. For example, devices A1 at 255 and B2 at 0 give INSERT into
	 * insteon_status (timestamp, `A1`, `B2`) VALUES ('now', '255', '0'). The column order follows
	 * the copied entry list.
	 */
	private static int safeRecordDeviceData() {
		LOG.debug("Saving Node Data");
		int status = 0;
		Date timeStamp = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		String sql = "INSERT into insteon_status (";
		sql += "timestamp";
		// Column names and values come from two separate passes over one copy of the map, so a
		// device added in between cannot put values in the wrong columns.
		ArrayList<Map.Entry<String, ISYDataDevice>> entries = new ArrayList<Map.Entry<String, ISYDataDevice>>(devices.entrySet());
		for (Map.Entry<String, ISYDataDevice> device : entries)
		{
			sql += ", " + quoteIdentifier(device.getKey());
		}
		sql += ") VALUES (";
		sql += quoteLiteral(timeString);
		for (Map.Entry<String, ISYDataDevice> device : entries)
		{
			sql += ", " + quoteLiteral(device.getValue().getStatus());
		}
		sql += ")";
		// The return value of Insert is what recordDeviceData compares with -1.
		status = db.Insert(sql);
		db.Close();
		return status;
	}
	
	/*
	 * Devices whose status has changed, based on events since the last time this was run,
	 * are persisted to the database.
	 */
	public static void recordDevicesStatus() {
		// Only devices flagged dirty are written, so a device with no change since it was last
		// persisted costs no database call.
		for (Map.Entry<String, ISYDataDevice> device : devices.entrySet())
		{
			ISYDataDevice dataDevice = device.getValue();
			if (dataDevice.isStatusDirty())
			{
				dataDevice.persistStatusToDB();
			}
		}
	}
	

	/*
	 * Scenes whose status has changed, based on events since the last time this was run,
	 * are persisted to the database.
	 */
	public static void recordScenesStatus() {
		for (Map.Entry<String, ISYDataScene> scene : scenes.entrySet())
		{
			ISYDataScene dataScene = scene.getValue();
			if (dataScene.isStatusDirty())
			{
				dataScene.persistStatusToDB();
			}
		}
	}
	
	/*
	 * Saves every thermostat to the DB -- every time.
	 * Returns the status of the last insert.
	 */
	public static int recordThermostatData() {
		// One row per thermostat, all with the same timestamp; with no thermostats the method
		// makes no insert and returns 0.
		LOG.debug("Saving Thermostat Data");
		int status = 0;
		Date timeStamp = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();

		for (Map.Entry<String, ISYDataThermostat> thermostat : thermostats.entrySet())
		{
			ISYDataThermostat tempThermostat = thermostat.getValue();
			String sql = "INSERT into insteon_thermostats (timestamp, address, state, mode, temperature, low, high, humidity) VALUES (";
			sql += quoteLiteral(timeString) + ",";
			sql += quoteLiteral(tempThermostat.getAddress()) + ",";
			sql += quoteLiteral(tempThermostat.getState()) + ",";
			sql += quoteLiteral(tempThermostat.getMode()) + ",";
			// The temperature, set points and humidity are written unquoted, as numbers.
			sql += tempThermostat.getTemperature() + ",";
			sql += tempThermostat.getHeatSetPoint() + ",";
			sql += tempThermostat.getCoolSetPoint() + ",";
			sql += tempThermostat.getHumidity();
			sql += ")";		
			status = db.Insert(sql);
		}
		db.Close();
		return status;
	}
	
	/**
	 * Wraps any value in single quotes and doubles any quote inside, so O'Brien becomes
	 * 'O''Brien'; a null value becomes the text 'null'.
	 */
	private static String quoteLiteral(Object value)
	{
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Backtick-quotes a column name and doubles any backtick inside, so device addresses with
	 * spaces or dots can be used as column names.
	 */
	private static String quoteIdentifier(String name)
	{
		return "`" + name.replace("`", "``") + "`";
	}
	
	/**
	 * Compares the columns of insteon_status with the current device addresses and adds a
	 * VARCHAR(8) column for each missing address. It returns the number of columns it added, which
	 * recordDeviceData uses to decide whether to retry. Columns with no matching device are only
	 * logged and are never dropped.
	 */
	private static int reconcileStatusTable()
	{
		LOG.info("Attempting to reconcile columns in insteon_status");
		String schema_name = "";
		ArrayList<String> colsNeeded = new ArrayList<String>();
		ArrayList<String> currColumns = new ArrayList<String>();
		ArrayList<String> colsToCreate = new ArrayList<String>();

		ConcurrentHashMap<String, ISYDataDevice> devices = ISYManager.getDevices();
		for (Map.Entry<String, ISYDataDevice> device : devices.entrySet())
		{
			colsNeeded.add(device.getKey());
		}
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();

		String sql = "PRAGMA table_info(insteon_status)";
		ResultSet rs = db.Select(sql);
		try
		{
			while (rs.next())
			{
				String column = rs.getString("name");
				currColumns.add(column);
			}
		}
		catch (Exception ex)
		{
			// If reading the columns fails, currColumns stays partly filled, so the missing-column
			// list may include columns that already exist.
			LOG.error("SQL Exception getting columns: " + ex.getMessage(), ex);
		}
		finally
		{
			db.Close();
		}
		for (String col : colsNeeded)
		{
			if (!currColumns.contains(col))
			{
				LOG.info(" - Missing column " + col + " needs to be created");
				colsToCreate.add(col);
			}
		}
		for (String col : currColumns)
		{
			if (!colsNeeded.contains(col))
			{
				LOG.warn(" - Extraneous column " + col + " can be deleted from insteon_status");
			}
		}
		if (colsToCreate.size() > 0)
		{
			// open the connection.
			db.Connect();
			for (String col : colsToCreate)
			{
				LOG.info(" - Adding Column " + col + " to status table");				
				String alterSql = "ALTER TABLE insteon_status ADD COLUMN " + quoteIdentifier(col) + " VARCHAR(8)";
				db.Update(alterSql);
			}
			db.Close();
		}
		return colsToCreate.size();
	}
	
	/**
	 * Runs after startup has loaded nodes and scenes, so every scene gets a level computed from
	 * the loaded device statuses.
	 */
	private static void updateAllSceneStatus()
	{
		LOG.debug("Updating the status of all scenes based on device statuses");
		for (Map.Entry<String, ISYDataDevice> device : ISYManager.getDevices().entrySet()) {
			ISYManager.updateSceneStatus(device.getValue().getAddress());
		}
	}
	
	/**
	 * Recomputes the level of each scene whose member list contains the address, as a percentage
	 * of the sum of member statuses over 255 for each counted member. For example, members at 255
	 * and 0 give 255*100/510 = 50. The match is a substring test on the whole list, so an address
	 * that is contained in a longer one also triggers a recount; this only costs work, because the
	 * result does not change.
	 */
	private static void updateSceneStatus(String address)
	{
		for (Map.Entry<String, ISYDataScene> scene : ISYManager.getScenes().entrySet())
		{
			ISYDataScene dataScene = scene.getValue();
			// The list is comma-separated entries of the form address:flags, and only the part
			// before the colon is used as the address.
			String deviceList = dataScene.getGroupNodeFlags();
			if (deviceList.contains(address))
			{
				int sceneTotalStatus = 0;
				int sceneStateStatus = 0;
				String[] sceneDevices = deviceList.split(",");
				for (int x = 0; x < sceneDevices.length; x++)
				{
					// Entries beginning with "1C" are not counted in either sum.
					if (sceneDevices[x].startsWith("1C")) continue;
					String deviceID = sceneDevices[x].split(":")[0].trim();
					if (deviceID.length() > 0)
					{
						ISYDataDevice dataDevice = ISYManager.getDevices().get(deviceID);
						// a member not loaded yet is left out of both sums, like the "1C" entries
						if (dataDevice == null) continue;
						sceneStateStatus += dataDevice.getStatus();
						sceneTotalStatus += 255;
					}
				}
				// A scene with no countable members is skipped, which also keeps the percentage
				// below from dividing by zero.
				if (sceneTotalStatus == 0) continue;
				
				int sceneStatus = 0;
				// Integer division rounds down, so members at 255, 0 and 0 give 255*100/765 = 33.
				sceneStatus = (sceneStateStatus * 100 / sceneTotalStatus);
				int currentStatus = dataScene.getStatus();
				// The status is written only when the percentage changes, which avoids a database
				// write for each event that leaves the level the same.
				if (sceneStatus != currentStatus)
				{
					LOG.debug("changing status for scene " + dataScene.getName() + " to " + sceneStatus);
				    dataScene.setStatus(sceneStatus);
				    dataScene.persistStatusToDB();
				}
			}
		}
	}
	
	public static void deviceDiscovered(ISYDataDevice device) {
		LOG.debug("Discovered Device: " + device.getName() + ": " + device.getAddress());

		ISYDataDevice tempDevice = devices.get(device.getAddress());
		// A nameless entry at this address is the placeholder made by recordEvent, so its status
		// is carried over instead of being lost when the entry is replaced.
		if ((tempDevice != null) && (tempDevice.getName() == null))
		{
			LOG.debug("resetting status on inbound device (" + device.getName() + "/" + device.getAddress() + ") to " + tempDevice.getStatus());
			device.setStatus(tempDevice.getStatus());
		}
		// The discovered device always replaces any earlier entry at this address.
		devices.put(device.getAddress(), device);
		
		device.persistToDB();
		
		if (device.isThermostat())
		{
			LOG.debug("Discovered Thermostat: " + device.getName() + " [" + device.getAddress() + "]");
			ISYDataThermostat tempThermostat = new ISYDataThermostat(device.getName());
			tempThermostat.setAddress(device.getAddress());
			// A thermostat is also tracked in the device map, so an ST event updates both the
			// device status and the thermostat.
			thermostats.put(device.getAddress(), tempThermostat);
			
			// Query the thermostat node so its current state gets reported.
			myISY.getDevice().queryAll(device.getAddress(), false);
		}
	}

	/**
	 * A scene with an address already in the map is replaced and persisted again.
	 */
	public static void sceneDiscovered(ISYDataScene scene) {
		LOG.debug("Discovered Scene: " + scene.getName() + ": " + scene.getAddress());
		scenes.put(scene.getAddress(), scene);
		scene.persistToDB();
	}
	
	/**
	 * Reads the variable definitions for the type, takes the highest id plus one, appends an entry
	 * with that id and the name before the closing CList tag, and uploads the result. Ids 1, 3 and
	 * 7 give a new id of 8. Type 1 goes to INTEGER.VAR and any other type goes to STATE.VAR. It
	 * returns the new id, or -1 if the read, parse or upload fails.
	 */
	public static int newVariable(String name, int type)
	{
		int max_id = -1;
		String currVars = null;
		try {
			currVars = myISY.getDevice().submitRESTRequest("/rest/vars/definitions/" + type).getBody();
            InputStream is = new ByteArrayInputStream(currVars.getBytes());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // No external entities in the variable definitions.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(is);
            Element root = dom.getDocumentElement();
            NodeList nl = root.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
            	// skip the whitespace text between the elements
            	if (!(nl.item(i) instanceof Element)) continue;
            	Element el = (Element) nl.item(i);
                // An element without a numeric id attribute throws here and makes the whole call
                // return -1.
                int tempID = Integer.parseInt(el.getAttribute("id"));
            	if (tempID > max_id)
            	{
            		max_id = tempID;
            	}
            }
            // With no existing elements, max_id goes from -1 to 0, so the first variable gets id
            // 0.
            max_id++;
		}
		catch (Exception ex) {
			LOG.error("Exception getting current state variables; no new variables will be created: " + ex.getMessage(), ex);
			return -1;
		}
		
		String newVars = null;
        if ((max_id == -1) || (currVars == null))
        {
			LOG.error("Error getting state variable data; no new variables will be created: " + max_id + ", " + currVars);
			return -1;
        }
        else
        {
            int end = currVars.lastIndexOf("</CList>");
            if (end == -1)
            {
    			LOG.error("Error getting </CList>.  Aborting");
    			return -1;
            }
            // Everything before the last closing tag is kept, so existing definitions and their
            // order stay as they were.
            newVars = currVars.substring(0, end);
            newVars += "<e id=\"" + max_id + "\" name=\"" + name + "\" /></CList>";
    		LOG.debug("Uploading ISY State file: " + newVars);
            boolean success = myISY.getDevice().uploadFile((type == 1) ? "CONF/INTEGER.VAR" : "CONF/STATE.VAR", newVars.getBytes(), '2', null);
            if (success == false) {
    			LOG.error("Failed uploading ISY State file");
    			return -1;
            }
        }
        return max_id;
	}

	/**
	 * Looks up the variable by name. If no variable has that name, it first creates it on the
	 * controller and caches it, then sets the value through the id overload. If creation fails,
	 * nothing is set.
	 */
	public static void setVariable(String name, int type, int value, boolean isInit) {
		LOG.debug("Setting ISY Variable: " + name + " = " + value + " (" + isInit + ")");
		
		ISYVariable tempVariable = null;
		for (Map.Entry<String, ISYVariable> variable : variables.entrySet())
		{
			if (name.equals(variable.getValue().getName())) {
				tempVariable = variable.getValue();
				break;
			}
		}
		if (tempVariable == null)
		{
			int new_id = newVariable(name, type);
			if (new_id == -1) {
				LOG.error("failed creating new variable.  will not try to set it.");
				return;
			}
			tempVariable = new ISYVariable();
			tempVariable.setName(name);
			tempVariable.setType(type);
			tempVariable.setId(new_id);
			tempVariable.setValue(value);
			variables.put(tempVariable.getUniqueId(), tempVariable);
		}
		setVariable(tempVariable.getId(), type, value, isInit);
	}
	
	/**
	 * Sends the value to the controller by id and type; the cached ISYVariable is not updated
	 * here.
	 */
	private static void setVariable(int id, int type, int value, boolean isInit) {
		LOG.debug("Setting ISY Variable: " + type + "_" + id + " = " + value + " (" + isInit + ")");
		myISY.getDevice().setVariable(id, type, value, isInit);
	}

	/**
	 * When an entry with the same unique id exists, the incoming object replaces it but keeps the
	 * cached name, because the incoming object may lack it.
	 */
	public static void createVariable(ISYVariable variable) {
		ISYVariable tempVariable = variables.get(variable.getUniqueId());
		if (tempVariable == null) {
			LOG.debug("Creating Variable: " + variable.getUniqueId() + ": " + variable.getName());
			if (variable.getName() == null)
			{
				LOG.error("NEW ISY Variable - need to re-call processVariableNames!  " + variable.getUniqueId());
			}
		}
		else
		{
			variable.setName(tempVariable.getName());
			LOG.debug("Updating Variable: " + variable.getUniqueId() + ": " + variable.getName() + " = " + variable.getValue());
		}
		variables.put(variable.getUniqueId(), variable);
	}

	/**
	 * Only the init value of a known variable changes; an unknown id is logged and not added.
	 */
	public static void updateVariableInit(ISYVariable variable) {
		ISYVariable tempVariable = variables.get(variable.getUniqueId());
		if (tempVariable == null) {
			LOG.error("NEW ISY Variable (updateInt) - need to re-call processVariableNames!  " + variable.getUniqueId());
		}
		else
		{
			tempVariable.setInit(variable.getInit());
			LOG.debug("Updating Init Variable: " + tempVariable.getUniqueId() + ": " + tempVariable.getName() + " = " + tempVariable.getInit());
			variables.put(tempVariable.getUniqueId(), tempVariable);
		}
	}

	/**
	 * Copies only the value and the last-changed time into the cached entry, so the name and init
	 * value are kept.
	 */
	public static void updateVariableState(ISYVariable variable) {
		ISYVariable tempVariable = variables.get(variable.getUniqueId());
		if (tempVariable == null) {
			LOG.error("NEW ISY Variable (updateValue) - need to re-call processVariableNames!  " + variable.getUniqueId());
		}
		else
		{
			tempVariable.setValue(variable.getValue());
			tempVariable.setLastChanged(variable.getLastChanged());			
			LOG.debug("Updating State Variable: " + tempVariable.getUniqueId() + ": " + tempVariable.getName() + " = " + tempVariable.getValue());
			variables.put(tempVariable.getUniqueId(), tempVariable);
		}
		
	}

	
	/**
	 * Returns an empty string on success or if a client already exists, and returns an error text
	 * if the client is not online after start.
	 */
	private static String initializeISY()
	{
        // The client is assigned before start, so a client that fails to come online stays
        // assigned and later calls through getMyISY or queryDevices do not start it again.
        if (myISY == null) {
    		LOG.info("Initializing ISY Client...");
            myISY = new MyISYInsteonClient();
    
            // Add in our error listener
            Errors.addErrorListener(new MyISYErrorHandler());
    
            // Startup ISY
            try {
                // isy.useupnp set to 1 uses discovery; any other value connects with the uuid and
                // ip preferences.
                if (PrefsHelper.getIntPreference("isy.useupnp", 0) == 1) {
                    myISY.start();
                }
                else {
                    myISY.start("uuid:" + PrefsHelper.getStringPreference("isy.uuid"), PrefsHelper.getStringPreference("isy.ip"));
                }
            } catch (Exception x) {
        		// A start exception is only logged; the isOnline check below decides whether
        		// loading goes ahead.
        		LOG.error("Exception: " + x.getMessage(), x);
            }
            if (!myISY.isOnline()) {
        		String err = "Fatal Error trying to get the myISY online.  Job will not run.";
        		LOG.fatal(err);
        		return err;
            }
    
            // Process the nodes from our ISY
            myISY.processListNodes();
            
            // Process scenes
            myISY.processListScenes();
            
            // Process variables
            myISY.processVariableNames();

            // Process variable values
            myISY.processVariableValues();

            // Update the status of all scenes
            ISYManager.updateAllSceneStatus();
        }
		return "";
	}
	
	/*
	 * Ask each of the devices listed in the settings to query the node -- getting the latest status
	 */
	public static String queryDevices()
	{
		LOG.debug(">>DataSaverISY.queryDevices() ...");
		
		if (myISY == null) {
			initializeISY();
		}
		
		String res = "";
		
		String[] aDeviceQueryList = null;
		String deviceQueryList = PrefsHelper.getStringPreference("isy.devicequerylist");
		if (deviceQueryList != null)
		{
			aDeviceQueryList = deviceQueryList.split(",");
		}
		
		if ((myISY != null) && (deviceQueryList != null)) 
		{
			for (int x = 0; x < aDeviceQueryList.length; x++)
			{
				try {
					LOG.debug("Querying node: " + aDeviceQueryList[x]);
					// Each node is queried on its own, so one failure does not stop the rest.
					myISY.getDevice().queryAll(aDeviceQueryList[x], false);
				}
				catch (Exception ex)
				{
					res += "Exception querying node: " + aDeviceQueryList[x] + "...";
					LOG.error("Exception querying node: " + aDeviceQueryList[x]);
				}
			}
			// the errors, if any node failed
			if ("".equals(res))
				res = "Successfully queried " + aDeviceQueryList.length + " nodes";
			
		}
			
		LOG.debug("<<DataSaverISY.queryDevices() ...");
		return res;
	}
	
	public static MyISYInsteonClient getMyISY()
	{
		// Starts the client on first use, so it may return a client that is not online.
		if (myISY == null) {
			initializeISY();
		}
		return myISY;
	}
	
	public static ConcurrentHashMap<String, ISYDataDevice> getDevices()
	{
		return devices;
	}
	
	public static ConcurrentHashMap<String, ISYDataScene> getScenes()
	{
		return scenes;
	}
	
	public static ConcurrentHashMap<String, ISYDataThermostat> getThermostats()
	{
		return thermostats;
	}
	
	public static ConcurrentHashMap<String, ISYVariable> getVariables()
	{
		return variables;
	}

	public static ISYDataDevice getDevice(String address)
	{
		return devices.get(address);
	}
	
	public static ISYDataScene getScene(String address)
	{
		return scenes.get(address);
	}
	
	/**
	 * Builds the key as type_id, for example type 2 and id 5 give 2_5.
	 */
	public static ISYVariable getVariable(int type, int id)
	{
		return variables.get(type + "_" + id);
	}

	@Override
	public void contextInitialized(ServletContextEvent ce) {
		LOG.info(">>>>>> START ISYMANAGER >>>>>>");
		// Starts the client and fills the maps once when the web application starts.
		initializeISY();
    }

	@Override
	public void contextDestroyed(ServletContextEvent ce) {
		// Only logs; the client and the maps are left as they are.
		LOG.info("<<<<<< END ISYMANAGER <<<<<<");
	}

}
