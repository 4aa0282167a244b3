// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.client;

/**
 * Thrown when an operation needs the controller and the client has none (start() was not called,
 * or the stand-in controller file could not be loaded).
 */
public class NoDeviceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoDeviceException(String message)
	{
		super(message);
	}
}
