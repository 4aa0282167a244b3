/*
 * One Nest structure's summary, filled by NestManager from a snapshot and written as a new
 * nest_structure row each time persistToDB runs. The row uses a parameterized insert through
 * DatabaseHelper, stamped with the current local time, and the method returns the helper's result.
 */
package com.meltelio.intellihome.nest;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class NestStructure {

	private static Logger LOG = Logger.getLogger(NestStructure.class);
	private String structure_id;
	private String name;
	private long thermostats;
	private long smokeAlarms;
	private String away;
	
	/**
	 * Counts of -1 and an empty away value show that the snapshot did not include those keys.
	 */
	public NestStructure() {
		structure_id = null;
		thermostats = -1;
		smokeAlarms = -1;
		away = "";
	}
	
	/**
	 * Each call inserts rather than updates, so the table gains one row per structure per save,
	 * giving a history over time.
	 */
	public int persistToDB() {
		LOG.debug("recording Nest structure to DB: " + structure_id + " (name: " + name + ", thermostats: " +  thermostats + ", smoke alarms: " + smokeAlarms + ", away: " + away + ")" );
		
		Date timeStamp = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		String sql = "INSERT into nest_structure (updated, structure_id, name, thermostats, smoke_alarms, away) VALUES (?, ?, ?, ?, ?, ?)";
		
		int res = db.Insert(sql, timeString, structure_id, name, thermostats, smokeAlarms, away);
		db.Close();
		return res;
	}
	
	public String getStructure_id() {
		return structure_id;
	}

	public void setStructure_id(String structure_id) {
		this.structure_id = structure_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAway() {
		return away;
	}

	public void setAway(String away) {
		this.away = away;
	}

	public long getThermostats() {
		return thermostats;
	}

	public void setThermostats(long thermostats) {
		this.thermostats = thermostats;
	}

	public long getSmokeAlarms() {
		return smokeAlarms;
	}

	public void setSmokeAlarms(long smokeAlarms) {
		this.smokeAlarms = smokeAlarms;
	}
	
}
