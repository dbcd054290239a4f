/*
 * A name-addr: an optional display name and a URI, encoded as "\"Name\" <uri>", or "<uri>" with no
 * name; the Contact wildcard "*" encodes bare.
 */
package com.smile.telephony.sip.address;

public class Address
{
	protected String displayName;
	protected URI uri;

	public Address(final String displayName, final URI uri)
	{
		this.displayName = displayName;
		this.uri = uri;
	}

	public URI getURI()
	{
		return uri;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String encode()
	{
		if (uri.getScheme() == null)
			return uri.encode();
		final String addr = "<" + uri.encode() + ">";
		return displayName == null ? addr : '"' + displayName + "\" " + addr;
	}

	@Override
	public boolean equals(final Object other)
	{
		if (!(other instanceof Address))
			return false;
		final Address o = (Address) other;
		return uri.equals(o.uri)
				&& (displayName == null ? o.displayName == null : displayName.equals(o.displayName));
	}

	@Override
	public int hashCode()
	{
		return uri.hashCode();
	}

	@Override
	public String toString()
	{
		return encode();
	}
}
