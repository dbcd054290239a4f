/*
 * Base for headers made of one value followed by semicolon-separated parameters. parse splits off
 * the value for parseValue and hands the rest to ParametersHeader. encodeBody writes the value,
 * then the parameters.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * An abstract value header that contains semicolon-delimited
 * parameters.
 */
public abstract class ValueParametersHeader extends ParametersHeader
{
	protected String stringValue;

	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		// Given "v;a=1" from 0, the value is "v" and parameter parsing starts at 2; the method
		// returns whatever ParametersHeader.parse returns.
		final int semi = string.indexOf(';', start);
		final int comma = string.indexOf(',', start);
		if (semi != -1 && (comma == -1 || semi < comma))
		{
			parseValue(string.substring(start, semi));
			return super.parse(string, semi + 1);
		}
		else
		{
			// Value might be followed by load of comma-separated values
			// With no parameters, parsing stops at a comma and returns the index after it, so the
			// caller can read the next value.
			if (comma != -1)
			{
				parseValue(string.substring(start, comma));
				return comma + 1;
			}
			else
			{
				parseValue(string.substring(start));
				return string.length();
			}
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
	protected String encodeBody()
	{
		final StringBuilder buf = new StringBuilder();
		// A null value encodes as empty, leaving only the parameters.
		buf.append(stringValue == null ? "" : stringValue);
		buf.append(super.encodeBody());
		return buf.toString();
	}

	@Override
	public boolean equals(final Object other)
	{
		return super.equals(other)
				&& (stringValue == null ? ((ValueParametersHeader) other).stringValue == null :
						stringValue.equals(((ValueParametersHeader) other).stringValue));
	}
}
