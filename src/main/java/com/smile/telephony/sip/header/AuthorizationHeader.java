/*
 * A digest credential or challenge: "Digest realm=\"x\", nonce=\"y\", algorithm=MD5". The same class
 * holds Authorization, Proxy-Authorization, WWW-Authenticate and Proxy-Authenticate; the
 * parameters are comma-separated, kept as written, and getParameter drops the quotes.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * public class AuthorizationHeader extends Header
 */
public class AuthorizationHeader extends Header
{
	public static final String NAME = "Authorization";
	protected String scheme;
	/**
	 * Values are kept as written, quotes included, in arrival order so that encodeBody writes them
	 * back the same way.
	 */
	protected LinkedHashMap parameters = new LinkedHashMap();

	public AuthorizationHeader()
	{
		super();
		setHeaderName(NAME);
	}

	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		final String s = string.substring(start).trim();
		// The scheme is the text before the first space; a bare "Digest" with no space fails.
		int space = s.indexOf(' ');
		if (space <= 0)
			throw new ParseException(string, start);
		scheme = s.substring(0, space);
		int i = space + 1;
		while (i < s.length())
		{
			int end = i;
			boolean quoted = false;
			// A parameter ends at a comma outside quotes, and a backslash-escaped quote does not
			// toggle, so realm="a,b" stays whole.
			for (; end < s.length() && (quoted || s.charAt(end) != ','); end++)
				if (s.charAt(end) == '"' && s.charAt(end - 1) != '\\')
					quoted = !quoted;
			final String param = s.substring(i, end).trim();
			final int eq = param.indexOf('=');
			// Empty pieces, as after a trailing comma, are skipped; a non-empty piece without '='
			// fails.
			if (eq > 0)
				parameters.put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
			else if (param.length() > 0)
				throw new ParseException(string, start + i);
			i = end + 1;
		}
		// The whole rest is consumed, so HeaderFactory never makes a list of these.
		return string.length();
	}

	@Override
	protected String encodeBody()
	{
		final StringBuilder buf = new StringBuilder(scheme);
		for (final Iterator it = parameters.entrySet().iterator(); it.hasNext();)
		{
			final Map.Entry e = (Map.Entry) it.next();
			// Only the first parameter finds the buffer as long as the scheme, so it gets a space
			// and the rest get a comma: Digest realm="x", nonce="y".
			buf.append(buf.length() == scheme.length() ? " " : ", ");
			buf.append(e.getKey()).append('=').append(e.getValue());
		}
		return buf.toString();
	}

	public String getParameter(final String name)
	{
		final String value = (String) parameters.get(name);
		// A value that starts and ends with a quote loses both, so "x" gives x; an unknown name
		// gives null.
		if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
			return value.substring(1, value.length() - 1);
		return value;
	}

	@Override
	public boolean equals(final Object other)
	{
		return super.equals(other) && scheme.equals(((AuthorizationHeader) other).scheme)
				&& parameters.equals(((AuthorizationHeader) other).parameters);
	}

	@Override
	public Object clone()
	{
		final AuthorizationHeader copy = (AuthorizationHeader) super.clone();
		copy.parameters = new LinkedHashMap(parameters);
		return copy;
	}
}
