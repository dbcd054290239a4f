/*
 * Checks that SIP messages survive parsing and encoding. A compact-form REGISTER is parsed into a
 * Request, its values are read back, and it is then encoded and parsed again to confirm that the
 * text stays stable. A MESSAGE whose body looks like a header line checks that parsing stops at
 * the blank line. A 200 response is built from the parsed REGISTER after its source address is
 * recorded, and the test checks which values carry over to it.
 */
package com.smile.telephony.sip.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.ContactHeader;

import org.junit.Test;

/** Parse, encode and re-parse of SIP messages, and a response made from a request. */
public class MessageTest
{
	/** A REGISTER in compact form, as a UDP datagram carries it. */
	static final String REGISTER = "REGISTER sip:example.com SIP/2.0\r\n"
			+ "v: SIP/2.0/UDP 192.0.2.10:5062;branch=z9hG4bKnashds7;rport\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "t: Bob <sip:bob@example.com>\r\n"
			+ "f: \"Bob\" <sip:bob@example.com>;tag=456248\r\n"
			+ "i: 843817637684230@998sdasdh09\r\n"
			+ "CSeq: 1826 REGISTER\r\n"
			+ "m: <sip:bob@192.0.2.10:5062;transport=udp>;expires=3600\r\n"
			+ "l: 0\r\n\r\n";

	@Test
	public void registerInCompactFormParsesAndEncodesBack() throws Exception
	{
		// The one-letter header names are the compact forms of Via, To, From, Call-ID, Contact and
		// Content-Length, and the assertions read them through the full-name accessors.
		final Request request = (Request) Message.parseMessage(REGISTER);
		assertEquals("REGISTER", request.getMethod());
		assertEquals("843817637684230@998sdasdh09", request.getCallId());
		assertEquals(1826, request.getSequenceNumber());
		// The transaction id is the branch parameter of the topmost Via.
		assertEquals("z9hG4bKnashds7", request.getTransactionId());
		assertEquals(5062, request.getTopmostVia().getPort());
		assertEquals("Bob", request.getFrom().getAddress().getDisplayName());
		assertEquals("bob@example.com", request.getTo().getUserAtHost());
		final ContactHeader contact = (ContactHeader) request.getHeader("Contact");
		assertEquals(5062, ((SipURI) contact.getAddress().getURI()).getPort());
		assertEquals("3600", contact.getParameter("expires"));
		final String encoded = request.encodeAsString();
		// Parsing the encoded text must give an equal message, and encoding that message again
		// must give the same text, so repeated round trips are stable.
		assertEquals(request, Message.parseMessage(encoded));
		assertEquals(encoded, Message.parseMessage(encoded).encodeAsString());
	}

	/** The blank line between headers and body ends the headers, whatever the line ends. */
	@Test
	public void bodyIsNotReadAsHeaders() throws Exception
	{
		final Message message = Message.parseMessage("MESSAGE sip:bob@example.com SIP/2.0\r\n"
				+ "Via: SIP/2.0/TCP 192.0.2.20;branch=z9hG4bK776sgdkse\r\n"
				+ "From: <sip:alice@example.com>;tag=49583\r\n"
				+ "To: <sip:bob@example.com>\r\n"
				+ "Call-ID: asd88asd77a@192.0.2.20\r\n"
				+ "CSeq: 1 MESSAGE\r\n"
				+ "c: text/plain; charset=\"UTF-8\"\r\n"
				+ "l: 22\r\n\r\n"
				+ "Subject: lunch at noon");
		assertEquals("UTF-8", message.getContentTypeHeader().getCharset());
		// The body "Subject: lunch at noon" is exactly 22 characters, matching l: 22, and it must
		// not show up as a header.
		assertEquals(22, message.getContentLength());
		assertFalse(message.hasHeader("Subject"));
	}

	@Test
	public void responseFromRequest() throws Exception
	{
		final Request request = (Request) Message.parseMessage(REGISTER);
		// The recorded address and port should come back on the response's top Via as received and
		// rport; the REGISTER's Via asked for this with its bare rport parameter.
		request.setReceived("198.51.100.7", 40123);
		final Response response = request.createResponse(200);
		response.getTo().setTag("8321234356");
		final Response parsed = (Response) Message.parseMessage(response.encodeAsString());
		// "SIP/2.0 200 OK" is 14 characters, so the substring covers exactly the status line
		// without its line end.
		assertEquals("SIP/2.0 200 OK", parsed.encodeAsString().substring(0, 14));
		assertEquals("198.51.100.7", parsed.getTopmostVia().getReceived());
		assertEquals(40123, parsed.getTopmostVia().getRport());
		assertEquals(request.getTopmostVia().getBranch(), parsed.getTopmostVia().getBranch());
		assertEquals(request.getFrom(), parsed.getFrom());
		assertEquals("8321234356", parsed.getToTag());
		assertEquals(request.getCallId(), parsed.getCallId());
		assertEquals(request.getCSeq(), parsed.getCSeq());
		assertEquals(request.getMaxForwards(), parsed.getMaxForwards());
	}
}
