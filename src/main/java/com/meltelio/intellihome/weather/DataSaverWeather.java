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
			// A file that fails to parse or insert (-1) is reported and left unarchived.
			if (dw.processFile() != -1) {
				// archive file:
				DataFileHelper.archiveFile(localFile);
				res = "Weather data saved (" + localFile + ")";
			} else {
				res = "Error saving weather data (" + localFile + ")";
				LOG.error(res);
			}
		} else {
			LOG.error("Error loading weather data");
			res = "No weather data available";
		}
		
		LOG.debug("<<DataSaverWeather.saveWeatherData() ...");
		return res;
		
	}
}
