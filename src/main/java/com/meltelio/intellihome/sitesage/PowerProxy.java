/*
 * Forwards incoming GET and POST requests to one upstream HTTP server and relays its reply to the
 * client. init loads the upstream host, port and path from preferences into fields that
 * getProxyURL and the redirect rewrite read on every request. doGet and doPost build an upstream
 * method for the same URI and query string, copy the client's headers onto it and pass it to
 * executeProxyRequest. That method maps the status: 300 to 303 become a redirect pointing back at
 * this server, 304 becomes an empty reply, and any other code is relayed with headers and body.
 * doGet also publishes one path's query string in the application-wide servlet context.
 */
package com.meltelio.intellihome.sitesage;

import com.meltelio.intellihome.helpers.PrefsHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class PowerProxy extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String STRING_LOCATION_HEADER = "Location";
	private static final String STRING_CONTENT_LENGTH_HEADER_NAME = "Content-Length";
	/**
	 * Upstream target, written only by init through the private setters and read by every request
	 * afterwards.
	 */
	private String proxyHost;
	private int proxyPort = 80;
	private String proxyPath = "";
	private static Logger LOG = Logger.getLogger(PowerProxy.class);

	@Override
	public void init(ServletConfig servletConfig) {
		String newProxyHost = PrefsHelper.getStringPreference("proxy.host",
				"push.emonitor.us");
		setProxyHost(newProxyHost);

		int newProxyPort = PrefsHelper.getIntPreference("proxy.port", 80);
		setProxyPort(newProxyPort);

		String newProxyPath = PrefsHelper.getStringPreference("proxy.path", "");
		setProxyPath(newProxyPath);

		LOG.debug("PowerProxy init: " + newProxyHost + "," + newProxyPort + ","
				+ newProxyPath);
	}

	public void doGet(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException,
			ServletException {
		LOG.debug("PowerProxy GET: " + httpServletRequest.getRequestURI()
				+ "?" + httpServletRequest.getQueryString());

		// Compared against the full request URI, context path included. getSession() creates a
		// session if none exists, and the value goes into the servlet context shared by all
		// sessions, so each matching request overwrites what every reader of powerQueryString
		// sees.
		if ("/push_producer.php".equals(httpServletRequest.getRequestURI())) {
			httpServletRequest
					.getSession()
					.getServletContext()
					.setAttribute("powerQueryString",
							httpServletRequest.getQueryString());
		}

		// Create a GET request
		GetMethod getMethodProxyRequest = new GetMethod(
				getProxyURL(httpServletRequest));

		// Forward the request headers
		setProxyRequestHeaders(httpServletRequest, getMethodProxyRequest);

		executeProxyRequest(getMethodProxyRequest, httpServletRequest,
				httpServletResponse);
	}

	/**
	 * Same flow as doGet without the query-string capture; the body is streamed upstream with the
	 * client's content type, while the client's Content-Length header is not copied.
	 */
	public void doPost(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException,
			ServletException {
		LOG.debug("PowerProxy POST: " + httpServletRequest.getRequestURI()
				+ "?" + httpServletRequest.getQueryString());

		// Create a POST request
		PostMethod postMethodProxyRequest = new PostMethod(
				getProxyURL(httpServletRequest));

		// Forward the request headers
		setProxyRequestHeaders(httpServletRequest, postMethodProxyRequest);

		// Forward the request body
		postMethodProxyRequest.setRequestEntity(new InputStreamRequestEntity(
				httpServletRequest.getInputStream(), httpServletRequest.getContentType()));

		executeProxyRequest(postMethodProxyRequest, httpServletRequest,
				httpServletResponse);
	}

	private void executeProxyRequest(HttpMethod httpMethodProxyRequest,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException,
			ServletException {
		// A new client is built for each request, so nothing is reused between calls.
		HttpClient httpClient = new HttpClient();
		// Without this, 3xx replies would be followed upstream and never reach the Location
		// rewrite below.
		httpMethodProxyRequest.setFollowRedirects(false);
		int proxyResponseCode = httpClient
				.executeMethod(httpMethodProxyRequest);
		LOG.info("Proxied Power info - responseCode: " + proxyResponseCode);

		// Covers 300 through 303 only: 304 has its own branch, and 305 and above are relayed like
		// any other status.
		if ((proxyResponseCode >= HttpServletResponse.SC_MULTIPLE_CHOICES)
				&& (proxyResponseCode < HttpServletResponse.SC_NOT_MODIFIED)) {
			String statusCode = Integer.toString(proxyResponseCode);
			Header locationHeader = httpMethodProxyRequest
					.getResponseHeader(STRING_LOCATION_HEADER);
			String location = locationHeader == null ? null : locationHeader
					.getValue();
			if (location == null) {
				throw new ServletException("Recieved status code: "
						+ statusCode + " but no " + STRING_LOCATION_HEADER
						+ " header was found in the response");
			}
			// This server's address as the client sees it: server name myhost, port 8080 and
			// context /app give myhost:8080/app; port 80 is omitted, mirroring
			// getProxyHostAndPort.
			String myHostName = httpServletRequest.getServerName();
			if (httpServletRequest.getServerPort() != 80) {
				myHostName += ":" + httpServletRequest.getServerPort();
			}
			myHostName += httpServletRequest.getContextPath();
			httpServletResponse.sendRedirect(location.replace(
					getProxyHostAndPort() + getProxyPath(), myHostName));
			return;
		} else if (proxyResponseCode == HttpServletResponse.SC_NOT_MODIFIED) {
			httpServletResponse
					.setIntHeader(STRING_CONTENT_LENGTH_HEADER_NAME, 0);
			httpServletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		} else {
			httpServletResponse.setStatus(proxyResponseCode);

			Header[] headerArrayResponse = httpMethodProxyRequest
					.getResponseHeaders();
			// setHeader replaces earlier values, so a header sent several times upstream reaches
			// the client with its last value only.
			for (Header header : headerArrayResponse) {
				httpServletResponse.setHeader(header.getName(),
						header.getValue());
			}

			InputStream proxyResponseStream = httpMethodProxyRequest
					.getResponseBodyAsStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					proxyResponseStream);
			ServletOutputStream outputStream = httpServletResponse
					.getOutputStream();
			// Raw bytes go to the client in chunks of up to 1024 as they arrive; the decoded text
			// in contentsBuilder only feeds the debug log.
			byte[] contents = new byte[1024];
			StringBuffer contentsBuilder = new StringBuffer();
			int bytesRead = 0;
			while ((bytesRead = bufferedInputStream.read(contents)) != -1) {
				outputStream.write(contents, 0, bytesRead);
				contentsBuilder.append(new String(contents, 0, bytesRead));
			} // end while

			LOG.debug("PowerProxy response contents: "
					+ contentsBuilder.toString());
			// closes the response stream and frees the connection
			httpMethodProxyRequest.releaseConnection();
		}
	}

	/**
	 * Every header except Content-Length, Host included, is copied under its original name, one
	 * request header per value.
	 */
	private void setProxyRequestHeaders(HttpServletRequest httpServletRequest,
			HttpMethod httpMethodProxyRequest) {
		// Get an Enumeration of all of the header names sent by the client
		Enumeration<String> enumerationOfHeaderNames = httpServletRequest
				.getHeaderNames();
		while (enumerationOfHeaderNames.hasMoreElements()) {
			String stringHeaderName = enumerationOfHeaderNames.nextElement();
			if (stringHeaderName
					.equalsIgnoreCase(STRING_CONTENT_LENGTH_HEADER_NAME))
				continue;

			// Some headers, such as Accept-Language can be sent by clients
			// as several headers each with a different value rather than
			// sending the header as a comma separated list.
			// Thus, we get an Enumeration of the header values sent by the
			// client
			Enumeration enumerationOfHeaderValues = httpServletRequest
					.getHeaders(stringHeaderName);
			while (enumerationOfHeaderValues.hasMoreElements()) {
				String stringHeaderValue = (String) enumerationOfHeaderValues
						.nextElement();
				Header header = new Header(stringHeaderName, stringHeaderValue);
				httpMethodProxyRequest.addRequestHeader(header);
			} // end while
		} // end while
	} // end setProxyRequestHeaders

	private String getProxyURL(HttpServletRequest httpServletRequest) {
		// Set the protocol to HTTP
		String stringProxyURL = "http://" + getProxyHostAndPort();

		if (!getProxyPath().equalsIgnoreCase(""))
			stringProxyURL += getProxyPath();

		stringProxyURL += httpServletRequest.getRequestURI();

		// Get the Query String
		String stringQuery = httpServletRequest.getQueryString();
		if (stringQuery != null) {
			// Add the query string to the proxied host URI
			stringProxyURL += "?" + httpServletRequest.getQueryString();
		} // end if

		return stringProxyURL;
	} // end getProxyURL

	/**
	 * executeProxyRequest matches Location headers against this same text, so both must format the
	 * port identically.
	 */
	private String getProxyHostAndPort() {
		if (this.getProxyPort() == 80)
			return this.getProxyHost();
		else
			return this.getProxyHost() + ":" + this.getProxyPort();
	}

	private String getProxyHost() {
		return this.proxyHost;
	}

	private void setProxyHost(String newProxyHost) {
		this.proxyHost = newProxyHost;
	}

	private int getProxyPort() {
		return this.proxyPort;
	}

	private void setProxyPort(int newProxyPort) {
		this.proxyPort = newProxyPort;
	}

	private String getProxyPath() {
		return this.proxyPath;
	}

	private void setProxyPath(String newProxyPath) {
		this.proxyPath = newProxyPath;
	}
}
