/*
 * Holds a flattened snapshot of one UDNode device and keeps it in step with the insteon_devices
 * table, keyed by address. The constructor copies node values into plain strings and 1/0 ints.
 * setStatus records a new status, stamps lastContact and raises a dirty flag. persistStatusToDB
 * writes only the status and clears that flag. persistToDB reads the row by address and compares
 * it column by column, then updates the row if any column differs or inserts one if no row was
 * read. Each persist call opens and closes its own DatabaseHelper connection, and all SQL is built
 * by string concatenation with single quotes doubled.
 */
package com.meltelio.intellihome.isy;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.universaldevices.device.model.UDNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ISYDataDevice {
	private static Logger LOG = Logger.getLogger(ISYDataDevice.class);

	/**
	 * Row key: every SELECT, UPDATE and INSERT in this class matches or stores insteon_devices
	 * rows by this value, after escaping.
	 */
	private String address; //: "11 20 89 1",
    private String folderPath;
    private String name;
    private int dcPeriod; //: 0,
    private int deviceClass; //: 0,
    private String deviceType;//: { FAMILY: { ID: "1", VAL: "2" }, TYPE: [ "2", "32", "0", "0" ] },
    private String deviceDescription;
    private String familyId; //: "DeviceFamily",
    private String formattedDeviceId; //: "Insteon Alarm System / Door Sensor",
    /**
     * Boolean node properties are held as 1 or 0 so they compare directly with rs.getInt and are
     * written to SQL as bare numeric literals.
     */
    private int hasPendingDeviceWrites; //: false,
    private int isControllerFlag; //: false,
    private int isEnabled; //: true,
    private int isQueryableFlag; //: true,
    private int isResponderFlag; //: true,
    private String nodeDeviceProperties;//: { PROPERTY: {} },
    private String parent; //: { CONTENT: FALSE },
    private String parentName;
    private int parentType; //: 1,
    private String primaryNode; //: "11 20 89 1",
    private String uuid;//: "",
    private int wattage; //: 0,
    private int writingToDevice;//: false,
    private long txEndpointMask; // 0
    private long rxEndpointMask; // 0
    private String responderType; // "BinarySensor"
    private int isInError; // false

    /**
     * Set from ISYDeviceDescriptions as 1 or 0, read through isThermostat(), and absent from every
     * column list in persistToDB, so it is never stored.
     */
    private int isThermostat;
    
    /**
     * Compared and written by persistToDB, and the only value persistStatusToDB writes.
     */
    private int status;

    /**
     * Stays null until the first setStatus call, because neither constructor sets it; persistToDB
     * then skips it in the UPDATE.
     */
    private Date lastContact;

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		// Stamps the time and raises the dirty flag even when the new status equals the old one,
		// so a repeated reading still counts as a contact.
		this.status = status;
		this.lastContact = new Date();
		this.statusDirty = true;
	}

	/**
	 * @return the statusDirty
	 */
	public boolean isStatusDirty() {
		return statusDirty;
	}

	/**
	 * Raised only by setStatus and cleared only by persistStatusToDB; persistToDB leaves it as it
	 * is.
	 */
	private boolean statusDirty = false;
    
	
	
	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * True only when the stored int is exactly 1; any other value, including the default 0, gives
	 * false.
	 */
	public boolean isThermostat() {
		return (isThermostat == 1);
	}

	
	/**
	 * @return the folderPath
	 */
	public String getFolderPath() {
		return folderPath;
	}

	/**
	 * @return the dcPeriod
	 */
	public int getDcPeriod() {
		return dcPeriod;
	}

	/**
	 * @return the deviceClass
	 */
	public int getDeviceClass() {
		return deviceClass;
	}

	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * @return the deviceDescription
	 */
	public String getDeviceDescription() {
		return deviceDescription;
	}

	/**
	 * @return the familyId
	 */
	public String getFamilyId() {
		return familyId;
	}

	/**
	 * @return the formattedDeviceId
	 */
	public String getFormattedDeviceId() {
		return formattedDeviceId;
	}

	/**
	 * @return the hasPendingDeviceWrites
	 */
	public int getHasPendingDeviceWrites() {
		return hasPendingDeviceWrites;
	}

	/**
	 * @return the isControllerFlag
	 */
	public int getIsControllerFlag() {
		return isControllerFlag;
	}

	/**
	 * @return the isEnabled
	 */
	public int getIsEnabled() {
		return isEnabled;
	}

	/**
	 * @return the isQueryableFlag
	 */
	public int getIsQueryableFlag() {
		return isQueryableFlag;
	}

	/**
	 * @return the isResponderFlag
	 */
	public int getIsResponderFlag() {
		return isResponderFlag;
	}

	/**
	 * @return the nodeDeviceProperties
	 */
	public String getNodeDeviceProperties() {
		return nodeDeviceProperties;
	}

	/**
	 * @return the parent
	 */
	public String getParent() {
		return parent;
	}

	/**
	 * @return the parentName
	 */
	public String getParentName() {
		return parentName;
	}

	/**
	 * @return the parentType
	 */
	public int getParentType() {
		return parentType;
	}

	/**
	 * @return the primaryNode
	 */
	public String getPrimaryNode() {
		return primaryNode;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @return the wattage
	 */
	public int getWattage() {
		return wattage;
	}

	/**
	 * @return the writingToDevice
	 */
	public int getWritingToDevice() {
		return writingToDevice;
	}

	/**
	 * @return the txEndpointMask
	 */
	public long getTxEndpointMask() {
		return txEndpointMask;
	}

	/**
	 * @return the rxEndpointMask
	 */
	public long getRxEndpointMask() {
		return rxEndpointMask;
	}

	/**
	 * @return the responderType
	 */
	public String getResponderType() {
		return responderType;
	}

	/**
	 * @return the isInError
	 */
	public int getIsInError() {
		return isInError;
	}

	/**
	 * @return the isThermostat
	 */
	public int getIsThermostat() {
		return isThermostat;
	}

	/**
	 * Leaves every field at its Java default (null strings, zero ints, null lastContact) until a
	 * caller fills it in.
	 */
	public ISYDataDevice(){
		
	}
	
	public ISYDataDevice(UDNode inNode, String folderPath) {

		this.address = inNode.address;
		this.folderPath = folderPath;
		this.name = inNode.name;
		this.dcPeriod = inNode.dcPeriod;
		this.deviceClass = inNode.deviceClass;
		// Uses the readable type text when the node has no device type object.
		if (inNode.getDeviceType() != null)
			this.deviceType = inNode.getDeviceType().toString();
		else
			this.deviceType = inNode.typeReadable;
		// The description and, further down, the thermostat flag come from ISYDeviceDescriptions
		// rather than straight from the node.
		this.deviceDescription = ISYDeviceDescriptions.getDeviceDescription(inNode);
		this.familyId = inNode.getFamilyId();
		this.formattedDeviceId = inNode.getFormattedDeviceId();
		// Each boolean node value is mapped to 1 for true and 0 for false, matching the int
		// columns compared in persistToDB.
		this.hasPendingDeviceWrites = inNode.getHasPendingDeviceWrites() ? 1:0;
		this.isControllerFlag = inNode.isController() ? 1:0;
		this.isEnabled = inNode.isEnabled ? 1 : 0;
		this.isQueryableFlag = inNode.isQueryable() ? 1 : 0;
		this.isResponderFlag = inNode.isResponder() ? 1 : 0;
		// Checks both levels for null, so the field stays null when either the properties holder
		// or its property set is missing.
		if ((inNode.getNodeDeviceProperties() != null) && (inNode.getNodeDeviceProperties().getProperties() != null))
			this.nodeDeviceProperties = inNode.getNodeDeviceProperties().getProperties().toString();
		this.parent = inNode.parent;
		this.parentName = inNode.parentName;
		this.parentType = inNode.parentType;
		this.primaryNode = inNode.getPrimaryNode();
		this.uuid = inNode.uuid;
		this.wattage = inNode.wattage;
		this.writingToDevice = inNode.isWritingToDevice() ? 1 : 0;
		this.txEndpointMask = inNode.getTxEndpointMask();
		this.rxEndpointMask = inNode.getRxEndpointMask();
		this.responderType = inNode.getResponderType();
		this.isInError = inNode.isInError() ? 1 : 0;
		this.isThermostat = ISYDeviceDescriptions.isThermostat(inNode) ? 1:0;
		
	}

    /**
     * @return the lastContact
     */
    public Date getLastContact() {
        return lastContact;
    }
    
	/**
	 * A null concatenated into SQL such as "'" + escape(null) + "'" is stored as the text null, so
	 * the literal "null" is treated as null on both sides. Example: deviceType null against a
	 * column holding "null" gives null and null, which returns true. A single null gives false;
	 * otherwise the result is String.equals.
	 */
	private boolean safeCompare(String val1, String val2){
		if ("null".equals(val1))
			val1 = null;
		if ("null".equals(val2))
			val2 = null;
		
		if (val1 == null && val2 == null)
			return true;
		else if (val1 == null){
			return false;
		}
		else if (val2 == null){
			return false;
		}
		else {
			return val1.equals(val2);
		}
	}

	// doubles single quotes for use inside SQL string literals; null stays null
	private static String escape(String value) {
		// Example: O'Hara becomes O''Hara, which the database reads back as O'Hara.
		return value == null ? null : value.replace("'", "''");
	}
	
    /**
     * Updates only the status column of the row with this address and returns whatever db.Update
     * returns. lastContact is not written here.
     */
    public int persistStatusToDB() {
    	LOG.debug("Updating DEVICE status in DB: " + this.folderPath + this.name + " [" + this.address + "]: " + this.status);
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		String sql = "UPDATE insteon_devices set status=" + this.status + " where address='" + escape(this.address)+"'";
		int res = db.Update(sql);
		db.Close();
		// The flag is cleared whatever res holds, so a failed update is not retried on the
		// strength of the dirty flag.
		this.statusDirty = false;
		
		return res;
    }
    
	/**
	 * Returns 0 when no row was read and an insert was attempted, -1 when a row matched on every
	 * compared column, and 1 when some column differed and an update was attempted.
	 */
	public int persistToDB() {
		Date timeStamp = new Date();
		
		// One formatter serves both the created/modified stamps and lastContact, so the
		// lastContact comparison below matches the text written by the UPDATE. It keeps whole
		// seconds only, so two contacts within the same second format alike.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);
		
		// 0 = missing, -1 = unchanged, 1 = modified
		int dbStatus = 0;

		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		// Check if its in there already.
		String sql = "SELECT * from insteon_devices where address='" + escape(this.address)+"'";

		ResultSet rs = db.Select(sql);

		try {
			// Only the first matching row is read. Once a row exists, dbStatus starts at -1 and
			// any differing column moves it to 1.
			if (rs.next()){
				// this appears to exist!
				dbStatus = -1; // unchanged unless a field differs
				// Comparisons go on after a difference is found, so every changed column is logged
				// with this object's value first and the database value second.
				if (!safeCompare(this.folderPath, rs.getString("folderpath"))){
					dbStatus = 1;
					LOG.debug("  - folderPath: " + this.folderPath + ":" + rs.getString("folderpath"));
				}
				// Name uses plain equals rather than safeCompare, so a column holding the text
				// null is not treated as equal to anything here.
				if (!this.name.equals(rs.getString("name"))){
					dbStatus = 1;
					LOG.debug("  - name: " + this.name + ":" + rs.getString("name"));
				}
				if (this.status != rs.getInt("status")){
					dbStatus = 1;
					LOG.debug("  - status: " + this.status + ":" + rs.getInt("status"));
				}
				// lastContact is turned into the same text form before comparing. A null
				// lastContact matches a NULL column or the text null.
				if (!safeCompare(this.lastContact == null ? null : sdf.format(this.lastContact), rs.getString("lastContact"))){
					dbStatus = 1;
					LOG.debug("  - lastContact: " + this.lastContact + ":" + rs.getString("lastContact"));
				}
				if (this.dcPeriod != rs.getInt("dcPeriod")){
					dbStatus = 1;
					LOG.debug("  - dcPeriod: " + this.dcPeriod + ":" + rs.getInt("dcPeriod"));
				}
				if (this.deviceClass != rs.getInt("deviceClass")){
					dbStatus = 1;
					LOG.debug("  - deviceClass: " + this.deviceClass + ":" + rs.getInt("deviceClass"));
				}
				if (!safeCompare(this.deviceType, rs.getString("deviceType"))){
					dbStatus = 1;
					LOG.debug("  - deviceType: " + this.deviceType + ":" + rs.getString("deviceType"));
				}
				if (!safeCompare(this.deviceDescription, rs.getString("deviceDescription"))){
					dbStatus = 1;
					LOG.debug("  - deviceDescription: " + this.deviceDescription + ":" + rs.getString("deviceDescription"));
				}
				if (!safeCompare(this.familyId, rs.getString("familyId"))){
					dbStatus = 1;
					LOG.debug("  - familyId: " + this.familyId + ":" + rs.getString("familyId"));
				}
				if (!safeCompare(this.formattedDeviceId, rs.getString("formattedDeviceId"))){
					dbStatus = 1;
					LOG.debug("  - formattedDeviceId: " + this.formattedDeviceId + ":" + rs.getString("formattedDeviceId"));
				}
				// The int flag is compared through getInt, but the log line shows the column
				// through getBoolean, so it prints true or false.
				if (this.hasPendingDeviceWrites != rs.getInt("hasPendingDeviceWrites")){
					dbStatus = 1;
					LOG.debug("  - hasPendingDeviceWrites: " + this.hasPendingDeviceWrites + ":" + rs.getBoolean("hasPendingDeviceWrites"));
				}
				if (this.isControllerFlag != rs.getInt("isControllerFlag")){
					dbStatus = 1;
					LOG.debug("  - isControllerFlag: " + this.isControllerFlag + ":" + rs.getBoolean("isControllerFlag"));
				}
				if (this.isEnabled != rs.getInt("isEnabled")){
					dbStatus = 1;
					LOG.debug("  - isEnabled: " + this.isEnabled + ":" + rs.getBoolean("isEnabled"));
				}
				if (this.isQueryableFlag != rs.getInt("isQueryableFlag")){
					dbStatus = 1;
					LOG.debug("  - isQueryableFlag: " + this.isQueryableFlag + ":" + rs.getBoolean("isQueryableFlag"));
				}
				if (this.isResponderFlag != rs.getInt("isResponderFlag")){
					dbStatus = 1;
					LOG.debug("  - isResponderFlag: " + this.isResponderFlag + ":" + rs.getBoolean("isResponderFlag"));
				}
				if (!safeCompare(this.nodeDeviceProperties, rs.getString("nodeDeviceProperties"))){
					dbStatus = 1;
					LOG.debug("  - nodeDeviceProperties: " + this.nodeDeviceProperties + ":" + rs.getString("nodeDeviceProperties"));
				}
				if (!safeCompare(this.parent, rs.getString("parent"))){
					dbStatus = 1;
					LOG.debug("  - parent: " + this.parent + ":" + rs.getString("parent"));
				}
				if (!safeCompare(this.parentName, rs.getString("parentName"))){
					dbStatus = 1;
					LOG.debug("  - parentName: " + this.parentName + ":" + rs.getString("parentName"));
				}
				if (this.parentType != rs.getInt("parentType")){
					dbStatus = 1;
					LOG.debug("  - parentType: " + this.parentType + ":" + rs.getInt("parentType"));
				}
				if (!safeCompare(this.primaryNode, rs.getString("primaryNode"))){
					dbStatus = 1;
					LOG.debug("  - primaryNode: " + this.primaryNode + ":" + rs.getString("primaryNode"));
				}
				if (!safeCompare(this.uuid, rs.getString("uuid"))){
					dbStatus = 1;
					LOG.debug("  - uuid: " + this.uuid + ":" + rs.getString("uuid"));
				}
				if (this.wattage != rs.getInt("wattage")){
					dbStatus = 1;
					LOG.debug("  - wattage: " + this.wattage + ":" + rs.getInt("wattage"));
				}
				if (this.writingToDevice != rs.getInt("writingToDevice")){
					dbStatus = 1;
					LOG.debug("  - writingToDevice: " + this.writingToDevice + ":" + rs.getBoolean("writingToDevice"));
				}
				if (this.txEndpointMask != rs.getLong("txEndpointMask")){
					dbStatus = 1;
					LOG.debug("  - txEndpointMask: " + this.txEndpointMask + ":" + rs.getLong("txEndpointMask"));
				}
				if (this.rxEndpointMask != rs.getLong("rxEndpointMask")){
					dbStatus = 1;
					LOG.debug("  - rxEndpointMask: " + this.rxEndpointMask + ":" + rs.getLong("rxEndpointMask"));
				}
				if (!safeCompare(this.responderType, rs.getString("responderType"))){
					dbStatus = 1;
					LOG.debug("  - responderType: " + this.responderType + ":" + rs.getString("responderType"));
				}
				if (this.isInError != rs.getInt("isInError")){
					dbStatus = 1;
					LOG.debug("  - isInError: " + this.isInError + ":" + rs.getBoolean("isInError"));
				}
			}
			rs.close();
		} catch (SQLException e) {
			LOG.error("Error looking for existing device in DB: " + e.getMessage());
		}

		try {
			// The UPDATE runs only when at least one compared column differed; an unchanged row
			// causes no write at all.
			if (dbStatus == 1){
				LOG.info("Updating device " + this.name + " [" + this.address + "] in the DB");
				// folderPath and name are dereferenced directly here and in the INSERT, so both
				// must be non-null before this method writes. The other strings go through escape,
				// which lets null through.
				sql = "UPDATE insteon_devices set folderpath='"+this.folderPath.replaceAll("'", "''")+"',"+
						"name='"+this.name.replaceAll("'", "''")+"',"+
						"status='"+this.status+"',"+
						"dcPeriod="+this.dcPeriod+","+
						"deviceClass="+this.deviceClass+","+
						"deviceType='"+escape(this.deviceType)+"',"+
						"deviceDescription='"+escape(this.deviceDescription)+"',"+
						"familyId='"+escape(this.familyId)+"',"+
						"formattedDeviceId='"+escape(this.formattedDeviceId)+"',"+
						"hasPendingDeviceWrites="+this.hasPendingDeviceWrites+","+
						"isControllerFlag="+this.isControllerFlag+","+
						"isEnabled="+this.isEnabled+","+
						"isQueryableFlag="+this.isQueryableFlag+","+
						"isResponderFlag="+this.isResponderFlag+","+
						"nodeDeviceProperties='"+escape(this.nodeDeviceProperties)+"',"+
						"parent='"+escape(this.parent)+"',"+
						"parentName='"+escape(this.parentName)+"',"+
						"parentType="+this.parentType+","+
						"primaryNode='"+escape(this.primaryNode)+"',"+
						"uuid='"+escape(this.uuid)+"',"+
						"wattage="+this.wattage+","+
						"writingToDevice="+this.writingToDevice+","+
						"txEndpointMask="+this.txEndpointMask+","+
						"rxEndpointMask="+this.rxEndpointMask+","+
						"responderType='"+escape(this.responderType)+"',"+
						"isInError="+this.isInError;

				// The lastContact column is set only when a timestamp exists; otherwise the stored
				// value is left as it was.
				if (this.lastContact != null && !"".equals(this.lastContact)){
					sql += ", lastContact='"+sdf.format(this.lastContact)+"' ";
				}

				// modified is refreshed on every update while created is left untouched. The WHERE
				// clause reuses the escaped address from the SELECT.
				sql += ", modified='" + timeString + "' WHERE address='"+escape(this.address)+"'";
				db.Update(sql);
			}
		} catch (Exception ex){
			LOG.error("Exception updating device: " + sql + ": " + ex.getMessage(), ex);
		}
		try {
			// Runs only when no existing row was read, so a device is never inserted twice through
			// the update path.
			if (dbStatus == 0){
				LOG.info("Inserting device " + this.name + " [" + this.address + "] into the DB");

				// Column names and values must stay in the same order. Adding a column means
				// changing this list, the values below, the UPDATE and the comparison block.
				// lastContact is not inserted, so a new row starts without it.
				sql = "INSERT INTO insteon_devices (folderpath, name, address, status, dcPeriod,deviceClass,deviceType,deviceDescription,familyId,formattedDeviceId,hasPendingDeviceWrites,isControllerFlag,isEnabled,isQueryableFlag,isResponderFlag,nodeDeviceProperties,parent,parentName,parentType,primaryNode,uuid,wattage,writingToDevice,txEndpointMask,rxEndpointMask,responderType,isInError, created, modified) VALUES (";
				sql += "'"+this.folderPath.replaceAll("'", "''")+"',";
				sql +=  "'"+this.name.replaceAll("'", "''")+"',";
				sql += "'"+escape(this.address)+"',";
				sql += this.status+",";
				sql += this.dcPeriod+",";
				sql += this.deviceClass+",";
				sql += "'"+escape(this.deviceType)+"',";
				sql += "'"+escape(this.deviceDescription)+"',";
				sql += "'"+escape(this.familyId)+"',";
				sql += "'"+escape(this.formattedDeviceId)+"',";
				sql += this.hasPendingDeviceWrites+",";
				sql += this.isControllerFlag+",";
				sql += this.isEnabled + ",";
				sql += this.isQueryableFlag + ",";
				sql += this.isResponderFlag + ",";
				sql += "'"+escape(this.nodeDeviceProperties)+"',";
				sql += "'"+escape(this.parent)+"',";
				sql += "'"+escape(this.parentName)+"',";
				sql += ""+this.parentType+",";
				sql += "'"+escape(this.primaryNode)+"',";
				sql += "'"+escape(this.uuid)+"',";
				sql += this.wattage+",";
				sql += this.writingToDevice+",";
				sql += this.txEndpointMask+",";
				sql += this.rxEndpointMask+",";
				sql += "'"+escape(this.responderType)+"',";
				sql += this.isInError+",";
				// created and modified share one timestamp, so a freshly inserted row shows equal
				// values in both.
				sql += "'"+timeString +"','"+timeString+"')";

				db.Insert(sql);
			}
		} catch (Exception ex){
			LOG.error("Exception inserting device: " + sql + ": " + ex.getMessage(), ex);
		}
		// Both write branches catch their own exceptions, so the connection is closed even when
		// the UPDATE or INSERT fails.
		db.Close();

		// The return value reflects the comparison, not whether the write succeeded; a failed
		// insert still returns 0.
		return dbStatus;
	}

}
