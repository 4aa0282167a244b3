/*
 * Starts the web app once per JVM in embedded Jetty and gives tests ways to reach it. request, get
 * and post return a page's body and fail on any status but 200, while query and update run SQL on
 * the app's own pooled connection. start must come first, since the helpers rely on the server,
 * port and database it sets up; it also sets every job inactive so that tests run the savers
 * themselves.
 */
package com.meltelio.intellihome;

import com.meltelio.intellihome.helpers.DatabaseConnPooler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the real web app once for the whole test run, in an embedded Jetty 9.4, from a copy of
 * src/main/webapp under target/test-app, so that its data folder starts empty.
 */
public class TestApp {

	private static Server server;
	private static int port;

	public static synchronized void start() throws Exception {
		// The null check, together with synchronized, lets test classes that each call start share
		// one server.
		if (server != null) {
			return;
		}
		// These are set before server.start because the app initializes during that call and can
		// only read them if they are already present.
		System.setProperty("isy.standin.file", new File("stubs/isy/controller.xml").getAbsolutePath());
		System.setProperty("com.amazon.speech.speechlet.servlet.disableRequestSignatureCheck", "true");
		System.setProperty("jcifs.smb.client.dfs.disabled", "true");

		Path base = Paths.get(System.getProperty("buildDirectory", "target"), "test-app").toAbsolutePath();
		if (Files.exists(base)) {
			try (Stream<Path> walk = Files.walk(base)) {
				// Reverse order lists children before their directory, so each directory is empty
				// by the time File.delete reaches it.
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Path webapp = base.resolve("webapp");
		Path source = Paths.get("src", "main", "webapp").toAbsolutePath();
		try (Stream<Path> walk = Files.walk(source)) {
			// Files.walk gives each directory before its contents, so it exists before files are
			// copied into it.
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path target = webapp.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}

		server = new Server(0);
		Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
		classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext(webapp.toString(), "/");
		// Parent-first loading lets the app use the test classpath's classes, so static state such
		// as DatabaseConnPooler is shared between the app and these helpers.
		context.setParentLoaderPriority(true);
		// Container jars are scanned only if they are apache-jsp jars, which supply JSP support.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		server.setHandler(context);
		server.start();
		// Server(0) bound any free port; the connector reports which one.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

		// keep the background scheduler from running the savers while the tests run them
		update("UPDATE jobs SET active=0");
	}

	public static javax.servlet.ServletContext context() {
		return ((WebAppContext) server.getHandler()).getServletContext();
	}

	public static String url(String path) {
		return "http://localhost:" + port + path;
	}

	public static String get(String path) throws Exception {
		return request("GET", path, null, null);
	}

	public static String post(String path, String body, String contentType) throws Exception {
		return request("POST", path, body, contentType);
	}

	/**
	 * Sends a request the way a browser does and returns the body; fails on a status other than 200.
	 */
	public static String request(String method, String path, String body, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestMethod(method);
		// Reads wait up to one minute, so a hung page fails the test rather than blocking it.
		conn.setReadTimeout(60000);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		// Statuses from 400 up put the body in the error stream, which may be null; it is read
		// anyway so the failure message can quote it.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		String text = bytes.toString(StandardCharsets.UTF_8);
		if (status != 200) {
			throw new AssertionError("HTTP " + status + " for " + path + ": " + text);
		}
		return text;
	}

	/**
	 * The rows of a query on the app's own database, each as its column values in order.
	 */
	public static List<List<String>> query(String sql) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Statement stmt = DatabaseConnPooler.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int c = 1; c <= columns; c++) {
					// Every column comes back as text, with SQL NULL as null.
					row.add(rs.getString(c));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public static int update(String sql) throws Exception {
		try (Statement stmt = DatabaseConnPooler.getConnection().createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}
}
