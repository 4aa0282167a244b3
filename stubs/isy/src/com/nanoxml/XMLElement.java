// Stand-in for the ISY Java SDK's XML element class, written for IntelliHome.
package com.nanoxml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A small XML element: tag name, properties (attributes) in insertion order, text contents and
 * child elements. The stand-in controller builds these for trigger and other event payloads.
 */
public class XMLElement
{
	private final String tagName;
	private final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
	private final Vector<XMLElement> children = new Vector<XMLElement>();
	private String contents;

	public XMLElement(String tagName)
	{
		this.tagName = tagName;
	}

	public String getTagName()
	{
		return tagName;
	}

	/**
	 * The named property, or null when the element has none by that name.
	 */
	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, String.valueOf(value));
	}

	/**
	 * The text contents, or null when none were set.
	 */
	public String getContents()
	{
		return contents;
	}

	public void setContents(String contents)
	{
		this.contents = contents;
	}

	public Vector<XMLElement> getChildren()
	{
		return children;
	}

	public void addChild(XMLElement child)
	{
		children.add(child);
	}

	/**
	 * The element as XML text with no whitespace between elements.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb)
	{
		sb.append('<').append(tagName);
		for (Map.Entry<String, String> property : properties.entrySet())
		{
			sb.append(' ').append(property.getKey()).append("=\"").append(escape(property.getValue())).append('"');
		}
		if (children.isEmpty() && contents == null)
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (contents != null)
		{
			sb.append(escape(contents));
		}
		for (XMLElement child : children)
		{
			child.write(sb);
		}
		sb.append("</").append(tagName).append('>');
	}

	public static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
