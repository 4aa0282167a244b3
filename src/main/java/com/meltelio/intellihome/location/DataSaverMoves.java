/*
 * Downloads Moves activity data one day at a time and stores every track point in the location
 * table. run reloads the last processed date from preferences, and saveMovesData walks from that
 * date to today, requesting one day per URL, recording progress in the settings table and handing
 * each downloaded file to parseJSON. parseJSON opens its own database connection and inserts the
 * points. The lastEvent calendar is shared by both steps and is advanced in place by the day loop.
 */
package com.meltelio.intellihome.location;

import com.meltelio.intellihome.helpers.DataFileHelper;
import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;

import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DataSaverMoves {
	private static Logger LOG = Logger.getLogger(DataSaverMoves.class);
	
	/**
	 * ft gives the compact day form, e.g. 20140105, used for the request's from/to values, the
	 * local file name and the stored progress date; dbDate gives the datetime form written to the
	 * occurred column.
	 */
	SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMdd");
	SimpleDateFormat dbDate = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	private Calendar lastEvent = new GregorianCalendar();
	
	public DataSaverMoves() {
		try {
			// Starting value of 1 January 2013 (month 0 is January); run overwrites it from
			// preferences before the day loop uses it.
			lastEvent.set(2013,0,1);
		} catch (Exception ex) {
			LOG.error("Exception processing lastEvent Date: " + ex.getMessage());
		}
	}

	public String run() {
		LOG.debug(">>DataSaverMoves.run() ...");
		
		String res = "";
		
		lastEvent.setTime(PrefsHelper.getDatePreference("moves.lastlocationdate"));
    	lastEvent.clear(GregorianCalendar.HOUR);
    	lastEvent.clear(GregorianCalendar.MINUTE);
    	lastEvent.clear(GregorianCalendar.SECOND);
    	lastEvent.clear(GregorianCalendar.MILLISECOND);
		
		res = saveMovesData();

		LOG.debug("<<DataSaverMoves.run() ...");
		return res;
	}
	
	private String saveMovesData(){
    	Calendar today = new GregorianCalendar();
    	today.clear(GregorianCalendar.HOUR);
    	today.clear(GregorianCalendar.MINUTE);
    	today.clear(GregorianCalendar.SECOND);
    	today.clear(GregorianCalendar.MILLISECOND);
    	    	
		lastEvent.setTime(PrefsHelper.getDatePreference("moves.lastlocationdate"));
		
		// day is the same object as lastEvent, not a copy, so the day.add calls below also move
		// lastEvent forward.
		Calendar day = lastEvent;
		
		String baseURL = PrefsHelper.getStringPreference("datasaver.moves.baseURL");
		String accessToken = PrefsHelper.getStringPreference("datasaver.moves.accessToken");
		
		String requestURL;
		String localFile;
		
		// Starts at -1 so the result reads "Retrieved -1 data points" when no day's file was
		// downloaded; the first successful file lifts it to 0 before adding that file's count.
		int rowsUpdated = -1;
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		String sql;
		// set once a day's download fails, so the stored last date stays on that day for the next run
		boolean failed = false;
		
		// Example: with a stored date of 20140105 and today 20140107 the loop requests 20140105,
		// 20140106 and 20140107, each with from and to set to the same day.
		while(day.compareTo(today) <= 0 ) {	
			requestURL = baseURL + "&access_token=" + accessToken + "&from=" + ft.format(day.getTime()) + "&to=" + ft.format(day.getTime());
			
			localFile = DataFileHelper.downloadFile("moves", requestURL, "moves-" + ft.format(day.getTime()));
			
        	// The progress row is written before the download result is checked, so the first day
        	// whose file is missing is still stored, and failed then stops further writes; if
        	// 20140106 fails, the stored date stays 20140106 even when 20140107 succeeds, and the
        	// next run requests 20140106 again.
        	sql = "REPLACE INTO settings (name, dvalue) values ('moves.lastlocationdate','" + ft.format(day.getTime()) + "')";
        	if (!failed) {
        		db.Update(sql);
        	}
        	
        	if(localFile != null) {
        		// parseJSON returns the count of points inserted from this file, 0 when parsing
        		// fails before any insert.
        		rowsUpdated = Math.max(rowsUpdated, 0) + parseJSON(localFile);
        		
        		DataFileHelper.archiveFile(localFile);
        		
        	} else {
        		failed = true;
        	}
        	
        	day.add(GregorianCalendar.DAY_OF_YEAR, 1);
		}
		
		db.Close();
		
		return "Retrieved " + rowsUpdated + " data points";
	}
	
	/**
	 * Reads a downloaded file as an array of day objects, each holding segments, each segment
	 * holding activities, each activity holding trackPoints; an absent array at any level is
	 * skipped. Every track point becomes one REPLACE into location, and the count of inserted
	 * points is returned.
	 */
	private int parseJSON(String fileName) {
		JSONParser parser=new JSONParser();
		JSONObject date;
		int rowsUpdated = 0;
        DatabaseHelper db = new DatabaseHelper();
        db.Connect();
        
        // Declared outside the loop so the error handler can log the day object that was being
        // processed when parsing failed.
        date = null;
		
		FileReader reader = null;
		try {
			reader = new FileReader(fileName);
	
			Object obj = parser.parse(reader);
			JSONArray jsonArray= (JSONArray)obj;
			
		  //Iterate over json array (date dimension) 
	      Iterator<JSONObject> i = jsonArray.iterator();
	      
	      while (i.hasNext()) {
	    	date = i.next();
	    	
	    	JSONArray segments = (JSONArray) date.get("segments");
	    	
	    	if(segments != null) {
	    	    Iterator<JSONObject> segmentIterator = segments.iterator();
	    	    
	    	    while (segmentIterator.hasNext()) {
	    	    	JSONObject segment = segmentIterator.next();
	    	    	
	    	    	JSONArray activities = (JSONArray) segment.get("activities");
	    	    	
	    	    	if(activities != null) {
	    	    		Iterator<JSONObject> activitiesIterator = activities.iterator();
	    	    		while(activitiesIterator.hasNext()) {
	    	    			JSONObject activity = activitiesIterator.next();
	    	    			
	    	    			String eActivity = (String)activity.get("activity");
	    	    			String eGroup = (String)activity.get("group");
	    	    			JSONArray trackPoints = (JSONArray) activity.get("trackPoints");
	    	    			if(trackPoints != null) {
	    	    				Iterator<JSONObject> trackPointsIterator = trackPoints.iterator();
	    	    				while(trackPointsIterator.hasNext()) {
	    	    					JSONObject trackPoint = trackPointsIterator.next();
	    	    					// a point that does not parse is skipped, and the rest of the file is still saved
	    	    					try {
	    	    					
	    	    					double lat = (Double)trackPoint.get("lat");
	    	    					double lon = (Double)trackPoint.get("lon");
	    	    					// "yyyyMMdd'T'HHmmssZ"
	    	    					String time = (String)trackPoint.get("time");
	    	    					// The Z pattern takes a numeric offset, so a time such as
	    	    					// 20140105T081530+0100 parses to an instant that dbDate then
	    	    					// writes in the JVM's default time zone.
	    	    					DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
	    	    					Date eventTime = df.parse(time);
	    	    					
            	    	        	LOG.debug(" Saving location data: lat: " + lat + " long: " + lon + " time: " + eventTime + " activity: " + eActivity + " group: " + eGroup);
            	    	        	
            	    	        	// Backslashes are doubled before quotes are doubled so the
            	    	        	// activity and group text stay inside their literals;
            	    	        	// String.valueOf turns a missing value into the text "null".
            	    	        	String sql = "REPLACE INTO location (`occurred`, `latitude`, `longitude`, `activity`, `group`) VALUES ('" + 
            	    	        			dbDate.format(eventTime) + "', " + lat + ", " + lon + ", '" +
            	       	    			    String.valueOf(eActivity).replace("\\", "\\\\").replace("'", "''") + "', '" +
            	       	    			    String.valueOf(eGroup).replace("\\", "\\\\").replace("'", "''") + "')";
            	    	        	db.Insert(sql);

            	    	        	rowsUpdated++;
	    	    					} catch (Exception ex) {
	    	    						LOG.error("Exception processing Moves track point " + trackPoint + ": " + ex.getMessage(), ex);
	    	    					}
	    	    				}
	    	    			}
	    	    		}
	    	    	}
	    	    	
	    	    }
	    	}
	      }
		} catch(Exception ex) {
			// An error here ends the whole file; points already inserted stay in the table and in
			// the returned count.
			LOG.error("Exception processing Moves JSON: " + ex.getMessage(), ex);
			LOG.error("date JSON: " + date);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch(Exception ex) {
				LOG.error("Exception closing reader: " + ex.getMessage(), ex);
			}
		}

        db.Close();
        
        return rowsUpdated;
	}
}
