/*
 * Provides string helpers: cutting text to a length with or without the ellipsis field appended, a
 * device-name check, HTML stripping for one string or a collection, and removing characters by
 * regular expression. All are instance methods except removeInvalidChars.
 */
package com.eldanex.base.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	private String ellipsis = "";

	public String shortenNoEllipses(String string, int length) {
		if (string == null || string.isEmpty()) {
			return string;
		}
		if (string.length() > length) {
			// For a 15-character string and length 10 this returns the first 10 characters.
			return string.substring(0, length);
		}
		return string;
	}

	public String shorten(String string, int length) {
		if (string == null || string.isEmpty()) {
			return string;
		}
		if (string.length() > length) {
			// Three characters are held back for the ellipsis: length 10 on a 15-character string
			// keeps 7 and appends the ellipsis field; a length under 3 makes substring throw.
			return string.substring(0, length - 3).concat(ellipsis);
		}
		return string;
	}

	public String shorten(String string, int offset, int length) {
		if (string == null || string.isEmpty()) {
			return string;
		}
		// With offset 2 and length 10 on a 20-character string, 18 > 10, so characters 2 to 8 are
		// kept; otherwise the whole string comes back, offset not applied.
		if (string.length() - offset > length) {
			return string.substring(offset, offset + length - 3).concat(ellipsis);
		}
		return string;
	}
	
	public boolean hasInvalidCharacter(String deviceName) {
		Pattern pattern = Pattern.compile("", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(deviceName);
		return matcher.matches();
	}
	
	public String stripHTML(String value) {
		return value.replaceAll("", "").trim();
	}
	
	public Collection<String> stripHTML(Collection<String> values) {
		// A new list is built, so the input collection is left unchanged and results follow its
		// iteration order.
		Collection<String> normalValues = new LinkedList<String>();
		for(String value: values) {
			normalValues.add(stripHTML(value));
		}
		return normalValues;
		
	}
	/** remove invalid characters from given string */
	public static String removeInvalidChars(String input) {
		return input.replaceAll("", "");
	}
}
