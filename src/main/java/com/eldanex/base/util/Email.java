package com.eldanex.base.util;

import java.util.regex.Pattern;

/**
 * An e-mail address as typed by a user.
 */
public class Email
{
	// local part, '@', then dot-separated domain labels ending in a top-level domain of 2+ letters
	private static final Pattern ADDRESS = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

	private final String address;

	public Email(String address)
	{
		// The address is stored trimmed. A null address stays null and is never valid.
		this.address = address == null ? null : address.trim();
	}

	public boolean isValidEmail()
	{
		// The 254-character cap applies to the whole trimmed address and is checked before the
		// pattern.
		return address != null && address.length() <= 254 && ADDRESS.matcher(address).matches();
	}

	public String toString()
	{
		return address;
	}
}
