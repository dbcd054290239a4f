/*
 * Makes headers from "Name: body" lines or from a name and a body. Names are matched without
 * regard to case and the RFC 3261 compact forms (i, m, e, l, c, f, s, k, t, v, o, r, u...) are
 * expanded, so the message keys each header by its full name. A body with comma-separated values
 * of a list header (Via, Contact...) gives a HeaderList; names without a class of their own give
 * an ExtensionHeader.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

import java.text.ParseException;
import java.util.HashMap;

public class HeaderFactory
{
	private static final HashMap NAMES = new HashMap();

	static
	{
		final String[] names = { "Accept", "Accept-Encoding", "Accept-Language", "Alert-Info",
				"Allow", "Allow-Events", "Authorization", "CSeq", "Call-ID", "Call-Info", "Contact",
				"Content-Disposition", "Content-Encoding", "Content-Language", "Content-Length",
				"Content-Type", "Diversion", "Error-Info", "Event", "Expires", "From", "History-Info",
				"Max-Forwards", "P-Asserted-Identity", "Proxy-Authenticate", "Proxy-Authorization",
				"Proxy-Require", "Record-Route", "Refer-To", "Referred-By", "Require", "Route",
				"Server", "Session-Expires", "Subject", "Supported", "Timestamp", "To",
				"Unsupported", "User-Agent", "Via", "WWW-Authenticate", "Warning" };
		for (int i = 0; i < names.length; i++)
			NAMES.put(names[i].toLowerCase(), names[i]);
		final String[] compact = { "i", "Call-ID", "m", "Contact", "e", "Content-Encoding", "l",
				"Content-Length", "c", "Content-Type", "f", "From", "s", "Subject", "k", "Supported",
				"t", "To", "v", "Via", "o", "Event", "r", "Refer-To", "u", "Allow-Events", "b",
				"Referred-By", "x", "Session-Expires" };
		for (int i = 0; i < compact.length; i += 2)
			NAMES.put(compact[i], compact[i + 1]);
	}

	/**
	 * The full name for a compact form or any spelling of a known name; other names unchanged.
	 */
	public static String getHeaderName(final String name)
	{
		final String full = (String) NAMES.get(name.toLowerCase());
		return full == null ? name : full;
	}

	public static Header createHeader(final String line) throws ParseException
	{
		final int colon = line.indexOf(':');
		if (colon <= 0)
			throw new ParseException(line, 0);
		return createHeader(line.substring(0, colon), line.substring(colon + 1));
	}

	public static Header createHeader(final String headerName, final String body)
			throws ParseException
	{
		final String name = getHeaderName(headerName.trim());
		final String value = body.trim();
		try
		{
			final Header header = newHeader(name);
			int index = header.parse(value, 0);
			if (index >= value.length())
				return header;
			if (!HeaderList.isHeaderList(name))
			{
				// One value that holds a comma, as in a User-Agent product text.
				if (header instanceof ValueHeader)
					((ValueHeader) header).parseValue(value);
				return header;
			}
			final HeaderList list = new HeaderList(name);
			list.add(header);
			while ((index = skipSpaces(value, index)) < value.length())
			{
				final Header next = newHeader(name);
				final int end = next.parse(value, index);
				if (end <= index)
					throw new ParseException(value, index);
				list.add(next);
				index = end;
			}
			return list;
		}
		catch (final RuntimeException e)
		{
			throw new ParseException(value, 0);
		}
	}

	public static ContentTypeHeader createContentTypeHeader(final String type, final String subType)
	{
		return new ContentTypeHeader(type, subType);
	}

	public static ContactHeader createContactHeader(final Address address)
	{
		final ContactHeader header = new ContactHeader();
		header.setAddress(address);
		return header;
	}

	private static int skipSpaces(final String s, int index)
	{
		while (index < s.length() && Character.isWhitespace(s.charAt(index)))
			index++;
		return index;
	}

	private static Header newHeader(final String name)
	{
		switch (name)
		{
		case "Call-ID": return new CallIdHeader();
		case "CSeq": return new CSeqHeader();
		case "From": return new FromHeader();
		case "To": return new ToHeader();
		case "Via": return new ViaHeader();
		case "Contact": return new ContactHeader();
		case "Content-Length": return new ContentLengthHeader();
		case "Content-Type": return new ContentTypeHeader();
		case "Content-Encoding": return new ContentEncodingHeader();
		case "Content-Language": return new ContentLanguageHeader();
		case "Content-Disposition": return new ContentDispositionHeader();
		case "Expires": return new ExpiresHeader();
		case "Max-Forwards": return new MaxForwardsHeader();
		case "Call-Info": return new CallInfoHeader();
		case "Event": return new EventHeader();
		case "Allow-Events": return new AllowEventsHeader();
		case "P-Asserted-Identity": return new PAssertedIdentityHeader();
		case "Refer-To": return new ReferToHeader();
		case "Server": return new ServerHeader();
		case "User-Agent": return new UserAgentHeader();
		case "Supported": return new SupportedHeader();
		case "Unsupported": return new UnsupportedHeader();
		case "Timestamp": return new TimeStampHeader();
		case "Warning": return new WarningHeader();
		case "Authorization":
		case "Proxy-Authorization":
		case "WWW-Authenticate":
		case "Proxy-Authenticate":
			final AuthorizationHeader auth = new AuthorizationHeader();
			auth.setHeaderName(name);
			return auth;
		default: return new ExtensionHeader(name);
		}
	}
}
