/*
 * Wraps the static NestManager recorders so that each call sets up the Nest connection if needed,
 * writes one category of cached data, and returns a short status text. The text embeds the
 * recorder's result: 1 after a structure or thermostat pass, and -1 for smoke alarms, which write
 * nothing.
 */
package com.meltelio.intellihome.nest;

import org.apache.log4j.Logger;

public class DataSaverNest {
    
	private static Logger LOG = Logger.getLogger(DataSaverNest.class);
    private static NestManager nestManager = null;

	public String saveStructureData() {
		LOG.debug(">>DataSaverNest.saveStructureData() ...");
        String res = "";
        
        // init() is guarded by a flag, so repeated saves reuse one connection and cache. It must
        // run before recording, because the maps the recorders iterate are null until init()
        // creates them.
        NestManager.init();
        int iRes = NestManager.recordStructureData();
        res = "Structure updated: " + iRes;

        LOG.debug("<<DataSaverISY.saveStructureData() ...");
        return res;
	}	

	public String saveThermostatData() {
		LOG.debug(">>DataSaverNest.saveThermostatData() ...");
        String res = "";

        NestManager.init();
        int iRes = NestManager.recordThermostatData();
        res = "Thermostat updated: " + iRes;
        
        LOG.debug("<<DataSaverISY.saveThermostatData() ...");
        return res;
	}	

	public String saveSmokeAlarmData() {
		LOG.debug(">>DataSaverNest.saveSmokeAlarmData() ...");
        String res = "";

        NestManager.init();
        int iRes = NestManager.recordSmokeData();
        res = "Smoke Alarm updated: " + iRes;
        
        LOG.debug("<<DataSaverISY.saveSmokeAlarmData() ...");
        return res;
	}		
}
