/*
 * A plain value object for one XML node: its path, name, text content, a properties map and an
 * attributes map. All are set once by the constructor and read back through getters, with no
 * setters.
 */
package com.eldanex.base.xml;

import java.util.Map;

public class Node
{	
	public static enum PROPS{PATH, TEXT,ATTRIBUTES};	
	private String name, textContent, path;
	private Map<String,String> properties,attributes;
	
	public Node (String path, 
			String name, 
			String nodeTextVal,
			Map<String,String> properties,
			Map<String,String> attributes)
	{
		this.path = path;
		this.name = name;
		this.textContent = nodeTextVal;
		// The maps are stored by reference, not copied, so later changes by the caller show
		// through the getters.
		this.properties = properties;
		this.attributes = attributes;
	}
	
	public String getName(){return name;}
	public String getTextContent(){return textContent;}
	public Map<String,String> getProperties(){return properties;}
	/**
	 * Throws NullPointerException if the node was built with a null properties map; getAttribute
	 * does the same for attributes.
	 */
	public String getProperty(String name){return properties.get(name);}
	public String getAttribute(String key)
	{
		return attributes.get(key);
	}
	public Map<String,String> getAttributes()
	{
		return attributes;
	}
	public String getPath()
	{
		return path;
	}
	@Override
	public String toString()
	{
		// Text content is left out of this summary string.
		return new StringBuilder("Name:").append(this.name)
			.append(", path:").append(path)
			.append(", attributes:").append(attributes)
			.append(", properties:").append(this.properties).toString();
	}
}
