/*
 * All headers of one name that may appear more than once or as a comma-separated list (Via,
 * Route, Contact...). Each element encodes on its own line.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class HeaderList extends Header
{
	/**
	 * Full names are matched exactly by contains, so callers pass the name that
	 * HeaderFactory.getHeaderName gives; "via" would not match.
	 */
	private static final List LIST_NAMES = Arrays.asList(new String[] { "Via", "Route",
			"Record-Route", "Contact", "Allow", "Allow-Events", "Supported", "Unsupported", "Require",
			"Proxy-Require", "Warning", "Diversion", "History-Info", "Accept", "Accept-Encoding",
			"Accept-Language", "Content-Encoding", "Content-Language", "Call-Info", "Alert-Info",
			"Error-Info", "P-Asserted-Identity" });

	/**
	 * Elements are kept in the order added; each is expected to be a Header, since getFirst,
	 * encode and clone cast to it.
	 */
	private LinkedList list = new LinkedList();

	public HeaderList(final String name)
	{
		// This also marks a Via list as required, as it would a single Via.
		setHeaderName(name);
	}

	public static boolean isHeaderList(final String name)
	{
		return LIST_NAMES.contains(name);
	}

	public void add(final Object header)
	{
		list.add(header);
	}

	public Object get(final int index)
	{
		return list.get(index);
	}

	public Header getFirst()
	{
		// Throws NoSuchElementException on an empty list.
		return (Header) list.getFirst();
	}

	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	public Iterator iterator()
	{
		return list.iterator();
	}

	public ListIterator listIterator()
	{
		return list.listIterator();
	}

	/**
	 * A list is built by HeaderFactory from its elements, never parsed as one.
	 */
	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		throw new ParseException(string, start);
	}

	@Override
	protected String encodeBody()
	{
		final StringBuilder buf = new StringBuilder();
		for (final Iterator it = list.iterator(); it.hasNext();)
			buf.append(buf.length() == 0 ? "" : ", ").append(((Header) it.next()).encodeBody());
		return buf.toString();
	}

	@Override
	public String encode()
	{
		final StringBuilder buf = new StringBuilder();
		for (final Iterator it = list.iterator(); it.hasNext();)
			buf.append(((Header) it.next()).encode());
		return buf.toString();
	}

	@Override
	public boolean equals(final Object other)
	{
		// Order matters: the same elements in another order are not equal.
		return super.equals(other) && list.equals(((HeaderList) other).list);
	}

	@Override
	public Object clone()
	{
		final HeaderList copy = (HeaderList) super.clone();
		copy.list = new LinkedList();
		for (final Iterator it = list.iterator(); it.hasNext();)
			copy.list.add(((Header) it.next()).clone());
		return copy;
	}
}
