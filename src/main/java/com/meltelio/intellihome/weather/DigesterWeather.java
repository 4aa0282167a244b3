/*
 * Parses one downloaded weather feed file into current conditions and per-day forecasts, then
 * writes them as one row of the weather table. processFile reads the file line by line. It fills
 * the current_* fields from the first data line and the forecast arrays from the lines after it.
 * It then builds one INSERT from those fields and the file's modification time, and returns the
 * insert status or -1. The fields carry the parsed values from the reading loop into the SQL build
 * within the same call.
 */
package com.meltelio.intellihome.weather;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DigesterWeather {

	private static Logger	LOG						= Logger.getLogger(DigesterWeather.class);
	private String filename;
	
	/**
	 * Current conditions come from the first non-comment line; current_temp holds Fahrenheit after
	 * parsing, and the others are stored as read.
	 */
	private int current_temp = 0;
	private int current_code = 0;
	private String current_icon = "";
	private String current_desc = "";
	private int current_windspeed = 0;
	private float current_precip_mm = 0.0f;
	private int current_humidity = 0;
	private int current_visibility = 0;
	private int current_pressure = 0;
	private int current_cloudcover = 0;
	
	/**
	 * One slot per forecast line, indexed from 0; only slots 0 to 4 reach the insert, and an
	 * eleventh forecast line overflows the arrays, which the catch turns into -1. Unfilled int and
	 * float slots stay 0, and unfilled text slots stay null.
	 */
	private int [] forecast_high = new int [10];
	private int [] forecast_low = new int [10];
	private int [] forecast_wind = new int [10];
	private int [] forecast_code = new int [10];
	private String [] forecast_icon = new String [10];
	private String [] forecast_desc = new String [10];
	private float [] forecast_precip_mm = new float [10];
	
	
	/*********************
	 * constructor
	 ********************/
	public DigesterWeather(String filename) {
		this.filename = filename;
	}
	
	/***************************************************************************
	 * processFile() - read and process feed file, insert into the database
	 * @return insert status, -1 on error
	 **************************************************************************/
	public int processFile() {
		LOG.debug("Processing Weather Data from: " + filename);
		int status = -1;
		BufferedReader br = null;
		
		// get the file and parse it:
		try {
			File file = new File(filename);
			// -1 marks that the next data line is the current-conditions line; after it, day
			// counts forecast lines and is the array index for the next one.
			int day = -1;
			
			// read the file:
			br = new BufferedReader(new FileReader(file));
			
			String line = null;
			while ((line = br.readLine()) != null) {
				// if line starts with "#" ignore it:
				if (line.startsWith("#")) {
					continue;
				}
				
				// Columns are split on plain commas with no quoting, so a comma inside a
				// description shifts every later column; a missing column or an unparsable number
				// throws, and the whole file yields -1.
				String items[] = line.split(",");
				if (day == -1) {
					// set the current weather (temperature converted to Fahrenheit):
					current_temp = Integer.parseInt(items[1]);
					// Integer arithmetic truncates toward zero: 20 gives 20*9/5 = 36, plus 32 =
					// 68; -3 gives -27/5 = -5, so the result is 27.
					current_temp = (current_temp * 9/5) + 32;
					current_code = Integer.parseInt(items[2]);
					current_icon = items[3];
					current_desc = items[4];
					current_windspeed = Integer.parseInt(items[5]);
					current_precip_mm = Float.parseFloat(items[9]);
					current_humidity = Integer.parseInt(items[10]);
					current_visibility =Integer.parseInt(items[11]);
					current_pressure =Integer.parseInt(items[12]);
					current_cloudcover =Integer.parseInt(items[13]);
					day++;
				} else {
					// Forecast lines use a different column layout from the current line: high in
					// 2, low in 4, code in 9, icon in 10.
					forecast_high [day] = Integer.parseInt(items[2]);
					forecast_low [day] = Integer.parseInt(items[4]);
					forecast_wind [day] = Integer.parseInt(items[5]);
					forecast_code [day] = Integer.parseInt(items[9]);
					forecast_icon [day] = items[10];
					forecast_desc [day] = items[11];
					forecast_precip_mm [day] = Float.parseFloat(items[12]);
					day++;
				}							
			}
			br.close();
			
			// The row's timestamp is the file's last-modified time, not the time of insert;
			// WeatherModel orders rows by this column to find the newest.
			Date timeStamp = new Date(file.lastModified());
	
			// create the database insert sql:
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timeString = sdf.format(timeStamp);
			
			String sql = "INSERT INTO weather (timestamp,source_file,";
			sql += "temp,code,icon,description,windspeed,precip_mm,humidity,visibility,pressure,cloudcover,";
			sql += "forecast_1_high,forecast_1_low,forecast_1_wind,forecast_1_code,forecast_1_icon,forecast_1_description,forecast_1_precip_mm,";
			sql += "forecast_2_high,forecast_2_low,forecast_2_wind,forecast_2_code,forecast_2_icon,forecast_2_description,forecast_2_precip_mm,";
			sql += "forecast_3_high,forecast_3_low,forecast_3_wind,forecast_3_code,forecast_3_icon,forecast_3_description,forecast_3_precip_mm,";
			sql += "forecast_4_high,forecast_4_low,forecast_4_wind,forecast_4_code,forecast_4_icon,forecast_4_description,forecast_4_precip_mm,";
			sql += "forecast_5_high,forecast_5_low,forecast_5_wind,forecast_5_code,forecast_5_icon,forecast_5_description,forecast_5_precip_mm";
			sql += ") VALUES ('";
			sql += timeString + "', ";
			sql += "'" + escapeSql(new File(filename).getName()) + "', ";
			sql += current_temp + ", ";
			sql += current_code+ ", ";
			sql += "'" + escapeSql(current_icon) + "', ";
			sql += "'" + escapeSql(current_desc) + "', ";
			sql += current_windspeed + ", ";
			sql += current_precip_mm + ", ";
			sql += current_humidity + ", ";
			sql += current_visibility + ", ";
			sql += current_pressure + ", ";
			sql += current_cloudcover + ", ";
			
			// add the forecasts:
			for (int x=0; x < 5; x++) {
				// Numbers go in unquoted, so floats appear in Java's form, for example 0.0 or 1.5.
				sql += forecast_high [x] + ",";
				sql += forecast_low [x] + ",";
				sql += forecast_wind [x] + ",";
				sql += forecast_code [x] + ",";
				// a slot with no forecast line stays SQL NULL
				sql += (forecast_icon [x] == null ? "NULL" : "'" + escapeSql(forecast_icon [x]) + "'") + ",";
				sql += (forecast_desc [x] == null ? "NULL" : "'" + escapeSql(forecast_desc [x]) + "'") + ",";
				sql += forecast_precip_mm [x];
				// A comma goes only between forecast groups, so the last value is followed
				// directly by the closing parenthesis.
				if (x < 4) {
					sql += ",";
				}
			}
			
			// close it off:
			sql += ")";
			  
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();
			// status is whatever DatabaseHelper.Insert returns; DataSaverWeather treats only -1 as
			// failure and archives the file otherwise.
			status = db.Insert(sql);
			db.Close();
			
			
			
		}
		catch (Exception exc) {
			// Any failure in reading, parsing or the insert lands here, so callers see only -1 and
			// the log entry.
			LOG.error("Exception processig Weather metrics: " + exc.getMessage(), exc);
			status = -1;
		}
		finally {
			try {
				// br is already closed on the normal path; this close covers exits through an
				// exception, and closing a BufferedReader twice has no effect.
				if (br != null) {
					br.close();
				}
			} catch (Exception ex) {
				LOG.error("Exception closing weather file: " + ex.getMessage(), ex);
			}
		}

		
		return status;
	}

	// doubles single quotes so text values stay inside their SQL string literal
	private static String escapeSql(String value) {
		// A null passes through; the forecast loop writes unset icon and description slots as NULL.
		return value == null ? null : value.replace("'", "''");
	}

	
}
