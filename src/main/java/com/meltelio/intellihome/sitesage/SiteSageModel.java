/*
 * Builds the data for a circuit power chart and stores it as request attributes. display reads
 * circuit labels from the database, turns the circuits parameter into column names and labels,
 * then configures and runs a TimePlotter over a window ending when that plotter was created.
 * Callers check hasErrorMessage afterwards, since an empty circuit table ends display early with
 * only errorMessage set.
 */
package com.meltelio.intellihome.sitesage;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.HttpHelper;

import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SiteSageModel {
	private static Logger LOG = Logger.getLogger(SiteSageModel.class);
	private String errorMessage;

	public void display(HttpServletRequest request) {
		LOG.debug("loading sitesage module");

		String sql = "select * from power_circuits order by channel";
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		ResultSet rs = db.Select(sql);
		Hashtable<Integer, String> circuits = new Hashtable<Integer, String>();
		Hashtable<Integer, String> circuitChecked = new Hashtable<Integer, String>();
		try {
			// Cleared by the first row; with no rows display returns before any attribute is set,
			// though finally still closes the connection. A thrown exception is only logged, and
			// display goes on with whatever circuits were read.
			boolean isError = true;
			while (rs.next()) {
				isError = false;
				// Keys are channel + 1, so row channel 0 is stored under 1; the selected circuit
				// numbers below are looked up with these keys.
				circuits.put(rs.getInt("channel") + 1, rs.getString("label"));
			} // end while
			if (isError) {
				this.errorMessage = "No circuits found. SiteSage may not be configured properly, or the eMonitor job may not be running.";
				return;
			}
		} catch (Exception ex) {
			LOG.error("SQL Exception getting circuit list: "
					+ ex.getMessage(), ex);
		} finally {
			db.Close();
		}
		request.setAttribute("circuitsNames", circuits);

		// circuits=3,6,9,12,15,18,21,24,0,2
		String circuitValues = HttpHelper.getParameter(request,
				"circuits", "3");
		// Example: 3,6 yields columns chan3,chan6 and the labels under keys 3 and 6; a non-numeric
		// entry makes Integer.parseInt throw out of display, and a number with no stored row gives
		// a null label.
		String circuitArray[] = circuitValues.split(",");
		String seriesLabels[] = new String[circuitArray.length];
		String circuitString = "";

		for (int x = 0; x < circuitArray.length; x++) {
			if (x != 0)
				circuitString += ",";
			circuitString += "chan" + circuitArray[x];
			seriesLabels[x] = circuits.get(Integer
					.parseInt(circuitArray[x]));
			circuitChecked.put(Integer.parseInt(circuitArray[x]), "checked");
		} // end for

		// Its two %s slots are filled by TimePlotter.process with start and stop, and the
		// timestamp stays first because process parses column 1 as the time.
		String queries[] = new String[1];
		queries[0] = "select timestamp, "
				+ circuitString
				+ " from power where timestamp>'%s' and timestamp<'%s' order by timestamp";

		// pass back circuit values so we can preselect the circuits
		request.setAttribute("circuitValues", circuitValues);
		request.setAttribute("circuitChecked", circuitChecked);

		TimePlotter genericTimePlotter = new TimePlotter();
		genericTimePlotter.setQueries(queries);
		genericTimePlotter.setSeriesLabels(seriesLabels);

		int numSeconds = HttpHelper.getIntParameter(request, "numSeconds",
				86400);
		int numPoints = HttpHelper.getIntParameter(request, "numPoints",
				300);
		// setStart(int) counts back from the plotter's stop, its creation time here: 86400 s over
		// 300 points gives 288 s per bin. process must run after both setters.
		genericTimePlotter.setStart(numSeconds);
		genericTimePlotter.setNumPoints(numPoints);
		genericTimePlotter.process();
		request.setAttribute("genericTimePlotter", genericTimePlotter);
		request.setAttribute("numSeconds", numSeconds);
		request.setAttribute("numPoints", numPoints);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean hasErrorMessage() {
		if (errorMessage == null || "".equals(errorMessage))
			return false;
		else
			return true;
	}

}
