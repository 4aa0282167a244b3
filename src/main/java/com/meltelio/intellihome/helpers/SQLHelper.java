package com.meltelio.intellihome.helpers;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

public class SQLHelper {
	private static Logger LOG = Logger.getLogger(SQLHelper.class);
	
	private static final int MAX_SQL_ROWS = 250;

	public SQLHelper() {
		
	}
	
	/*
	 * runSQLUpdate
	 */
	public static String runSQLUpdate(String query) {
		// Initialize our DB helper
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		// Process the update
		int res = db.Update(query);
		if (res == -1) {
			return "ERROR in update: " + db.getLastError();
		}
		else {
			return "Rows Updated: " + res;
		}

	}
	
	
	/*
	 * runSQLInsert
	 */
	public static String runSQLInsert(String query) {
		// Initialize our DB helper
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();

		// Process the insert
		int res = db.Insert(query);
		if (res == -1) {
			return "ERROR in insert: " + db.getLastError();
		}
		else {
			return "Rows Inserted: " + res;
		}

	}
	
	/*
	 * getSQLResultsTable
	 */
	public static String getSQLResultsTable(String query) {
		String responseText = "";
		
		// Initialize our DB helper
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();

		// Run the select
		ResultSet rs = db.Select(query, MAX_SQL_ROWS);
		if (rs == null) {
			db.Close();
			responseText = "There was an error processing your query:<br/>" + query + "<br/><br/><b>" + db.getLastError() + "</b>";
			return responseText;
		}
		
		// Query was successful so display results
		responseText = "<table border=1><tr>";
		int columnCount = 0;
		
		try {
			ResultSetMetaData rm  = rs.getMetaData();
			
			// Get column names for table headings
			columnCount = rm.getColumnCount();
			for (int ctr = 1; ctr <= columnCount; ctr++) {
				String s = rm.getColumnName(ctr);
				responseText += "<th>" + s + "</th>";
			}
		}
		catch (Exception e) {
			db.Close();
			LOG.error("Exception getting table metadata in SQL Select: " + e.getMessage(), e);
			responseText = "There was an error processing your query:<br/>" + query + "<br/><br/><b>" + e.getMessage() + "</b>";
			return responseText;
		}
		
		responseText += "</tr>";

		// Display data for each row
		try {
			while (rs.next()) {
				responseText += "<tr>";
				
				// Display each column
				for (int x = 1; x <= columnCount; x++) {
					responseText += "<td>" + rs.getString(x) + "</td>";
				}
				
				responseText += "</tr>";
				
			}
		}
		catch (Exception ex) {
			LOG.error("Exception getting table data in SQL Select: " + ex.getMessage(), ex);
			responseText = "There was an error getting table data for your query:<br/>" + query + "<br/><br/><b>" + ex.getMessage() + "</b>";
			return responseText;
		}
		finally {
			// Clean up db conection
			db.Close();
		}
		
		responseText += "</table>";
		
		return responseText;
	}
	
	/*
	 * getSQLTablesJSON - Returns JSON representation of DB tables
	 */
	public static String getSQLTablesJSON() {
		String responseText = "";
		
		// Initialize our DB helper
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();

		// Run the select
		ResultSet rs = db.Select("SELECT name, sql FROM sqlite_master WHERE type='table'");
		
		responseText = "{\"tables\":[";
		
		// Get the list of tables
		try {
			while (rs.next()) {
				String tableName = rs.getString("name");
				String sql = rs.getString("sql").replaceAll("\\s+", " ");
				
				responseText += "{\"name\":\"" + tableName + "\",\"sortable\":";
				
				// Determine if table is sortable
				if (sql.indexOf("occurred timestamp") != -1) {
					responseText += "\"occurred\"";
				}
				else if (sql.indexOf("\"timestamp\" timestamp") != -1) {
					responseText += "\"timestamp\"";
				}
				else if (sql.indexOf("modified timestamp") != -1) {
					responseText += "\"modified\"";
				}
				else {
					responseText += "\"\"";
				}
				
				responseText += "},";
			}
						
			// Fix JSON syntax
			if (responseText.endsWith(",")) {
				responseText = responseText.substring(0, responseText.length() - 1);
			}
			responseText += "]}";
		}
		catch (Exception ex) {
			LOG.error("Exception getting table list: " + ex.getMessage(), ex);	
			responseText = "Exception getting table list: " + ex.getMessage();
		}
		finally {
			// Clean up db conection
			db.Close();
		}	
		
		return responseText;
	}	
	
	/*
	 * getJobsJSON - Returns JSON representation of Jobs table
	 */
	public static String getJobsJSON() {
		String responseText = "";
		
		// Initialize our DB helper
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		// Query for all jobs
		ResultSet rs = db.Select("SELECT * FROM jobs");
		
		responseText = "{\"jobs\":[";
		
		// Get the list of jobs for display and scheduling on UI
		try {
			while (rs.next()) {
				responseText += "{\"id\":" + rs.getInt("id") + ",";
				responseText += "\"active\":" + rs.getInt("active") + ",";
				// text can hold quotes, newlines or backslashes (a name, an exception's text, a Windows path)
				responseText += "\"name\":\"" + JSONValue.escape(rs.getString("name")) + "\",";
				responseText += "\"className\":\"" + JSONValue.escape(rs.getString("className")) + "\",";
				responseText += "\"classMethod\":\"" + JSONValue.escape(rs.getString("classMethod")) + "\",";
				responseText += "\"startTime\":\"" + JSONValue.escape(rs.getString("startTime")) + "\",";
				responseText += "\"interval\":" + rs.getInt("interval") + ",";
				responseText += "\"lastRun\":\"" + JSONValue.escape(rs.getString("lastRun")) + "\",";
				responseText += "\"lastRunMessage\":\"" + JSONValue.escape(rs.getString("lastRunMessage")) + "\"";
				responseText += "},";
			}
						
			// Fix JSON syntax
			if (responseText.endsWith(",")) {
				responseText = responseText.substring(0, responseText.length() - 1);
			}
			responseText += "]}";
		}
		catch (Exception ex) {
			LOG.error("Exception getting jobs JSON: " + ex.getMessage(), ex);	
			responseText = "Exception getting jobs JSON: " + ex.getMessage();
		}
		finally {
			// Clean up db conection
			db.Close();
		}	

		return responseText;
	}
}
