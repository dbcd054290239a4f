/*
 * A sip: or sips: URI, "sip:user:password@host:port;param=value?headers". The port is -1 when
 * absent; a parameter without a value is kept with a null value. An IPv6 host keeps its brackets.
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SipURI extends URI
{
	protected String user;
	protected String password;
	protected String host;
	protected int port = -1;
	/**
	 * Insertion order is kept, so encode writes parameters back in the order they were parsed or
	 * set.
	 */
	protected LinkedHashMap parameters = new LinkedHashMap();
	protected String headers;

	public SipURI(final String user, final String host)
	{
		super("sip");
		this.user = user;
		this.host = host;
	}

	/**
	 * rest is the text after "sip:", for example "alice@host:5060;transport=tcp".
	 */
	static SipURI parse(final String scheme, final String rest) throws ParseException
	{
		final SipURI uri = new SipURI(null, null);
		// Set after the constructor, which always gives "sip", so a parsed "sips" URI keeps its
		// own scheme.
		uri.scheme = scheme;
		uri.parseRest(rest);
		return uri;
	}

	private void parseRest(final String rest) throws ParseException
	{
		String s = rest;
		// Headers are cut off first, so any '@', ';' or ':' inside them never reaches the user,
		// parameter or port parsing.
		final int question = s.indexOf('?');
		if (question != -1)
		{
			headers = s.substring(question + 1);
			s = s.substring(0, question);
		}
		// The last '@' is used, so for "a@b@host" the user is "a@b" and the host is "host".
		final int at = s.lastIndexOf('@');
		if (at != -1)
		{
			user = s.substring(0, at);
			s = s.substring(at + 1);
			final int colon = user.indexOf(':');
			if (colon != -1)
			{
				password = user.substring(colon + 1);
				user = user.substring(0, colon);
			}
		}
		// Parameters are removed before the port is looked for, so a colon inside a parameter
		// value is never read as a port.
		final int semi = s.indexOf(';');
		if (semi != -1)
		{
			for (final String param : s.substring(semi + 1).split(";"))
			{
				final int eq = param.indexOf('=');
				if (eq == -1)
					parameters.put(param, null);
				else
					parameters.put(param.substring(0, eq), param.substring(eq + 1));
			}
			s = s.substring(0, semi);
		}
		final int colon = s.lastIndexOf(':');
		// Only a colon after the last ']' counts: "[::1]" keeps its whole text as host, while
		// "[::1]:5070" gives port 5070.
		if (colon != -1 && colon > s.lastIndexOf(']'))
		{
			try
			{
				port = Integer.parseInt(s.substring(colon + 1));
			}
			catch (final NumberFormatException e)
			{
				throw new ParseException(rest, colon + 1);
			}
			s = s.substring(0, colon);
		}
		// A URI such as "alice@" or ";lr" with nothing left for the host is rejected.
		if (s.length() == 0)
			throw new ParseException(rest, 0);
		host = s;
	}

	public String getUser()
	{
		return user;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(final int port)
	{
		this.port = port;
	}

	public void setTransportParam(final String transport)
	{
		// Replacing an existing transport entry keeps its original position in the encoded order.
		parameters.put("transport", transport.toLowerCase());
	}

	@Override
	public String encode()
	{
		final StringBuilder buf = new StringBuilder(scheme).append(':');
		if (user != null)
		{
			buf.append(user);
			if (password != null)
				buf.append(':').append(password);
			buf.append('@');
		}
		buf.append(host);
		if (port != -1)
			buf.append(':').append(port);
		for (final Iterator it = parameters.entrySet().iterator(); it.hasNext();)
		{
			final Map.Entry e = (Map.Entry) it.next();
			buf.append(';').append(e.getKey());
			// A parameter stored with a null value is written bare, as in ";lr".
			if (e.getValue() != null)
				buf.append('=').append(e.getValue());
		}
		if (headers != null)
			buf.append('?').append(headers);
		return buf.toString();
	}
}
