package com.meltelio.intellihome.sitesage;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * One point in time of circuit readings, rendered as an array row with the timestamp first.
 */
public class PowerPosition {

	private Date timestamp;
	private ArrayList<Integer> circuits;
	private static Logger LOG = Logger.getLogger(PowerPosition.class);

	public PowerPosition(Date timestamp) {
		super();
		this.timestamp = timestamp;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public ArrayList<Integer> getCircuits() {
		return circuits;
	}
	public void setCircuits(ArrayList<Integer> circuits) {
		this.circuits = circuits;
	}

	/**
	 * Column x gets the label of the xth channel in channel order, so circuits must follow that
	 * same order for header and data rows to line up. Call setCircuits first, because the
	 * constructor leaves circuits null.
	 */
	public String getJSONHeaders(int topValues) {
		// pull the label names from circuits
		String sql = "select channel, label from power_circuits order by channel";
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		ResultSet rs = db.Select(sql);
		ArrayList<String> labels = new ArrayList<String>();
		try {
			while (rs.next()) {
				String label=rs.getString("label");
				labels.add(label);
			}
		} catch (Exception ex) {
			LOG.error("SQL Exception getting power header: " + ex.getMessage(), ex);
		} finally {
			db.Close();
		}

		// if topValues > array size, use array size
		if (topValues > this.circuits.size()) {
			topValues = circuits.size();
		}

		// start creating the JSON array
		String JSON="['Time'";

		// fill up each array channel
		for (int x=0; x<topValues; x++) {
			JSON=JSON + ",'" + labels.get(x) + "'";
		}

		// close off the JSON array
		JSON=JSON + "]";

		return JSON;
	}
	
	/**
	 * For example, circuits [120, 45, 300] with topValues 2 gives ['<timestamp>',120,45]. A zero
	 * or negative topValues gives only the timestamp.
	 */
	public String getJSON(int topValues) {
		
		// if topValues > array size, use array size
		if (topValues> circuits.size()) {
			topValues = circuits.size();
		}

		// start creating the JSON array
		String JSON="['" + this.timestamp + "'";

		// fill up each array channel
		for (int x=0; x < topValues; x++) {
			JSON=JSON + "," + circuits.get(x);
		}

		// all done! close off the JSON array
		JSON=JSON + "]";

		return JSON;
	}

}
