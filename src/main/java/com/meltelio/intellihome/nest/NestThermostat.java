/*
 * Stores a thermostat's latest fields as strings keyed by Nest field name, writes them as a
 * nest_thermostats row, and forwards changed values to ISY variables. NestManager calls
 * setNameValue for every field of every update. The first value for a name is only stored, an
 * equal value is ignored, and a different value is looked up in preferences and, if mapped,
 * converted to an integer for ISYManager.setVariable. persistToDB reads the map with fixed keys,
 * so fields never received are bound as null.
 */
package com.meltelio.intellihome.nest;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.isy.ISYManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class NestThermostat {
	
	private static Logger LOG = Logger.getLogger(NestThermostat.class);

	/**
	 * Values are kept exactly as received, as text, so numbers and booleans are converted only
	 * where they are used.
	 */
	private HashMap<String, String>data;
	
	public NestThermostat() {
		data = new HashMap<String, String>();
	}
	
	public int persistToISY() {
		int res = 1;
		
		return res;
	}
	
	/**
	 * Boolean columns get 1 only for the exact text "true"; a missing key or any other text gives
	 * 0. The row is stamped with the current local time.
	 */
	public int persistToDB() {
		LOG.debug("recording Nest thermostat to DB: " + data.get("device_id") + " (name: " + data.get("name") + ", long name: " +  data.get("name_long") + ")" );
		
		Date timeStamp = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		String sql = "INSERT into nest_thermostats (updated, structure_id, device_id, name, name_long, locale, temperature_scale, software_version, hvac_mode, target_temperature_c, target_temperature_f, target_temperature_high_c, target_temperature_high_f, target_temperature_low_c, target_temperature_low_f, ambient_temperature_c, ambient_temperature_f, away_temperature_high_c, away_temperature_high_f, away_temperature_low_c, away_temperature_low_f, is_using_emergency_heat, has_fan, has_leaf, can_heat, can_cool, fan_timer_active, is_online) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		// Each argument binds to the column at the same position in the column list, so adding a
		// column means adding a placeholder and an argument at the matching place.
		int res = db.Insert(sql,
				timeString,
				data.get("structure_id"),
				data.get("device_id"),
				data.get("name"),
				data.get("name_long"),
				data.get("locale"),
				data.get("temperature_scale"),
				data.get("software_version"),
				data.get("hvac_mode"),
				data.get("target_temperature_c"),
				data.get("target_temperature_f"),
				data.get("target_temperature_high_c"),
				data.get("target_temperature_high_f"),
				data.get("target_temperature_low_c"),
				data.get("target_temperature_low_f"),
				data.get("ambient_temperature_c"),
				data.get("ambient_temperature_f"),
				data.get("away_temperature_high_c"),
				data.get("away_temperature_high_f"),
				data.get("away_temperature_low_c"),
				data.get("away_temperature_low_f"),
				(("true".equals(data.get("is_using_emergency_heat")))? 1:0),
				(("true".equals(data.get("has_fan")))? 1:0),
				(("true".equals(data.get("has_leaf")))? 1:0),
				(("true".equals(data.get("can_heat")))? 1:0),
				(("true".equals(data.get("can_cool")))? 1:0),
				(("true".equals(data.get("fan_timer_active")))? 1:0),
				(("true".equals(data.get("is_online")))? 1:0));
		db.Close();
		return res;
	}
	
	public void setNameValue(String name, String value) {
		// A null value skips the comparison and ISY forwarding but is still stored below, so the
		// next non-null value counts as an initial set.
		if (value != null) {
			if (data.get(name) == null) {
				//inital set
				LOG.debug("Nest Thermostat data set: " + name + " = " + value);
			} else if (value.equals(data.get(name))) {
				//assume no change and ignore
			} else {
				//potential change
				LOG.debug("Nest Thermostat data changed: " + name + " changed from " + data.get(name) + " to: " + value);
				try {
					// Preference keys are built from the thermostat's stored name and the field
					// name. For example, name "Hall" and field "ambient_temperature_f" give
					// "nest.thermostat.Hall.ambient_temperature_f", and adding ".handler" selects
					// the conversion, defaulting to 0.
					String ISYName = PrefsHelper.getStringPreference("nest.thermostat." + data.get("name") + "." + name);
					int ISYHandler = PrefsHelper.getIntPreference("nest.thermostat." + data.get("name") + "." + name + ".handler", 0);
					if (ISYName != null) {
						int iVal = -1;
						// Handler 0 truncates ("71.6" gives 71) and handler 1 stores tenths
						// ("21.5" gives 215). Handler 2 maps "true" to 1 and anything else to 0,
						// and handler 3 maps HVAC modes to 0 through 3. Any other handler number,
						// or a mode outside those four, leaves -1, which is still sent.
						if (ISYHandler == 0) {
							//handler -> Integer
							double d = Double.parseDouble(value);
							iVal = (int)d;
						} else if (ISYHandler == 1) {
							//handler -> Tenths
							double d = Double.parseDouble(value) * 10;
							iVal = (int)d;
						} else if (ISYHandler == 2) {
							//handler -> Boolean
							if ("true".equals(value)) {
								iVal = 1;
							} else {
								iVal = 0;
							}
						} else if (ISYHandler == 3) {
							//handler -> HVAC (map to nums)
							if ("off".equals(value)) {
								iVal = 0;
							} else if ("heat".equals(value)) {
								iVal = 1;
							} else if ("cool".equals(value)) {
								iVal = 2;
							} else if ("heat-cool".equals(value)) {
								iVal = 3;
							}
						}
						// This runs while the map still holds the old value; the new value is
						// stored only after forwarding.
						ISYManager.setVariable(ISYName, 2, iVal, false);
					}
				} catch (Exception ex) {
					LOG.error("Exception writing Nest data to ISY: " + ex.getMessage(), ex);
				}
			}
		}
		// The value is stored after the comparison so that the old value stays available for
		// change detection and logging; it is stored even when forwarding to ISY failed.
		data.put(name, value);
	}
	
	/**
	 * Returns null for a field name that was never received.
	 */
	public String getValue(String name) {
		return data.get(name);
	}
}
