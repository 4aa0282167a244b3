package com.meltelio.intellihome.isy;

import org.apache.log4j.Logger;

public class DataSaverISY {
	private static Logger LOG = Logger.getLogger(DataSaverISY.class);
	private static MyISYInsteonClient myISY = null;
		
	public String saveStatus() {
		LOG.debug(">>DataSaverISY.saveStatus() ...");

		String res = "";
		
		// Get an instance of the ISY class that we can use
		myISY = ISYManager.getMyISY();
		
		if (myISY != null) {
			// Record current device data to db
			ISYManager.recordDeviceData();
			
			// Record current thermostat data to db
			ISYManager.recordThermostatData();
			
			res = "Successfully updated status";
		}
		else {
			LOG.error("Not saving node data due to ISY initialization error");
		}

		LOG.debug("<<DataSaverISY.saveStatus() ...");
		
		return res;
	}
	
	public String queryDevices() {
		return ISYManager.queryDevices();
	}
}
