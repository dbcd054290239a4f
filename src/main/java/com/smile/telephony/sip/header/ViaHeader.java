/*
 * Models a Via header. parseValue splits the value part into protocol name, version, transport,
 * host and port. Branch, received, maddr, ttl and rport are kept as parameters handled by
 * ParametersHeader. encodeBody rebuilds the same layout, and equals compares every part plus the
 * parameters. The constructor's SIP, 2.0 and UDP are defaults that a parse or a setter replaces.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class ViaHeader extends ValueParametersHeader
{
	public static final String NAME = "Via";
	protected String protocolName;
	protected String protocolVersion;
	protected String transport;
	protected String host;
	/**
	 * -1 means no port; hasPort, removePort and encodeBody rely on this.
	 */
	protected int port = -1;

	public ViaHeader()
	{
		super();
		setHeaderName(NAME);

		protocolName = "SIP";
		protocolVersion = "2.0";
		transport = "UDP";
	}

	/**
	 * For "SIP/2.0/TCP relay:5061", sentBy is "SIP/2.0/TCP", giving protocolName "SIP",
	 * protocolVersion "2.0" and transport "TCP". The text after the first space gives host "relay"
	 * and port 5061. A missing space or a missing slash throws a ParseException at 0.
	 */
	@Override
	protected void parseValue(final String value) throws ParseException
	{
		final int space = value.indexOf(' ');
		if (space == -1)
			throw new ParseException(value, 0);
		final String sentBy = value.substring(0, space);
		int slash = sentBy.indexOf('/');
		if (slash == -1)
			throw new ParseException(value, 0);
		protocolName = sentBy.substring(0, slash);
		final String protocol = sentBy.substring(slash + 1);
		slash = protocol.indexOf('/');
		if (slash == -1)
			throw new ParseException(value, 0);
		protocolVersion = protocol.substring(0, slash);
		transport = protocol.substring(slash + 1);
		// Everything after the first space becomes host. This works because
		// ValueParametersHeader.parse passes in only the text before the first ';'.
		host = value.substring(space + 1);

		// Split host into host and port
		final int colon = host.lastIndexOf(':');
		if (colon != -1 && colon > host.lastIndexOf(']'))
		{
			try
			{
				// A non-numeric port is ignored and port keeps its value, yet the ':' suffix is
				// still cut from host below.
				port = Integer.parseInt(host.substring(colon + 1));
			}
			catch (Exception ex)
			{
			}

			host = host.substring(0, colon);
		}
	}

	@Override
	public boolean equals(final Object other)
	{
		if (!(other instanceof ViaHeader))
			return false;
		final ViaHeader o = ((ViaHeader) other);
		return host.equals(o.host)
				&& port == o.port
				&& transport.equals(o.transport)
				&& protocolName.equals(o.protocolName)
				&& protocolVersion.equals(o.protocolVersion)
				&& super.equals(other);
	}

	public String getProtocolVersion()
	{
		return protocolVersion;
	}

	public String getProtocol()
	{
		return protocolName;
	}

	public boolean hasPort()
	{
		return port != -1;
	}

	public void removePort()
	{
		port = -1;
	}

	public void setProtocolVersion(final String protocolVersion)
	{
		this.protocolVersion = protocolVersion;
	}

	public void setHost(final String host)
	{
		this.host = host;
	}

	/**
	 * @param protocol a <code>String</code> value
	 */
	public void setProtocol(final String protocol)
	{
		protocolName = protocol;
	}

	@Override
	protected String encodeBody()
	{
		final StringBuilder buf = new StringBuilder();
		buf.append(protocolName);
		buf.append('/');
		buf.append(protocolVersion);
		buf.append('/');
		buf.append(transport);
		buf.append(' ');
		buf.append(host);
		if (port != -1)
		{
			buf.append(':');
			buf.append(port);
		}
		// This parseValue never sets stringValue, so the inherited encodeBody adds an empty value
		// and then only the parameters.
		buf.append(super.encodeBody());
		return buf.toString();
	}

	public String getHost()
	{
		return host;
	}

	public void setPort(final int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public String getMaddr()
	{
		return getParameter("maddr");
	}

	/**
	 * Returns -1 when rport is absent or is not a whole number, so callers cannot tell those two
	 * cases apart.
	 */
	public int getRport()
	{
		final String rport = getParameter("rport");
		if (rport == null)
			return -1;
		try
		{
			return Integer.parseInt(rport);
		}
		catch (final NumberFormatException e)
		{
			return -1;
		}
	}

	public boolean hasRport()
	{
		return hasParameter("rport");
	}

	public void setRport(final int rport)
	{
		setParameter("rport", String.valueOf(rport));
	}

	public String getTransport()
	{
		return transport;
	}

	public void setTransport(final String transport)
	{
		this.transport = transport;
	}

	/**
	 * Same rule as getRport: a missing or non-numeric ttl gives -1.
	 */
	public int getTTL()
	{
		final String ttl = getParameter("ttl");
		if (ttl == null)
			return -1;
		try
		{
			return Integer.parseInt(ttl);
		}
		catch (final NumberFormatException e)
		{
			return -1;
		}
	}

	public void setTTL(final int ttl)
	{
		setParameter("ttl", String.valueOf(ttl));
	}

	/**
	 * Reads the same maddr parameter as getMaddr.
	 */
	public String getMAddr()
	{
		return getParameter("maddr");
	}

	public void setMAddr(final String maddr)
	{
		setParameter("maddr", maddr);
	}

	public String getReceived()
	{
		return getParameter("received");
	}

	public void setReceived(final String received)
	{
		setParameter("received", received);
	}

	public String getBranch()
	{
		return getParameter("branch");
	}

	public void setBranch(final String branch)
	{
		setParameter("branch", branch);
	}
}
