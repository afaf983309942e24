/*
 * Defines the contract that XMLObject delegates every call to, plus two enums that select and
 * record which implementation class XMLObject loads. Implementations are found by class name at
 * runtime rather than referenced here.
 */
package com.eldanex.base.xml;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * XMLObject builds implementations by reflection, so each one must declare public constructors
 * taking no arguments, a File, an InputStream and a String. It must also implement this interface,
 * or XMLObject's cast fails with ClassCastException.
 */
public interface IXMLObject
{
	/**
	 *  
	 *  Various XML Object implementations
	 *
	 */
	public static enum IMPL
	{
		/** JAVA native implementation */
		JAVA,
		
		
		/** Custom implementation */
		CUSTOM
	}
	
	/**
	 * IMPL.name() is the key under which XMLObject.setImplementation records the chosen
	 * implementation in EldanexProperties.
	 */
	public static enum PROPS
	{
		IMPL
	}
	
	Node getNode(String path);
	Node getNode(String path, String name);
	String getNodeText(String path);
	String getNodeText(Node rootNode, String subNodeName);
	List<Node> getNodes(String path);
	List<Node> getNodes(String path, String namePattern);
	Map<String,String> getProperties(String path);
	Node createPath(String path) throws Exception;
	Node createNode(String path, String nodeName) throws Exception;
	String toString();
	String toString(String indent);
	
	void save(File file);
	void save(OutputStream out) throws Exception;
	
	void addAttribute(String xpathExp, String attributeName, String attributeValue) throws Exception;
	void addAttributes(String xpathExp, Map<String,String> mapOfAttrKeyAndValues) throws Exception;
	String getAttribute(String xpathExp, String attributeName);
	void addValue(String xpathExp, String name, String value);
	boolean addValues(String xpathExp, String attributeName, Collection<String> values) throws Exception;
	boolean addValues(String xpathExp, Map<String,Collection<String>> mapOfAttrKeyAndValues) throws Exception;
	void updateValue(String xpathExp, String maxAttrName, String maxAttrVal);
	Collection<String> getValues(String xpathExp, String valueToFindAttribute);
	void remove(String string);
	String removeInvalidChars(String tempStr);
	void load(String path) throws Exception;
	
}
