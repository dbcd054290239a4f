/*
 * The required CSeq header: "1826 REGISTER", a sequence number and the method it numbers.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class CSeqHeader extends Header
{
	public static final String NAME = "CSeq";
	protected int sequenceNumber;
	protected String method;

	public CSeqHeader()
	{
		super();
		setHeaderName(NAME);
	}

	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		// Splitting on runs of whitespace must give exactly two tokens: "1826 REGISTER" passes,
		// while "1826" or "1 INVITE, 2 BYE" fails.
		final String[] parts = string.substring(start).trim().split("\\s+");
		if (parts.length != 2)
			throw new ParseException(string, start);
		try
		{
			// A number that is not numeric or is beyond int range ends in ParseException;
			// Integer.parseInt accepts a leading sign.
			sequenceNumber = Integer.parseInt(parts[0]);
		}
		catch (final NumberFormatException e)
		{
			throw new ParseException(string, start);
		}
		method = parts[1];
		// The whole body is consumed, so a CSeq is never a list.
		return string.length();
	}

	@Override
	protected String encodeBody()
	{
		return sequenceNumber + " " + method;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(final int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public String getMethod()
	{
		return method;
	}

	@Override
	public boolean equals(final Object other)
	{
		// The method is compared case-sensitively.
		return super.equals(other) && sequenceNumber == ((CSeqHeader) other).sequenceNumber
				&& method.equals(((CSeqHeader) other).method);
	}
}
