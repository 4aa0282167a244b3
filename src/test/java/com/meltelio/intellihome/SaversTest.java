/*
 * Runs the saver jobs and the push proxy through the started app, with a JDK HttpServer on a free
 * local port answering from FILES. start points the app's preferences at that server. runJob
 * copies a db.init jobs row, checks that the scheduler would run it, and runs it, so tests can
 * assert on the recorded lastRunMessage, the rows saved and the files archived in the
 * data-complete folder. All tests share one database, so each query narrows by file, channel or
 * coordinates.
 */
package com.meltelio.intellihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltelio.intellihome.helpers.DatabaseConnPooler;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.location.DataSaverMoves;
import com.meltelio.intellihome.modules.InitializationManager;
import com.meltelio.intellihome.scheduler.Daemon;
import com.meltelio.intellihome.scheduler.Job;
import com.meltelio.intellihome.sitesage.DataSaverPower;
import com.meltelio.intellihome.weather.DataSaverWeather;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs the scheduler runs (weather, Moves, power), the eMonitor push through PowerProxy and
 * action=savedata, each through the running app against a test HTTP server.
 */
public class SaversTest {

	/**
	 * Maps each path to a response body; an unlisted path, or any URI containing from= plus
	 * failingDay, gets an empty body and so a 404.
	 */
	private static final Map<String, String> FILES = Map.of(
			"/weather.csv", "# observation_time,temp_C,weatherCode,weatherIconUrl,weatherDesc,windspeedMiles,...\n"
					+ "12:00 PM,21,116,cloud,Partly cloudy,9,15,230,SW,0.3,55,10,1016,25\n"
					+ "2026-12-18,23,73,12,54,10,16,220,SW,116,cloud,Partly cloudy,0.0\n",
			"/short-weather.csv", "12:00 PM,21,116,cloud\n",
			"/daily.json", "[{\"date\":\"20261217\",\"segments\":[{\"type\":\"place\"},{\"type\":\"move\",\"activities\":["
					+ "{\"activity\":\"walking\",\"group\":\"walking\",\"trackPoints\":[{\"lat\":48.8584,\"lon\":2.2945,\"time\":\"20261217T081000+0100\"}]},"
					+ "{\"activity\":\"cycling\",\"group\":\"cycling\",\"trackPoints\":[{\"lat\":48.8606,\"lon\":2.3376,\"time\":\"20261217T083000+0100\"}]}]}]}]",
			"/channels.xml", "<emonitor><channels><channel Number=\"1\"><label>Mains</label><CT_size>200</CT_size><real_power>1850</real_power><va>1920</va></channel>"
					+ "<channel Number=\"B1\"><label>Furnace</label><CT_size>30</CT_size><real_power>610</real_power><va>650</va></channel></channels></emonitor>",
			"/emonitor/push_producer.php", "OK");
	private static final Daemon DAEMON = new Daemon();
	private static HttpServer server;
	private static String base;
	/**
	 * pushed and pushedBody keep the last request under /emonitor; they are volatile because the
	 * server thread writes them and the test thread reads them.
	 */
	private static volatile String pushed;
	private static volatile String pushedBody;
	/**
	 * A yyyyMMdd day whose requests fail; "none" matches no real day.
	 */
	private static volatile String failingDay = "none";

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		// Port 0 takes any free port, which is read back into base; a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().startsWith("/emonitor")) {
				pushed = exchange.getRequestURI().toString();
				pushedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			}
			byte[] body = (exchange.getRequestURI().toString().contains("from=" + failingDay) ? ""
					: FILES.getOrDefault(exchange.getRequestURI().getPath(), "")).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, so an empty answer is a bare 404.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		PrefsHelper.setStringPref("datasaver.weather.baseURL", base + "/weather.csv");
		PrefsHelper.setStringPref("datasaver.moves.baseURL", base + "/daily.json?format=json");
		PrefsHelper.setStringPref("powertracker.url", base + "/channels.xml");
		// PowerProxy reads these on its first request
		PrefsHelper.setStringPref("proxy.host", "127.0.0.1");
		PrefsHelper.setIntPref("proxy.port", server.getAddress().getPort());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** A jobs row read the way Daemon.loadJobs reads it. */
	private static Job loadJob(int id) throws Exception {
		// rs.next() is not checked, so an unknown id throws from the first getter.
		try (ResultSet rs = DatabaseConnPooler.getConnection().createStatement().executeQuery("SELECT * FROM jobs WHERE id=" + id)) {
			rs.next();
			Job job = new Job();
			job.setID(rs.getInt("id"));
			job.setActive(rs.getInt("active"));
			job.setName(rs.getString("name"));
			job.setServletContext(TestApp.context());
			job.setClassName(rs.getString("className"));
			job.setClassMethod(rs.getString("classMethod"));
			job.setInterval(rs.getInt("interval"));
			job.setLastRun(rs.getTimestamp("lastRun"));
			job.instantiateClass();
			return job;
		}
	}

	/**
	 * Runs a copy of the db.init job row id as the scheduler does (the background Daemon read its
	 * rows at start, so it never sees the copy) and returns the recorded lastRunMessage.
	 */
	private static String runJob(int id) throws Exception {
		// The INSERT has no column list, so values go in by the table's column order. The copy is
		// forced active, has its last two columns set to null, and takes id+100, so 1 becomes 101.
		TestApp.update("INSERT INTO jobs SELECT id+100, 1, name, className, classMethod, startTime, interval, NULL, NULL FROM jobs WHERE id=" + id);
		Job job = loadJob(id + 100);
		// A copy with no lastRun must be due before it runs.
		assertTrue(DAEMON.shouldRun(job));
		job.runJob();
		return TestApp.query("SELECT lastRunMessage FROM jobs WHERE id=" + (id + 100)).get(0).get(0);
	}

	private static boolean archived(String name) {
		return new File(InitializationManager.getDataCompletePath() + name).isFile();
	}

	@Test
	public void schedulerRunsWeatherJobAndRecordsIt() throws Exception {
		// Job 1 is named Weather, as the database browser test reads it; its message ends with the
		// downloaded file's path in parentheses, which the next line cuts out.
		String message = runJob(1);
		assertTrue(message, message.startsWith("Weather data saved ("));
		String file = new File(message.substring(message.indexOf('(') + 1, message.length() - 1)).getName();
		assertTrue(archived(file));
		// The file's 21 C is stored as 69: in integer arithmetic 21*9/5 is 37, plus 32. The
		// forecast values 73 and 54 are kept as given.
		assertEquals(Arrays.asList(Arrays.asList("69", "Partly cloudy", "73", "54")),
				TestApp.query("SELECT temp, description, forecast_1_high, forecast_1_low FROM weather WHERE source_file='" + file + "'"));
		// lastRun is read back as the Daemon reads it, so the job waits out its interval
		Job job = loadJob(101);
		assertFalse(DAEMON.shouldRun(job));
		// a due job is skipped once its row is toggled off
		job.setLastRun(null);
		TestApp.update("UPDATE jobs SET active=0 WHERE id=101");
		// The Job object still has active 1, so shouldRun must be reading the row's flag, which is
		// now 0.
		assertFalse(DAEMON.shouldRun(job));
	}

	@Test
	public void weatherJobReportsAFileItCannotDigest() throws Exception {
		// Points the job at a four-field file; the finally block restores the full one for later
		// tests.
		PrefsHelper.setStringPref("datasaver.weather.baseURL", base + "/short-weather.csv");
		try {
			String message = new DataSaverWeather().saveWeatherData();
			assertTrue(message, message.startsWith("Error saving weather data ("));
			assertFalse(archived(new File(message.substring(message.indexOf('(') + 1, message.length() - 1)).getName()));
		} finally {
			PrefsHelper.setStringPref("datasaver.weather.baseURL", base + "/weather.csv");
		}
	}

	/** A job class whose static initializer fails, throwing an Error from Class.forName. */
	public static class Broken {
		static {
			// The language rejects an initializer that cannot complete normally, so the throw sits
			// behind a condition; Class.forName then throws ExceptionInInitializerError.
			if (Boolean.TRUE) {
				throw new IllegalStateException("broken");
			}
		}

		public String run() {
			return "ran";
		}
	}

	@Test
	public void jobWhoseClassCannotLoadRecordsTheFailure() throws Exception {
		// getName gives the nested class's binary name with $, the form Class.forName accepts.
		TestApp.update("INSERT INTO jobs (id, active, name, className, classMethod, interval) VALUES (150, 1, 'Broken', '" + Broken.class.getName() + "', 'run', 5)");
		// instantiateClass logs the Error and leaves no instance. runJob retries, still has none,
		// fails on the null instance, and records "Exception: " plus that message.
		loadJob(150).runJob();
		String message = TestApp.query("SELECT lastRunMessage FROM jobs WHERE id=150").get(0).get(0);
		assertTrue(message, message.startsWith("Exception: "));
	}

	@Test
	public void movesJobDownloadsEachDaySinceTheLastDate() throws Exception {
		// From yesterday through today makes two fetches. The server gives the same two track
		// points each day, so 4 points are reported, while the location table, as queried, holds
		// each point once.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String today = day.format(new Date());
		String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
		PrefsHelper.setDatePref("moves.lastlocationdate", yesterday);
		assertEquals("Retrieved 4 data points", runJob(2));
		assertEquals(Arrays.asList(Arrays.asList("48.8584", "2.2945", "walking", "walking"), Arrays.asList("48.8606", "2.3376", "cycling", "cycling")),
				TestApp.query("SELECT latitude, longitude, activity, \"group\" FROM location WHERE latitude BETWEEN 48 AND 49 ORDER BY occurred"));
		assertTrue(archived("moves-" + yesterday) && archived("moves-" + today));
		assertEquals(today, TestApp.query("SELECT dValue FROM settings WHERE name='moves.lastlocationdate'").get(0).get(0));
	}

	@Test
	public void movesJobKeepsAFailedDayForTheNextRun() throws Exception {
		String twoDaysAgo = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		PrefsHelper.setDatePref("moves.lastlocationdate", twoDaysAgo);
		// Requests for that day now get an empty 404, while yesterday and today still answer.
		failingDay = twoDaysAgo;
		try {
			new DataSaverMoves().run();
		} finally {
			failingDay = "none";
		}
		// the later days are fetched, but the next run starts again from the failed one
		assertEquals(twoDaysAgo, TestApp.query("SELECT dValue FROM settings WHERE name='moves.lastlocationdate'").get(0).get(0));
	}

	@Test
	public void eMonitorPushIsProxiedAndSavedByThePowerJob() throws Exception {
		// The app forwards the push to proxy.host and proxy.port under /emonitor, keeping its
		// query string, and returns the upstream body.
		assertEquals("OK", TestApp.get("/push_producer.php?cha1=5&cha2=7"));
		assertEquals("/emonitor/push_producer.php?cha1=5&cha2=7", pushed);
		// Job 3 saves the channel file's circuits, and saves the last push's cha1 and cha2 as
		// chan1 and chan2.
		assertEquals("Saved Power data", runJob(3));
		// Channel 1 stays 1 while B1 becomes 25, as in the rules test.
		assertEquals(Arrays.asList(Arrays.asList("1", "Mains", "200", "1850", "1920"), Arrays.asList("25", "Furnace", "30", "610", "650")),
				TestApp.query("SELECT channel, label, ct_size, real_power, va FROM power_circuits WHERE channel IN (1, 25) ORDER BY channel"));
		assertEquals(Arrays.asList("5", "7", null), TestApp.query("SELECT chan1, chan2, chan3 FROM power ORDER BY timestamp DESC LIMIT 1").get(0));
		// After this one run, the data-complete folder holds exactly one powertracker_ download.
		assertEquals(1, new File(InitializationManager.getDataCompletePath()).list((dir, name) -> name.startsWith("powertracker_")).length);
		// a push whose parameters do not parse is not saved as the previous push's readings
		DataSaverPower saver = new DataSaverPower();
		saver.setServletContext(TestApp.context());
		assertEquals("Saved Power data", saver.savePowerData());
		// cha2 has no value, so this push cannot be parsed; the proxy still answers OK.
		assertEquals("OK", TestApp.get("/push_producer.php?cha1=6&cha2"));
		assertEquals("No power proxy data available yet; aborting savePowerData", saver.savePowerData());
		// a POST's body reaches the eMonitor host
		assertEquals("OK", TestApp.post("/push_producer.php", "cha1=8&cha2=9", "application/x-www-form-urlencoded"));
		assertEquals("cha1=8&cha2=9", pushedBody);
	}

	@Test
	public void savedataDigestsTheThermostatFile() throws Exception {
		File file = new File("c:\\acmehome\\data\\down_20121219_125433.xml");
		// The expected row uses the formatted texts, with 68.5 truncated to 68, and the heat and
		// cool set points are stored as low and high.
		Files.writeString(file.toPath(), "<nodeInfo><properties><property id=\"ST\" value=\"137\" formatted=\"68.5\"/>"
				+ "<property id=\"CLISPH\" value=\"132\" formatted=\"66.0\"/><property id=\"CLISPC\" value=\"148\" formatted=\"74.0\"/>"
				+ "<property id=\"CLIHUM\" value=\"41\" formatted=\"41%\"/><property id=\"CLIMD\" value=\"1\" formatted=\"Heat\"/>"
				+ "<property id=\"CLIHCS\" value=\"1\" formatted=\"Heating\"/></properties></nodeInfo>");
		try {
			// The savedata action answers "1" after digesting the file; the finally block removes
			// the file whatever the outcome.
			assertEquals("1", TestApp.get("/action?action=savedata"));
		} finally {
			file.delete();
		}
		assertEquals(Arrays.asList(Arrays.asList("Heating", "Heat", "68", "66", "74", "41")),
				TestApp.query("SELECT state, mode, temperature, low, high, humidity FROM down_thermostat"));
	}
}
