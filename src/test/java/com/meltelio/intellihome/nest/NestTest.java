/*
 * Runs the DataSaverNest jobs against a local firebase-server process loaded with nest.json,
 * checks the rows they write, then pushes thermostat changes with PATCH and waits for them to show
 * up as ISY variables. startFirebase picks a free loopback port, launches the server, waits until
 * it accepts connections, and only then starts the app and sets the nest.api-url preference to
 * that server. Tests run in name order, so the row checks see the nest.json values before the
 * variable test changes them. Results arrive asynchronously, so every check that depends on pushed
 * data goes through waitFor.
 */
package com.meltelio.intellihome.nest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltelio.intellihome.TestApp;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.isy.ISYManager;
import com.meltelio.intellihome.isy.ISYVariable;
import com.meltelio.intellihome.scheduler.Job;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Nest savers and the Nest-to-ISY path against firebase-server (stubs/nest) loaded with nest.json.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the rows first, then the changes
public class NestTest {

	/**
	 * Kept so stopFirebase can destroy the child process after the class.
	 */
	private static Process firebase;
	private static String url;

	@BeforeClass
	public static void startFirebase() throws Exception {
		File bin = new File("stubs/nest/node_modules/.bin/firebase-server");
		assertTrue("The Nest stand-in is not installed: run `npm ci` in stubs/nest", bin.canExecute());
		// Binding to port 0 makes the OS pick a free port; the socket closes at the end of the try
		// block so the server can bind that port itself.
		int port;
		try (ServerSocket s = new ServerSocket()) {
			s.bind(new InetSocketAddress("127.0.0.1", 0));
			port = s.getLocalPort();
		}
		// Started in stubs/nest so nest.json resolves there; output is merged and discarded so an
		// unread pipe cannot fill up and stall the server.
		firebase = new ProcessBuilder(bin.getAbsolutePath(), "-p", "" + port, "-a", "127.0.0.1", "-n", "127.0.0.1:" + port,
				"-e", "-f", "nest.json").directory(new File("stubs/nest"))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A successful connect means the server is listening; a refused connect returns false and
		// waitFor tries again.
		waitFor("firebase-server listening", () -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception ex) {
				return false;
			}
		});
		url = "http://127.0.0.1:" + port;
		TestApp.start();
		PrefsHelper.setStringPref("nest.api-url", url);
	}

	@AfterClass
	public static void stopFirebase() {
		if (firebase != null) {
			firebase.destroy();
		}
	}

	@Test
	public void recordsStructureAndThermostatRows() throws Exception {
		// This first run's message is not checked; the wait only ensures NestManager holds a
		// structure and a thermostat before the rows are cleared, so the next two runs report
		// exactly one of each.
		runJob(6, "saveStructureData");
		waitFor("Nest data received", () -> !NestManager.getStructures().isEmpty() && !NestManager.getThermostats().isEmpty());
		TestApp.update("DELETE FROM nest_structure");
		TestApp.update("DELETE FROM nest_thermostats");
		assertEquals("Structure updated: 1", runJob(6, "saveStructureData"));
		assertEquals("Thermostat updated: 1", runJob(7, "saveThermostatData"));

		assertEquals(Arrays.asList(Arrays.asList("struct-home-1", "Home", "1", "1", "home")),
				TestApp.query("SELECT structure_id, name, thermostats, smoke_alarms, away FROM nest_structure"));
		// The first column is left out of the comparison; the remaining columns follow the table's
		// column order.
		List<String> row = TestApp.query("SELECT * FROM nest_thermostats").get(0);
		assertEquals("[struct-home-1, therm-hall-1, Hallway, Hallway Thermostat, en-US, F, 5.6-7, heat, 20.5, 69.0, 24.0, 75.0,"
				+ " 19.0, 66.0, 21.5, 71.0, 29.0, 84.0, 13.0, 55.0, 0, 1, 0, 1, 1, 0, 1]", row.subList(1, row.size()).toString());

		// names holding a quote are stored as given
		patch("/structures/struct-home-1.json", "{\"name\":\"Mom's Home\"}");
		patch("/devices/thermostats/therm-hall-1.json", "{\"name_long\":\"Mom's Hallway\"}");
		// Both patched names must reach NestManager before the jobs run again, or the rows could
		// hold the old names.
		waitFor("quoted names", () -> "Mom's Home".equals(NestManager.getStructures().get("struct-home-1").getName())
				&& "Mom's Hallway".equals(NestManager.getThermostats().get("therm-hall-1").getValue("name_long")));
		TestApp.update("DELETE FROM nest_structure");
		TestApp.update("DELETE FROM nest_thermostats");
		runJob(6, "saveStructureData");
		runJob(7, "saveThermostatData");
		// Each table holds one row after the clear and rerun, so the cross join yields one row.
		assertEquals(Arrays.asList(Arrays.asList("Mom's Home", "Mom's Hallway")),
				TestApp.query("SELECT s.name, t.name_long FROM nest_structure s, nest_thermostats t"));
	}

	@Test
	public void sendsChangedValuesToIsyVariables() throws Exception {
		runJob(7, "saveThermostatData");
		waitFor("Nest data received", () -> NestManager.getThermostats().size() == 1);
		// each handler: 0 integer, 1 tenths, 2 boolean, 3 HVAC mode; the second change finds the variables made by the first
		for (String[] c : new String[][] {
				{ "{\"target_temperature_f\":72.5,\"ambient_temperature_c\":22.5,\"has_leaf\":true,\"hvac_mode\":\"cool\"}", "[72, 225, 1, 2]" },
				{ "{\"target_temperature_f\":65,\"ambient_temperature_c\":-1.5,\"has_leaf\":false,\"hvac_mode\":\"heat-cool\"}", "[65, -15, 0, 3]" } }) {
			// The first case turns 72.5 F into 72 and 22.5 C into 225 tenths; the second checks a
			// negative value, -1.5 C giving -15.
			patch("/devices/thermostats/therm-hall-1.json", c[0]);
			waitFor("ISY variables " + c[1], () -> c[1].equals(Arrays.toString(new Integer[] {
					isyValue("NestTargetF"), isyValue("NestAmbientC"), isyValue("NestLeaf"), isyValue("NestHvacMode") })));
		}
	}

	/**
	 * Builds a Job for the named DataSaverNest method, runs it, and returns its last run message,
	 * which the tests compare.
	 */
	private static String runJob(int id, String method) {
		Job job = new Job();
		job.setID(id);
		job.setClassName(DataSaverNest.class.getName());
		job.setClassMethod(method);
		job.runJob();
		return job.getLastRunMessage();
	}

	/**
	 * Only type 2 variables count; null while no such variable exists, which Arrays.toString
	 * renders as "null" so the waitFor comparison keeps failing until the variable is made.
	 */
	private static Integer isyValue(String name) {
		for (ISYVariable v : ISYManager.getVariables().values()) {
			if (name.equals(v.getName()) && v.getType() == 2) {
				return v.getValue();
			}
		}
		return null;
	}

	private static void patch(String path, String json) throws Exception {
		// HTTP/1.1: firebase-server answers the HTTP/2 upgrade request with 400
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).version(HttpClient.Version.HTTP_1_1)
				.method("PATCH", BodyPublishers.ofString(json)).build();
		// Anything but 200 fails the test here, before any wait on the change.
		assertEquals(200, HttpClient.newHttpClient().send(request, BodyHandlers.discarding()).statusCode());
	}

	/**
	 * The condition is checked before each 100 ms sleep, so a condition already true returns at
	 * once; after 20 seconds the assertion fails with the description.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}
}
