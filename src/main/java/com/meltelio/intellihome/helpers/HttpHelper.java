/*
 * Static helpers that read one servlet request parameter, falling back to a caller's default when
 * it is absent or, for the int forms, when it cannot be parsed.
 */
package com.meltelio.intellihome.helpers;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters, with defaults for absent or non-numeric values.
 */
public class HttpHelper {

	public static String getParameter(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getParameter(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public static int getIntParameter(HttpServletRequest request, String name) {
		return getIntParameter(request, name, 0);
	}

	public static int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
		try {
			// A missing parameter fails at trim() and "12a" fails to parse, and both return the
			// default; " 7 " gives 7.
			return Integer.parseInt(request.getParameter(name).trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}
}
