package com.dalvato.tools;

import com.dalvato.contact.ContactAccess;

/**
 * Phone number helpers.
 */
public class PhoneNumberTools
{
	/**
	 * Removes the national or international prefix of a number, as ContactAccess.getJID does.
	 */
	public static String removePrefix(String a_Number)
	{
		return ContactAccess.getJID(a_Number);
	}
}
