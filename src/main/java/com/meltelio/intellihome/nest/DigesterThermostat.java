/*
 * Parses a thermostat XML export into one MetricsThermostat and inserts it as a row into the table
 * given at construction. The Digester rules create the object at nodeInfo/properties. For each
 * nested property element they pass its id, value and formatted attributes to setValue, which
 * picks out the fields it knows. processFile then adds the file's modification time, path and
 * table name, and returns the insert status, or -1 if parsing or writing throws.
 */
package com.meltelio.intellihome.nest;

import java.io.File;
import java.util.Date;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;

public class DigesterThermostat {
	
	private static Logger LOG = Logger.getLogger(DigesterThermostat.class);
	private String filename;
	private String tablename;

	public DigesterThermostat(String filename, String tablename) {
		this.filename = filename;
		this.tablename = tablename;
	}
	
	public int processFile() {

		LOG.debug("Processing Thermostat Data from: " + filename);

		int status = -1;
		
		try {
			
			Digester digester = new Digester();
			digester.setValidating(false);
			// reject DOCTYPE declarations so no external entities are resolved
			digester.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			digester.addObjectCreate("nodeInfo/properties", MetricsThermostat.class);
			// The three-argument call fires when each property element closes; parameter slots 0,
			// 1 and 2 take the id, value and formatted attributes, in that order.
			digester.addCallMethod("nodeInfo/properties/property", "setValue", 3);
			digester.addCallParam("nodeInfo/properties/property", 0, "id");
			digester.addCallParam("nodeInfo/properties/property", 1, "value");
			digester.addCallParam("nodeInfo/properties/property", 2, "formatted");
	        File file = new File(filename);
	        MetricsThermostat thermostat = (MetricsThermostat)digester.parse(file);	    

	        // The row is stamped with the file's last modification time rather than the current
	        // time, so reprocessing an unchanged file yields the same timestamp.
	        Date timeStamp = new Date(file.lastModified());
	        thermostat.setTimeStamp(timeStamp);
	        
	        thermostat.setSourceFile(filename);
	        thermostat.setTableName(tablename);
	        
	        status = thermostat.writeData();
	            
		} catch (Exception exc) {
			LOG.error("Exception processig Thermostat metrics: " + exc.getMessage(), exc);
			status = -1;
		}				
		return status;
	}	
}
