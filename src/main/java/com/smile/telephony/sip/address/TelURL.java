/*
 * A tel: URL, "tel:+15551234;phone-context=example.com": the number, then its parameters kept as
 * written.
 */
package com.smile.telephony.sip.address;

public class TelURL extends URI
{
	protected String phoneNumber;
	protected String parameters;

	public TelURL(final String rest)
	{
		super("tel");
		final int semi = rest.indexOf(';');
		phoneNumber = semi == -1 ? rest : rest.substring(0, semi);
		parameters = semi == -1 ? "" : rest.substring(semi);
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	@Override
	public String encode()
	{
		return scheme + ":" + phoneNumber + parameters;
	}
}
