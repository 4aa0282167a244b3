package com.meltelio.intellihome.isy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltelio.intellihome.TestApp;
import com.meltelio.intellihome.floorplan.Overlay;
import com.universaldevices.device.model.UDNode;
import com.universaldevices.upnp.UDProxyDevice;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ISY jobs on the stand-in controller (stubs/isy/controller.xml), then the rules they rest on.
 */
public class IsyTest {

	private static final String LAST_EVENT = "select node_name, control_name, value from insteon_status_events order by id desc limit 1";

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void startLoadsTheControllerAndThePagesShowIt() throws Exception {
		assertEquals("[Kitchen Cans, /Lights/Downstairs/, (2477D) Dual Band SwitchLinc Dimmer v.41]",
				row("select name, folderpath, deviceDescription from insteon_devices where address='11 20 89 1'"));
		// the status the controller reported before discovery reaches the device's row
		assertEquals("[" + ISYManager.getDevice("14 3B 2C 1").getStatus() + "]", row("select status from insteon_devices where address='14 3B 2C 1'"));
		assertEquals("[Kitchen, /Scenes/]", row("select name, folderpath from insteon_scenes where address='10017'"));
		assertEquals("[/Lights/Upstairs/]", row("select path from isy_folders where id=1003"));
		// the thermostat's second node is no thermostat of its own
		assertEquals("[1F 2A 3B 1]", ISYManager.getThermostats().keySet().toString());

		assertHas(page("module=isy"), "<td>/Lights/Downstairs/</td><td>Kitchen Cans</td><td>device</td>",
				"<td>/Scenes/</td><td>Kitchen</td><td>scene</td>", "action=viewRecent&amp;address=11+20+89+1&amp;type=device\"");
		String node = "&address=11+20+89+1&type=device";
		assertHas(page("module=isy&action=viewDetails" + node), "<td>Kitchen Cans</td>", "<td>/Lights/Downstairs/</td>");
		assertHas(page("module=isy&action=viewDetails&address=10017&type=scene"), "<td>Kitchen</td>", "<td>/Scenes/</td>");
		assertHas(page("module=isy&action=viewRecent" + node), "</td><td>ST</td><td>Status</td><td>");
		// events are the controller's messages that name the address
		assertHas(page("module=isy&action=viewEvents&address=on+line&type=device"), "</td><td>Hooray: ISY is on line ... subscribing");
		assertHas(page("module=isy&action=viewControl" + node), "Not Yet Implemented.");
	}

	@Test
	public void toggleSwitchesTheControllerAndTheFloorPlanFollows() throws Exception {
		TestApp.update("insert into floorplan (floor, name, friendly_name, zindex, \"left\", top, img, sceneID, deviceID, value, compareoperator) values"
				+ " (0, 'isyOn', 'On', 1, 0, 0, 'on.png', '32663', null, 0, 1), (0, 'isyOff', 'Off', 1, 0, 0, 'off.png', '32663', null, 0, 0)");
		try {
			page("module=floorplan&action=toggleState&sceneID=32663&state=true");
			page("module=floorplan&action=toggleState&deviceID=2F+0C+12+1&state=false");
			assertEquals("[Family Room Outlet, ST, 255]", row(LAST_EVENT));
			assertEquals("[255]", row("select status from insteon_devices where address='2F 0C 12 1'"));
			// one of the scene's two members on
			assertEquals("[50]", row("select status from insteon_scenes where address='32663'"));

			page("module=floorplan&action=toggleState&sceneID=32663&state=false");
			assertEquals(100, ISYManager.getScene("32663").getStatus());
			// the browser shows isyOff only: both overlays changed
			String changes = "";
			for (Object o : (JSONArray) new JSONParser().parse(page("module=floorplan&action=getJSON&isyOff=1"))) {
				changes += ((JSONObject) o).get("name") + "=" + ((JSONObject) o).get("visible") + "/" + ((JSONObject) o).get("status") + " ";
			}
			assertHas(changes, "isyOn=true/100 ", "isyOff=false/100 ");
		} finally {
			TestApp.update("delete from floorplan where name like 'isy%'");
			page("module=floorplan&action=toggleState&sceneID=32663&state=true");
		}
	}

	@Test
	public void saversWriteStatusAndQueryTheListedNodes() throws Exception {
		assertEquals("Successfully updated status", new DataSaverISY().saveStatus());
		// each device has a column of its own, added the first time it is missing
		assertEquals("[" + ISYManager.getDevice("2F 0C 11 1").getStatus() + ", 72]",
				row("select `2F 0C 11 1`, `1F 2A 3B 1` from insteon_status order by rowid desc limit 1"));
		assertEquals("[1F 2A 3B 1, 0, 3, 72, 68, 76, 45]",
				row("select address, state, mode, temperature, low, high, humidity from insteon_thermostats order by rowid desc limit 1"));
		assertHas(page("module=isy&action=viewHistory&address=1F+2A+3B+1&type=device"), "</td><td>72</td></tr>");

		String last = row("select max(id) from insteon_status_events").replaceAll("\\D", "");
		assertEquals("Successfully queried 1 nodes", new DataSaverISY().queryDevices());
		assertEquals("[[1F 2A 3B 1, ST, 72], [1F 2A 3B 1, CLISPH, 68], [1F 2A 3B 1, CLISPC, 76], [1F 2A 3B 1, CLIMD, 3], [1F 2A 3B 1, CLIHCS, 0], [1F 2A 3B 1, CLIHUM, 45]]",
				TestApp.query("select node_address, control_name, value from insteon_status_events where id > " + last + " order by id").toString());
	}

	@Test
	public void thermostatPageShowsTheFollowedThermostat() throws Exception {
		assertHas(page("module=thermostat"), "<td>Temperature</td><td>72</td>", "<td>Heat to</td><td>68</td>",
				"<td>Cool to</td><td>76</td>", "<td>Mode</td><td>3</td>");
	}

	@Test
	public void statusBeforeDiscoveryIsKeptForTheDevice() throws Exception {
		String address = "ZZ 99 99 1";
		try {
			ISYManager.recordEvent(new InsteonStatusEvent("Late", address, "ST", "Status", 200));
			assertNull(ISYManager.getDevice(address).getName());
			ISYManager.deviceDiscovered(new ISYDataDevice(new UDNode(address, "Late"), "/Test/"));
			assertEquals("[Late, 200]", row("select name, status from insteon_devices where address='" + address + "'"));
			assertEquals(200, ISYManager.getDevice(address).getStatus());
		} finally {
			ISYManager.getDevices().remove(address);
			TestApp.update("delete from insteon_devices where address='" + address + "'");
			TestApp.update("delete from insteon_status_events where node_address='" + address + "'");
		}
	}

	@Test
	public void persistingAnUnchangedDeviceWritesNothing() throws Exception {
		ISYDataDevice device = ISYManager.getDevice("22 A1 05 1");
		device.setStatus(device.getStatus());
		device.persistToDB();
		assertEquals(-1, device.persistToDB());
	}

	@Test
	public void sceneStatusSkipsAMemberNotLoaded() throws Exception {
		ISYDataDevice island = ISYManager.getDevices().remove("11 20 8A 1");
		try {
			ISYManager.recordEvent(new InsteonStatusEvent("Kitchen Cans", "11 20 89 1", "ST", "Status", 255));
			assertEquals(100, ISYManager.getScene("10017").getStatus());
		} finally {
			ISYManager.getDevices().put(island.getAddress(), island);
			ISYManager.recordEvent(new InsteonStatusEvent("Kitchen Cans", "11 20 89 1", "ST", "Status", 0));
		}
	}

	@Test
	public void eventWithoutNameOrLabelStoresNull() throws Exception {
		String address = "ZZ 99 98 1";
		try {
			new InsteonStatusEvent(null, address, "ST", null, 5).persistToDB();
			assertEquals("[1, 1, ST]", row("select node_name is null, control_label is null, control_name from insteon_status_events where node_address='" + address + "'"));
		} finally {
			TestApp.update("delete from insteon_status_events where node_address='" + address + "'");
		}
	}

	@Test
	public void folderPathIsNotCachedWhenTheControllerFails() throws Exception {
		Method folderPath = MyISYInsteonClient.class.getDeclaredMethod("getFolderPath", int.class);
		folderPath.setAccessible(true);
		// no such folder on the controller: its REST call fails
		folderPath.invoke(ISYManager.getMyISY(), 4242);
		assertEquals("[0]", row("select count(*) from isy_folders where id=4242"));
	}

	@Test
	public void treeNamesEachFolderByItsPathAndKeepsQuotesInNames() throws Exception {
		TestApp.update("insert into insteon_scenes (address, name, folderpath) values ('99901', 'Den 12\" Lamp', '/House/Up/Den\\tv/')");
		try {
			Map<String, Object> attributes = new HashMap<String, Object>();
			new ISYModel().display((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
					(proxy, method, args) -> attributes.put((String) args[0], args[1])));
			List<String> house = new ArrayList<String>();
			for (Object o : (JSONArray) new JSONParser().parse("[" + attributes.get("treeJSON") + "]")) {
				JSONObject node = (JSONObject) o;
				if ((node.get("id") + " " + node.get("parent")).contains("House")) {
					house.add(node.get("parent") + " " + node.get("text") + " = " + node.get("id"));
				}
			}
			assertEquals("[# House = /House/, /House/ Up = /House/Up/, /House/Up/ Den\\tv = /House/Up/Den\\tv/, /House/Up/Den\\tv/ Den 12\" Lamp = 99901]",
					house.toString());
		} finally {
			TestApp.update("delete from insteon_scenes where address='99901'");
		}
	}

	@Test
	public void newVariableTakesTheNextIdAndUploadsTheDefinitions() throws Exception {
		UDProxyDevice isy = ISYManager.getMyISY().getDevice();
		String path = "/rest/vars/definitions/2";
		String definitions = isy.submitRESTRequest(path).getBody();
		String integers = isy.submitRESTRequest("/rest/vars/definitions/1").getBody();
		try {
			// ids need not be contiguous: the next one follows the highest
			assertTrue(isy.uploadFile("CONF/STATE.VAR", definitions.replace("</CList>", "<e id=\"90\" name=\"isyGap\"/></CList>").getBytes(), '2', null));
			assertEquals(91, ISYManager.newVariable("isyNew", 2));
			// an integer variable goes to the integer definitions only
			assertEquals(3, ISYManager.newVariable("isyInt", 1));
			assertEquals(definitions.replace("</CList>", "<e id=\"90\" name=\"isyGap\"/><e id=\"91\" name=\"isyNew\"/></CList>"),
					isy.submitRESTRequest(path).getBody());
			assertEquals(integers.replace("</CList>", "<e id=\"3\" name=\"isyInt\"/></CList>"), isy.submitRESTRequest("/rest/vars/definitions/1").getBody());
		} finally {
			isy.uploadFile("CONF/STATE.VAR", definitions.getBytes(), '2', null);
			isy.uploadFile("CONF/INTEGER.VAR", integers.getBytes(), '2', null);
		}
	}

	@Test
	public void variablesLoadWithTheirNamesAndValues() {
		ISYVariable v = ISYManager.getVariable(2, 3);
		assertEquals("OutsideTemp 55", v.getName() + " " + v.getValue());
		assertEquals(1, ISYManager.getVariable(2, 2).getInit());
	}

	@Test
	public void triggerStatusSetsValueAndInit() throws Exception {
		ISYVariable v = ISYManager.getVariable(1, 2);
		int value = v.getValue(), init = v.getInit();
		try {
			ISYManager.setVariable(v.getName(), 1, value + 7, false);
			ISYManager.setVariable(v.getName(), 1, init + 3, true);
			assertEquals((value + 7) + " " + (init + 3), v.getValue() + " " + v.getInit());
			assertEquals("[Trigger status changed: 7: <eventInfo><var TYPE=\"1\" ID=\"2\"><init>" + (init + 3) + "</init></var></eventInfo>]",
					row("select message from insteon_events order by id desc limit 1"));
		} finally {
			ISYManager.setVariable(v.getName(), 1, value, false);
			ISYManager.setVariable(v.getName(), 1, init, true);
		}
	}

	@Test
	public void deviceDescriptionsByType() {
		assertEquals("(2477D) Dual Band SwitchLinc Dimmer v.41", ISYDeviceDescriptions.getDeviceDescription("\u0001\u0020\u0041"));
		assertEquals("(2441TH) INSTEON Thermostat", ISYDeviceDescriptions.getDeviceDescription("\u0005\u000b"));
		assertEquals("Unsupported Device:5.99", ISYDeviceDescriptions.getDeviceDescription("\u0005\u0063"));
		assertEquals("Unknown Device:1.?", ISYDeviceDescriptions.getDeviceDescription("\u0001"));
	}

	@Test
	public void overlayVisibilityByCompareOperator() {
		// the thermostat node's status is 72; each case: value, operator, visible (1/0), status shown
		int[][] cases = { { 72, 0, 1, 72 }, { 71, 0, 0, 72 }, { 71, 1, 1, 72 }, { 72, 1, 0, 72 }, { 73, -1, 1, 72 }, { 72, -1, 0, 72 }, { 0, -2, 1, 36 } };
		for (int[] c : cases) {
			Overlay overlay = new Overlay(0, 0, "o", "o", 1, 0, 0, "o.png", null, "1F 2A 3B 1", c[0], c[1], null, 0);
			overlay.loadStatus();
			assertEquals(Arrays.toString(c), (c[2] == 1) + " " + c[3], overlay.isVisible() + " " + overlay.getStatus());
		}
	}

	static String row(String sql) throws Exception {
		List<List<String>> rows = TestApp.query(sql);
		return rows.isEmpty() ? null : rows.get(0).toString();
	}

	static String page(String query) throws Exception {
		return TestApp.get("/action?" + query);
	}

	static void assertHas(String text, String... parts) {
		for (String part : parts) {
			assertTrue("no " + part + " in " + text, text.contains(part));
		}
	}
}
