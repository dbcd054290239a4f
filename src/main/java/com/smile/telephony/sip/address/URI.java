/*
 * A URI as "scheme:data". Schemes other than sip, sips and tel (http in a Call-Info, urn...) stay
 * in this form; SipURI and TelURL parse their own. The Contact wildcard "*" has no scheme.
 */
package com.smile.telephony.sip.address;

public class URI
{
	protected String scheme;
	protected String schemeData;

	protected URI(final String scheme)
	{
		this.scheme = scheme;
	}

	public URI(final String scheme, final String schemeData)
	{
		this.scheme = scheme;
		this.schemeData = schemeData;
	}

	public String getScheme()
	{
		return scheme;
	}

	public String encode()
	{
		return scheme == null ? schemeData : scheme + ":" + schemeData;
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof URI && encode().equals(((URI) other).encode());
	}

	@Override
	public int hashCode()
	{
		return encode().hashCode();
	}

	@Override
	public String toString()
	{
		return encode();
	}
}
