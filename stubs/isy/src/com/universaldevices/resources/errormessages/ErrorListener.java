// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.resources.errormessages;

/**
 * Receives the error messages reported through Errors.
 */
public interface ErrorListener
{
	void errorOccured(String message);
}
