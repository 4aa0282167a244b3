/*
 * Holds one recorded location point: coordinates, the time it occurred, accuracy, an index, and
 * activity and group labels. Every field is set by the constructor alone, as the class has no
 * setters.
 */
package com.meltelio.intellihome.location;

import java.util.Date;

/**
 * One point of the location history.
 */
public class Position {
	private float latitude;
	private float longitude;
	private Date occurred;
	private int accuracy;
	private int index;
	private String activity;
	private String group;

	/**
	 * Arguments are stored as given, with no range check on latitude or longitude.
	 */
	public Position(float latitude, float longitude, Date occurred, int accuracy, int index, String activity, String group) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.occurred = occurred;
		this.accuracy = accuracy;
		this.index = index;
		this.activity = activity;
		this.group = group;
	}

	public float getLatitude() { return latitude; }
	public float getLongitude() { return longitude; }
	public Date getOccurred() { return occurred; }
	public int getAccuracy() { return accuracy; }
	public int getIndex() { return index; }
	public String getActivity() { return activity; }
	public String getGroup() { return group; }
}
