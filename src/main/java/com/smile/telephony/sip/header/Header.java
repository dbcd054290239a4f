/*
 * Base of every SIP header: a name, parse of one value from a string, and encode as
 * "Name: body\r\n". Call-ID, Via, From, To and CSeq are the required headers, which
 * Message.encodeHeaders writes first. toString gives the body alone.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public abstract class Header implements Cloneable
{
	protected String headerName;
	protected boolean required;

	public static boolean isRequired(final String name)
	{
		return name.equals("Call-ID") || name.equals("Via") || name.equals("From")
				|| name.equals("To") || name.equals("CSeq");
	}

	protected void setHeaderName(final String name)
	{
		headerName = name;
		required = isRequired(name);
	}

	public String getHeaderName()
	{
		return headerName;
	}

	public String getName()
	{
		return headerName;
	}

	public boolean isRequired()
	{
		return required;
	}

	/**
	 * Parses one value of the header body from start, and returns where the next comma-separated
	 * value starts, or the length of the string.
	 */
	protected abstract int parse(String string, int start) throws ParseException;

	protected abstract String encodeBody();

	public String getValue()
	{
		return encodeBody();
	}

	public String encode()
	{
		return headerName + ": " + encodeBody() + "\r\n";
	}

	@Override
	public boolean equals(final Object other)
	{
		return other != null && other.getClass() == getClass()
				&& headerName.equalsIgnoreCase(((Header) other).headerName);
	}

	@Override
	public int hashCode()
	{
		return headerName.toLowerCase().hashCode();
	}

	/**
	 * A copy that can be changed without changing this header.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (final CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	@Override
	public String toString()
	{
		return getValue();
	}
}
