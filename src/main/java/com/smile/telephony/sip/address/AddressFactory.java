/*
 * Makes URIs and addresses: parseURI picks SipURI for sip and sips, TelURL for tel and a plain URI
 * for any other scheme or the Contact wildcard "*".
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;

public class AddressFactory
{
	public static URI parseURI(final String string) throws ParseException
	{
		final String s = string.trim();
		if (s.equals("*"))
			return new URI(null, s);
		final int colon = s.indexOf(':');
		if (colon <= 0)
			throw new ParseException(string, 0);
		final String scheme = s.substring(0, colon).toLowerCase();
		final String rest = s.substring(colon + 1);
		if (scheme.equals("sip") || scheme.equals("sips"))
			return SipURI.parse(scheme, rest);
		if (scheme.equals("tel"))
			return new TelURL(rest);
		return new URI(scheme, rest);
	}

	public static SipURI createSipURI(final String user, final String host)
	{
		return new SipURI(user, host);
	}

	public static Address createAddress(final URI uri)
	{
		return new Address(null, uri);
	}
}
