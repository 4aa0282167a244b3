/*
 * Receives the ISY client's error callbacks and writes each message to the log at error level.
 */
package com.meltelio.intellihome.isy;

import com.universaldevices.resources.errormessages.ErrorListener;

import org.apache.log4j.Logger;

/**
 * Logs each error the ISY client reports.
 */
public class MyISYErrorHandler implements ErrorListener {
	private static Logger LOG = Logger.getLogger(MyISYErrorHandler.class);

	public void errorOccured(String message) {
		LOG.error("ISY error: " + message);
	}
}
