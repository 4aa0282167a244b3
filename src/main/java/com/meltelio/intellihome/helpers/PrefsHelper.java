/*
 * Looks up typed settings by name, trying the settings table first, then the intellihome resource
 * bundle, and finally a per-type sentinel such as Integer.MIN_VALUE, false, the epoch Date or
 * null. The overloads that take a default swap that sentinel for the caller's value. Setters write
 * through REPLACE INTO, and seedSettingsTable copies bundle entries into the table.
 */
package com.meltelio.intellihome.helpers;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class PrefsHelper {
	
	private static String BUNDLE_NAME = "intellihome";

	private static Logger LOG = Logger.getLogger(PrefsHelper.class);

	public static boolean getBoolPreference(String prefName) {
		try {
			// the table keeps a boolean as a number in iValue; only 0 is false, as in the properties file
			Object value = getPreference(prefName, PrefType.BOOL);
			// A bundle value arrives as a Boolean instead; any other type fails the cast and ends
			// in the catch as false.
			return (value instanceof Number) ? ((Number)value).intValue() != 0 : ((Boolean)value).booleanValue();
		} catch (Exception ex) {
			LOG.debug("Failed getting boolean pref [" + prefName + "]: " + ex.getMessage());
		}
		return false;
	
	}
	
	public static int getIntPreference(String prefName, int default_val) {
		int ret = getIntPreference(prefName);
		// A setting found nowhere comes back from getPreference as Integer.MIN_VALUE, which this
		// overload turns into default_val; lookup or cast failures instead yield -1 from the
		// one-argument form.
		if (ret == Integer.MIN_VALUE) {
			return default_val; // default
		}
		else {
			return ret;
		}
	}	
	
	public static int getIntPreference(String prefName) {
		try {
			return (Integer)getPreference(prefName, PrefType.INT);
		} catch (Exception ex) {
			LOG.debug("Failed getting int pref [" + prefName + "]: " + ex.getMessage());
		}
		return -1;
	}
	
	public static double getDoublePreference(String prefName, double default_val) {
		double ret = getDoublePreference(prefName);
		if (ret == Double.MIN_VALUE) {
			return default_val; // default
		}
		else {
			return ret;
		}
	}	
	
	public static double getDoublePreference(String prefName) {
		try {
			// Cast to Number, not Double, since a table hit comes from the shared iValue column
			// and may be an integer type.
			return ((Number)getPreference(prefName, PrefType.DOUBLE)).doubleValue();
		
		} catch (Exception ex) {
			LOG.debug("Failed getting double pref [" + prefName + "]: " + ex.getMessage());
		}
		return -1;
	}
	
	public static long getLongPreference(String prefName, long default_val) {
		long ret = getLongPreference(prefName);
		if (ret == Long.MIN_VALUE) {
			return default_val; // default
		}
		else {
			return ret;
		}
	}	
	
	public static long getLongPreference(String prefName) {
		try {
			return ((Number)getPreference(prefName, PrefType.LONG)).longValue();
		} catch (Exception ex) {
			LOG.debug("Failed getting long pref [" + prefName + "]: " + ex.getMessage());
		}
		return -1;
	}
	
	
	public static Date getDatePreference(String prefName, Date default_val) {
		Date def = new Date(0);
		Date ret = getDatePreference(prefName);
		// The epoch Date is the missing-setting sentinel, so a stored value equal to the epoch
		// also returns default_val.
		if (ret.equals(def)) {
			return default_val;
		}
		else {
			return ret;
		}
	}
		
	public static Date getDatePreference(String prefName) {
		// pref is never null here, because getPreference substitutes the epoch Date; bundle dates
		// are already parsed with the yyyy-MM-dd HH:mm:ss pattern.
		Object pref = getPreference(prefName, PrefType.DATE);
		try {
			return (Date)pref;
		}
		catch (Exception ex) {
			// Not a Date: fall back to parsing yyyyMMdd text
			try {
				DateFormat format = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH);
				Date date = format.parse(pref.toString()); 
				return date;
				
			} catch (Exception ex2) {
				LOG.debug("Failed getting date pref [" + prefName + "]: " + ex2.getMessage());
			}
		}
		return new Date(0);
	}
	
	public static String getStringPreference(String prefName, String default_val) {
		String ret = getStringPreference(prefName);
		if (ret == null) {
			return default_val; // default
		}
		else {
			return ret;
		}
	}
	
	
	public static String getStringPreference(String prefName) {
		try {
			return (String)getPreference(prefName, PrefType.STRING);
		} catch (Exception ex) {
			LOG.debug("Failed getting string pref for [" + prefName + "]: " + ex.getMessage());
		}
		return null;
	}
	
	
	private static Object getPreference(String prefName, PrefType prefType) {
		Object value = null;
		
		// Try from DB; database settings come only from the properties file
		if (!prefName.startsWith("database")) {
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();

			// The column follows the type via getPrefTypeString, and escape doubles quotes in the
			// name; only the first matching row is read.
			String sql = "SELECT " +  getPrefTypeString(prefType) + " FROM settings where name='" + DatabaseHelper.escape(prefName) + "';";
				
			ResultSet rs = db.Select(sql);
			try {
				if (rs.next()) {
					value = rs.getObject(getPrefTypeString(prefType));
				}
				// Closing the statement frees what Select left open; if Select failed and returned
				// null, the exception is caught here and the lookup falls through to the bundle.
				rs.getStatement().close();
			} catch (Exception ex) {
				LOG.debug("Pref value (" + prefName + ") not found in DB: " + ex.getMessage());
			}
			db.Close();
		}

		
		if (value == null) {
			// Try from properties file
			String pValue = "";
			try {
				// getString throws when the key is missing, and a parse failure also throws; both
				// leave value null so the sentinel below applies.
				ResourceBundle props = ResourceBundle.getBundle(BUNDLE_NAME);
				pValue = props.getString(prefName);
				
				if ((pValue != null)) {
				
					switch (prefType) {
					case STRING:
						value = pValue;
						break;
					case INT:
						value = Integer.parseInt(pValue);
						break;
					case BOOL:
						// Only the exact text 0 is false; any other text, including "false",
						// becomes true.
						if ("0".equals(pValue)) {
							value = false;
						}
						else {
							value = true;
						}
						break;
					case LONG:
						value = Long.parseLong(pValue);
						break;
					case DOUBLE:
						value = Double.parseDouble(pValue);
						break;
					case DATE:
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						value = df.parse(pValue);
						break;
					}

				}

			} catch (Exception ex) {
				LOG.debug("Pref value (" + prefName + ") not found in props file: " + ex.getMessage());
			}
		}
		
		if (value == null) {
			switch (prefType) {
			case STRING:
				value = null;
				break;
			case INT:
				value = Integer.MIN_VALUE;
				break;
			case BOOL:
				value = false;
				break;
			case LONG:
				value = Long.MIN_VALUE;
				break;
			case DOUBLE:
				value = Double.MIN_VALUE;
				break;
			case DATE:
				value = new Date(0);
				break;
			}
		}
		
		return value;		
	}

	/**
	 * All four numeric types share iValue, which is why numbers read from the table need Number
	 * casts in the getters.
	 */
	private static String getPrefTypeString(PrefType prefType) {
		switch (prefType) {
		case STRING:
			return "sValue";
		case INT:
		case BOOL:
		case LONG:
		case DOUBLE:
			return "iValue";
		case DATE:
			return "dValue";
		default:
			return "UNKNOWN TYPE";
		}
	}
	
	public static int setStringPref(String name, String value) {
		if (name.contains("password")) {
			LOG.info("Saving Password Preference: " + name);
		}
		else {
			LOG.info("Saving Preference: " + name + "=" + value);
		}
		
		try {
			// Numeric text goes to iValue: "42" is stored through setIntPref, while "abc" throws
			// NumberFormatException and is stored as text in sValue.
			int iValue = Integer.parseInt(value);
			return setIntPref(name, iValue);
		}
		catch (Exception e) {
		
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();
			
			// REPLACE INTO deletes any row clashing on a unique key before inserting, so value
			// columns of a replaced row that are not named here are not kept.
			String sql = "REPLACE INTO settings (name, sValue) values ('" + DatabaseHelper.escape(name) + "','" + DatabaseHelper.escape(value.replaceAll("\\\\", "\\\\")) +"')";
			return db.Update(sql);
		}
	}
	
	public static int setDatePref(String name, String value) {
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		String sql = "REPLACE INTO settings (name, dValue) values ('" + DatabaseHelper.escape(name) + "','" + DatabaseHelper.escape(value.replaceAll("\\\\", "\\\\")) +"')";
		return db.Update(sql);
	}
		
	public static int setIntPref(String name, int value) {	
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		
		String sql = "REPLACE INTO settings (name, iValue) values ('" + DatabaseHelper.escape(name) + "'," + value +")";
		
		return db.Update(sql);
	}
	
	public static boolean seedSettingsTable() {
		LOG.info("Seeding Settings Table...");
		try {
			ResourceBundle props = ResourceBundle.getBundle(BUNDLE_NAME);
			Enumeration<String> e = props.getKeys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				String value = props.getString(key);
				
				if (!key.startsWith("database")) {
					if (key.contains("password")) {
						LOG.debug("Inserting Setting: " + key);
					}
					else {
						LOG.debug("Inserting Setting: " + key + "=" + value);
					}
					// Every entry goes through setStringPref, so numeric values land in iValue and
					// rows clashing on a unique key are replaced.
					setStringPref(key, value);
				}
			}
			return true;
		}
		catch (Exception e) {
			LOG.error("Exception seeding settings table: " + e.getMessage(), e);
			// False means the bundle could not be loaded or a key failed to read; setter failures
			// return -1 without throwing and do not change the result.
			return false;
		}
	}
	
	
	public static enum PrefType {
		STRING,
		INT,
		BOOL,
		LONG,
		DOUBLE,
		DATE
	}
}
