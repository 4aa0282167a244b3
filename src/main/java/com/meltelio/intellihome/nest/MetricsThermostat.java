/*
 * Holds one thermostat reading built from parsed property records and writes it as a single table
 * row. setValue is called once per property and fills fields by id. writeData then builds an
 * INSERT with the values inlined as literals and runs it through DatabaseHelper. The table name,
 * source file and timestamp must be set before writeData, since formatting a null date or opening
 * a File on a null path throws.
 */
package com.meltelio.intellihome.nest;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class MetricsThermostat {
    
	private static Logger LOG = Logger.getLogger(MetricsThermostat.class);	
	private String tableName;
	private String sourceFile;
    private String state;
    private String mode;
    private int temperature;    
    private int low;
    private int high;
    private int humidity;
    private Date timeStamp;

    /**
     * Used by Digester, which needs a no-argument constructor; the table name stays empty until
     * setTableName is called.
     */
    public MetricsThermostat() {
    	this.tableName = "";
    }
    
    public MetricsThermostat(String tableName) {
    	this.tableName = tableName;
    }
    
	/**
	 * Only the last path element of the source file is stored; for example, "/data/nest/t1.xml"
	 * becomes "t1.xml". Numeric fields never set remain 0. The method returns whatever db.Insert
	 * returns.
	 */
	public int writeData() {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);
		int status = -1;
		
		String sql = "INSERT INTO " + tableName +
		" (timestamp, source_file, state, mode, temperature, low, high, humidity) VALUES (" +
				"'"	+ timeString + "', " +
				"'" + new File(sourceFile).getName() + "', " +
				"'" + state + "', " +
				"'" + mode + "', " +
				temperature + ", " +
				low + ", " +
				high + ", " +
				humidity +
				")";
		
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		status = db.Insert(sql);
		db.Close();
		return status;
	}	
    
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tablename) {
		this.tableName = tablename;
	}    
    
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public int getTemperature() {
		return temperature;
	}
	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	public int getHumidity() {
		return humidity;
	}
	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}
	public int getHigh() {
		return high;
	}
	public void setHigh(int high) {
		this.high = high;
	}
	public int getLow() {
		return low;
	}
	public void setLow(int low) {
		this.low = low;
	}
	public Date getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getSourceFile() {
		return sourceFile;
	}
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}	
	
	/**
	 * Ids not matched here are ignored. When parsing fails, the error is logged and the field
	 * keeps its earlier value, which is 0 if it was never set.
	 */
	public void setValue(String id, String value, String formatted) {
		if ("CLIHUM".equals(id)) {
			try {
				// Humidity is parsed from the raw value attribute, not the formatted one, so it
				// must be a plain integer string.
				setHumidity(Integer.parseInt(value));
			} catch (Exception ex) {
				LOG.error("Bad Humidity Value: " + value + ": " + ex.getMessage(), ex);
			}
		} else if ("CLISPC".equals(id)) {
			try {
				// Setpoints keep the formatted text up to the first '.', so "72.5" becomes "72"
				// and then 72. With no '.', indexOf returns -1 and substring throws, which is
				// logged and leaves the field unchanged.
				formatted = formatted.substring(0, formatted.indexOf('.'));
				setHigh(Integer.parseInt(formatted));
			} catch (Exception ex) {
				LOG.error("Bad Heat Value: " + value + ": " + ex.getMessage(), ex);
			}			
		} else if ("CLISPH".equals(id)) {
			try {
				formatted = formatted.substring(0, formatted.indexOf('.'));
				setLow(Integer.parseInt(formatted));
			} catch (Exception ex) {
				LOG.error("Bad Cool Value: " + value + ": " + ex.getMessage(), ex);
			}			
		} else if ("ST".equals(id)) {
			try {
				formatted = formatted.substring(0, formatted.indexOf('.'));
				setTemperature(Integer.parseInt(formatted));
			} catch (Exception ex) {
				LOG.error("Bad Temp Value: " + value + ": " + ex.getMessage(), ex);
			}			
		} else if ("CLIHCS".equals(id)) {
			// State and mode store the formatted text as given, without conversion.
			setState(formatted);
		} else if ("CLIMD".equals(id)) {
			setMode(formatted);
		}		
	}
}
