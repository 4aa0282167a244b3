// Stand-in for the ISY Java SDK, written for IntelliHome. Only the members IntelliHome uses.
package com.universaldevices.common.properties;

/**
 * A device property. IntelliHome only names this type in a callback signature, and the stand-in
 * controller has no device properties, so it carries nothing.
 */
public class UDProperty<T>
{
}
