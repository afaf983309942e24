package com.eldanex.base.service;

/**
 * Boolean values as they are stored in properties, options and XML.
 */
public interface IStrings
{
	/**
	 * Lower case, the same text Boolean.toString produces, so values written either way compare
	 * equal.
	 */
	public final static String STR_TRUE = "true";
	public final static String STR_FALSE = "false";
}
