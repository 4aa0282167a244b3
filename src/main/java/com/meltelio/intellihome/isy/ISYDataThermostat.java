/*
 * Keeps the latest readings of one thermostat as they arrive one control at a time: setStatus
 * routes each value by control name into one of six int fields, which the getters return. A field
 * not yet reported stays 0, so it cannot be told apart from a real 0.
 */
package com.meltelio.intellihome.isy;

import org.apache.log4j.Logger;

/**
 * The latest readings of an ISY thermostat, kept from its control events.
 */
public class ISYDataThermostat {
	private static Logger LOG = Logger.getLogger(ISYDataThermostat.class);

	private String name;
	private String address;
	private int temperature;
	private int heatSetPoint;
	private int coolSetPoint;
	private int mode;
	private int state;
	private int humidity;

	public ISYDataThermostat(String name) {
		this.name = name;
	}

	/**
	 * Keeps the value of the controls a thermostat reports; others are ignored.
	 */
	public void setStatus(String controlName, int value) {
		// Names match exactly and case-sensitively; a null or unknown name changes nothing and is
		// only logged at debug level.
		if ("ST".equals(controlName)) {
			temperature = value;
		} else if ("CLISPH".equals(controlName)) {
			heatSetPoint = value;
		} else if ("CLISPC".equals(controlName)) {
			coolSetPoint = value;
		} else if ("CLIMD".equals(controlName)) {
			mode = value;
		} else if ("CLIHCS".equals(controlName)) {
			state = value;
		} else if ("CLIHUM".equals(controlName)) {
			humidity = value;
		} else {
			LOG.debug("Thermostat " + name + " ignores control " + controlName);
		}
	}

	public String getName() { return name; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public int getTemperature() { return temperature; }
	public int getHeatSetPoint() { return heatSetPoint; }
	public int getCoolSetPoint() { return coolSetPoint; }
	public int getMode() { return mode; }
	public int getState() { return state; }
	public int getHumidity() { return humidity; }
}
