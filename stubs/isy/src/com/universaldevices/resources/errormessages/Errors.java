// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.resources.errormessages;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static registry of error listeners. The stand-in controller reports its problems (unknown
 * addresses, bad REST paths, a bad controller file, failed authentication) through report().
 */
public final class Errors
{
	private static final CopyOnWriteArrayList<ErrorListener> LISTENERS = new CopyOnWriteArrayList<ErrorListener>();

	private Errors()
	{
	}

	public static void addErrorListener(ErrorListener listener)
	{
		if (listener != null)
		{
			LISTENERS.addIfAbsent(listener);
		}
	}

	public static void removeErrorListener(ErrorListener listener)
	{
		LISTENERS.remove(listener);
	}

	/**
	 * Hands the message to every listener, in the order they were added. With no listeners the
	 * message is dropped. A listener that throws does not stop the others.
	 */
	public static void report(String message)
	{
		for (ErrorListener listener : LISTENERS)
		{
			try
			{
				listener.errorOccured(message);
			}
			catch (RuntimeException ex)
			{
				// a broken listener must not break the caller that reported the error
			}
		}
	}
}
