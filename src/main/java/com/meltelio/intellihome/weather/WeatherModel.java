/*
 * Loads the newest row of the weather table and hands it to the JSP as a current-conditions
 * Weather and a list of later-day Weather forecasts. display runs two selects on one connection,
 * both ordered by timestamp descending, and reads only the first row of each. errorMessage keeps
 * the last failure, which hasErrorMessage and getErrorMessage report to the caller.
 */
package com.meltelio.intellihome.weather;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WeatherModel {

	private static Logger			LOG					= Logger.getLogger(WeatherModel.class);
	private String errorMessage = "";
	
	/**
	 * Filled by display; forecastWeather is appended to, so each successful display call on the
	 * same instance adds four more entries.
	 */
	Weather currentWeather = new Weather();
	ArrayList<Weather> forecastWeather = new ArrayList<Weather>();
	
	public WeatherModel() {
		
	}		
	
	/**********************************************************************************
	 * display(HttpServletRequest request) - display current weather and forecast in JSP
	 *********************************************************************************/
	public void display(HttpServletRequest request) {
		
		LOG.debug("loading weather module");
		
		
		// grab the current weather from the weather table:
		DatabaseHelper dh = new DatabaseHelper();
		dh.Connect();
		
		// Forecast slot 1 supplies today's high and low for the current Weather, so the forecast
		// list starts at slot 2.
		String sql = "select temp, code, icon, description, forecast_1_high, forecast_1_low from weather order by timestamp desc";

		try {
			ResultSet rs = dh.Select(sql);

			// Becomes false only once a row is read; an exception skips the check below, because
			// the catch does not return.
			boolean isError = true;
			
			if (rs.next()) {
				isError = false;
				
				currentWeather.setTemp(rs.getInt("temp"));
				currentWeather.setWeatherCode(rs.getInt("code"));
				currentWeather.setIcon(rs.getString("icon"));
				currentWeather.setDescription(rs.getString("description"));
				currentWeather.setHigh(rs.getInt("forecast_1_high"));
				currentWeather.setLow(rs.getInt("forecast_1_low"));
				
			} 
			rs.getStatement().close();
			
			// With no rows, display returns early and sets neither request attribute.
			if (isError) {
				errorMessage = "No weather data found. Use the preferences link to set a URL and ZIP code for weather data.";
				dh.Close();
				return;
			}
			
			
		}
		catch (Exception ex) {
			// After an exception here the method still runs the forecast query and sets both
			// attributes, with currentWeather holding whatever was set before the failure.
			errorMessage = "Exception getting current weather: " + ex.getMessage();
			LOG.error(errorMessage, ex);
		}	
		

		Weather weather1 = new Weather();
		Weather weather2 = new Weather();
		Weather weather3 = new Weather();
		Weather weather4 = new Weather();
		
		
		// grab the forecast weather from the database:
		sql = "select forecast_2_high, forecast_2_low, forecast_2_code, forecast_2_icon, forecast_2_description, ";
		sql += " forecast_3_high, forecast_3_low, forecast_3_code, forecast_3_icon, forecast_3_description, ";
		sql += " forecast_4_high, forecast_4_low, forecast_4_code, forecast_4_icon, forecast_4_description, ";
		sql += " forecast_5_high, forecast_5_low, forecast_5_code, forecast_5_icon, forecast_5_description ";
		sql += " from weather order by timestamp desc";
		try {
			ResultSet rs = dh.Select(sql);

			// This first row is the same newest row as above unless rows change between the two
			// queries; SQL NULL numbers read as 0 through getInt, and NULL text comes back null.
			if (rs.next()) {
				weather1.setHigh(rs.getInt("forecast_2_high"));
				weather1.setLow(rs.getInt("forecast_2_low"));
				weather1.setWeatherCode(rs.getInt("forecast_2_code"));
				weather1.setIcon(rs.getString("forecast_2_icon"));
				weather1.setDescription(rs.getString("forecast_2_description"));

				weather2.setHigh(rs.getInt("forecast_3_high"));
				weather2.setLow(rs.getInt("forecast_3_low"));
				weather2.setWeatherCode(rs.getInt("forecast_3_code"));
				weather2.setIcon(rs.getString("forecast_3_icon"));
				weather2.setDescription(rs.getString("forecast_3_description"));
				
				weather3.setHigh(rs.getInt("forecast_4_high"));
				weather3.setLow(rs.getInt("forecast_4_low"));
				weather3.setWeatherCode(rs.getInt("forecast_4_code"));
				weather3.setIcon(rs.getString("forecast_4_icon"));
				weather3.setDescription(rs.getString("forecast_4_description"));
				
				weather4.setHigh(rs.getInt("forecast_5_high"));
				weather4.setLow(rs.getInt("forecast_5_low"));
				weather4.setWeatherCode(rs.getInt("forecast_5_code"));
				weather4.setIcon(rs.getString("forecast_5_icon"));
				weather4.setDescription(rs.getString("forecast_5_description"));
				
				
				// The four entries are added only when a row is read, so this call adds either
				// nothing or days 2 to 5 in order.
				forecastWeather.add(weather1);
				forecastWeather.add(weather2);
				forecastWeather.add(weather3);
				forecastWeather.add(weather4);
				
			} 
			rs.getStatement().close();
			
		} 
		catch (Exception ex) {
			errorMessage = "Exception getting forecast weather: " + ex.getMessage();
			LOG.error(errorMessage, ex);
		}		
		// Closed here on every path except the early return for an empty table, which closes it
		// itself.
		dh.Close();

		
		
		request.setAttribute("currentWeather", currentWeather);
		request.setAttribute("forecastWeather", forecastWeather);

		
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	
	public boolean hasErrorMessage() {
		if (errorMessage != null && !"".equals(errorMessage)) {
			return true;
		}
		return false;
	}
}
