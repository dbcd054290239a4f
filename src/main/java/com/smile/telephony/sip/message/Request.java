/*
 * Adds a SIP request's method, request URI, and the address and port it was received from, plus a
 * one-way client flag. The string constructor parses "METHOD URI VERSION", and getFirstLine
 * rebuilds it with CRLF. createResponse builds a Response carrying over Via, Call-ID, From, To,
 * CSeq, Max-Forwards and Record-Route, stamping the top Via with the received address, so
 * setReceived must be called first when a Via is present. equals adds method and URI to the
 * header-map comparison.
 */
package com.smile.telephony.sip.message;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

public final class Request extends Message {
	public static final String INVITE = "INVITE";
	public static final String ACK = "ACK";
	public static final String BYE = "BYE";
	public static final String CANCEL = "CANCEL";
	public static final String REGISTER = "REGISTER";
	public static final String INFO = "INFO";
	public static final String MESSAGE = "MESSAGE";
	public static final String OPTIONS = "OPTIONS";
	public static final String UPDATE = "UPDATE";
	public static final String PRACK = "PRACK";
	public static final String NOTIFY = "NOTIFY";
	public static final String SUBSCRIBE = "SUBSCRIBE";
	public static final String REFER = "REFER";

	private String method;
	private URI uri;
	private String receivedAddress;
	private int receivedPort;
	private boolean isclient;

	public Request() {
	}

	/**
	 * Splits at the first two spaces: "INVITE sip:bob@b SIP/2.0" gives method INVITE, URI
	 * "sip:bob@b" and version "SIP/2.0". Fewer than two spaces throws at offset 0.
	 */
	public Request(String s) throws ParseException {
		int firstIndex = s.indexOf(' ');
		int secondIndex = s.indexOf(' ', firstIndex + 1);
		if (firstIndex == -1 || secondIndex == -1)
			throw new ParseException(s, 0);
		method = s.substring(0, firstIndex);
		uri = AddressFactory.parseURI(s.substring(firstIndex + 1, secondIndex));
		sipVersion = s.substring(secondIndex + 1);
	}

	/**
	 * Every header argument and vialist must be non-null, since addHeader and setVia dereference
	 * them.
	 */
	public Request(URI uri, String method, CallIdHeader callid, CSeqHeader cseq, FromHeader from, ToHeader to,
			List vialist, MaxForwardsHeader maxForwards) throws ParseException {
		this.uri = uri;
		this.method = method;
		addHeader(callid);
		addHeader(cseq);
		addHeader(from);
		addHeader(to);
		setVia(vialist);
		addHeader(maxForwards);
	}

	public URI getRequestURI() {
		return uri;
	}

	public void setRequestURI(URI requestURI) {
		uri = requestURI;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Needs uri to be set; the no-argument constructor leaves it null.
	 */
	public String getFirstLine() {
		return method + " " + uri.encode() + " " + sipVersion + "\r\n";
	}

	public boolean equals(Object obj) {
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;
		Request request = (Request) obj;
		return method.equals(request.method) && uri.equals(request.uri) && super.equals(obj);
	}

	/**
	 * contentType must be non-null because addHeader reads its name; a null body is ignored by
	 * setContent. No Content-Length is copied, so encoding sizes it from the body.
	 */
	public Response createResponse(int statuscode, final ContentTypeHeader contentType, byte[] body)
			throws ParseException {
		Response response = createResponse(statuscode);
		response.setContentType(contentType);
		response.setContent(body);
		return response;
	}

	public Response createResponse(int statuscode) {
		return createResponse(statuscode, null);
	}

	public Response createResponse(int statuscode, String pharse) {
		Response response = new Response();
		response.setStatusCode(statuscode);
		if (pharse != null)
			response.setReasonPhrase(pharse);
		else
			response.setReasonPhrase(Response.getReasonPhrase(statuscode));

		for (Iterator it = getHeaders(); it.hasNext();) {
			Header header = (Header) it.next();
			String name = header.getName();
			// Via is cast to a HeaderList and only its first element is changed, in place, so the
			// request's own top Via is altered too. received is set when the source address
			// differs from the Via host, and rport is filled when present.
			if (name.equals("Via")) {
				Header convert = (Header) ((HeaderList) header).get(0);
				ViaHeader viaHeader = (ViaHeader) convert;
				if (!receivedAddress.equals(viaHeader.getHost()))
					viaHeader.setReceived(receivedAddress);
				if (viaHeader.hasRport())
					viaHeader.setRport(receivedPort);
				response.addHeader(header);
			}
			// Headers not listed here, such as Contact, Route and Content-*, are not carried over.
			if (name.equals("Call-ID") || name.equals("From") || name.equals("To") || name.equals("CSeq")
					|| name.equals("Max-Forwards") || name.equals("Record-Route"))
				response.addHeader(header);
		}

		return response;
	}

	/**
	 * Must be called before createResponse on a request with a Via, since createResponse compares
	 * receivedAddress.
	 */
	public void setReceived(String inetAddress, int port) {
		receivedAddress = inetAddress;
		receivedPort = port;
	}

	public String getReceivedAddress() {
		return receivedAddress;
	}

	public int getReceivedPort() {
		return receivedPort;
	}

	public boolean isFromClient() {
		return isclient;
	}

	/**
	 * There is no way to reset the flag to false.
	 */
	public void setFromClient() {
		isclient = true;
	}
}
