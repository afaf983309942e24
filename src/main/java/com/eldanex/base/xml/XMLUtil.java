/*
 * Builds XML text by string concatenation: bare start and end tags, single elements whose values
 * are cleaned and wrapped in CDATA, and whole maps turned into a sequence of such elements.
 * removeInvalidXMLCharacters runs a regex strip first, then filters code points; xmlTag depends on
 * both.
 */
package com.eldanex.base.xml;

import com.eldanex.base.service.LogService;

import java.util.Map;
import java.util.logging.Level;

public class XMLUtil
{
	/**
	 * No escaping is done, so xmlStartTag("request") gives "<request>" and the name must already
	 * be valid.
	 */
	public static String xmlStartTag(String tag)
	{
		StringBuilder sbuffer;
		(sbuffer = new StringBuilder()).append("<").append(tag).append(">");
		return sbuffer.toString();
	}
	public static String xmlEndTag(String tag)
	{
		StringBuilder sbuffer;
		(sbuffer = new StringBuilder()).append("</").append(tag).append(">");
		return sbuffer.toString();
	}
	
	/**
	 * A null value returns "" and drops the element entirely. Otherwise "</" becomes "}" and any
	 * remaining '<' or '>' becomes "{", so a value containing "]]>" cannot end the CDATA section
	 * early. Example: xmlTag("a", " x<y> ") strips and trims to "x<y>", then returns
	 * "<a><![CDATA[x{y{]]></a>".
	 */
	public static String xmlTag(String tagName, String tagVal)
	{
		StringBuilder sbuffer;
		sbuffer = new StringBuilder();
		if(tagVal!=null)
		{
			tagVal = XMLUtil.removeInvalidXMLCharacters(tagVal);
			tagVal = tagVal.replaceAll("</", "}").replaceAll("<|>", "{");
			sbuffer.append("<").append(tagName).append(">")
			.append("<![CDATA[").append(tagVal.trim()).append("]]></")
			.append(tagName).append(">");
		}
		return sbuffer.toString();
	}
	
	/**
	 * Elements come out in the map's key iteration order. A null value throws NullPointerException
	 * at toString, which is logged at SEVERE, and that key is skipped.
	 */
	public static String mapToXML(Map<String,? extends Object> map)
	{
		StringBuilder sbuffer = new StringBuilder();
		for(String key : map.keySet())
		{
			try
			{
				sbuffer.append(XMLUtil.xmlTag(key,
						map.get(key).toString()));
			}
			catch(Exception exception)
			{
				LogService.log(new StringBuilder("EXPN.")
				.append("bad protocol data:").append(key)
				.append(", val:").append(map.get(key))
				.append(", err:").append(exception.getMessage())
				.toString(),Level.SEVERE);
			}
		}
		return sbuffer.toString();
	}
	
	/**
	 * Wraps the elements in a request element after the XML declaration. Keys with null values are
	 * skipped silently, because their exception is swallowed.
	 */
	public static String xmlResponseFromMap(Map<String,? extends Object> map)
	{
		StringBuilder xmlBuffer =  null;
		(xmlBuffer = new StringBuilder()).append(IXML.xmlTag);
		xmlBuffer.append(xmlStartTag(IXML.XTAG_REQ_START.replaceAll("[<>/]", "")));//request
		
		for(String key : map.keySet())
		{
			try
			{
				xmlBuffer.append(XMLUtil.xmlTag(key,map.get(key).toString()));
			}
			catch(Exception exception)
			{
			}
		}
		xmlBuffer.append(xmlEndTag(IXML.XTAG_REQ_START.replaceAll("[<>/]", "")));
		return xmlBuffer.toString();
	}
	
	/**
	 * A null input makes stripInvalidXMLCharacters throw NullPointerException, and the catch
	 * returns s unchanged, so null comes back as null. An empty string, or one that becomes empty
	 * after stripping and trimming, returns "".
	 */
	public static String removeInvalidXMLCharacters(String s)
	{
		
		try
		{
			s = stripInvalidXMLCharacters(s);
			StringBuilder out = new StringBuilder(); // Used to hold the output.
			int current; // Used to reference the current character.
			
			if (s == null || ("".equals(s))) return ""; // vacancy test.
			for (int i = 0; i < s.length(); i++) 
			{
				current = s.codePointAt(i);
				// Keeps only tab, LF, CR and the listed code-point ranges; each code point is tested
				// on its own.
				if ((current == 0x9) ||
						(current == 0xA) ||
						(current == 0xD) ||
						((current >= 0x20) && (current <= 0xD7FF)) ||
						((current >= 0xE000) && (current <= 0xFFFD)) ||
						((current >= 0x10000) && (current <= 0x10FFFF)))
					out.appendCodePoint(current);
				if (Character.isSupplementaryCodePoint(current)) i++;
			}
			return out.toString();
		
		}
		catch(Exception e)
		{
			return s;
		}
		
	}
	
	/**
	 * Throws NullPointerException on null input. The trailing trim also removes leading and
	 * trailing tabs, line feeds and carriage returns, even though the character class keeps them.
	 */
	public static String stripInvalidXMLCharacters(String s)
	{
		// Removes characters outside the ranges allowed by XML 1.0
		return s.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\ud800\\udc00-\\udbff\\udfff]","").trim();
	}
	
}
