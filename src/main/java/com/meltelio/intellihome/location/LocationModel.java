/*
 * Loads recent location points for the map page: it reads the date range, point limit, zoom and
 * map centre from the request, fills any missing value from preferences or defaults, and selects
 * matching rows from the location table newest first. Rows become Position objects in a list set
 * as a request attribute along with the range and view settings actually used. getErrorMessage and
 * hasErrorMessage report a failed query or an empty result once display has run.
 */
package com.meltelio.intellihome.location;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.HttpHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LocationModel {
	private static Logger LOG = Logger.getLogger(LocationModel.class);

	private String errorMessage = "";
	
	public LocationModel() {
	}

	public void display(HttpServletRequest request) {

		// How many points should we try to load
		final int MAX_POINTS = HttpHelper.getIntParameter(request, "numPoints", 1000);
		//  By default, only load the last _ days.
		final int NUM_DAYS = HttpHelper.getIntParameter(request, "numDays", 60);
		
		String startDate = HttpHelper.getParameter(request, "startDate");
		String endDate = HttpHelper.getParameter(request, "endDate");
		
		int zoomLevel = HttpHelper.getIntParameter(request, "zoomLevel", 16);

		GregorianCalendar gcStart = new GregorianCalendar();
		GregorianCalendar gcEnd = new GregorianCalendar();
		
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");		
		
		String centerLat = HttpHelper.getParameter(request, "cLat");
		String centerLon = HttpHelper.getParameter(request, "cLon");
		
		SimpleDateFormat formatterTime = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");	
		
		// center point			
		if(centerLat == null || centerLon == null) {
			// Both coordinates fall back together: if either one is missing, the stored home
			// latitude and longitude replace both.
			centerLat = PrefsHelper.getStringPreference("home.latitude");
			centerLon = PrefsHelper.getStringPreference("home.longitude");				
		}
		// endDate is formatted before the start date is derived, because gcStart becomes the same
		// object as gcEnd and the subtraction below moves it back.
		if(endDate == null) {
			endDate = formatter.format(gcEnd.getTime());
		}
		if(startDate == null) {
			gcStart = gcEnd;
			// Example: with no dates on the request, today 2014-03-01 and the default of 60 days,
			// the range becomes 2013-12-31 to 2014-03-01.
			gcStart.add(GregorianCalendar.DATE, -NUM_DAYS);
			startDate = formatter.format(gcStart.getTime());
		}
		
		// escape the request values before placing them in the query
		String sql = "select * from location where occurred>'" + startDate.replace("\\", "\\\\").replace("'", "''")
				+ "' and occurred<'" + endDate.replace("\\", "\\\\").replace("'", "''") + "' order by occurred desc";
        DatabaseHelper db = new DatabaseHelper();
        db.Connect();
        
		ResultSet rs = db.Select(sql);            
        
		ArrayList<Position> positions = new ArrayList<Position>();
		
		float latitude = 0f;
		float longitude = 0f;
		Date occurred = null;
		int accuracy = 0;
		
		int index = 0;
		
        try {
            // Rows arrive newest first, so the limit keeps the MAX_POINTS most recent points; with
            // the default 1000, a range holding 5000 rows yields the latest 1000.
            while (rs.next() && index < MAX_POINTS) {
            	latitude = rs.getFloat("latitude");
            	longitude = rs.getFloat("longitude");
            	occurred = formatterTime.parse(rs.getString("occurred"));
            	accuracy = rs.getInt("accuracy");
            	String activity = rs.getString("activity");
            	String group = rs.getString("group");	            		            	
            	
            	// index gives each position its rank in the list, 0 for the newest.
            	Position tempPosition = new Position(latitude, longitude, occurred, accuracy, index, activity, group);
            	
            	positions.add(tempPosition);
            	
            	index++;
            }
        } catch(Exception ex) {
            // Any parsing or database error stops the loop; positions already read are still
            // passed to the page.
            errorMessage = "SQL Exception getting last location: " + ex.getMessage();
            LOG.error(errorMessage, ex);
        } finally {
        	db.Close();
        }   
        
		request.setAttribute("positions", positions);
		request.setAttribute("startDate", startDate);
		request.setAttribute("endDate", endDate);
		// numPoints reports the count actually loaded, not the requested limit.
		request.setAttribute("numPoints", index);
		request.setAttribute("zoomLevel", zoomLevel);
		request.setAttribute("cLat", centerLat);
		request.setAttribute("cLon", centerLon);	
		
		// The attributes are already set, so the page still gets its range and view settings along
		// with the empty list and this message.
		if(index == 0) {
			errorMessage = "No location points found.  Moves may not be configured properly, or the data saver job might not be running.";
			return;
		}
	}
	
    public String getErrorMessage() {
        return errorMessage;
    }
    

    public boolean hasErrorMessage() {
        if(errorMessage == null || "".equals(errorMessage)) {
            return false;
        } else {
            return true;
        }
    }
}
