/*
 * Checks the rules the savers depend on against the started test app and its database: weather
 * files converted and short lines rejected, circuit names mapped to channels,
 * DigesterPower.saveToDB's result codes, and TimePlotter's binning and time parsing. Results are
 * read back with TestApp.query and narrowed by file, channel or column, so shared data does not
 * interfere.
 */
package com.meltelio.intellihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltelio.intellihome.sitesage.Circuit;
import com.meltelio.intellihome.sitesage.DigesterPower;
import com.meltelio.intellihome.sitesage.TimePlotter;
import com.meltelio.intellihome.weather.DigesterWeather;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the weather and power jobs and the power page rest on.
 */
public class SaverRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		// TestApp.start returns at once if the app is already running, so every test class shares
		// one app and database.
		TestApp.start();
	}

	/**
	 * The temp file's name is the source_file value the weather rows are matched by.
	 */
	private static File weatherFile(String text) throws Exception {
		File file = File.createTempFile("weather-test", ".csv");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void weatherConvertsCurrentTemperatureAndRejectsAShortLine() throws Exception {
		// -7 C is 19.4 F; the integer arithmetic truncates toward zero, giving 20
		File file = weatherFile("# sample\n1:00 PM,-7,113,sun,Sunny,5,8,0,N,0.5,40,10,1020,0\n2026-12-18,0,33,-9,16,6,10,0,N,113,sun,Sunny,0.0\n");
		// 1 means the file was digested; the forecast high and low are expected exactly as they
		// appear in its second line.
		assertEquals(1, new DigesterWeather(file.getPath()).processFile());
		assertEquals(Arrays.asList(Arrays.asList("20", "33", "16")),
				TestApp.query("SELECT temp, forecast_1_high, forecast_1_low FROM weather WHERE source_file='" + file.getName() + "'"));
		File shortLine = weatherFile("1:00 PM,-7,113,sun\n");
		// A four-field line makes processFile return -1 and leaves no row for that file.
		assertEquals(-1, new DigesterWeather(shortLine.getPath()).processFile());
		assertTrue(TestApp.query("SELECT * FROM weather WHERE source_file='" + shortLine.getName() + "'").isEmpty());
	}

	@Test
	public void circuitChannelNames() {
		// Names and channels pair by index: letter-digit names map to numbers, a bare number is
		// kept, and D1 yields -1.
		String[] names = { "A3", "B1", "C2", "7", "D1" };
		int[] channels = { 17, 25, 36, 7, -1 };
		for (int x = 0; x < names.length; x++) {
			assertEquals(names[x], channels[x], new Circuit("label", names[x], "20", "0", "0").getChannel());
		}
	}

	@Test
	public void saveToDBInsertsUpdatesOrLeavesACircuit() throws Exception {
		Circuit circuit = new Circuit("Pump", 44, 15, 100, 110);
		DigesterPower digester = new DigesterPower();
		// 0 for a new insert, -1 when nothing changed, and 1 once real_power differs and the row
		// is updated.
		assertEquals(0, digester.saveToDB(circuit));
		assertEquals(-1, digester.saveToDB(circuit));
		circuit.setReal_power(120);
		assertEquals(1, digester.saveToDB(circuit));
		assertEquals(Arrays.asList(Arrays.asList("Pump", "120")), TestApp.query("SELECT label, real_power FROM power_circuits WHERE channel=44"));
	}

	@Test
	public void timePlotterAveragesEachBinAndCarriesTheLastValueOverEmptyOnes() throws Exception {
		// With four points over four minutes each bin is one minute, so the five readings fall
		// two, none, one and two to a bin.
		String[] times = { "00:00:10", "00:00:40", "00:02:30", "00:03:20", "00:03:50" };
		int[] values = { 10, 20, 40, 50, 61 };
		for (int x = 0; x < times.length; x++) {
			TestApp.update("INSERT INTO power (chan40, timestamp) VALUES (" + values[x] + ", '2001-01-01 " + times[x] + "')");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimePlotter plotter = new TimePlotter();
		plotter.setQueries(new String[] { "select timestamp, chan40 from power where timestamp>'%s' and timestamp<'%s' order by timestamp" });
		plotter.setStop(format.parse("2001-01-01 00:04:00"));
		plotter.setStart(format.parse("2001-01-01 00:00:00"));
		plotter.setNumPoints(4);
		plotter.process();
		// one-minute bins: (10+20)/2, nothing (carried), 40, (50+61)/2
		assertEquals("[15,15,40,55]", plotter.getSeries(0));
	}

	@Test
	public void timePlotterReadsStartAndStopIn24HourForm() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimePlotter plotter = new TimePlotter();
		plotter.setStop("12/18/26 12:45:00");
		// 900 seconds is fifteen minutes, so the start is 12:30:00 on the stop's day.
		plotter.setStart(900); // seconds before the stop
		assertEquals(format.parse("2026-12-18 12:30:00").getTime(), plotter.getStartMS());
		plotter.setStart("12/18/26 12:10:00");
		assertEquals(format.parse("2026-12-18 12:10:00").getTime(), plotter.getStartMS());
	}
}
