// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.client;

/**
 * Declared by ISYInsteonClient.authenticate(); the stand-in never throws it.
 */
public class NoDeviceException extends Exception
{
	private static final long serialVersionUID = 1L;
}
