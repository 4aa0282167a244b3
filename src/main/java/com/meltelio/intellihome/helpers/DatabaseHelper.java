/*
 * Runs SQL on the shared connection handed out by DatabaseConnPooler. Connect must be called
 * before any query, since conn starts null. Each method logs a failure, stores its message in
 * lastError and returns -1 or null instead of throwing.
 */
package com.meltelio.intellihome.helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DatabaseHelper {

	/**
	 * Holds the most recent failure message; it starts empty and is not cleared by later
	 * successful calls.
	 */
	private String lastError = "";
	private Connection conn = null;
	private static Logger LOG = Logger.getLogger(DatabaseHelper.class);
		
	public void Connect() {
		conn = DatabaseConnPooler.getConnection();
	}
	
	public void Close() {
		// No-op: the pooled connection stays open
	}
	
	// Doubles single quotes so the value can sit inside an SQL string literal
	public static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
		
	/**
	 * Returns the affected row count from executeUpdate, or -1 on any failure.
	 */
	public int Insert(String query) {
		try {	
			LOG.debug("DB Insert: " + query);		
			Statement stmt = conn.createStatement();
			try {
				return stmt.executeUpdate(query);
			} finally {
				stmt.close();
			}
		} catch (Exception e) {
			LOG.error("DB EXCEPTION [" + query + "]: " + e.getMessage() ,e);
			lastError = e.getMessage();
		}
		return -1;
	}
	
	/**
	 * Insert with the values bound to the query's ? placeholders in order; returns as Insert(query).
	 */
	public int Insert(String query, Object... values) {
		try {	
			LOG.debug("DB Insert: " + query);		
			PreparedStatement stmt = conn.prepareStatement(query);
			try {
				// JDBC parameters are numbered from 1, so values[0] binds the first placeholder.
				for (int x = 0; x < values.length; x++) {
					stmt.setObject(x + 1, values[x]);
				}
				return stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} catch (Exception e) {
			LOG.error("DB EXCEPTION [" + query + "]: " + e.getMessage() ,e);
			lastError = e.getMessage();
		}
		return -1;
	}
	
	public ResultSet Select(String query) {
		return Select(query, -1);
	}
	
	/**
	 * The statement is left open because closing it would close the returned ResultSet; callers
	 * close it through rs.getStatement(), as PrefsHelper does. A maxRows of zero or less applies
	 * no limit.
	 */
	public ResultSet Select(String query, int maxRows) {
		Statement stmt;
		try {
			stmt = conn.createStatement();
			if (maxRows > 0) {
				stmt.setMaxRows(maxRows);
			}
			return stmt.executeQuery(query);
		
		} catch (Exception e) {
			LOG.error("DB EXCEPTION [" + query + "]: " + e.getMessage() ,e);
			lastError = e.getMessage();
		}
		return null;
	}
	
	public int Update(String query) {
		try {	
			LOG.debug("DB Update: " + query);		
			Statement stmt = conn.createStatement();
			try {
				return stmt.executeUpdate(query);
			} finally {
				stmt.close();
			}
		} catch (Exception e) {
			LOG.error("DB EXCEPTION [" + query + "]: " + e.getMessage(), e);
			lastError = e.getMessage();
		}
		return -1;
	}
	
	public String getLastError() {
		return lastError;
	}	
}
