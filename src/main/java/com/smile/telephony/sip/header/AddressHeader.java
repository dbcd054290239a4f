/*
 * Base for headers holding an address and parameters: "\"Name\" <uri;uri-params>;tag=x", or a
 * bare "uri;tag=x" whose parameters after ';' belong to the header. parse stops after the value
 * at a comma, so a Contact list gives one header per address.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;
import com.smile.telephony.sip.address.URI;

import java.text.ParseException;

public abstract class AddressHeader extends ParametersHeader
{
	protected Address address;

	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		int i = start;
		String displayName = null;
		if (i < string.length() && string.charAt(i) == '"')
		{
			final int quote = string.indexOf('"', i + 1);
			if (quote == -1)
				throw new ParseException(string, i);
			displayName = string.substring(i + 1, quote);
			i = quote + 1;
		}
		int end = i;
		while (end < string.length() && "<;,".indexOf(string.charAt(end)) == -1)
			end++;
		final String uri;
		if (end < string.length() && string.charAt(end) == '<')
		{
			final String name = string.substring(i, end).trim();
			if (displayName == null && name.length() > 0)
				displayName = name;
			final int close = string.indexOf('>', end);
			if (close == -1)
				throw new ParseException(string, end);
			uri = string.substring(end + 1, close);
			end = close + 1;
			while (end < string.length() && string.charAt(end) == ' ')
				end++;
		}
		else
			uri = string.substring(i, end).trim();
		address = new Address(displayName, AddressFactory.parseURI(uri));
		if (end >= string.length())
			return string.length();
		if (string.charAt(end) == ';')
			return super.parse(string, end + 1);
		if (string.charAt(end) == ',')
			return end + 1;
		throw new ParseException(string, end);
	}

	@Override
	protected String encodeBody()
	{
		return address.encode() + super.encodeBody();
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(final Address address)
	{
		this.address = address;
	}

	/**
	 * "user@host" of a SIP URI (the host alone without a user), the number of a tel URL, or the
	 * whole URI otherwise.
	 */
	public String getUserAtHost()
	{
		final URI uri = address.getURI();
		if (uri instanceof SipURI)
		{
			final SipURI sip = (SipURI) uri;
			return sip.getUser() == null ? sip.getHost() : sip.getUser() + "@" + sip.getHost();
		}
		if (uri instanceof TelURL)
			return ((TelURL) uri).getPhoneNumber();
		return uri.encode();
	}

	@Override
	public boolean equals(final Object other)
	{
		return super.equals(other) && address.equals(((AddressHeader) other).address);
	}
}
