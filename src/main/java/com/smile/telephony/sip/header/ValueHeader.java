/*
 * Base for headers whose body is one string. parse takes the text up to the next comma and passes
 * it to the overridable parseValue. It then returns the index where the next comma-separated value
 * starts.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * An abstract "value" header field composed of a single string.
 */
public abstract class ValueHeader extends Header
{
	protected String stringValue;

	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		// Parsing "a,b" from 0 stores "a" and returns 2; the stored value is not trimmed.
		int comma = string.indexOf(',', start);
		if (comma != -1)
		{
			parseValue(string.substring(start, comma++));
			return comma;
		}
		else
		{
			parseValue(string.substring(start));
			return string.length();
		}
	}

	/**
	 * Parse the value string.
	 * <P>
	 * Default implementation just remembers the string.
	 * 
	 * @param value a <code>String</code> value
	 * @exception ParseException if an error occurs
	 */
	protected void parseValue(final String value) throws ParseException
	{
		stringValue = value;
	}

	@Override
	public String getValue()
	{
		return stringValue;
	}

	public void setValue(final String value)
	{
		stringValue = value;
	}

	@Override
	protected String encodeBody()
	{
		return stringValue;
	}

	@Override
	public boolean equals(final Object other)
	{
		// Equal only if super.equals holds and both values are null or are equal strings.
		if (super.equals(other)
				&& (stringValue == null && ((ValueHeader) other).stringValue == null
				|| stringValue != null && stringValue.equals(((ValueHeader) other).stringValue)))
			return true;
		else
			return false;
	}
}
