/*
 * Requests the action servlet's pages as a browser would and checks fragments of the HTML or JSON
 * returned, plus the database rows where a page writes. Rows a test adds carry ids, names or
 * values that real data does not use, and they are removed in finally blocks because every test
 * class shares one app and database.
 */
package com.meltelio.intellihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.modules.InitializationManager;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages of the action servlet (module files, models and JSPs), requested the way a browser does.
 */
public class WebAppTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	private static String page(String query) throws Exception {
		return TestApp.get("/action?" + query);
	}

	private static String post(String body) throws Exception {
		return TestApp.post("/action", body, FORM);
	}

	/**
	 * The SQL is URL-encoded because its spaces, quotes, = and & would otherwise break the form
	 * body.
	 */
	private static String sql(String action, String query) throws Exception {
		return post("module=settings&action=" + action + "&sqlquery=" + URLEncoder.encode(query, "UTF-8"));
	}

	private static String row(String sql) throws Exception {
		List<List<String>> rows = TestApp.query(sql);
		// Returns the first row as List.toString, such as "[41.25, null]", or null when no row
		// matches.
		return rows.isEmpty() ? null : rows.get(0).toString();
	}

	private static void assertHas(String page, String... parts) {
		for (String part : parts) {
			assertTrue("missing " + part + " in:\n" + page, page.contains(part));
		}
	}

	@Test
	public void launcherListsModulesAndFolders() throws Exception {
		String home = TestApp.get("/");
		// &amp; is the HTML-escaped & inside each link's query string.
		assertHas(home, "/action?module=weather\">Weather</a>", "/action?module=launcher&amp;folder=tools\">[tools]</a>");
		// Settings appears only inside the tools folder, and weather only at the top level.
		assertFalse(home.contains("module=settings\""));
		String tools = page("module=launcher&folder=tools");
		assertHas(tools, "<h2>tools</h2>", "/action?module=settings\">Settings</a>");
		assertFalse(tools.contains("module=weather"));
	}

	@Test
	public void settingsOfOneModuleOrAll() throws Exception {
		String weather = page("module=settings&moduleName=weather");
		assertHas(weather, "name=\"moduleName\" value=\"weather\"", "name=\"datasaver.weather.baseURL\"");
		assertFalse(weather.contains("name=\"isy.ip\""));
		// Without moduleName every module's settings appear, and password settings render as
		// password inputs.
		assertHas(page("module=settings"), "name=\"datasaver.weather.baseURL\"", "name=\"isy.ip\"", "type=\"password\" id=\"isy.password\"");
		// The launcher module is named Home on the page and has no settings.
		assertHas(page("module=settings&action=loadSettings&moduleName=launcher"),
				"<p class=\"error\">No settings available for module: Home</p>");
	}

	@Test
	public void saveSettingsWritesTheSettingsTable() throws Exception {
		// The column follows the value: 41.25 goes to sValue and 7000 to iValue, with the other
		// column left null.
		assertHas(post("module=settings&action=saveSettings&moduleName=location&home.latitude=41.25&slideshow.interval=7000"),
				"Settings saved.", "action=loadSettings&amp;moduleName=location");
		assertEquals("[41.25, null]", row("select sValue, iValue from settings where name='home.latitude'"));
		assertEquals("[null, 7000]", row("select sValue, iValue from settings where name='slideshow.interval'"));
		assertHas(page("module=settings&moduleName=slideshow"), "name=\"slideshow.interval\" value=\"7000\"");
		// an int setting given a non-number is stored as text, so int reads fall back to intellihome.properties
		post("module=settings&action=saveSettings&slideshow.interval=soon");
		assertEquals("[soon, null]", row("select sValue, iValue from settings where name='slideshow.interval'"));
		assertHas(page("module=settings&moduleName=slideshow"), "name=\"slideshow.interval\" value=\"5000\"");
		// Puts both settings back for later tests.
		post("module=settings&action=saveSettings&home.latitude=40.7484&slideshow.interval=5000");
	}

	@Test
	public void numberSettingsReadBackAsBooleanLongAndDouble() throws Exception {
		post("module=settings&action=saveSettings&nest.debug=1");
		try {
			// The 1 saved just above reads back as true, and 0 reads back as false after the
			// finally block.
			assertTrue(PrefsHelper.getBoolPreference("nest.debug"));
			int port = PrefsHelper.getIntPreference("proxy.port");
			// Whatever proxy.port holds, the long and double reads must equal the int read; 80 is
			// only the default argument.
			assertEquals(port, PrefsHelper.getLongPreference("proxy.port", 80));
			assertEquals(port, PrefsHelper.getDoublePreference("proxy.port", 80), 0);
		} finally {
			post("module=settings&action=saveSettings&nest.debug=0");
		}
		assertFalse(PrefsHelper.getBoolPreference("nest.debug"));
	}

	@Test
	public void databaseBrowserListsTablesAndRunsSQL() throws Exception {
		// Each table links to a select of its rows; weather's link orders by timestamp, newest
		// first.
		assertHas(page("module=settings&action=loadDatabase"), ">insteon_events</a>",
				"action=runSelectSQL&amp;sqlquery=select+*+from+weather+order+by+timestamp+desc\">weather</a>");
		assertHas(sql("runSelectSQL", "select id, name from jobs where id=1"), "<th>id</th><th>name</th>", "<td>1</td><td>Weather</td>");
		assertHas(sql("runSelectSQL", ""), "Enter a query.");
		// A failing query still answers 200, with the error and its message shown on the page.
		assertHas(sql("runSelectSQL", "select * from nosuchtable"), "There was an error processing your query", "no such table");
		try {
			assertHas(sql("runInsertSQL", "insert into isy_folders (id, path) values (9901, '/web/')"), "Rows Inserted: 1");
			assertHas(sql("runUpdateSQL", "update isy_folders set path='/web2/' where id=9901"), "Rows Updated: 1");
			assertEquals("[/web2/]", row("select path from isy_folders where id=9901"));
			// Reusing id 9901 fails, so the insert's error path is exercised.
			assertHas(sql("runInsertSQL", "insert into isy_folders (id, path) values (9901, '/web/')"), "ERROR in insert: ");
			assertHas(sql("runUpdateSQL", "update nosuchtable set a=1"), "ERROR in update: ");
		} finally {
			TestApp.update("delete from isy_folders where id=9901");
		}
	}

	@Test
	public void jobsListAndToggle() throws Exception {
		// The quotes and backslash check that the message escapes quotes as &quot; while the
		// backslash passes through unchanged.
		TestApp.update("insert into jobs (id, active, name, className, classMethod, interval, lastRunMessage) values (99, 0, 'Web job', 'x', 'y', 5, 'Exception: \"x\" in C:\\data')");
		try {
			assertHas(page("module=settings&action=loadJobs"), "<tr><td>Web job</td><td>no</td><td>5</td>", "Exception: &quot;x&quot; in C:\\data",
					"action=toggleJob&amp;id=99&amp;state=1\"");
			// toggleJob stores the given state in active and answers Active or Disabled as plain
			// text.
			assertEquals("Active", page("module=settings&action=toggleJob&id=99&state=1"));
			assertEquals("[1]", row("select active from jobs where id=99"));
			assertEquals("Disabled", page("module=settings&action=toggleJob&id=99&state=0"));
			assertEquals("[0]", row("select active from jobs where id=99"));
		} finally {
			TestApp.update("delete from jobs where id=99");
		}
	}

	@Test
	public void logsListAndDownload() throws Exception {
		// Logs are offered by index; index 0 is intellihome.log, which holds the initialization
		// banner.
		assertHas(page("module=settings&action=loadLogs"), "/action?action=downloadlog&amp;index=0\">intellihome.log</a>");
		assertHas(page("action=downloadlog&index=0"), "START Initialization Manager");
	}

	@Test
	public void floorPlanShowsOverlaysByState() throws Exception {
		// the ISY knows neither node, so both have status -1: shown where the overlay wants -1
		TestApp.update("insert into floorplan (floor, name, friendly_name, zindex, \"left\", top, img, sceneID, deviceID, value, compareoperator) values"
				+ " (0, 'webFloor', 'Floor', 0, 0, 0, 'webfloor.png', null, null, 0, 0),"
				+ " (0, 'webShown', 'Lamp', 1, 10, 20, 'webshown.png', null, 'ZZ ZZ 1', -1, 0),"
				+ " (0, 'webHidden', 'Scene', 1, 30, 40, 'webhidden.png', 'ZZZZ', null, 100, 0)");
		try {
			String page = page("module=floorplan");
			// The zindex 0 row is drawn as the floor image, and a visible overlay becomes an
			// absolutely positioned img. Each overlay's toggle link names its deviceID or sceneID,
			// with spaces encoded as +.
			assertHas(page, "<h2>First Floor</h2>", "webfloor.png\" alt=\"First Floor\">", "<img id=\"webShown\"",
					"webshown.png\" alt=\"Lamp\" style=\"position:absolute; left:10px; top:20px; z-index:1\">",
					"action=toggleState&amp;deviceID=ZZ+ZZ+1&amp;state=true\">Switch off",
					"action=toggleState&amp;sceneID=ZZZZ&amp;state=false\">Switch on");
			// webHidden wants 100 while its scene reports -1, so neither its image nor its JSON
			// entry appears.
			assertFalse(page.contains("webhidden.png"));
			// the floor plan's images stream from its data folder
			Files.writeString(Paths.get(InitializationManager.getDataFloorPlanPath(), "webfloor.png"), "png");
			// loadimage streams the file at an absolute path, so the text just written comes back.
			assertEquals("png", page("action=loadimage&path=" + URLEncoder.encode(InitializationManager.getDataFloorPlanPath() + "webfloor.png", "UTF-8")));
			String json = page("module=floorplan&action=getJSON");
			assertHas(json, "\"name\":\"webShown\"");
			assertFalse(json.contains("webHidden"));
		} finally {
			TestApp.update("delete from floorplan where name like 'web%'");
		}
	}

	@Test
	public void locationShowsPoints() throws Exception {
		// Values go in by column order (time, latitude, longitude, accuracy, activity, group), as
		// the expected cells show.
		TestApp.update("insert into location values (datetime('now', 'localtime', '-2 days'), 51.5, -0.125, 30, 'walking', 'webgroup')");
		try {
			assertHas(page("module=location"), "<td>51.5</td><td>-0.125</td><td>30</td><td>walking</td><td>webgroup</td>");
		} finally {
			TestApp.update("delete from location where \"group\"='webgroup'");
		}
	}

	@Test
	public void weatherShowsNewestRow() throws Exception {
		// A far-future timestamp makes this the newest row; forecast day 2 is labelled +1 and day
		// 5 is labelled +4.
		TestApp.update("insert into weather (timestamp, temp, code, icon, description, forecast_1_high, forecast_1_low,"
				+ " forecast_2_high, forecast_2_low, forecast_2_description, forecast_5_description)"
				+ " values ('2999-01-01 00:00:00', 71, 113, 'sun.png', 'Web sunny', 80, 60, 82, 61, 'Web cloudy', 'Web rain')");
		try {
			assertHas(page("module=weather"), "71&deg; Web sunny (code 113, sun.png)", "High 80&deg;, low 60&deg;",
					"<td>+1</td><td>Web cloudy</td><td>82</td><td>61</td>", "<td>+4</td><td>Web rain</td>");
		} finally {
			TestApp.update("delete from weather where timestamp='2999-01-01 00:00:00'");
		}
	}

	@Test
	public void powerPlotsChosenCircuits() throws Exception {
		// circuit keys on the page are the channel + 1, as are the power columns
		TestApp.update("replace into power_circuits (channel, label) values (40, 'Web circuit')");
		TestApp.update("insert into power (chan41, timestamp) values (4321, datetime('now', 'localtime', '-3 hours'))");
		try {
			// 24 points over 86400 seconds gives hour-wide bins, and the one reading appears as
			// 4321 in the series.
			assertHas(page("module=sitesage&circuits=41&numSeconds=86400&numPoints=24"),
					"value=\"41\" checked> 41: Web circuit", "<h2>Chosen circuits: 41</h2>", "[{name:&#39;Web circuit&#39;", ",4321,");
		} finally {
			TestApp.update("delete from power where chan41=4321");
			TestApp.update("delete from power_circuits where label='Web circuit'");
		}
	}

	@Test
	public void isyTreeAndNodeViews() throws Exception {
		assertHas(page("module=isy"), "<h1>ISY</h1>");
		// viewEvents with no device or scene answers with an error paragraph, not an error status.
		assertHas(page("module=isy&action=viewEvents"), "<p class=\"error\">No information available.  Select a device or scene.</p>");
	}

	@Test
	public void unknownActionShowsTheErrorPage() throws Exception {
		// An unknown action still answers 200, naming the action HTML-escaped in the error text.
		assertHas(page("module=weather&action=nosuch"), "<p class=\"error\">Invalid action &#39;nosuch&#39;");
	}
}
