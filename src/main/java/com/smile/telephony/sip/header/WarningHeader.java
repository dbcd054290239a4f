/*
 * Models a Warning header as a numeric code, an agent and optional quoted text, parsed from and
 * encoded to the space-separated form "code agent text"; the constants name the code values.
 * Because parseValue is overridden, these three fields carry the header rather than the inherited
 * stringValue.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class WarningHeader extends ValueHeader
{
	public static final String NAME = "Warning";
	public static final int INCOMPATIBLE_NETWORK_PROTOCOL = 300;
	public static final int INCOMPATIBLE_NETWORK_ADDRESS_FORMATS = 301;
	public static final int INCOMPATIBLE_TRANSPORT_PROTOCOL = 302;
	public static final int INCOMPATIBLE_BANDWIDTH_UNITS = 303;
	public static final int MEDIA_TYPE_NOT_AVAILABLE = 304;
	public static final int INCOMPATIBLE_MEDIA_FORMAT = 305;
	public static final int ATTRIBUTE_NOT_UNDERSTOOD = 306;
	public static final int SESSION_DESCRIPTION_PARAMETER_NOT_UNDERSTOOD = 307;
	public static final int MULTICAST_NOT_AVAILABLE = 330;
	public static final int UNICAST_NOT_AVAILABLE = 331;
	public static final int INSUFFICIENT_BANDWIDTH = 370;
	public static final int MISCELLANEOUS_WARNING = 399;
	protected int code;
	protected String agent;
	protected String text;

	public WarningHeader()
	{
		super();
		setHeaderName(NAME);
	}

	@Override
	protected void parseValue(final String value) throws ParseException
	{
		// For "399 relay \"Busy here\"", code is 399, agent is "relay" and text keeps its quotes.
		// A body with no space makes substring fail, and that failure is rethrown as a
		// ParseException at 0.
		final int space = value.indexOf(' ');
		try
		{
			code = Integer.parseInt(value.substring(0, space));
			final int space2 = value.indexOf(' ', space + 1);
			if (space2 != -1)
			{
				agent = value.substring(space + 1, space2);
				text = value.substring(space2 + 1);
			}
			else
			{
				// With only one space, the rest of the body is the agent and text keeps whatever
				// it held before.
				agent = value.substring(space + 1);
			}
		}
		catch (final Exception e)
		{
			throw new ParseException(value, 0);
		}
	}

	@Override
	public String encodeBody()
	{
		// Null text is left out, so only "code agent" is written.
		String result = code + " " + agent;
		if (text != null)
			result += " " + text;
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof WarningHeader))
			return false;
		final WarningHeader warning = (WarningHeader) obj;
		return code == warning.code
				&& agent.equals(warning.agent)
				&& (text == null ? warning.text == null : text.equals(warning.text));
	}

	public int getCode()
	{
		return code;
	}

	public String getAgent()
	{
		return agent;
	}

	public String getText()
	{
		return text;
	}

	public void setCode(final int code)
	{
		this.code = code;
	}

	public void setAgent(final String agent)
	{
		this.agent = agent;
	}

	public void setText(final String text)
	{
		// Stores non-null text wrapped in double quotes, matching the quoted form parseValue keeps, so
		// encodeBody writes it unchanged.
		this.text = text == null ? null : '"' + text + '"';
	}
}
