/*
 * Holds one row of the floorplan table, an image placed at a position and layer on a floor, plus
 * live state read from the ISY manager. loadStatus fetches the linked scene's or device's status
 * and then applies the compare rule to derive visible, so status, state and isVisible are only
 * meaningful after it runs. The floor plan model calls it on each page build and on each polling
 * pass, and getImgURL points back at the servlet's loadimage action.
 */
package com.meltelio.intellihome.floorplan;

import com.meltelio.intellihome.isy.ISYDataDevice;
import com.meltelio.intellihome.isy.ISYDataScene;
import com.meltelio.intellihome.isy.ISYManager;
import com.meltelio.intellihome.modules.InitializationManager;

import org.apache.log4j.Logger;

public class Overlay {
	private static Logger LOG = Logger.getLogger(Overlay.class);

	private int id;
	private int floor;
	private String name;
	private String friendlyName;
	private int zindex;
	private int left;
	private int top;
	private String img;
	private String sceneID;
	private String deviceID;
	private int value;
	/**
	 * Selects the rule in setVisible: 0 means equal to value, 1 greater than, -1 less than, and -2
	 * always visible.
	 */
	private int compareOperator;
	private String controlName;
	private int controlType;
	/**
	 * visible starts false and status and state start at -1 until loadStatus runs.
	 */
	private boolean visible = false;
	private int status = -1;
	private int state = -1;
	
	public Overlay(int id, 
			int floor, 
			String name, 
			String friendlyName, 
			int zindex, 
			int left, 
			int top,
			String img,
			String sceneID,
			String deviceID,
			int value,
			int compareOperator,
			String controlName,
			int controlType) {
		this.id = id;
		this.floor = floor;
		this.name = name;
		this.friendlyName = friendlyName;
		this.zindex = zindex;
		this.left = left;
		this.top = top;
		this.img = img;
		this.sceneID = sceneID;
		this.deviceID = deviceID;
		this.value = value;
		this.compareOperator = compareOperator;
		this.controlName = controlName;
		this.controlType = controlType;
	}

	public void loadStatus() {
		try {
			// A non-empty scene ID wins over the device ID; when neither is set or the lookup
			// finds nothing, state keeps its previous value, -1 on a new overlay, and visibility
			// is still recomputed from it.
			if (sceneID != null && sceneID.length() > 0) {
				ISYDataScene scene = ISYManager.getScene(sceneID);
				if (scene != null)
					state = scene.getStatus();
				else
					LOG.error("Floorplan scene not found: " + sceneID);
			} else if (deviceID != null && deviceID.length() > 0) {
				ISYDataDevice device = ISYManager.getDevice(deviceID);
				if (device != null)
					state = device.getStatus();
				else
					LOG.error("Floorplan device not found: " + deviceID);
			}
			setVisible(state);
		} catch (Exception ex) {
			LOG.error("Exception loading overlay status for " + name + ": " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Compares the status with value under compareOperator; with value 0 and operator 1 the
	 * overlay shows for status 255 and hides for 0. An operator outside the four handled values
	 * leaves visible as it was.
	 */
	private void setVisible(int currentStatus) {
		status = currentStatus;
		if (compareOperator == 0) {
			if (status == value)
				visible = true;
			else
				visible = false;
		}
		if (compareOperator == 1) {
			if (status > value)
				visible = true;
			else
				visible = false;
		}
		if (compareOperator == -1) {
			if (status < value)
				visible = true;
			else
				visible = false;
		}
		// Operator -2 always shows the overlay and halves the stored status with integer division,
		// so 255 becomes 127 while state keeps 255.
		if (compareOperator == -2) {
			visible = true;
			status = status / 2;
		}
	}
	
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	
	public int getFloor() { return floor; }
	public void setFloor(int floor) { this.floor = floor; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getFriendlyName() { return friendlyName; }
	public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }

	public int getZindex() { return zindex; }
	public void setZindex(int zindex) { this.zindex = zindex; }

	public int getLeft() { return left; }
	public void setLeft(int left) { this.left = left; }

	public int getTop() { return top; }
	public void setTop(int top) { this.top = top; }

	public String getImg() { return img; }
	public void setImg(String img) { this.img = img; }
	public String getImgURL() {
		// Links to the servlet's loadimage action with the floor plan data path prepended to img,
		// which the servlet then checks against that same folder.
		return "/action?action=loadimage&path=" + InitializationManager.getDataFloorPlanPath() + img;
	}

	public String getSceneID() { return sceneID; }
	public void setSceneID(String sceneID) { this.sceneID = sceneID; }
	
	public String getDeviceID() { return deviceID; }
	public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
	
	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }
	
	public int getCompareOperator() { return compareOperator; }
	public void setCompareOperator(int compareOperator) { this.compareOperator = compareOperator; }
	
	public String getControlName() { return controlName; }
	public void setControlName(String controlName) { this.controlName = controlName; }
	
	public boolean isVisible() { return visible; }
	/**
	 * Overloads the private int version; this one sets visible directly without changing status.
	 */
	public void setVisible(boolean visible) { this.visible = visible; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	
	public int getControlType() { return controlType; }
	public void setControlType(int controlType) { this.controlType = controlType; }
}
