/*
 * Builds the data for the Insteon browsing pages. display turns the insteon_scenes and
 * insteon_devices tables into comma-separated JSON objects for folder, device and scene nodes,
 * with no enclosing brackets. Each view method reads an address and a type from the request,
 * checks them with validate, then loads an object, event rows or status history. Results go back
 * only through request attributes: treeJSON, device or scene, an HTMLRows string of table rows, or
 * an error text. Every method that reads the database opens its own DatabaseHelper.
 */
package com.meltelio.intellihome.isy;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.HttpHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ISYModel
{
	private static Logger LOG = Logger.getLogger(ISYModel.class);
	
	/**
	 * Passed as the fallback value to getIntParameter for the maxRows parameter of the event,
	 * recent and history views.
	 */
	private static final int DEFAULT_MAX_ROWS = 250;
	
	/**
	 * An empty string means no error; hasErrorMessage treats both null and empty as no error.
	 */
	String errorMessage = "";
	
	/**
	 * Emits scene and device nodes while collecting every folder path they use, then emits one
	 * node per folder level so that each item's parent id exists as a folder id.
	 */
	public void display(HttpServletRequest request) {
		// build the tree view JSON for folders, devices and scenes
		
		String jsonFolders = "";
		String jsonScenes = "";
		String jsonDevices = "";
		
		// Normalised paths, each with a leading and a trailing slash, kept once each and sorted
		// later to produce the folder nodes.
		ArrayList<String> folderPaths = new ArrayList<String>();
		
    	DatabaseHelper dbHelper = new DatabaseHelper();
    	dbHelper.Connect();

    	//------------------------------- SCENES -------------------------------
    	
    	String query = "select address, name, folderpath from insteon_scenes";
    	ResultSet resultSet = dbHelper.Select(query);

		try {
	    	while (resultSet.next()) {
	    			String folderPath = resultSet.getString("folderpath");
	    			
	    			// Normalising turns "Office", "/Office" and "Office/" all into "/Office/",
	    			// which is the exact id format the folder loop gives to folder nodes, so the
	    			// parent ids match.
	    			if(!folderPath.startsWith("/"))
	    				folderPath = "/" + folderPath;
	    			
	    			if(!folderPath.endsWith("/"))
	    				folderPath = folderPath + "/";
	    			
	    			// add to list of folder paths if not already present
	    			if(!folderPaths.contains(folderPath))
	    				folderPaths.add(folderPath);
	    			
	    			String name = resultSet.getString("name");

	    			String address = resultSet.getString("address");
	    			
	    			// Root items point at "#", the same parent value the folder loop gives to
	    			// top-level folders.
	    			if("/".equals(folderPath))
	    				folderPath = "#";
	    			
	    			// Each entry ends with a comma and CRLF; the last one is trimmed once all
	    			// sections are joined.
	    			jsonScenes += "{ \"id\":\"" + address + "\",\"parent\":\"" + escapeJSON(folderPath) + "\",\"text\":\"" + 
	    						escapeJSON(name) + "\", \"icon\":\"/modules/isy/images/scene.png\", \"type\":\"scene\" },\r\n";
	    	}
		} catch(Exception ex) {
			// A failure, including a null folderpath, ends this section early; scenes already
			// appended are kept and the method goes on to devices.
			LOG.error("Exception getting JSON for Insteon scenes tree view: " + ex.getMessage(), ex);
		}

		//------------------------------- DEVICES -------------------------------
    	
    	query = "select address, name, folderpath, deviceDescription from insteon_devices where folderpath != '-'";
    	// Devices whose folderpath is '-' are excluded by the query above, so they get no tree
    	// node.
    	resultSet = dbHelper.Select(query);

		try {
	    	while (resultSet.next()) {
	    			String folderPath = resultSet.getString("folderpath");
	    			
	    			if(!folderPath.startsWith("/"))
	    				folderPath = "/" + folderPath;
	    			
	    			if(!folderPath.endsWith("/"))
	    				folderPath = folderPath + "/";
	    			
	    			// add to list of folder paths if not already present
	    			if(!folderPaths.contains(folderPath))
	    				folderPaths.add(folderPath);
	    			
	    			String name = resultSet.getString("name");

	    			String address = resultSet.getString("address");
	    			
	    			String deviceDescription = resultSet.getString("deviceDescription");
	    			
	    			if("/".equals(folderPath))
	    				folderPath = "#";
	    			
	    			// The icon path is chosen by getDeviceIcon from substrings of the device
	    			// description.
	    			jsonDevices += "{ \"id\":\"" + address + "\",\"parent\":\"" + escapeJSON(folderPath) + "\",\"text\":\"" + 
	    						escapeJSON(name) + "\", \"icon\":" + "\"" + getDeviceIcon(deviceDescription) + "\"" + ", \"type\":\"device\" },\r\n";
	    	}
		} catch(Exception ex) {
			LOG.error("Exception getting JSON for Insteon scenes tree view: " + ex.getMessage(), ex);
		}
		
    	//------------------------------- FOLDERS -------------------------------
		
		ArrayList<String> alreadyCreated= new ArrayList<String>();
		
		// sort folder paths so top levels get added first
		Collections.sort(folderPaths);
		
		// Sorting is lexical, but the alreadyCreated check below is what keeps each folder node to
		// a single entry, whatever the order.
		for(String path : folderPaths) 
		{
			if("Office/".equals(path))
			{
			    LOG.debug("die");
			}
			
			// skip the root path
			if(path.length() == 1)
				continue;
			
			// escape quotes and backslashes for the tree browser
			path = escapeJSON(path);
			
			// remove the leading /
			if(path.indexOf("/") == 0)
				path = path.substring(1);
			
			// remove the trailing /
			if(path.lastIndexOf("/") == path.length() - 1)
				path = path.substring(0, path.length() - 1);
			
			// split according to sub-folders found on the path
			String[] pathSegments = path.split("/");
			
			// Example: "/Home/Office/" is trimmed to segments Home and Office. At x=0 the node
			// gets id "/Home/" and parent "#". At x=1 it gets id "/Home/Office/" and parent
			// "/Home/", which matches the parent ids given to devices and scenes.
			for(int x=0; x<pathSegments.length; x++)
			{
				// construct working path
				String tempString;
				
				if(x!=0)
				{
					// The id joins the segments 0..x between slashes, and the parent built next
					// joins segments 0..x-1, so the parent equals the id produced at level x-1.
					tempString = "{ \"id\":\"/" + String.join("/", Arrays.copyOfRange(pathSegments, 0, x + 1)) + "/\",\"parent\":\"";
					
					for(int y=0; y<x; y++)
						tempString += "/" + pathSegments[y];
					
					tempString += "/\",\"text\":\"" + pathSegments[x] + "\" }," + "\r\n";
				}
				else
				{
					tempString = "{ \"id\":\"/" + pathSegments[x] + "/\",\"parent\":\"#\",\"text\":\"" + pathSegments[x] + "\" },\r\n";
				}

				// add formatted path if not already done previously
				if(!alreadyCreated.contains(tempString))
				{
					// Paths share prefixes: "/Home/" and "/Home/Office/" both yield the Home node.
					// Comparing whole entry strings emits each folder only once.
					jsonFolders += tempString;
					
					alreadyCreated.add(tempString);
				}
			}
		}
		
		// stash JSON in the request for display in the interface, without the trailing separator
		String treeJSON = jsonFolders + jsonDevices + jsonScenes;
		// Folders come before devices and scenes in the joined string. Cutting the last three
		// characters drops the final comma and CRLF; an empty tree stays an empty string.
		if(treeJSON.endsWith(",\r\n"))
			treeJSON = treeJSON.substring(0, treeJSON.length()-3);
		request.setAttribute("treeJSON", treeJSON);
	}
	
	/**
	 * Returns an empty string when both address and type are non-empty, otherwise a message for
	 * the user; callers treat any non-empty result as the error to show.
	 */
	private String validate(String address, String type)
	{
		// validation checks
		if(address == null || address.length() == 0)
			return "No information available.  Select a device or scene.";
		
		if(type == null || type.length() == 0)
			return "No information available.  Select a device or scene.";

    	return "";
	}
	
	/**
	 * Stores the ISYManager lookup under "device" or "scene" according to type; any other type
	 * value is answered with an error.
	 */
	public void viewDetails(HttpServletRequest request)
	{
		// get parameters
		String address 	= HttpHelper.getParameter(request, "address");
		String type 	= HttpHelper.getParameter(request, "type");

		String validate = validate(address, type);
		
		if(!"".equals(validate))
		{
			request.setAttribute("error", validate);
			return;
		}

		// type cannot be null here, because validate already rejected null and empty values.
		if(type.equals("device"))
		{
			ISYDataDevice device = ISYManager.getDevice(address);

			request.setAttribute("device", device);
		}
		else if(type.equals("scene"))
		{
			ISYDataScene scene = ISYManager.getScene(address);
			
			request.setAttribute("scene", scene);
		}
		else
		{
			request.setAttribute("error", "Details are only available for devices and scenes.  Select an item and try again.");
			return;
		}
	}

	/**
	 * Lists events whose message contains the address anywhere, newest first, capped at maxRows
	 * rows.
	 */
	public void viewEvents(HttpServletRequest request)
	{
		// get parameters
		String address 	= HttpHelper.getParameter(request, "address");
		String type 	= HttpHelper.getParameter(request, "type");
		int maxRows = HttpHelper.getIntParameter(request, "maxRows", DEFAULT_MAX_ROWS);

		// validation checks
		String validate = validate(address, type);
		
		if(!"".equals(validate))
		{
			request.setAttribute("error", validate);
			return;
		}
		
    	DatabaseHelper dbHelper = new DatabaseHelper();
    	dbHelper.Connect();
    	
    	// escapeLiteral doubles backslashes and single quotes so the address stays inside the
    	// quoted LIKE pattern.
    	String sql = "select occurred, message from insteon_events where message like '%" + escapeLiteral(address) + "%' order by occurred desc";
    	
    	// fetch data into HTML to display
    	String HTMLRows = "";
    	
    	ResultSet resultSet = dbHelper.Select(sql, maxRows);
    	try
    	{
	    	while (resultSet.next()) {
	    			
	    		// The angle brackets in message are turned into entities, so the text shows as
	    		// text inside the table cell.
	    		HTMLRows += "<tr><td>" + resultSet.getString("occurred") + "</td>" +
	    					"<td>" + resultSet.getString("message").replace("<", "&lt;").replace(">", "&gt;") + "</td></tr>";
	    	}
	    	
	    	request.setAttribute("HTMLRows", HTMLRows);
    	}
    	catch(Exception ex)
    	{
    		LOG.error("Exception viewing events: " + ex.getMessage(), ex);
    		// On failure no HTMLRows attribute is set and the exception message becomes the
    		// displayed error.
    		request.setAttribute("error", "Error viewing events: " + ex.getMessage());
    	}
	}

	/**
	 * Shows the status changes recorded for exactly this node address, newest first, as
	 * four-column rows; these are the rows that InsteonStatusEvent.persistToDB inserts.
	 */
	public void viewRecent(HttpServletRequest request)
	{
		// get parameters
		String address 	= HttpHelper.getParameter(request, "address");
		String type 	= HttpHelper.getParameter(request, "type");
		int maxRows = HttpHelper.getIntParameter(request, "maxRows", DEFAULT_MAX_ROWS);

		// validation checks
		String validate = validate(address, type);
		
		if(!"".equals(validate))
		{
			request.setAttribute("error", validate);
			return;
		}
		
    	DatabaseHelper dbHelper = new DatabaseHelper();
    	dbHelper.Connect();
    	
    	String sql = "select occurred, control_name, control_label, value from insteon_status_events where node_address='" + escapeLiteral(address) + "' order by occurred desc";
    	
    	// fetch data into HTML to display
    	String HTMLRows = "";
    	
    	ResultSet resultSet = dbHelper.Select(sql, maxRows);
    	try
    	{
	    	while (resultSet.next()) {
	    			
	    		HTMLRows += "<tr><td>" + resultSet.getString("occurred") + "</td>" +
	    					"<td>" + resultSet.getString("control_name") + "</td>" +
	    					"<td>" + resultSet.getString("control_label") + "</td>" +
	    					"<td>" + resultSet.getString("value") + "</td></tr>";
	    	}
	    	
	    	request.setAttribute("HTMLRows", HTMLRows);
    	}
    	catch(Exception ex)
    	{
    		LOG.error("Exception viewing recent: " + ex.getMessage(), ex);
    		request.setAttribute("error", "Error viewing recent: " + ex.getMessage());
    	}
	}

	/**
	 * History comes from insteon_status, where each device address is its own column; scenes
	 * receive an error instead.
	 */
	public void viewHistory(HttpServletRequest request)
	{
		// get parameters
		String address 	= HttpHelper.getParameter(request, "address");
		String type 	= HttpHelper.getParameter(request, "type");
		int maxRows = HttpHelper.getIntParameter(request, "maxRows", DEFAULT_MAX_ROWS);

		// validation checks
		String validate = validate(address, type);
		
		if(!"".equals(validate))
		{
			request.setAttribute("error", validate);
			return;
		}
		
		if(type.equals("device"))
		{
	    	DatabaseHelper dbHelper = new DatabaseHelper();
	    	dbHelper.Connect();
	    	
	    	// each device has its own column in insteon_status
	    	String sql = "select timestamp, `" + address.replace("`", "``") + "` from insteon_status order by timestamp desc";
	    	
	    	// fetch data into HTML to display
	    	String HTMLRows = "";
	    	
	    	// The column was quoted with backticks, with any backtick in the address doubled, and
	    	// it is read back below using the raw address as its label.
	    	ResultSet resultSet = dbHelper.Select(sql, maxRows);
	    	try
	    	{
		    	while (resultSet.next()) {
		    			
		    		HTMLRows += "<tr><td>" + resultSet.getString("timestamp") + "</td>" +
		    					"<td>" + resultSet.getString(address) + "</td></tr>";
		    	}
		    	
		    	request.setAttribute("HTMLRows", HTMLRows);
	    	}
	    	catch(Exception ex)
	    	{
	    		LOG.error("Exception viewing history: " + ex.getMessage(), ex);
	    		request.setAttribute("error", "Error viewing history: " + ex.getMessage());
	    	}
		}
		else
			request.setAttribute("error", "History are only available for devices.  Select a device and try again.");
	}

	public void viewControl(HttpServletRequest request)
	{
		// get parameters
		String address 	= HttpHelper.getParameter(request, "address");
		String type 	= HttpHelper.getParameter(request, "type");

		// validation checks
		String validate = validate(address, type);
		
		if(!"".equals(validate))
		{
			request.setAttribute("error", validate);
			return;
		}

		request.setAttribute("error", "Not Yet Implemented.");
	}

	/**
	 * Backslashes are doubled before quotes are escaped; the reverse order would also double the
	 * backslash added in front of each quote.
	 */
	private static String escapeJSON(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Doubles backslashes and single quotes for use inside a single-quoted SQL literal.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * The first matching substring wins, so order matters. "OutletBulb" is tested before "Bulb"
	 * and "Outlet" to get the light icon, and a description containing both "Keypad" and "Switch"
	 * gets the keypad icon. Matching is case-sensitive, and any other description falls through to
	 * device.png.
	 */
	private String getDeviceIcon(String deviceDescription) {
		if(deviceDescription.contains("OutletBulb"))
			return "/modules/isy/images/light.png";
		if(deviceDescription.contains("Thermostat"))
			return "/modules/isy/images/thermostat.png";
		if(deviceDescription.contains("Motion"))
			return "/modules/isy/images/motion.png";
		if(deviceDescription.contains("Keypad"))
			return "/modules/isy/images/keypad.png";
		if(deviceDescription.contains("Leak"))
			return "/modules/isy/images/water.png";
		if(deviceDescription.contains("Bulb"))
			return "/modules/isy/images/light.png";
		if(deviceDescription.contains("Outlet"))
			return "/modules/isy/images/outlet.png";
		if(deviceDescription.contains("Appliance"))
			return  "/modules/isy/images/outlet.png";		
		if(deviceDescription.contains("Outdoor"))
			return  "/modules/isy/images/outlet.png";		
		if(deviceDescription.contains("IOLinc"))
			return "/modules/isy/images/input.png";		
		if(deviceDescription.contains("Trigger"))
			return "/modules/isy/images/output.png";		
		
		if(deviceDescription.contains("Switch"))
			return "/modules/isy/images/switch.png";		
		if(deviceDescription.contains("Fan"))
			return "/modules/isy/images/fan.png";		
		if(deviceDescription.contains("MorningLinc"))
			return "/modules/isy/images/lock.png";		
		if(deviceDescription.contains("Smoke"))
			return "/modules/isy/images/fire.png";		
		else
			return "/modules/isy/images/device.png";
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns true only for a non-null, non-empty message.
	 */
	public boolean hasErrorMessage() {
		if(errorMessage == null || "".equals(errorMessage))
			return false;
		else
			return true;
	}
}
