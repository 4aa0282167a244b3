/*
 * Lazily opens a single SQLite JDBC connection to the database path from InitializationManager and
 * returns that same instance to every caller. If opening fails, the error is logged, null is
 * returned, and the next call tries again.
 */
package com.meltelio.intellihome.helpers;

import com.meltelio.intellihome.modules.InitializationManager;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

public class DatabaseConnPooler {
	
	private static Connection c = null;
	private static String DB_URL = "jdbc:sqlite:" + InitializationManager.getDBPath();
	private static String DB_CLASS = "org.sqlite.JDBC";
	
	private static Logger LOG = Logger.getLogger(DatabaseConnPooler.class);

	public static Connection getConnection() {
		
		if (c == null) {
			try {
				Class.forName(DB_CLASS).newInstance();
				c = DriverManager.getConnection(DB_URL);
			} catch (Exception e) {
				LOG.error("Exception connecting to DB (" + DB_URL + "): " + e.getMessage(), e);
			}
		}
		return c;
	}
}
