/*
 * Walks a MIME message once, at construction, and sorts its parts into plain-text, HTML and
 * attachment lists that later queries read. Multipart containers are descended recursively,
 * embedded messages are kept in the plain list and their bodies parsed too, and everything else
 * lands in attachments. The body accessors choose between plain and HTML by comparing list sizes.
 */
package com.smile.mail;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import smile.util.Utils;

public class MimeMessageParser {

    /**
     * Set once a multipart container is found at any depth; getPlainContent reads it to decide
     * whether an embedded message prints as headers.
     */
    private boolean multipart = false;
    private List<MimePart> plainContent = new ArrayList<MimePart>();
    private List<MimePart> htmlContent = new ArrayList<MimePart>();
    private List<MimePart> attachments = new ArrayList<MimePart>();

    public MimeMessageParser(MimeMessage message) throws Exception {

        parse(message);
    }

    /**
     * Content types are lowercased before matching, but message/rfc822 must match exactly, so that
     * type with parameters falls through to attachments.
     */
    protected void parse(MimePart part) throws Exception {

        String contentType = part.getContentType().toLowerCase();
        String disposition = part.getDisposition();

        if (contentType.startsWith("multipart/")) {

            Multipart mp = (Multipart) part.getContent();

            for (int i = 0; i < mp.getCount(); i++) {
                parse((MimeBodyPart) mp.getBodyPart(i));
            }

            multipart = true;

        } else if (contentType.startsWith("text/plain") && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) {

            plainContent.add(part);

        } else if (contentType.startsWith("text/html") && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) {

            htmlContent.add(part);

        } else if (contentType.equals("message/rfc822") && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
            // embedded message: keep it for its headers and parse its body
            MimePart content = (MimePart) part.getContent();
            plainContent.add(content);
            parse(content);
        } else {
            attachments.add(part);
        }
    }

    public List<MimePart> getAttachments() {
        return attachments;
    }

    public boolean isTextOnly() {
        return (htmlContent.isEmpty() && attachments.isEmpty());
    }

    public String getPlainContent() throws Exception {

        String content = "";

        for (int i=0;i<plainContent.size();i++) {

            MimePart part = plainContent.get(i);
            // When the flag is set, an embedded message adds a To, From, Date and Subject block
            // instead of its content, and every entry ends with CRLF.
            if (multipart && part instanceof MimeMessage) {
                content += getHeaders((MimeMessage)part) + "\r\n";
            } else {
                content += (String)part.getContent() + "\r\n";
            }
        }

        return content;
    }

    public boolean isHtml() {
        // Returns true on a tie, including when both lists are empty; for example, one plain part
        // and one HTML part gives true.
        return (htmlContent.size() >= plainContent.size());
    }

    public String getBodyText() throws Exception {

        // Plain text wins only with strictly more plain parts. Otherwise only the first HTML part
        // is returned, as raw HTML, and with no parts of either kind the result is empty.
        if (plainContent.size() > htmlContent.size()) {

            return getPlainContent();
        }

        if (htmlContent.size() == 0)
          return "";

        return (String) htmlContent.get(0).getContent();
    }

    public String getHtmlAsText(MimePart part) throws Exception {

      return Utils.htmlToText((String) part.getContent());
    }

    private String getHeaders(MimeMessage m) throws Exception {

      // Multiple values of a header are joined with semicolons, and Date is not passed through
      // decodeRFC2047.
      return "To: " + Utils.decodeRFC2047(m.getHeader("To", ";")) + "\r\n" +
              "From: " + Utils.decodeRFC2047(m.getHeader("From", ";")) + "\r\n" +
              "Date: " + m.getHeader("Date", ";") + "\r\n" +
              "Subject: " + Utils.decodeRFC2047(m.getSubject()) + "\r\n";
    }
}
