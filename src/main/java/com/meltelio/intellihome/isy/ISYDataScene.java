/*
 * Takes a snapshot of a scene group from the device model (UDGroup) into flat fields and keeps it
 * in step with the insteon_scenes table. The constructor copies the group's values, turns its
 * flags into 1 or 0, and joins its node map, group flags and controls into comma-separated
 * strings. persistToDB finds the row by address and compares each snapshot field against it. It
 * inserts when no row exists, updates when any field differs, and otherwise writes nothing. Status
 * is handled apart from the rest: setStatus marks it dirty, and persistStatusToDB writes only
 * status and modified time and then clears the mark.
 */
package com.meltelio.intellihome.isy;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.universaldevices.device.model.UDGroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.apache.log4j.Logger;

public class ISYDataScene
{
	private static Logger LOG = Logger.getLogger(ISYDataScene.class);

	/**
	 * The scene's address is the key that locates its row in every SELECT, UPDATE and WHERE clause
	 * below.
	 */
	private String address;
	/**
	 * Must be non-null before persistToDB runs, because it is compared with equals and escaped
	 * with replaceAll, with no null check.
	 */
	private String folderPath;
	private String name;
	private int dcPeriod;
	private int deviceClass;
	private String deviceType;
	private String familyId;
	private String formattedDeviceId;
	/**
	 * Each boolean from the UDGroup is stored as 1 or 0, so it can be compared directly with
	 * rs.getInt and written into SQL without quotes.
	 */
	private int hasPendingDeviceWrites;
	private int isControllerFlag;
	private int isEnabled;
	private int isQueryableFlag;
	private int isResponderFlag;
	private String nodeDeviceProperties;
	private String parent;
	private String parentName;
	private int parentType;
	private String primaryNode;
	private String uuid;
	private int wattage;
	private int writingToDevice;
	private long txEndpointMask;
	private long rxEndpointMask;
	private String responderType;
	private int isInError;
	private String type;
	private String typeReadable;
	private String nodeFlag;
	private String physicalGroupAddress;
	private int defaultFamilyId;
	private int devicePrimaryNode;
	/**
	 * The raw structures are kept next to their flattened strings, but only the strings
	 * (sDeviceNodes, sGroupNodeFlags, sControls) are compared with or written to the database.
	 */
	private Hashtable<Object, Set<String>> deviceNodes;
	private Hashtable<String, String> groupNodeFlags;
	private Enumeration controls;

	private String sDeviceNodes = ""; // <node address>:<available nodeflags>, ...
	private String sGroupNodeFlags = ""; // <group address>:<nodeflag>, ...
	private String sControls = ""; // <list of controls>

	/**
	 * Neither constructor sets this, so it starts at 0. It is written only by persistStatusToDB
	 * and never by persistToDB.
	 */
	private int status;
	/**
	 * Set to true by setStatus and back to false by persistStatusToDB, whatever the database
	 * update returned.
	 */
	private boolean statusDirty = false;

	/**
	 * Leaves every field at its Java default and the three flattened strings empty. folderPath and
	 * name stay null, and persistToDB needs both to be non-null.
	 */
	public ISYDataScene()
	{

	}

	/**
	 * Copies the group field by field. deviceNodes and groupNodeFlags must be non-null, because
	 * they are iterated without a check.
	 */
	public ISYDataScene(UDGroup inGroup, String folderPath)
	{
		this.address = inGroup.address;
		this.name = inGroup.name;
		this.folderPath = folderPath;

		this.dcPeriod = inGroup.dcPeriod;
		this.deviceClass = inGroup.deviceClass;
		// When the group has no device type, deviceType stays null; escapeSql later writes it as
		// the text 'null'.
		if (inGroup.getDeviceType() != null)
		{
			this.deviceType = inGroup.getDeviceType().toString();
		}
		this.familyId = inGroup.getFamilyId();
		this.formattedDeviceId = inGroup.getFormattedDeviceId();
		this.hasPendingDeviceWrites = inGroup.getHasPendingDeviceWrites() ? 1 : 0;
		this.isControllerFlag = inGroup.isController() ? 1 : 0;
		this.isEnabled = inGroup.isEnabled ? 1 : 0;
		this.isQueryableFlag = inGroup.isQueryable() ? 1 : 0;
		this.isResponderFlag = inGroup.isResponder() ? 1 : 0;
		// Both levels are checked, so a group without properties leaves this field null instead of
		// throwing.
		if (inGroup.getNodeDeviceProperties() != null && inGroup.getNodeDeviceProperties().getProperties() != null)
		{
			this.nodeDeviceProperties = inGroup.getNodeDeviceProperties().getProperties().toString();
		}
		this.parent = inGroup.parent;
		this.parentName = inGroup.parentName;
		this.parentType = inGroup.parentType;
		this.primaryNode = inGroup.getPrimaryNode();
		this.uuid = inGroup.uuid;
		this.wattage = inGroup.wattage;
		this.writingToDevice = inGroup.isWritingToDevice() ? 1 : 0;
		this.txEndpointMask = inGroup.getTxEndpointMask();
		this.rxEndpointMask = inGroup.getRxEndpointMask();
		this.responderType = inGroup.getResponderType();
		this.isInError = inGroup.isInError() ? 1 : 0;
		this.type = inGroup.type;
		this.typeReadable = inGroup.typeReadable;
		// Concatenating with "" turns whatever getNodeFlag returns into its string form, which is
		// then compared and stored as text.
		this.nodeFlag = inGroup.getNodeFlag() + "";
		this.physicalGroupAddress = inGroup.getPhysicalGroupAddress();
		this.defaultFamilyId = inGroup.isDefaultFamilyId() ? 1 : 0;
		this.devicePrimaryNode = inGroup.isDevicePrimaryNode() ? 1 : 0;
		this.deviceNodes = inGroup.deviceNodes;
		for (Object key : deviceNodes.keySet())
		{
			// Each entry adds key, colon, the Set's toString and a trailing ", ". For example, key
			// 1A mapped to a set holding x adds "1A:[x], ". Entries follow the Hashtable's key
			// iteration order.
			sDeviceNodes += key + ":" + deviceNodes.get(key) + ", ";
		}
		this.groupNodeFlags = inGroup.groupNodeFlags;
		for (String key : groupNodeFlags.keySet())
		{
			sGroupNodeFlags += key + ":" + groupNodeFlags.get(key) + ", ";
		}
		// The loop reads this enumeration to its end, adding each control's string form followed
		// by ", ".
		this.controls = inGroup.getControls();
		while (controls.hasMoreElements())
		{
			sControls += controls.nextElement() + ", ";
		}
	}

	// doubles single quotes so the value can sit inside a SQL string literal; null becomes "null"
	private static String escapeSql(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Treats the literal text "null" the same as a real null. escapeSql stores a null field as the
	 * string 'null', so it comes back from the database as "null". For example, a null deviceType
	 * read back as "null" compares equal and does not force an update.
	 */
	private boolean safeCompare(String val1, String val2)
	{
		if ("null".equals(val1))
		{
			val1 = null;
		}
		if ("null".equals(val2))
		{
			val2 = null;
		}

		if (val1 == null && val2 == null)
		{
			return true;
		} else if (val1 == null)
		{
			return false;
		} else if (val2 == null)
		{
			return false;
		} else
		{
			return val1.equals(val2);
		}
	}

	/**
	 * Writes only the status and modified columns for this address, using a fresh connection that
	 * is opened and closed here. It returns whatever db.Update reports.
	 */
	public int persistStatusToDB()
	{
		LOG.debug("Updating SCENE status in DB: " + folderPath + name + " [" + address + "]: " + status);
		Date timeStamp = new Date();
		// Second precision in the JVM's default time zone. The same pattern is used for created
		// and modified in persistToDB.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);

		DatabaseHelper db = new DatabaseHelper();
		db.Connect();

		// status is an int, so it goes into the statement unquoted. The address is escaped because
		// it sits inside a string literal.
		String sql = "UPDATE insteon_scenes set status=" + status + ", modified='" + timeString + "' where address='" + escapeSql(address) + "'";
		int res = db.Update(sql);
		db.Close();
		// The dirty mark is cleared even if the update matched no row.
		statusDirty = false;
		return res;
	}

	public int persistToDB()
	{
		/*
		 * a return value of 0 indicates an insert was done, a return value
		 * of 1 indicates an update was done, a return value of -1 indicates
		 * no changes were detected (and therefore no updates were done)
		 */
		Date timeStamp = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(timeStamp);

		// Stays 0, which selects the insert branch, unless a row with this address is found.
		int dbStatus = 0;

		DatabaseHelper db = new DatabaseHelper();
		db.Connect();

		// check if device exists
		String sql = "SELECT * from insteon_scenes where address='" + escapeSql(address) + "'";
		ResultSet rs = db.Select(sql);
		try
		{
			// Only the first matching row is read. Finding a row first assumes nothing has changed
			// (-1), and then any field that differs raises the result to 1.
			if (rs.next())
			{
				dbStatus = -1;
				// folderPath and name use plain equals, not safeCompare, so a null value here
				// throws instead of matching a stored 'null'.
				if (!folderPath.equals(rs.getString("folderpath")))
				{
					LOG.debug("  - folderPath: " + folderPath + ":" + rs.getString("folderpath"));
					dbStatus = 1;
				}
				if (!name.equals(rs.getString("name")))
				{
					LOG.debug("  - name: " + name + ":" + rs.getString("name"));
					dbStatus = 1;
				}
				// rs.getInt returns 0 for a SQL NULL, so a NULL column matches a field whose value
				// is 0.
				if (dcPeriod != rs.getInt("dcPeriod"))
				{
					LOG.debug("  - dcPeriod: " + dcPeriod + ":" + rs.getInt("dcPeriod"));
					dbStatus = 1;
				}
				if (deviceClass != rs.getInt("deviceClass"))
				{
					LOG.debug("  - deviceClass: " + deviceClass + ":" + rs.getInt("deviceClass"));
					dbStatus = 1;
				}
				// safeCompare is used for every nullable string, so a null field matches the
				// 'null' text that an earlier write stored.
				if (!safeCompare(deviceType, rs.getString("deviceType")))
				{
					LOG.debug("  - deviceType: " + deviceType + ":" + rs.getString("deviceType"));
					dbStatus = 1;
				}
				if (!safeCompare(familyId, rs.getString("familyId")))
				{
					LOG.debug("  - familyId: " + familyId + ":" + rs.getString("familyId"));
					dbStatus = 1;
				}
				if (!safeCompare(formattedDeviceId, rs.getString("formattedDeviceId")))
				{
					LOG.debug("  - formattedDeviceId: " + formattedDeviceId + ":" + rs.getString("formattedDeviceId"));
					dbStatus = 1;
				}
				// The flag is compared as an int; getBoolean is used only to make the log line
				// easier to read.
				if (hasPendingDeviceWrites != rs.getInt("hasPendingDeviceWrites"))
				{
					LOG.debug("  - hasPendingDeviceWrites: " + hasPendingDeviceWrites + ":" + rs.getBoolean("hasPendingDeviceWrites"));
					dbStatus = 1;
				}
				if (isControllerFlag != rs.getInt("isControllerFlag"))
				{
					LOG.debug("  - isControllerFlag: " + isControllerFlag + ":" + rs.getBoolean("isControllerFlag"));
					dbStatus = 1;
				}
				if (isEnabled != rs.getInt("isEnabled"))
				{
					LOG.debug("  - isEnabled: " + isEnabled + ":" + rs.getBoolean("isEnabled"));
					dbStatus = 1;
				}
				if (isQueryableFlag != rs.getInt("isQueryableFlag"))
				{
					LOG.debug("  - isQueryableFlag: " + isQueryableFlag + ":" + rs.getBoolean("isQueryableFlag"));
					dbStatus = 1;
				}
				if (isResponderFlag != rs.getInt("isResponderFlag"))
				{
					LOG.debug("  - isResponderFlag: " + isResponderFlag + ":" + rs.getBoolean("isResponderFlag"));
					dbStatus = 1;
				}
				if (!safeCompare(nodeDeviceProperties, rs.getString("nodeDeviceProperties")))
				{
					LOG.debug("  - nodeDeviceProperties: " + nodeDeviceProperties + ":" + rs.getString("nodeDeviceProperties"));
					dbStatus = 1;
				}
				if (!safeCompare(parent, rs.getString("parent")))
				{
					LOG.debug("  - parent: " + parent + ":" + rs.getString("parent"));
					dbStatus = 1;
				}
				if (!safeCompare(parentName, rs.getString("parentName")))
				{
					LOG.debug("  - parentName: " + parentName + ":" + rs.getString("parentName"));
					dbStatus = 1;
				}
				if (parentType != rs.getInt("parentType"))
				{
					LOG.debug("  - parentType: " + parentType + ":" + rs.getInt("parentType"));
					dbStatus = 1;
				}
				if (!safeCompare(primaryNode, rs.getString("primaryNode")))
				{
					LOG.debug("  - primaryNode: " + primaryNode + ":" + rs.getString("primaryNode"));
					dbStatus = 1;
				}
				if (!safeCompare(uuid, rs.getString("uuid")))
				{
					LOG.debug("  - uuid: " + uuid + ":" + rs.getString("uuid"));
					dbStatus = 1;
				}
				if (wattage != rs.getInt("wattage"))
				{
					LOG.debug("  - wattage: " + wattage + ":" + rs.getInt("wattage"));
					dbStatus = 1;
				}
				if (writingToDevice != rs.getInt("writingToDevice"))
				{
					LOG.debug("  - writingToDevice: " + writingToDevice + ":" + rs.getBoolean("writingToDevice"));
					dbStatus = 1;
				}
				// The masks are longs, so they are read with getLong to avoid cutting off values
				// wider than an int.
				if (txEndpointMask != rs.getLong("txEndpointMask"))
				{
					LOG.debug("  - txEndpointMask: " + txEndpointMask + ":" + rs.getLong("txEndpointMask"));
					dbStatus = 1;
				}
				if (rxEndpointMask != rs.getLong("rxEndpointMask"))
				{
					LOG.debug("  - rxEndpointMask: " + rxEndpointMask + ":" + rs.getLong("rxEndpointMask"));
					dbStatus = 1;
				}
				if (!safeCompare(responderType, rs.getString("responderType")))
				{
					LOG.debug("  - responderType: " + responderType + ":" + rs.getString("responderType"));
					dbStatus = 1;
				}
				if (isInError != rs.getInt("isInError"))
				{
					LOG.debug("  - isInError: " + isInError + ":" + rs.getBoolean("isInError"));
					dbStatus = 1;
				}
				if (!safeCompare(type, rs.getString("type")))
				{
					LOG.debug("  - type: " + type + ":" + rs.getString("type"));
					dbStatus = 1;
				}
				if (!safeCompare(typeReadable, rs.getString("typeReadable")))
				{
					LOG.debug("  - typeReadable: " + typeReadable + ":" + rs.getString("typeReadable"));
					dbStatus = 1;
				}
				if (!safeCompare(nodeFlag, rs.getString("nodeFlag")))
				{
					LOG.debug("  - nodeFlag: " + nodeFlag + ":" + rs.getString("nodeFlag"));
					dbStatus = 1;
				}
				if (!safeCompare(physicalGroupAddress, rs.getString("physicalGroupAddress")))
				{
					LOG.debug("  - physicalGroupAddress: " + physicalGroupAddress + ":" + rs.getString("physicalGroupAddress"));
					dbStatus = 1;
				}
				if (defaultFamilyId != rs.getInt("defaultFamilyId"))
				{
					LOG.debug("  - defaultFamilyId: " + defaultFamilyId + ":" + rs.getBoolean("defaultFamilyId"));
					dbStatus = 1;
				}
				if (devicePrimaryNode != rs.getInt("devicePrimaryNode"))
				{
					LOG.debug("  - devicePrimaryNode: " + devicePrimaryNode + ":" + rs.getBoolean("devicePrimaryNode"));
					dbStatus = 1;
				}
				// The flattened text is compared as a whole, so a change in any node's flag set,
				// or in the order of entries, marks the row for update.
				if (!safeCompare(sDeviceNodes, rs.getString("sDeviceNodes")))
				{
					LOG.debug("  - sDeviceNodes: " + sDeviceNodes + ":" + rs.getString("sDeviceNodes"));
					dbStatus = 1;
				}
				if (!safeCompare(sGroupNodeFlags, rs.getString("sGroupNodeFlags")))
				{
					LOG.debug("  - sGroupNodeFlags: " + sGroupNodeFlags + ":" + rs.getString("sGroupNodeFlags"));
					dbStatus = 1;
				}
				if (!safeCompare(sControls, rs.getString("sControls")))
				{
					LOG.debug("  - sControls: " + sControls + ":" + rs.getString("sControls"));
					dbStatus = 1;
				}
			}
			rs.close();
		} catch (SQLException e)
		{
			// A failure is only logged. If it happens before a row is read, dbStatus is still 0
			// and the insert branch runs next.
			LOG.error("Error looking for existing device in DB: " + e.getMessage());
		}

		if (dbStatus == 1)
		{
			// do update
			LOG.info("Updating scene " + name + " [" + address + "] in the DB");
			// Rewrites every snapshot column and sets modified, but leaves created and status
			// alone. replaceAll on a single quote gives the same result as escapeSql, except that
			// a null folderPath or name throws instead of becoming 'null'.
			sql = "UPDATE insteon_scenes set "
					+ "folderpath='" + folderPath.replaceAll("'", "''") + "',"
					+ "name='" + name.replaceAll("'", "''") + "',"
					+ "dcPeriod=" + dcPeriod + ","
					+ "deviceClass=" + deviceClass + ","
					+ "deviceType='" + escapeSql(deviceType) + "',"
					+ "familyId='" + escapeSql(familyId) + "',"
					+ "formattedDeviceId='" + escapeSql(formattedDeviceId) + "',"
					+ "hasPendingDeviceWrites=" + hasPendingDeviceWrites + ","
					+ "isControllerFlag=" + isControllerFlag + ","
					+ "isEnabled=" + isEnabled + ","
					+ "isQueryableFlag=" + isQueryableFlag + ","
					+ "isResponderFlag=" + isResponderFlag + ","
					+ "nodeDeviceProperties='" + escapeSql(nodeDeviceProperties) + "',"
					+ "parent='" + escapeSql(parent) + "',"
					+ "parentName='" + escapeSql(parentName) + "',"
					+ "parentType=" + parentType + ","
					+ "primaryNode='" + escapeSql(primaryNode) + "',"
					+ "uuid='" + escapeSql(uuid) + "',"
					+ "wattage=" + wattage + ","
					+ "writingToDevice=" + writingToDevice + ","
					+ "txEndpointMask=" + txEndpointMask + ","
					+ "rxEndpointMask=" + rxEndpointMask + ","
					+ "responderType='" + escapeSql(responderType) + "',"
					+ "isInError=" + isInError + ","
					+ "modified='" + timeString + "', "
					+ "type='" + escapeSql(type) + "', "
					+ "typeReadable='" + escapeSql(typeReadable) + "', "
					+ "nodeFlag='" + escapeSql(nodeFlag) + "', "
					+ "physicalGroupAddress='" + escapeSql(physicalGroupAddress) + "', "
					+ "defaultFamilyId=" + defaultFamilyId + ","
					+ "devicePrimaryNode=" + devicePrimaryNode + ","
					+ "sDeviceNodes='" + escapeSql(sDeviceNodes) + "', "
					+ "sGroupNodeFlags='" + escapeSql(sGroupNodeFlags) + "', "
					+ "sControls='" + escapeSql(sControls) + "' "
					+ "WHERE address='" + escapeSql(address) + "'";
			// The result of the update is not checked; the method still returns 1.
			db.Update(sql);
		} else if (dbStatus == 0)
		{
			// do insert
			LOG.info("Inserting scene " + name + " [" + address + "] into the DB");
			// The column list and the VALUES list must stay in the same order. created and
			// modified both get the same timeString, and no status value is written.
			sql = "INSERT INTO insteon_scenes ("
					+ "folderpath"
					+ ", name"
					+ ", address"
					+ ", dcPeriod"
					+ ",deviceClass"
					+ ",deviceType"
					+ ",familyId"
					+ ",formattedDeviceId"
					+ ",hasPendingDeviceWrites"
					+ ",isControllerFlag"
					+ ",isEnabled"
					+ ",isQueryableFlag"
					+ ",isResponderFlag"
					+ ",nodeDeviceProperties"
					+ ",parent"
					+ ",parentName"
					+ ",parentType"
					+ ",primaryNode"
					+ ",uuid"
					+ ",wattage"
					+ ",writingToDevice"
					+ ",txEndpointMask"
					+ ",rxEndpointMask"
					+ ",responderType"
					+ ",isInError"
					+ ",created"
					+ ",modified"
					+ ",type"
					+ ",typeReadable"
					+ ",nodeFlag"
					+ ",physicalGroupAddress"
					+ ",defaultFamilyId"
					+ ",devicePrimaryNode"
					+ ",sDeviceNodes"
					+ ",sGroupNodeFlags"
					+ ",sControls"
					+ ") VALUES ("
					+ "'" + folderPath.replaceAll("'", "''") + "',"
					+ "'" + name.replaceAll("'", "''") + "',"
					+ "'" + escapeSql(address) + "',"
					+ dcPeriod + ","
					+ deviceClass + ","
					+ "'" + escapeSql(deviceType) + "',"
					+ "'" + escapeSql(familyId) + "',"
					+ "'" + escapeSql(formattedDeviceId) + "',"
					+ hasPendingDeviceWrites + ","
					+ isControllerFlag + ","
					+ isEnabled + ","
					+ isQueryableFlag + ","
					+ isResponderFlag + ","
					+ "'" + escapeSql(nodeDeviceProperties) + "',"
					+ "'" + escapeSql(parent) + "',"
					+ "'" + escapeSql(parentName) + "',"
					+ parentType + ","
					+ "'" + escapeSql(primaryNode) + "',"
					+ "'" + escapeSql(uuid) + "',"
					+ wattage + ","
					+ writingToDevice + ","
					+ txEndpointMask + ","
					+ rxEndpointMask + ","
					+ "'" + escapeSql(responderType) + "',"
					+ isInError + ","
					+ "'" + timeString + "',"
					+ "'" + timeString + "',"
					+ "'" + escapeSql(type) + "', "
					+ "'" + escapeSql(typeReadable) + "', "
					+ "'" + escapeSql(nodeFlag) + "', "
					+ "'" + escapeSql(physicalGroupAddress) + "', "
					+ defaultFamilyId + ","
					+ devicePrimaryNode + ","
					+ "'" + escapeSql(sDeviceNodes) + "', "
					+ "'" + escapeSql(sGroupNodeFlags) + "', "
					+ "'" + escapeSql(sControls) + "'"
					+ ")";
			db.Insert(sql);
		}

		// Both branches end here, and so does the unchanged case (-1), which writes nothing to the
		// database.
		db.Close();
		return dbStatus;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Marks the status dirty even when the new value equals the old one.
	 */
	public void setStatus(int status)
	{
		this.status = status;
		statusDirty = true;
	}

	/**
	 * True from any setStatus call until the next persistStatusToDB.
	 */
	public boolean isStatusDirty()
	{
		return statusDirty;
	}

	public String getAddress()
	{
		return address;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the flattened group-flag string, the same value as getsGroupNodeFlags.
	 */
	public String getGroupNodeFlags()
	{
		return sGroupNodeFlags;
	}

	public String getFolderPath()
	{
		return folderPath;
	}

	public int getDcPeriod()
	{
		return dcPeriod;
	}

	public int getDeviceClass()
	{
		return deviceClass;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public String getFamilyId()
	{
		return familyId;
	}

	public String getFormattedDeviceId()
	{
		return formattedDeviceId;
	}

	public int getHasPendingDeviceWrites()
	{
		return hasPendingDeviceWrites;
	}

	public int getIsControllerFlag()
	{
		return isControllerFlag;
	}

	public int getIsEnabled()
	{
		return isEnabled;
	}

	public int getIsQueryableFlag()
	{
		return isQueryableFlag;
	}

	public int getIsResponderFlag()
	{
		return isResponderFlag;
	}

	public String getNodeDeviceProperties()
	{
		return nodeDeviceProperties;
	}

	public String getParent()
	{
		return parent;
	}

	public String getParentName()
	{
		return parentName;
	}

	public int getParentType()
	{
		return parentType;
	}

	public String getPrimaryNode()
	{
		return primaryNode;
	}

	public String getUuid()
	{
		return uuid;
	}

	public int getWattage()
	{
		return wattage;
	}

	public int getWritingToDevice()
	{
		return writingToDevice;
	}

	public long getTxEndpointMask()
	{
		return txEndpointMask;
	}

	public long getRxEndpointMask()
	{
		return rxEndpointMask;
	}

	public String getResponderType()
	{
		return responderType;
	}

	public int getIsInError()
	{
		return isInError;
	}

	public String getType()
	{
		return type;
	}

	public String getTypeReadable()
	{
		return typeReadable;
	}

	public String getNodeFlag()
	{
		return nodeFlag;
	}

	public String getPhysicalGroupAddress()
	{
		return physicalGroupAddress;
	}

	public int getDefaultFamilyId()
	{
		return defaultFamilyId;
	}

	public int getDevicePrimaryNode()
	{
		return devicePrimaryNode;
	}

	/**
	 * Returns the same Hashtable reference the constructor took from the UDGroup, not a copy.
	 */
	public Hashtable<Object, Set<String>> getDeviceNodes()
	{
		return deviceNodes;
	}

	public Enumeration getControls()
	{
		return controls;
	}

	/**
	 * Returns the joined text built in the constructor, in the form "key:[flags], " repeated once
	 * per node.
	 */
	public String getsDeviceNodes()
	{
		return sDeviceNodes;
	}

	public String getsGroupNodeFlags()
	{
		return sGroupNodeFlags;
	}

	public String getsControls()
	{
		return sControls;
	}

}
