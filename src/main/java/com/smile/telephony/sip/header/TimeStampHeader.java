/*
 * Holds a Timestamp header as a float timestamp and an optional float delay. parse reads them from
 * a space-separated body and encodeBody writes them back. A delay of -1 marks the delay as absent
 * for parse, encodeBody, hasDelay and equals.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class TimeStampHeader extends Header
{
	public static final String NAME = "Timestamp";
	protected float timeStamp;
	/**
	 * -1 means no delay; the constructor, removeDelay and a delay-less parse all set it, so
	 * setDelay(-1) also hides the delay.
	 */
	protected float delay;

	public TimeStampHeader()
	{
		super();

		setHeaderName(NAME);
		delay = -1;
	}

	/**
	 * Consumes the rest of the buffer: "5.25 0.5" gives timeStamp 5.25 and delay 0.5, and any
	 * number error becomes a ParseException at index.
	 */
	protected int parse(final String buf, final int index)
			throws ParseException
	{
		int spaceIndex = buf.indexOf(' ', index);

		// sec.sss delay
		try
		{
			if (spaceIndex != -1)
			{
				// The post-increment cuts the timestamp before the space, then moves past it so
				// the delay text starts after the space.
				final String stampStr = buf.substring(index, spaceIndex++);
				timeStamp = new Float(stampStr).floatValue();
				final String delayStr = buf.substring(spaceIndex);
				delay = new Float(delayStr).floatValue();
			}
			else
			{
				final String stampStr = buf.substring(index);
				timeStamp = new Float(stampStr).floatValue();
				delay = -1;
			}
		}
		catch (Exception e)
		{
			throw new ParseException(buf, index);
		}
		return buf.length();
	}

	public String encodeBody()
	{
		if (delay != -1)
		{
			// Float.toString always shows a fraction, so a timestamp of 5 encodes as "5.0".
			return (new Float(timeStamp)).toString() + " "
					+ (new Float(delay)).toString();
		}
		else
			return (new Float(timeStamp)).toString();
	}

	public boolean equals(final Object obj)
	{
		if (!(obj instanceof TimeStampHeader))
			return false;
		final TimeStampHeader that = (TimeStampHeader) obj;
		return (timeStamp == that.timeStamp) && (delay == that.delay);
	}

	public boolean hasDelay()
	{
		return delay != -1;
	}

	public void removeDelay()
	{
		delay = -1;
	}

	public void setTimeStamp(final float timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	public float getTimeStamp()
	{
		return timeStamp;
	}

	public float getDelay()
	{
		return delay;
	}

	public void setDelay(final float delay)
	{
		this.delay = delay;
	}
}
