/*
 * Plain bean for one day's conditions, current or forecast: temperature, a numeric weather code
 * with its icon and description, and the high and low, set and read through paired accessors. Int
 * fields never set read as 0.
 */
package com.meltelio.intellihome.weather;

/**
 * Conditions for one day: the current ones or a forecast.
 */
public class Weather {
	private int temp;
	private int weatherCode;
	private String icon;
	private String description;
	private int high;
	private int low;

	public int getTemp() { return temp; }
	public void setTemp(int temp) { this.temp = temp; }

	public int getWeatherCode() { return weatherCode; }
	public void setWeatherCode(int weatherCode) { this.weatherCode = weatherCode; }

	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public int getHigh() { return high; }
	public void setHigh(int high) { this.high = high; }

	public int getLow() { return low; }
	public void setLow(int low) { this.low = low; }
}
