package com.meltelio.intellihome.weather;

import com.meltelio.intellihome.helpers.DataFileHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;

import org.apache.log4j.Logger;

/**
 * Saves weather data to the database.
 */
public class DataSaverWeather {

	private static Logger	LOG		= Logger.getLogger(DataSaverWeather.class);

	
	/**
	 * Downloads the weather file and saves
	 * the data to the database
	 * @return status message
	 */
	public String saveWeatherData() {
		LOG.debug(">>DataSaverWeather.saveWeatherData() ...");
		String res = "";
		// get base url from preferences file:
		String baseURL = PrefsHelper.getStringPreference("datasaver.weather.baseURL");
		// A null local file skips processing and archiving and returns the "No weather data
		// available" status.
		String localFile = DataFileHelper.downloadFile("weather", baseURL);
		if (localFile != null) {
			// process file:
			DigesterWeather dw = new DigesterWeather(localFile);
			// The int status from processFile is not checked, so the file is archived and the
			// saved message is returned whatever it reports.
			dw.processFile();
			// archive file:
			DataFileHelper.archiveFile(localFile);
			res = "Weather data saved (" + localFile + ")";
		} else {
			LOG.error("Error loading weather data");
			res = "No weather data available";
		}
		
		LOG.debug("<<DataSaverWeather.saveWeatherData() ...");
		return res;
		
	}
}
