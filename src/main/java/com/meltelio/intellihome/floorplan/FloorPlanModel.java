/*
 * Supplies the floor plan module's action methods, each called with the request by the servlet's
 * reflection step and each publishing its result as request attributes for the display page.
 * display builds one Floor per configured screen from the floorplan table. getJSON holds the
 * request open until some overlay's visibility differs from what the client reported, up to about
 * thirty seconds. toggleState switches a scene or device through the ISY client, and errorMessage,
 * the only instance state, is read back through getErrorMessage.
 */
package com.meltelio.intellihome.floorplan;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.HttpHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.isy.ISYManager;
import com.meltelio.intellihome.isy.MyISYInsteonClient;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class FloorPlanModel {
	private static Logger LOG = Logger.getLogger(FloorPlanModel.class);

	/**
	 * Together these allow at most 30000 / 1000 = 30 polling passes, about thirty seconds of
	 * sleeping, before getJSON returns an empty list.
	 */
	private static final int HOLD_FLOORPLAN_REQUEST_TIME = 30000;
	private static final int HOLD_FLOORPLAN_RETRY_INTERVAL = 1000;

	/**
	 * Set only by display when no screens are configured and null otherwise, which the servlet
	 * treats as no error.
	 */
	private String errorMessage;
	
	public void display(HttpServletRequest request) {
		LOG.debug("loading floorplan module");
		int num_floors = PrefsHelper.getIntPreference("floorplan.screens", 0);
		// With zero screens the error is recorded but the method still runs and stores an empty
		// floors array.
		if (num_floors == 0) {
			errorMessage = "No screens specified in settings.";
		}
		Floor[] floors = new Floor[num_floors];
		for (int x = 0; x < num_floors; x++) {
			String floor_name = PrefsHelper.getStringPreference("floorplan.screens." + x + ".name", "");
			floors[x] = new Floor();
			floors[x].setName(floor_name);
			floors[x].setLevel(x);
			// Rows come in zindex order; a zindex 0 row becomes the floor's base image, a later
			// one replacing an earlier, and every other row is kept as an overlay in ascending
			// zindex.
			String sql = "select * from floorplan where floor=" + x + " order by zindex";
			// Each floor opens and closes its own connection; the finally closes it even when
			// reading rows fails, in which case that floor's setOverlays call is skipped.
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();
			ResultSet rs = db.Select(sql);
			ArrayList<Overlay> overlays = new ArrayList<Overlay>();
			try {
				while(rs.next()) {
					Overlay tempOverlay = new Overlay(rs.getInt("id"), 
							rs.getInt("floor"),
							rs.getString("name"),
							rs.getString("friendly_name"),
							rs.getInt("zindex"),
							rs.getInt("left"),
							rs.getInt("top"),
							rs.getString("img"),
							rs.getString("sceneID"),
							rs.getString("deviceID"),
							rs.getInt("value"),
							rs.getInt("compareoperator"),
							rs.getString("control_name"),
							rs.getInt("control_type"));
					// Status is loaded per row, so visibility reflects device state at the moment
					// the page is built.
					tempOverlay.loadStatus();
					if (rs.getInt("zindex") == 0)
						floors[x].setFloorplan(tempOverlay);
					else
						overlays.add(tempOverlay);

				}
				floors[x].setOverlays(overlays);
			} catch (Exception ex) {
				LOG.error("SQL Exception getting overlays: " + ex.getMessage(), ex);
			} finally {
				db.Close();
			}
		}
		request.setAttribute("floors", floors);
	}

	public void getJSON(HttpServletRequest request) {
		String sql = "select * from floorplan order by zindex";
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		ArrayList<Overlay> overlaysDB = new ArrayList<Overlay>();
		ArrayList<Overlay> overlaysOutput = new ArrayList<Overlay>();
		int wait_ms = 0;

		try {
			// All rows, base images included, are read once; only their status is refreshed on
			// each pass below.
			ResultSet rs = db.Select(sql);
			while(rs.next()) {
				Overlay tempOverlay = new Overlay(rs.getInt("id"), 
						rs.getInt("floor"),
						rs.getString("name"),
						rs.getString("friendly_name"),
						rs.getInt("zindex"),
						rs.getInt("left"),
						rs.getInt("top"),
						rs.getString("img"),
						rs.getString("sceneID"),
						rs.getString("deviceID"),
						rs.getInt("value"),
						rs.getInt("compareoperator"),
						rs.getString("control_name"),
						rs.getInt("control_type"));
				overlaysDB.add(tempOverlay);
			}
		} catch (Exception ex) {
			LOG.error("SQL Exception getting overlays for json: " + ex.getMessage(), ex);
		} finally {
			db.Close();
		}

		// The loop stops once a pass finds any change, though that pass still sleeps one interval
		// first; if no pass finds one, the empty list is returned after 30 passes.
		while (wait_ms < HOLD_FLOORPLAN_REQUEST_TIME && overlaysOutput.size() == 0) {
			Iterator<Overlay> i = overlaysDB.iterator();
			while (i.hasNext()) {
				Overlay overlay = i.next();
				overlay.loadStatus();
				// if we have a visibility toggle change, add this item to the array that will be converted to json
				String oldValue = HttpHelper.getParameter(request, overlay.getName());
				// The client sends a parameter named after each overlay it currently shows, so a
				// named overlay now hidden, or an unnamed one now visible, counts as a change; a
				// lamp reported shown whose device turned off is returned.
				if (oldValue != null && overlay.isVisible() == false)
					overlaysOutput.add(overlay);
				if (oldValue == null && overlay.isVisible() == true)
					overlaysOutput.add(overlay);
			}
			// sleep for a second to wait for a change
			// if no changes after certain time period, return the empty array
			try {
				Thread.sleep(HOLD_FLOORPLAN_RETRY_INTERVAL);
			} catch (Exception ex) {
				LOG.debug("aborting floorplanjson pause");
			}
			wait_ms+= HOLD_FLOORPLAN_RETRY_INTERVAL;
		}
		request.setAttribute("overlays", overlaysOutput);
	}
	
	public void toggleState(HttpServletRequest request) {
		String deviceID = HttpHelper.getParameter(request, "deviceID");
		String sceneID = HttpHelper.getParameter(request, "sceneID");
		String state = HttpHelper.getParameter(request, "state");
		MyISYInsteonClient myISY = ISYManager.getMyISY();
		// A scene ID takes precedence over a device ID; state "true" is read as currently on, so
		// the call turns it off, and any other or missing state turns it on.
		if (sceneID != null) {
			if ("true".equals(state))
				myISY.turnSceneOff(sceneID);
			else
				myISY.turnSceneOn(sceneID);
		} else if (deviceID != null) {
			if ("true".equals(state))
				myISY.turnDeviceOff(deviceID);
			else
				myISY.turnDeviceOn(deviceID);
		}
		// The inputs are echoed back as request attributes for the display page.
		request.setAttribute("deviceID", deviceID);
		request.setAttribute("sceneID", sceneID);
		request.setAttribute("state", state);
	}

	/**
	 * Get error message from operations.
	 * @return The error message as a string or null if no message is present
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Lets caller know if there is an error
	 * @return boolean with true if there is an error, false if not
	 */
	public boolean hasErrorMessage() {
		// Null and an empty string both count as no error, matching the servlet's test of the
		// getErrorMessage result.
		if ((errorMessage == null) || ("".equals(errorMessage)))
			return false;
		else
			return true;
	}
}
