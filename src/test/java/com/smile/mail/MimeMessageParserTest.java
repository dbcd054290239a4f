/*
 * Checks MimeMessageParser on messages built with JavaMail and passed through received, so the
 * parser reads a parsed stream with CRLF line ends. The cases are a mixed message holding text and
 * HTML alternatives plus a CSV attachment, a single plain-text message, and a forwarded
 * message/rfc822 part whose headers are expected in the plain content. A last test looks up
 * ServiceProviders by name and by host.
 */
package com.smile.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class MimeMessageParserTest
{
	private static final Session SESSION = Session.getInstance(new Properties());

	/** Writes the message out and reads it back, as a message fetched from a server is read. */
	private static MimeMessage received(MimeMessage message) throws Exception
	{
		// saveChanges updates the headers from the content before the message is written.
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
	}

	private static MimeBodyPart text(String text, String subtype)
		throws Exception
	{
		MimeBodyPart part = new MimeBodyPart();
		// The subtype makes this a text/plain or text/html part in UTF-8.
		part.setText(text, "UTF-8", subtype);
		return part;
	}

	@Test
	public void splitsTextHtmlAndAttachment() throws Exception
	{
		MimeMultipart alternative = new MimeMultipart("alternative");
		alternative.addBodyPart(text("Hello Bob", "plain"));
		alternative.addBodyPart(text("<html><head><title>t</title></head><body><b>Hello</b> Bob</body></html>", "html"));
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(alternative);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setContent("a,b\n1,2\n", "text/csv");
		attachment.setFileName("data.csv");
		attachment.setDisposition(Part.ATTACHMENT);
		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(body);
		mixed.addBodyPart(attachment);
		MimeMessage message = new MimeMessage(SESSION);
		message.setSubject("Report");
		message.setContent(mixed);

		MimeMessageParser parser = new MimeMessageParser(received(message));

		// The plain alternative comes back with a trailing CRLF, the line end of the written
		// stream.
		assertEquals("Hello Bob\r\n", parser.getPlainContent());
		assertTrue(parser.isHtml());
		assertFalse(parser.isTextOnly());
		// With an HTML alternative present, getBodyText is expected to give the HTML while
		// getPlainContent gives the plain text.
		assertTrue(parser.getBodyText().contains("<b>Hello</b> Bob"));
		assertEquals(1, parser.getAttachments().size());
		assertEquals("data.csv", parser.getAttachments().get(0).getFileName());
	}

	@Test
	public void plainMessageAndEmbeddedMessageHeaders() throws Exception
	{
		MimeMessage plain = new MimeMessage(SESSION);
		plain.setText("Just text");
		MimeMessageParser parser = new MimeMessageParser(received(plain));
		assertTrue(parser.isTextOnly());
		assertFalse(parser.isHtml());
		assertEquals("Just text\r\n", parser.getBodyText());

		MimeMessage inner = new MimeMessage(SESSION);
		// An encoded-word subject; the assertion below expects it decoded in the forwarded header
		// lines.
		inner.setSubject("=?UTF-8?B?SGVsbG8=?=");
		inner.setHeader("From", "alice@example.org");
		inner.setHeader("To", "bob@example.org");
		inner.setText("inner body");
		MimeBodyPart forwarded = new MimeBodyPart();
		// The inner message is round-tripped too, so it is attached as a parsed message.
		forwarded.setContent(received(inner), "message/rfc822");
		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(text("see below", "plain"));
		mixed.addBodyPart(forwarded);
		MimeMessage outer = new MimeMessage(SESSION);
		outer.setContent(mixed);

		String content = new MimeMessageParser(received(outer)).getPlainContent();
		assertTrue(content, content.startsWith("see below\r\n"));
		assertTrue(content, content.contains("From: alice@example.org\r\n"));
		assertTrue(content, content.contains("Subject: Hello\r\n"));
	}

	@Test
	public void providerLookup()
	{
		// Lookup by name is case-sensitive: "GMail" matches and "gmail" gives null.
		assertEquals("imap.gmail.com", ServiceProviders.getServiceAddress("GMail"));
		assertNull(ServiceProviders.getServiceAddress("gmail"));
		assertTrue(ServiceProviders.containsServiceHost("outlook.office365.com"));
		assertFalse(ServiceProviders.containsServiceHost("imap.example.org"));
		// getServices is expected to hold one entry per element of SERVICES.
		assertEquals(ServiceProviders.SERVICES.length, ServiceProviders.getServices().size());
	}
}
