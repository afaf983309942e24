/*
 * Wraps a runtime-chosen IXMLObject implementation behind a fixed API. A static setting names the
 * implementation; each constructor turns that setting into a class name, loads the class and calls
 * its constructor with the same argument type. Every instance method then passes its arguments
 * through unchanged and returns the delegate's result. Because the setting is static, calling
 * setImplementation changes only objects built afterwards, and existing objects keep their
 * delegate.
 */
package com.eldanex.base.xml;

import com.eldanex.base.service.EldanexProperties;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class XMLObject implements Serializable
{
	/**
	 * Static and shared by every instance, and read only inside the constructors. Defaults to
	 * JAVA, so the first class name used is com.eldanex.base.xml.XMLObjectImpl.
	 */
	private static IXMLObject.IMPL implementation = IXMLObject.IMPL.JAVA;
	
	/**
	 * Set once by whichever constructor ran, and the target of every forwarded call.
	 */
	private IXMLObject delegate;
	
	/**
	 * Sets the implementation for later constructions and records its name in EldanexProperties
	 * under PROPS.IMPL.
	 */
	public static void setImplementation(IXMLObject.IMPL implementation)
	{
		XMLObject.implementation = implementation;
		EldanexProperties.setProperty(IXMLObject.PROPS.IMPL.name(), XMLObject.implementation.name());
	}
	
	/**
	 * Maps JAVA and CUSTOM to fully qualified class names in two different packages. Any other
	 * value leaves className null.
	 */
	private static String getImplementationClassName() throws Exception
	{
		String className = null;
		switch(implementation)
		{
		case JAVA:
			className = "com.eldanex.base.xml.XMLObjectImpl";
			break;
		case CUSTOM:
			className = "com.eldanex.xml.XMLObjectImpl";
			break;
			default:
		}
		return className;
	}
	
	/**
	 * Needs a public no-argument constructor on the chosen class. ClassNotFoundException,
	 * NoSuchMethodException, InvocationTargetException and ClassCastException all reach the caller
	 * as Exception.
	 */
	public XMLObject() throws Exception
	{
		Class impl = Class.forName(getImplementationClassName());
		Constructor constructor =  impl.getConstructor();
		delegate = IXMLObject.class.cast(constructor.newInstance()); 
	}
	
	/**
	 * getConstructor(File.class) matches only a constructor declared with exactly a File
	 * parameter. The one-element params array is spread into that call by newInstance.
	 */
	public XMLObject(File src) throws Exception
	{
		Object[] params =  {src};
		Class impl = Class.forName(getImplementationClassName());
		Constructor constructor =  impl.getConstructor(File.class);
		delegate = IXMLObject.class.cast(constructor.newInstance(params)); 
	}
	
	/**
	 * Same lookup as above, but the implementation needs a constructor declared with exactly an
	 * InputStream parameter.
	 */
	public XMLObject(InputStream src) throws Exception
	{
		Object[] params =  {src};
		Class impl = Class.forName(getImplementationClassName());
		Constructor constructor =  impl.getConstructor(InputStream.class);
		delegate = IXMLObject.class.cast(constructor.newInstance(params)); 
	}
	
	/**
	 * Here the string is passed to a String constructor. What the implementation does with it,
	 * such as reading a path or parsing text, is up to that class.
	 */
	public XMLObject(String filepath) throws Exception
	{
		Object[] params =  {filepath};
		Class impl = Class.forName(getImplementationClassName());
		Constructor constructor =  impl.getConstructor(String.class);
		delegate = IXMLObject.class.cast(constructor.newInstance(params)); 
	}
	
	/**
	 * From here on, each method forwards to the delegate with its arguments unchanged, so
	 * behaviour on null or missing paths is set by the implementation.
	 */
	public Node getNode(String path)
	{
		return delegate.getNode(path);
	}
	
	public Node getNode(String path, String name)
	{
		return delegate.getNode(path,name);
	}
	
	public String getNodeText(String path)
	{
		return delegate.getNodeText(path);
	}
	
	public String getNodeText(Node rootNode, String subNodeName)
	{
		return delegate.getNodeText(rootNode, subNodeName);
	}
	
	public List<Node> getNodes(String path)
	{
		return delegate.getNodes(path);
	}
	
	
	/**
	 * <p>Used when the node contains multiple sub-nodes with same name, content varies.
	 * <p>A pattern parameter is passed to identify unique set of elements.
	 * 
	 **/
	public List<Node> getNodes(String path, String name)
	{
		return delegate.getNodes(path, name);
	}
	
	/**
	 * Used when a node has attributes
	 * <p>Eg: &lt;node attribute="value">&lt;/node&gt;</p>
	 */
	public Map<String,String> getProperties(String path)
	{
		return delegate.getProperties(path);
	}
	
	/**
	 * Create a path in XML
	 */
	public Node createPath(String path) throws Exception
	{
		return delegate.createPath(path);
	}
	
	/**
	 * create a node in XML
	 */
	public Node createNode(String path, String nodeName) throws Exception
	{
		return delegate.createNode(path, nodeName);
	}
	
	/**
	 * Unlike save(OutputStream), this overload declares no checked exception, matching the
	 * interface.
	 */
	public void save(File dest)
	{
		delegate.save(dest);	
	}
	public void save(OutputStream out) throws Exception
	{
		delegate.save(out);
	}
	
	@Override
	public String toString()
	{
		return delegate.toString();
	}
	
	public String toString(String initialTabs)
	{
		return delegate.toString(initialTabs);
	}
	
	public Collection<String> getValues(String xpathExp,String valueToFindAttribute)
	{
		return delegate.getValues(xpathExp,valueToFindAttribute);
	}
	
	public void addAttributes(String xpathExp,
			Map<String,String> mapOfAttrKeyAndValues)
	throws Exception
	{
		delegate.addAttributes(xpathExp, mapOfAttrKeyAndValues);
	}
	
	public void addAttribute(String xpathExp,
			String attributeName,
			String attributeValue)
	throws Exception
	{
		delegate.addAttribute(xpathExp, attributeName, attributeValue);
	}
	
	public String getAttribute(String xpathExp,String attributeName)
	{
		return delegate.getAttribute(xpathExp, attributeName);
	}
	
	public void addValue(String xpathExp,
			String name,
			String value)
	{
		delegate.addValue(xpathExp, name, value);
	}
	
	public boolean addValues(String xpathExp, String attributeName, Collection<String> values) throws Exception
	{
		return delegate.addValues(xpathExp, attributeName, values);
	}
	
	public boolean addValues(String xpathExp,
			Map<String,Collection<String>> mapOfAttrKeyAndValues)
	throws Exception
	{
		return delegate.addValues(xpathExp, mapOfAttrKeyAndValues);
	}
	
	public void updateValue(String xpathExp,
			String maxAttrName,
			String maxAttrVal)
	{
		delegate.updateValue(xpathExp, maxAttrName, maxAttrVal);
	}
	
	public void remove(String string)
	{
		delegate.remove(string);
		
	}
	
	/**
	 * Forwards to the implementation's own cleaning routine, which may behave differently from
	 * XMLUtil.removeInvalidXMLCharacters.
	 */
	public String removeInvalidChars(String tempStr)
	{
		return delegate.removeInvalidChars(tempStr);
	}
	
}
