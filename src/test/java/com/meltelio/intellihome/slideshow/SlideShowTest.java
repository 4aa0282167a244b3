/*
 * Starts samba's smbd through stubs/smb/start-smb.sh on a free loopback port, serving files under
 * DIR, then sets the slideshow folder and credential preferences to that share. The share must
 * accept connections before the app starts and the preferences are set. Tests read the loadImages
 * page, pull each slide's name and loadimage link with LINK, and request those links to compare
 * the content type and bytes with the files on disk. A 403 is expected when a link names the host
 * differently or a local file lies outside the configured folder.
 */
package com.meltelio.intellihome.slideshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltelio.intellihome.TestApp;
import com.meltelio.intellihome.helpers.PrefsHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The slide show over an SMB1 share served by samba's smbd (started with stubs/smb/start-smb.sh on
 * a free loopback port), and action=loadimage streaming from the share and from a local file.
 */
public class SlideShowTest {

	/**
	 * Streamed slides are compared with the files under DIR/slides/summer, so the share and these
	 * files must be the same tree.
	 */
	private static final Path DIR = Paths.get(System.getProperty("buildDirectory", "target"), "smb").toAbsolutePath();
	private static Process smbd;

	@BeforeClass
	public static void startShare() throws Exception {
		int port;
		// Port 0 on loopback lets the OS choose a free port; the socket closes before smbd needs
		// it.
		try (ServerSocket s = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// smbd's output goes to smb.out beside DIR, read back into the failure message if it never
		// listens.
		File out = DIR.resolveSibling("smb.out").toFile();
		smbd = new ProcessBuilder("sh", "stubs/smb/start-smb.sh", DIR.toString(), "" + port)
				.redirectErrorStream(true).redirectOutput(out).start();
		// Polls every 100 ms for about 30 seconds, failing early if smbd has already exited.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception ex) {
				if (!smbd.isAlive() || i == 300) {
					fail("smbd (samba, apt-get install -y samba) did not start: " + Files.readString(out.toPath()));
				}
				Thread.sleep(100);
			}
		}
		TestApp.start();
		// the backslash form, without a trailing separator, as a Windows user types it
		PrefsHelper.setStringPref("slideshow.folder", "\\\\127.0.0.1:" + port + "\\slides");
		PrefsHelper.setStringPref("slideshow.domain", "WORKGROUP");
		PrefsHelper.setStringPref("slideshow.username", "guest");
		// The guest account is used with an empty password.
		PrefsHelper.setStringPref("slideshow.password", "");
	}

	@AfterClass
	public static void stopShare() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			// Waiting for exit lets smbd release the port and files before the next test class.
			smbd.waitFor();
		}
	}

	/**
	 * Group 1 is the href of a link containing loadimage, group 2 the link text, which is the
	 * slide name.
	 */
	private static final Pattern LINK = Pattern.compile("href=\"([^\"]*loadimage[^\"]*)\">([^<]*)<");

	/** The slides of a show as the page lists them: name and link. */
	private static List<String[]> slides(String showID) throws Exception {
		String page = TestApp.get("/action?module=slideshow&action=loadImages&showID=" + URLEncoder.encode(showID, "UTF-8"));
		List<String[]> slides = new ArrayList<String[]>();
		// The page escapes ampersands in hrefs; unescaping gives a path that can be requested
		// directly.
		for (Matcher m = LINK.matcher(page.replace("&amp;", "&")); m.find(); ) {
			slides.add(new String[] { m.group(2), m.group(1) });
		}
		return slides;
	}

	@Test
	public void pageListsSortedShowsAndTheImagesOfAListedShowOnly() throws Exception {
		String page = TestApp.get("/action?module=slideshow&action=loadImages");
		// Both shows present with autumn first shows the list is sorted; no loadimage link appears
		// when no show is chosen.
		int autumn = page.indexOf(">autumn<"), summer = page.indexOf(">summer<");
		assertTrue(page, autumn > 0 && summer > autumn);
		assertFalse(page, page.contains("loadimage"));

		List<String> names = new ArrayList<String>();
		for (String[] slide : slides("summer")) {
			names.add(slide[0]);
		}
		// Sorted here because the order of slides on the page is not asserted.
		names.sort(null);
		assertEquals(List.of("beach.gif", "sand & sea.gif", "sunset.GIF"), names);
		// names a real folder, but not as listed, so it must not reach the share
		assertEquals(0, slides("summer/").size());
	}

	@Test
	public void loadimageStreamsEachSlideFromTheShare() throws Exception {
		List<String[]> slides = slides("summer");
		assertEquals(3, slides.size());
		for (String[] slide : slides) {
			// Every slide, including the upper-case sunset.GIF and the ampersand in sand &
			// sea.gif, must come back as image/gif with the file's exact bytes.
			assertImage(slide[1], "image/gif", Files.readAllBytes(DIR.resolve("slides/summer/" + slide[0])));
		}
		// the share's credentials go to the configured host only, not to another name of it
		assertEquals(403, status(slides.get(0)[1].replace("127.0.0.1", "localhost")));
	}

	@Test
	public void loadimageStreamsALocalFileInTheSlideShowFolderOnly() throws Exception {
		// plan.jpg sits beside DIR, inside DIR's parent but outside DIR itself, so one file tests
		// both sides of the folder check.
		Path plan = DIR.resolveSibling("plan.jpg");
		byte[] bytes = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 };
		Files.write(plan, bytes);
		String path = "/action?action=loadimage&path=" + URLEncoder.encode(plan.toString(), "UTF-8");
		// The share preference is saved and restored in finally so later tests still read from the
		// share.
		String share = PrefsHelper.getStringPreference("slideshow.folder");
		try {
			PrefsHelper.setStringPref("slideshow.folder", plan.getParent().toString());
			assertImage(path, "image/jpeg", bytes);
			PrefsHelper.setStringPref("slideshow.folder", DIR.toString());
			assertEquals(403, status(path));
		} finally {
			PrefsHelper.setStringPref("slideshow.folder", share);
		}
	}

	/**
	 * Only the response code is read, enough for the 403 checks.
	 */
	private static int status(String path) throws Exception {
		return ((HttpURLConnection) new URL(TestApp.url(path)).openConnection()).getResponseCode();
	}

	/**
	 * Checks status 200, the content type and the full body.
	 */
	private static void assertImage(String path, String type, byte[] expected) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(TestApp.url(path)).openConnection();
		assertEquals(path, 200, conn.getResponseCode());
		assertEquals(type, conn.getContentType());
		try (InputStream in = conn.getInputStream()) {
			assertArrayEquals(expected, in.readAllBytes());
		}
	}
}
