/*
 * Averages time-stamped SQL rows into evenly spaced bins and renders them as JavaScript literal
 * text for a chart. Callers set queries, series labels, start, stop and the point count, then call
 * process, which builds the time axis, fills one map per value column and sets interval and
 * numSeries; the getters only read that state. Rows must arrive in timestamp order: each bin holds
 * the truncated integer average of its rows, and empty bins repeat the previous average.
 */
package com.meltelio.intellihome.sitesage;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class TimePlotter {
	private static Logger LOG = Logger.getLogger(TimePlotter.class);

	// system keeps track of a maximum of 10 series
	private static int MAX_SERIES = 10;
	/**
	 * One map per series from axis date to bin average; a query with more than MAX_SERIES value
	 * columns runs past these arrays.
	 */
	private Map<Date, Integer> points[] = new Map[MAX_SERIES];
	private ArrayList<Date> xAxis = new ArrayList<Date>();
	private Date start = new Date();
	private Date stop = new Date();
	private int numPoints = 200;
	private String sql = "";
	/**
	 * Milliseconds per bin, set by process and reported as pointInterval.
	 */
	private long interval = 0;
	private String[] queries;
	private String[] seriesLabels;
	private int numSeries = 0;

	public void process() {
		long startMS = start.getTime();
		long stopMS = stop.getTime();
		long difference = stopMS - startMS;
		// Integer division: 86,400,000 ms over 300 points gives 288,000 ms; a numPoints of 0
		// throws ArithmeticException.
		interval = difference / numPoints;
		SimpleDateFormat formatterTime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		LOG.debug("creating x-axis");
		// Builds numPoints + 2 dates, 302 for 300 points, so the upper edge xAxis.get(currIndex +
		// 1) exists for the last bin too.
		for (int x = 0; x <= numPoints + 1; x++) {
			Date tempDate = new Date(startMS + x * interval);
			xAxis.add(tempDate);
		}

		// Fixed at 1, so only queries[0] runs whatever the array length.
		int numQueries = 1;
		int currentSeries = 0;
		for (int currentQuery = 0; currentQuery < numQueries; currentQuery++) {
			String startDateString = (new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss")).format(start);
			String stopDateString = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
					.format(stop);
			sql = String.format(queries[currentQuery], startDateString,
					stopDateString);
			LOG.debug("Running SQL: " + sql);
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();
			ResultSet rs = db.Select(sql);

			// Fallback when metadata fails: one timestamp plus one value column. Columns after the
			// first map to series currentSeries onward.
			int numCols = 2;
			try {
				ResultSetMetaData rsmd = rs.getMetaData();
				numCols = rsmd.getColumnCount();
			} catch (SQLException e) {
				LOG.error("Exception getting number of columns: " + sql);
			}
			int currIndex = 0;
			int totalValue[] = new int[MAX_SERIES];
			int numPoints[] = new int[MAX_SERIES];
			int lastAvg[] = new int[MAX_SERIES];
			for (int x = 0; x < MAX_SERIES; x++) {
				points[x] = new HashMap<Date, Integer>();
			}

			try {
				Date tempDate = new Date();
				while (rs.next()) {
					tempDate = formatterTime.parse(rs.getString(1));
					// if tempDate still before upper bound of current X-axis
					// value, just collect the values, keep running total,
					// increment count
					if (xAxis.get(currIndex + 1).compareTo(tempDate) > 0) {
						int currCol = 2;
						for (int z = currentSeries; z < currentSeries
								+ numCols - 1; z++) {
							totalValue[z] += rs.getInt(currCol);
							numPoints[z] = numPoints[z] + 1;
							currCol++;
						}
					} else { // currIndex represents the most recent point;
								// tempDate is into the next value
						// write to points
						for (int z = currentSeries; z < currentSeries
								+ numCols - 1; z++) {
							// An empty bin keeps the previous average, which starts at 0;
							// otherwise the mean is truncated, so a total of 7 over 2 rows gives
							// 3.
							if (numPoints[z] == 0) {
								lastAvg[z] = lastAvg[z];
							} else {
								lastAvg[z] = totalValue[z] / numPoints[z];
							}
							totalValue[z] = 0;
							numPoints[z] = 0;
							points[z].put(xAxis.get(currIndex), lastAvg[z]);
						}

						// now, while tempDate not into the next slot of the
						// X-axis, write last value to points, increment X-axis
						while (true) {
							currIndex = currIndex + 1;
							if (xAxis.get(currIndex + 1).compareTo(tempDate) > 0) {
								int currCol = 2;
								for (int z = currentSeries; z < currentSeries
										+ numCols - 1; z++) {
									totalValue[z] += rs.getInt(currCol);
									numPoints[z] = numPoints[z] + 1;
									currCol++;
								}
								break;
							}
							// write current bin of X-axis with last value
							for (int z = currentSeries; z < currentSeries
									+ numCols - 1; z++) {
								points[z].put(xAxis.get(currIndex), lastAvg[z]);

							}
						}
					}
				}

				// put the last point
				for (int z = currentSeries; z < currentSeries + numCols - 1; z++) {
					if (numPoints[z] == 0) {
						lastAvg[z] = lastAvg[z];
					} else {
						lastAvg[z] = totalValue[z] / numPoints[z];
					}
					points[z].put(xAxis.get(currIndex), lastAvg[z]);
				}

			} catch (Exception ex) {
				LOG.error("SQL Exception getting power position: "
						+ ex.getMessage(), ex);
			} finally {
				db.Close();
			}
			currentSeries += numCols;
		}
		// currentSeries also counts the timestamp column, so with one query numSeries equals the
		// value-column count: timestamp, chan3, chan6 gives 2.
		numSeries = currentSeries - 1;
	}

	public int getNumSeries() {
		return numSeries;
	}

	public void setQueries(String[] queries) {
		this.queries = queries;
	}

	public void setSeriesLabels(String[] seriesLabels) {
		this.seriesLabels = seriesLabels;
	}

	/**
	 * Bands alternate between one fill for hours 18 to 5 and another for hours 6 to 17, in the
	 * default time zone. A new band starts at each axis point where the hour crosses 6 or 18, and
	 * the last ends at xAxis[numPoints], so process must have filled xAxis.
	 */
	public String getPlotBands() {
		String response = "[";
		boolean isDayTime = false;
		response += "{from:" + xAxis.get(0).getTime() + ",";
		if (xAxis.get(0).getHours() < 6 || xAxis.get(0).getHours() >= 18) {
			isDayTime = false;
			response += "color:'#BCD2EE',";
		} else {
			isDayTime = true;
			response += "color:'#FFFACD',";
		}
		for (int x = 0; x < numPoints; x++) {
			if (isDayTime) {
				if (xAxis.get(x).getHours() < 6
						|| xAxis.get(x).getHours() >= 18) {
					response += "to:" + xAxis.get(x).getTime() + "},";
					response += "{from:" + xAxis.get(x).getTime() + ",";
					response += "color:'#BCD2EE',";
					isDayTime = false;
				}
			} else {
				if (xAxis.get(x).getHours() >= 6 && xAxis.get(x).getHours() < 18) {
					response += "to:" + xAxis.get(x).getTime() + "},";
					response += "{from:" + xAxis.get(x).getTime() + ",";
					response += "color:'#FFFACD',";
					isDayTime = true;
				}
			}
		}
		response += "to:" + xAxis.get(numPoints).getTime() + "}";
		response += "]";
		return response;
	}

	/**
	 * One object per series with its label, the start and bin width in milliseconds, and the data
	 * from getSeries; a null label prints as null inside the quotes.
	 */
	public String getSeriesJSON() {
		String response = "";
		for (int x = 0; x < numSeries; x++) {
			if (x != 0) {
				response += ",";
			}
			response += "{name:'" + seriesLabels[x] + "', pointStart:"
					+ this.getStartMS() + ", pointInterval:"
					+ this.getIntervalMS() + ", data:" + this.getSeries(x)
					+ "}";
		}
		return response;
	}

	public String getHeader() {
		return "";
	}

	public String getSQL() {
		return sql;
	}

	public long getStartMS() {
		return start.getTime();
	}

	public long getIntervalMS() {
		return interval;
	}

	public String getCategories() {
		String response = "[";
		// hh is the 12-hour clock with no AM/PM marker, so 01:00 and 13:00 print alike.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm");
		for (int x = 0; x < numPoints; x++) {
			if (x != 0) {
				response += ",";
			}
			response += "'" + sdf.format(xAxis.get(x)) + "'";
		}
		response += "]";
		return response;
	}

	public String getSeries(int index) {
		String response = "[";
		for (int x = 0; x < numPoints; x++) {
			if (x != 0) {
				response += ",";
			}
			// A bin with no entry concatenates as the text null.
			response += points[index].get(xAxis.get(x));
		}
		response += "]";
		return response;
	}

	public String getData() {
		String response = "";
		for (int x = 0; x < numPoints; x++) {
			// Only series 0 and 1 are written; each row starts with a comma and is labelled with
			// Date.toString.
			response += ",['" + xAxis.get(x) + "'," + points[0].get(xAxis.get(x))+","+ points[1].get(xAxis.get(x))+"]\n";
		}
		return response;
	}

	/**
	 * Parses MM/dd/yy HH:mm:ss in English; on failure the error is logged and start keeps its old
	 * value.
	 */
	public void setStart(String startString) {
		Date date = null;
		try {
			date = (new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.ENGLISH))
					.parse(startString);
		} catch (ParseException e) {
			LOG.error("Error parsing startDate: " + startString + ": "
					+ e.getMessage());
			return;
		}
		setStart(date);
	}

	public void setStart(Date start) {
		this.start = start;
	}

	/**
	 * Counts back from the current stop, so any setStop call must come first; 3600 gives one hour
	 * before stop.
	 */
	public void setStart(int numSeconds) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(stop);
		gc.add(Calendar.SECOND, -1 * numSeconds);
		start = gc.getTime();
	}

	/**
	 * Same format and failure handling as setStart(String), applied to stop.
	 */
	public void setStop(String stopString) {
		Date date = null;
		try {
			date = (new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.ENGLISH))
					.parse(stopString);
		} catch (ParseException e) {
			LOG.error("Error parsing stopDate: " + stopString + ": "
					+ e.getMessage());
			return;
		}
		setStop(date);
	}

	public void setStop(Date stop) {
		this.stop = stop;
	}

	public void setNumPoints(int numPoints) {
		this.numPoints = numPoints;
	}
}
