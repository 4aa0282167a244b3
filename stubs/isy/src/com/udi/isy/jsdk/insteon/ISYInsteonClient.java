// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.udi.isy.jsdk.insteon;

import com.nanoxml.XMLElement;
import com.universaldevices.client.NoDeviceException;
import com.universaldevices.common.properties.UDProperty;
import com.universaldevices.device.model.UDControl;
import com.universaldevices.device.model.UDFolder;
import com.universaldevices.device.model.UDGroup;
import com.universaldevices.device.model.UDNode;
import com.universaldevices.upnp.UDProxyDevice;

import java.util.Hashtable;

/**
 * Base class of an ISY client. start() loads the stand-in controller (see StandInController) and
 * brings it on line by calling onDeviceOnLine(). Events are delivered synchronously, on the thread
 * that caused them, once the device is subscribed to events.
 */
public abstract class ISYInsteonClient
{
	private volatile StandInController controller;

	/**
	 * Finds the controller; with the stand-in this loads the controller file.
	 */
	public void start()
	{
		start(null, null);
	}

	/**
	 * Connects to a known controller. The stand-in has a single controller, so uuid and ip are not
	 * used.
	 */
	public void start(String uuid, String ip)
	{
		controller = StandInController.load(this);
		if (controller != null)
		{
			onDeviceOnLine();
		}
	}

	/**
	 * The controller, or null before start() succeeded.
	 */
	public UDProxyDevice getDevice()
	{
		return (controller == null) ? null : controller.getDevice();
	}

	/**
	 * Checks the credentials; on success the device is marked authenticated and subscribed to
	 * events.
	 */
	public boolean authenticate(String userName, String password) throws NoDeviceException
	{
		return controller.authenticate(userName, password);
	}

	public Hashtable<String, UDNode> getNodes()
	{
		return controller.getNodes();
	}

	/**
	 * Scenes keyed by address, including the root group.
	 */
	public Hashtable<String, UDGroup> getGroups()
	{
		return controller.getGroups();
	}

	public void turnSceneOn(String sceneAddress)
	{
		controller.setSceneStatus(sceneAddress, StandInController.ON);
	}

	public void turnSceneOff(String sceneAddress)
	{
		controller.setSceneStatus(sceneAddress, StandInController.OFF);
	}

	public void turnDeviceOn(String nodeAddress)
	{
		controller.setNodeStatus(nodeAddress, StandInController.ON);
	}

	public void turnDeviceOff(String nodeAddress)
	{
		controller.setNodeStatus(nodeAddress, StandInController.OFF);
	}

	/* **************************************************************
	 * Callbacks
	 ****************************************************************/

	public abstract void onNewDeviceAnnounced(UDProxyDevice device);

	public abstract void onDiscoveringNodes();

	public abstract void onNodeDiscoveryStopped();

	public abstract void onGroupRemoved(String groupAddress);

	public abstract void onGroupRenamed(UDGroup group);

	public abstract void onModelChanged(UDControl control, Object value, UDNode node);

	public abstract void onNetworkRenamed(String newName);

	public abstract void onNewGroup(UDGroup newGroup);

	public abstract void onNewNode(UDNode newNode);

	public abstract void onNodeError(UDNode node);

	public abstract void onNodeEnabled(UDNode node, boolean enabled);

	public abstract void onNodeRemoved(String nodeAddress);

	public abstract void onNodeRemovedFromGroup(UDNode node, UDGroup group);

	public abstract void onNodeToGroupRoleChanged(UDNode node, UDGroup group, char newRole);

	public abstract void onNodeRenamed(UDNode node);

	public abstract void onNodeMovedAsMaster(UDNode node, UDGroup group);

	public abstract void onNodeMovedAsSlave(UDNode node, UDGroup group);

	public abstract void onDeviceOffLine();

	public abstract void onDeviceOnLine();

	public abstract void onSystemStatus(boolean busy);

	public abstract void onInternetAccessDisabled();

	public abstract void onInternetAccessEnabled(String url);

	public abstract void onTriggerStatus(String triggerId, XMLElement status);

	public abstract void onDeviceSpecific(String action, String node, XMLElement info);

	public abstract void onProgress(String reportName, XMLElement report);

	public abstract void cleanUp();

	public abstract void onSystemConfigChanged(String event, XMLElement eventInfo);

	public abstract void onFolderRemoved(String folderAddress);

	public abstract void onFolderRenamed(UDFolder folder);

	public abstract void onNewFolder(UDFolder folder);

	public abstract void onNodeHasPendingDeviceWrites(UDNode node, boolean hasPending);

	public abstract void onNodeIsWritingToDevice(UDNode node, boolean isWriting);

	public abstract void onNodeParentChanged(UDNode node, UDNode newParent);

	public abstract void onNodePowerInfoChanged(UDNode node);

	public abstract void onNodeDeviceIdChanged(UDProxyDevice device, UDNode node);

	public abstract void onNodeDevicePropertiesRefreshed(UDProxyDevice device, UDNode node);

	public abstract void onNodeDevicePropertiesRefreshedComplete(UDProxyDevice proxyDevice);

	public abstract void onNodeDevicePropertyChanged(UDProxyDevice device, UDNode node, UDProperty<?> property);

	public abstract void onNodeRevised(UDProxyDevice device, UDNode node);

	public abstract void onNodeErrorCleared(UDProxyDevice device, UDNode node);

	public abstract void onLinkerEvent(UDProxyDevice device, String linkerEvent, XMLElement info);
}
