/*
 * Holds one status reading for an Insteon node: node name and address, control name and label, and
 * an integer value. persistToDB writes it as a row of insteon_status_events, stamped with the
 * current time. Fields are set only by the constructor and exposed through getters. Each
 * persistToDB call inserts a new row.
 */
package com.meltelio.intellihome.isy;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class InsteonStatusEvent {
	private static Logger LOG = Logger.getLogger(InsteonStatusEvent.class);
    
	private String node_name, node_address, control_name, control_label;
	private int value;
	
	public InsteonStatusEvent(String node_name, String node_address, String control_name, String control_label, int value) {
		this.node_name = node_name;
		this.node_address = node_address;
		this.control_name = control_name;
		this.control_label = control_label;
		this.value = value;
	}
	
	/**
	 * Builds the INSERT from literal values. Null strings become an unquoted SQL null, other
	 * strings are escaped and single-quoted, and value is written as a bare number. Returns the
	 * result of Insert after closing the connection.
	 */
	public int persistToDB() {
		LOG.debug("recording event to DB: " + this.node_name + " (" + this.node_address + "): [" + this.control_name + "/" + this.control_label + ":" + this.value + "]");
		
		//occurred, node_name, node_address, control_name, control_label, value
				
		Date timeStamp = new Date();
		// A new formatter is made on each call because SimpleDateFormat instances must not be used
		// by several threads at once; the time is formatted in the JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		String sql = "INSERT into insteon_status_events (occurred, node_name, node_address, control_name, control_label, value) VALUES ('" + timeString + "'," +
			(node_name == null ? "null" : "'" + escapeLiteral(node_name) + "'") + "," +
			(node_address == null ? "null" : "'" + escapeLiteral(node_address) + "'") + "," +
			(control_name == null ? "null" : "'" + escapeLiteral(control_name) + "'") + "," +
			(control_label == null ? "null" : "'" + escapeLiteral(control_label) + "'") + "," +			
			value + ")";
		
		int res = db.Insert(sql);
		db.Close();
		
		return res;
	}
	
	/**
	 * Same escaping as ISYModel: backslashes first, then single quotes doubled.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	public String getNode_name() {
		return node_name;
	}
	public String getNode_address() {
		return node_address;
	}
	public String getControl_name() {
		return control_name;
	}
	public String getControl_label() {
		return control_label;
	}
	public int getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return "[Node Name: " + node_name +
			   ", Node Address: " + node_address +
			   ", Control Name: " + control_name +
			   ", Control Label: " + control_label +
			   ", Value: " + value +
			   "]";
	}
	
}
