package com.meltelio.intellihome.sitesage;

import com.meltelio.intellihome.helpers.DataFileHelper;
import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class DataSaverPower {
	private static Logger LOG = Logger.getLogger(DataSaverPower.class);
	/**
	 * Read once when the class loads. It sets how many chanN columns each insert writes.
	 */
	private static int numChannels=PrefsHelper.getIntPreference("powertracker.numchannels", 45);
	/**
	 * Static, so the circuits table is loaded at most once across all instances.
	 */
	private static boolean circuitsLoaded = false;
	private String[]channels;
	private ServletContext sc;

	public DataSaverPower() {
		// The extra slot lets channels be indexed 1..numChannels, and index 0 is never used.
		channels = new String[numChannels+1];
		sc = null;
	}

	public void setServletContext(ServletContext sc) {
		this.sc = sc;
	}

	public void loadCircuitsTable() {

		LOG.debug("Loading SiteSage circuits.");

		// get the file
		String tempFileName = DataFileHelper.downloadFile("powertracker", PrefsHelper.getStringPreference("powertracker.url"));

		// process it
		DigesterPower tempDigesterPower = new DigesterPower();
		tempDigesterPower.processFile(tempFileName);	

		// archive it
		DataFileHelper.archiveFile(tempFileName);

		LOG.debug("Finished loading SiteSage circuits (" + tempFileName + ")." );

	}

	public String savePowerData() {
		LOG.debug(">>DataSaverPower.savePowerData() ...");

		String res;
		// load up the circuits table if we haven't yet
		if (!circuitsLoaded) {
			loadCircuitsTable();
			// Set once loadCircuitsTable returns, even if processing failed inside processFile,
			// which logs and swallows its errors.
			circuitsLoaded=true;
		}

		// check if data is available
		if (setPowerData() != null) {

			// format the datetime for the DB
			Date timeStamp = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timeString=sdf.format(timeStamp);

			// build up the query based on the number of channels
			String sql="INSERT INTO power (";
			// With 3 channels this builds INSERT INTO power (chan1,chan2,chan3, timestamp) VALUES
			// (777,667,null,'...').
			for(int x=1; x<=numChannels; x++) {
				sql = sql + "chan" + x + ",";
			}
			sql=sql + " timestamp) VALUES (";
			for(int x=1; x<=numChannels; x++) {
				sql = sql + toSqlNumber(channels[x]) + ",";
			}
			sql=sql + "'" + timeString +"')";

			// insert into the database
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();
			db.Insert(sql);
			db.Close();
			res = "Saved Power data";
		} else {
			res = "No power proxy data available yet; aborting savePowerData";
			LOG.debug(res);
		}

		LOG.debug("<<DataSaverPower.savePowerData() ...");
		
		return res;
	}

	// renders a channel reading as a numeric SQL literal, or null if it is missing or not a number
	private static String toSqlNumber(String value) {
		if (value == null) {
			return "null";
		}
		try {
			return new BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException ex) {
			return "null";
		}
	}

	/**
	 * Returns the raw query string only as a flag that data is available. A null context or a
	 * parameter that does not split into name and value yields null, since the exception is caught.
	 */
	private String setPowerData() {

		String queryString = null;
		try {
			queryString = (String) sc.getAttribute("powerQueryString");
			LOG.debug("Setting power data: " + queryString);
			if (queryString != null) {
				// queryString looks like this:
				// cha1=777&cha2=667&cha3=220&cha4=0&...
				// Move it into a hash for named param retrieval

				String[]params=queryString.split("&");
				Hashtable<String,String> ht = new Hashtable<String,String>();
				for (String param : params) {
					// For "cha1=5" the name is cha1 and the value is 5. A repeated name keeps its
					// last value.
					String name=param.split("=")[0];
					String val=param.split("=")[1];
					ht.put(name,val);
				}

				// Store each channel's value
				for (int x=1; x<=numChannels; x++) {
					// A channel missing from the query string becomes null, so no value carries
					// over from an earlier call.
					channels[x]=ht.get("cha" + x);
				}
			} else {
				LOG.debug("No power proxy data available");
			}
		} catch (Exception ex) {
			LOG.debug("Exception using servletContext: " + ex.getMessage(), ex);
			queryString = null;
		}

		return queryString;
	}

}
