/*
 * Reads a channel listing from an XML file and stores each channel as a row of the power_circuits
 * table. processFile resets the map and has Commons Digester call addMetric once per channel
 * element to build a Circuit. After the whole file parses, saveCircuits passes each Circuit to
 * saveToDB, which inserts new channels, updates changed ones and leaves identical ones untouched.
 * processFile returns 1 on success and -1 if parsing or saving throws.
 */
package com.meltelio.intellihome.sitesage;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;

public class DigesterPower {
	private static Logger LOG = Logger.getLogger(DigesterPower.class);

	/**
	 * Keyed by the raw Number attribute, so a repeated number keeps only its last element, while
	 * "A1" and "15" stay separate entries that both map to channel 15.
	 */
	private Hashtable power_array;

	public int processFile(String filename) {
		LOG.debug("Processing Power Data from: " + filename);

		int status = -1;

		try {
			power_array = new Hashtable();

			Digester digester = new Digester();
			digester.setValidating( false );
			// don't resolve external entities from the downloaded file
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Pushing this instance makes it the object on which the call-method rule invokes
			// addMetric.
			digester.push(this);

			// expected format: <emonitor><channels><channel Number="..."> with
			// label, CT_size, real_power and va child elements
			digester.addCallMethod( "emonitor/channels/channel", "addMetric", 5 );
			digester.addCallParam( "emonitor/channels/channel", 0, "Number"); // channel number from the attribute
			digester.addCallParam( "emonitor/channels/channel/label", 1 );
			digester.addCallParam( "emonitor/channels/channel/CT_size", 2 );
			digester.addCallParam( "emonitor/channels/channel/real_power", 3 );
			digester.addCallParam( "emonitor/channels/channel/va", 4 );

			File file = new File( filename );
			digester.parse( file );
			// Saving starts only after the whole file parses, so a malformed file writes nothing.
			saveCircuits();
			status = 1;
		}
		catch( Exception exc ) {
			LOG.error("Exception processing Power metrics: " + exc.getMessage(), exc );
			status = -1;
		}

		return status;
	}

	private void saveCircuits(){

		// Hashtable enumeration has no defined order, so circuits are written in no particular
		// channel order.
		Enumeration e = power_array.elements();

		while (e.hasMoreElements()) {
			Circuit tempCircuit = (Circuit)e.nextElement();
			saveToDB(tempCircuit);
		}

	}

	public void addMetric (
			String num,
			String label,
			String size, 
			String real_power, 
			String va) {

		Circuit tempCircuit = new Circuit(label, num, size, real_power, va);
		power_array.put(num, tempCircuit);
	}

	// doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// A null label passes through unchanged and, once concatenated, becomes the text null
		// inside the quotes.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * Returns the status code described below. Example: a stored row for channel 15 labelled
	 * "Oven" against a parsed label "Oven 2" sets status 1 and updates every field plus the
	 * modified time. A channel with no row is inserted with created and modified both set to now.
	 */
	public int saveToDB(Circuit circuit){
		// Inserts a new circuit, updates a changed one, leaves an unchanged one alone

		// format the datetime for the DB
		Date timeStamp = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString=sdf.format(timeStamp);

		int status = 0; // 0 new row; 1 existing row changed; -1 existing row unchanged

		DatabaseHelper db = new DatabaseHelper();
		db.Connect();


		// check if this is new data or not
		String sql = "SELECT * from power_circuits where channel='"+circuit.getChannel()+"'";
		ResultSet rs = db.Select(sql);
		try {
			// Only the first matching row is compared.
			if (rs.next()) {
				// This channel is already valid
				status = -1;

				// Compare the information and set the status accordingly
				if (!circuit.getLabel().equals(rs.getString("label"))) {
					LOG.debug("  - label: " + circuit.getLabel() + ":" + rs.getString("label"));
					status = 1;
				}
				if (circuit.getCt_size() != rs.getInt("ct_size")) {
					LOG.debug("  - ct_size: " + circuit.getCt_size() + ":" + rs.getInt("ct_size"));
					status = 1;
				}
				if (circuit.getReal_power() != rs.getInt("real_power")) {
					LOG.debug("  - real_power: " + circuit.getReal_power() + ":" + rs.getInt("real_power"));
					status = 1;
				}
				if (circuit.getVa() != rs.getInt("va")) {
					LOG.debug("  - va: " + circuit.getVa() + ":" + rs.getInt("va"));
					status = 1;
				}
			}
		} catch (SQLException e) {
			// If the lookup fails before a row is read, status is still 0 and the code below
			// inserts.
			LOG.error("Error looking for existing circuit in DB: " + e.getMessage());
		}

		// update or insert accordingly 
		if (status == 1) { //update
			LOG.info("Updating circuit " + circuit.getChannel() + " [" + circuit.getLabel() + "] in the DB");
			sql = "UPDATE power_circuits set ";
			sql = sql + "label='" + escapeSql(circuit.getLabel()) + "',";
			sql = sql + "ct_size=" + circuit.getCt_size() + ",";
			sql = sql + "real_power=" + circuit.getReal_power() + ",";
			sql = sql + "va=" + circuit.getVa() + ",";
			sql = sql + "modified='" + timeString + "' ";
			sql = sql + "WHERE channel='" + circuit.getChannel() + "'";

			db.Update(sql);
		} else if (status == 0 ){ // insert
			LOG.info("Inserting circuit " + circuit.getChannel() + " [" + circuit.getLabel() + "] into the DB");
			sql = "INSERT INTO power_circuits (channel, label, ct_size, real_power, va, created, modified) VALUES (";
			sql = sql + circuit.getChannel() + ",";
			sql = sql + "'" + escapeSql(circuit.getLabel()) + "',";
			sql = sql + circuit.getCt_size() + ",";
			sql = sql + circuit.getReal_power() + ",";
			sql = sql + circuit.getVa() + ",";
			sql = sql + "'" + timeString + "',";
			sql = sql + "'" + timeString + "')";
			db.Insert(sql);
		}

		db.Close();

		return status;
	}


}
