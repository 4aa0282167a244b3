// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.upnp;

/**
 * The answer to a REST request: the XML body, never null.
 */
public class RESTResponse
{
	private final String body;

	public RESTResponse(String body)
	{
		this.body = body;
	}

	public String getBody()
	{
		return body;
	}
}
