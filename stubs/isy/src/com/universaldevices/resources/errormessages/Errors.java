// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.resources.errormessages;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static registry of error listeners. The stand-in controller reports its problems (unknown
 * addresses or REST paths, an unreadable controller file, failed authentication) through report().
 */
public final class Errors
{
	private static final CopyOnWriteArrayList<ErrorListener> LISTENERS = new CopyOnWriteArrayList<ErrorListener>();

	public static void addErrorListener(ErrorListener listener)
	{
		LISTENERS.add(listener);
	}

	/**
	 * Hands the message to every listener, in the order they were added.
	 */
	public static void report(String message)
	{
		for (ErrorListener listener : LISTENERS)
		{
			listener.errorOccured(message);
		}
	}
}
