/*
 * Posts the Alexa sample requests to the /speech endpoint and checks the JSON replies for expected
 * text and session flags. The lights test also reads the ISY scene and device status and the
 * latest stored status event. Tests that switch scene 63614 leave it off afterwards, so the next
 * test starts from a known state.
 */
package com.meltelio.intellihome.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltelio.intellihome.TestApp;
import com.meltelio.intellihome.isy.ISYManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Alexa sample requests of stubs/alexa posted to the speech servlet, as the Alexa service does.
 */
public class SpeechTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void launchGreets() throws Exception {
		assertHas(say("launch.json"), "\"text\":\"Hello, I am the Home Automation Guru.  What would you like me to do?\"", "\"shouldEndSession\":false");
	}

	@Test
	public void lightsIntentSwitchesTheScene() throws Exception {
		// The finally block turns the scene off even when an assertion fails.
		try {
			assertHas(say("lights-on.json"), "\"text\":\"Yes, sir.  I just turned on the office lights.\"", "\"shouldEndSession\":true");
			assertEquals(100, ISYManager.getScene("63614").getStatus());
			assertEquals("[[Office Desk Lamp, 255]]",
					TestApp.query("select node_name, value from insteon_status_events order by id desc limit 1").toString());
			// Swapping "on" for "off" reuses the same sample to switch the lights back off.
			assertHas(say("lights-on.json", "\"on\"", "\"off\""), "\"text\":\"Yes, sir.  I just turned off the office lights.\"");
			assertEquals("0 0", ISYManager.getDevice("22 A1 05 1").getStatus() + " " + ISYManager.getScene("63614").getStatus());
		} finally {
			ISYManager.getMyISY().turnSceneOff("63614");
		}
	}

	@Test
	public void unknownPlaceOrStateAndThermostatAreAnswered() throws Exception {
		// Starting from off lets the later status check of 0 show that the unknown place and the
		// unknown state switched nothing.
		ISYManager.getMyISY().turnSceneOff("63614");
		assertHas(say("lights-on.json", "\"office\"", "\"garage\""), "\"text\":\"I'm sorry, sir.  I don't know the garage location.\"");
		assertHas(say("lights-on.json", "\"on\"", "\"dim\""), "\"text\":\"I don't know how to dim the office.  Sorry sir.\"");
		assertEquals(0, ISYManager.getScene("63614").getStatus());
		assertHas(say("thermostat.json"), "\"text\":\"Your intent was ThermostatIntent\"");
	}

	private static String say(String sample, String... replacements) throws Exception {
		// The sample's TIMESTAMP placeholder becomes the current instant, truncated to whole
		// seconds, in ISO-8601 form.
		String json = new String(Files.readAllBytes(Paths.get("stubs", "alexa", sample)), StandardCharsets.UTF_8)
				.replace("TIMESTAMP", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		// Replacements come in pairs of text to find and its replacement, applied in order.
		for (int i = 0; i < replacements.length; i += 2) {
			json = json.replace(replacements[i], replacements[i + 1]);
		}
		return TestApp.post("/speech", json, "application/json");
	}

	private static void assertHas(String text, String... parts) {
		for (String part : parts) {
			// The failure message shows both the missing part and the whole reply.
			assertTrue("no " + part + " in " + text, text.contains(part));
		}
	}
}
