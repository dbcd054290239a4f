/*
 * Base for headers that end in ";name=value" parameters. parse reads them up to the next comma
 * outside quotes; a quoted value keeps its quotes, and a parameter without '=' has a null value.
 * encodeBody writes each back as ";name=value".
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ParametersHeader extends Header
{
	protected LinkedHashMap parameters = new LinkedHashMap();

	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		int i = start;
		final int length = string.length();
		while (i < length)
		{
			int end = i;
			boolean quoted = false;
			for (; end < length; end++)
			{
				final char c = string.charAt(end);
				if (c == '"' && (end == 0 || string.charAt(end - 1) != '\\'))
					quoted = !quoted;
				else if (!quoted && (c == ';' || c == ','))
					break;
			}
			final String param = string.substring(i, end).trim();
			if (param.length() > 0)
			{
				final int eq = param.indexOf('=');
				if (eq == -1)
					parameters.put(param, null);
				else
					parameters.put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
			}
			if (end < length && string.charAt(end) == ',')
				return end + 1;
			i = end + 1;
		}
		return length;
	}

	@Override
	protected String encodeBody()
	{
		final StringBuilder buf = new StringBuilder();
		for (final Iterator it = parameters.entrySet().iterator(); it.hasNext();)
		{
			final Map.Entry e = (Map.Entry) it.next();
			buf.append(';').append(e.getKey());
			if (e.getValue() != null)
				buf.append('=').append(e.getValue());
		}
		return buf.toString();
	}

	public String getParameter(final String name)
	{
		return (String) parameters.get(name);
	}

	public boolean hasParameter(final String name)
	{
		return parameters.containsKey(name);
	}

	public void setParameter(final String name, final String value)
	{
		parameters.put(name, value);
	}

	public void removeParameter(final String name)
	{
		parameters.remove(name);
	}

	public Map getParameters()
	{
		return parameters;
	}

	/**
	 * Takes a copy, so later changes on either header stay apart.
	 */
	public void setParameters(final Map parameters)
	{
		this.parameters = new LinkedHashMap(parameters);
	}

	@Override
	public boolean equals(final Object other)
	{
		return super.equals(other) && parameters.equals(((ParametersHeader) other).parameters);
	}

	@Override
	public Object clone()
	{
		final ParametersHeader copy = (ParametersHeader) super.clone();
		copy.parameters = new LinkedHashMap(parameters);
		return copy;
	}
}
