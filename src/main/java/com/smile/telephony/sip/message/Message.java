/*
 * Models a SIP message as a protocol version, a name-keyed header map and a body held either as
 * bytes or as an unread input stream. Header names that may repeat are stored under one key as a
 * HeaderList: addHeader merges new values into it, and getHeader returns its first element.
 * encodeHeaders writes the subclass's start line, then Call-ID, Via, From, To and CSeq, then every
 * other header whose isRequired() is false, then Content-Length and a blank line. parseMessage
 * splits text into lines, builds a Response or Request from the first line and passes each later
 * line to addHeader. Dialog, transaction and subscription keys are derived from Call-ID, From, To,
 * CSeq and the top Via.
 */
package com.smile.telephony.sip.message;

import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentDispositionHeader;
import com.smile.telephony.sip.header.ContentEncodingHeader;
import com.smile.telephony.sip.header.ContentLanguageHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.ExtensionHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class Message {
	public static final String DEFAULT_CHARSET = "UTF-8";
	public static final String BRANCH_MAGIC_COOKIE = "z9hG4bK";
	protected String sipVersion;
	/**
	 * Keys are header names exactly as passed, compared case-sensitively; each value is either a
	 * single Header or a HeaderList of same-named headers.
	 */
	protected HashMap headers;
	/**
	 * Body bytes; getContent prefers these over contentStream, and getContentBytes(int) fills them
	 * by draining the stream.
	 */
	private byte[] contentBytes;
	private InputStream contentStream;

	public Message() {
		sipVersion = "SIP/2.0";
		headers = new HashMap();
		contentBytes = null;
	}

	public void setSIPVersion(String s) {
		sipVersion = s;
	}

	public String getSIPVersion() {
		return sipVersion;
	}

	public Iterator getHeaderNames() {
		return headers.keySet().iterator();
	}

	public Iterator getHeaders() {
		return headers.values().iterator();
	}

	/**
	 * Never returns null: a single or missing header is wrapped in a new HeaderList that is not
	 * stored, so changes made through this iterator reach the map only when the stored value is
	 * already a list.
	 */
	public ListIterator getHeaders(String s) {
		Header h = (Header) headers.get(s);
		if (h instanceof HeaderList)
			return ((HeaderList) h).listIterator();
		else {
			HeaderList hl = new HeaderList(s);
			if (h != null)
				hl.add(h);
			return hl.listIterator();
		}
	}

	/**
	 * Unlike getHeaders(String), gives null when the name is absent; a single header is wrapped in
	 * a new, unstored list.
	 */
	public HeaderList getHeaderList(String s) {
		Header h = (Header) headers.get(s);
		if (h == null)
			return null;
		if (h instanceof HeaderList)
			return (HeaderList) h;
		else {
			HeaderList hl = new HeaderList(s);
			hl.add(h);
			return hl;
		}
	}

	public List getExtensionHeaders() {
		Vector v = new Vector();
		for (Iterator it = headers.values().iterator(); it.hasNext();) {
			Object next = it.next();
			if (next instanceof ExtensionHeader)
				v.add(next);
		}

		return v;
	}

	public Header getHeader(String s) {
		Header h = (Header) headers.get(s);
		if (h instanceof HeaderList)
			return ((HeaderList) h).getFirst();
		else
			return h;
	}

	/**
	 * If the factory rejects the line, lines with no colon, required names and Contact rethrow;
	 * names that are list headers are silently dropped; anything else becomes an ExtensionHeader
	 * with the raw text after the colon, leading space kept, replacing any earlier header of that
	 * name.
	 */
	public void addHeader(String s) throws ParseException {
		try {
			addHeader(HeaderFactory.createHeader(s));
			return;
		} catch (ParseException ex) {
			int index = s.indexOf(':');
			if (index == -1)
				throw ex;
			String s1 = s.substring(0, index).trim();
			if (Header.isRequired(s1) || s1.equals("Contact"))
				throw ex;
			if (HeaderList.isHeaderList(s1))
				return;
			ExtensionHeader extensionHeader = new ExtensionHeader(s1);
			extensionHeader.setValue(s.substring(index + 1));
			headers.put(s1, extensionHeader);
		}
	}

	/**
	 * Appends to an existing list, whether given one header or a whole list; for a list-type name
	 * with a single header, builds a list holding the old single header, if any, then the new one;
	 * otherwise the new value replaces the old entry outright.
	 */
	public void addHeader(Header header) {
		Object obj = headers.get(header.getName());
		if (obj instanceof HeaderList) {
			if (header instanceof HeaderList) {
				for (Iterator iterator = ((HeaderList) header).iterator(); iterator.hasNext(); ((HeaderList) obj).add(iterator.next()))
					;
			} else {
				((HeaderList) obj).add(header);
			}
		} else if (!(header instanceof HeaderList) && HeaderList.isHeaderList(header.getName())) {
			HeaderList headerList = new HeaderList(header.getName());
			if (obj instanceof Header)
				headerList.add(obj);
			headerList.add(header);
			headers.put(header.getName(), headerList);
		} else {
			headers.put(header.getName(), header);
		}
	}

	public void removeHeader(String s) {
		headers.remove(s);
	}

	/**
	 * Compares the headers map only, and content is ignored. A null argument gives false.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;
		else
			return headers.equals(((Message) obj).headers);
	}

	public ContentLengthHeader getContentLengthHeader() {
		return (ContentLengthHeader) getHeader("Content-Length");
	}

	public ContentTypeHeader getContentTypeHeader() {
		return (ContentTypeHeader) getHeader("Content-Type");
	}

	public FromHeader getFrom() {
		return (FromHeader) getHeader("From");
	}

	public HeaderList getContactHeaders() {
		return getHeaderList("Contact");
	}

	public HeaderList getViaHeaders() {
		return getHeaderList("Via");
	}

	public ViaHeader getTopmostVia() {
		Iterator iterator = getHeaders("Via");
		if (!iterator.hasNext())
			return null;
		else
			return (ViaHeader) iterator.next();
	}

	/**
	 * Passes a whole list to addHeader, so when a Via list is already stored these entries are
	 * appended to it rather than replacing it.
	 */
	public void setVia(List list) {
		HeaderList headerList = new HeaderList("Via");
		for (ListIterator listIterator = list.listIterator(); listIterator.hasNext(); headerList.add((ViaHeader) listIterator
				.next()))
			;
		addHeader(headerList);
	}

	/**
	 * Gives -1 when there is no CSeq header.
	 */
	public int getSequenceNumber() {
		CSeqHeader cSeqHeader = getCSeq();
		if (cSeqHeader != null)
			return cSeqHeader.getSequenceNumber();
		else
			return -1;
	}

	public CSeqHeader getCSeq() {
		return (CSeqHeader) getHeader("CSeq");
	}

	public AuthorizationHeader getAuthorization() {
		return (AuthorizationHeader) getHeader("Authorization");
	}

	public MaxForwardsHeader getMaxForwards() {
		return (MaxForwardsHeader) getHeader("Max-Forwards");
	}

	public void setMaxForwards(MaxForwardsHeader mf) {
		addHeader(mf);
	}

	public HeaderList getRouteHeaders() {
		return getHeaderList("Route");
	}

	public CallIdHeader getCallIdHeader() {
		return (CallIdHeader) getHeader("Call-ID");
	}

	/**
	 * Requires a Call-ID header; getCallIdHeader gives null without one, and it is dereferenced
	 * here.
	 */
	public String getCallId() {
		return getCallIdHeader().getCallId();
	}

	public void setCallId(CallIdHeader callid) {
		addHeader(callid);
	}

	/**
	 * The new header is stored before its value is set; the same object is then updated in place,
	 * so the map sees the value.
	 */
	public void setCallId(String s) {
		CallIdHeader callIdHeader = getCallIdHeader();
		if (callIdHeader == null) {
			callIdHeader = new CallIdHeader();
			addHeader(callIdHeader);
		}
		callIdHeader.setCallId(s);
	}

	public HeaderList getRecordRouteHeaders() {
		return getHeaderList("Record-Route");
	}

	public ToHeader getTo() {
		return (ToHeader) getHeader("To");
	}

	public void setTo(ToHeader to) {
		addHeader(to);
	}

	public void setFrom(FromHeader from) {
		addHeader(from);
	}

	public boolean hasHeader(String s) {
		return headers.containsKey(s);
	}

	public String getToTag() {
		ToHeader toHeader = getTo();
		if (toHeader == null)
			return null;
		else
			return toHeader.getTag();
	}

	public ContentDispositionHeader getContentDisposition() {
		return (ContentDispositionHeader) getHeader("Content-Disposition");
	}

	public ContentEncodingHeader getContentEncoding() {
		return (ContentEncodingHeader) getHeader("Content-Encoding");
	}

	public ContentLanguageHeader getContentLanguage() {
		return (ContentLanguageHeader) getHeader("Content-Language");
	}

	public ExpiresHeader getExpires() {
		return (ExpiresHeader) getHeader("Expires");
	}

	public void setExpires(ExpiresHeader eh) {
		addHeader(eh);
	}

	public void setContentDisposition(ContentDispositionHeader disposition) {
		addHeader(disposition);
	}

	public void setContentEncoding(ContentEncodingHeader encoding) {
		addHeader(encoding);
	}

	public void setContentLanguage(ContentLanguageHeader lang) {
		addHeader(lang);
	}

	public void setContentType(ContentTypeHeader type) {
		addHeader(type);
	}

	public void setContentLength(ContentLengthHeader length) {
		addHeader(length);
	}

	/**
	 * Same create-then-set pattern as setCallId(String): the stored header object is updated in
	 * place.
	 */
	public void setContentLength(int length) {
		ContentLengthHeader contentLengthHeader = getContentLengthHeader();
		if (contentLengthHeader == null) {
			contentLengthHeader = new ContentLengthHeader();
			addHeader(contentLengthHeader);
		}
		contentLengthHeader.setContentLength(length);
	}

	public void setCSeq(CSeqHeader cseq) {
		addHeader(cseq);
	}

	public void setCSeqNumber(int sequenceNumber) {
		CSeqHeader cSeqHeader = getCSeq();
		if (cSeqHeader == null) {
			cSeqHeader = new CSeqHeader();
			addHeader(cSeqHeader);
		}
		cSeqHeader.setSequenceNumber(sequenceNumber);
	}

	/**
	 * Gives 0 when there is no Content-Length header.
	 */
	public int getContentLength() {
		ContentLengthHeader contentLengthHeader = getContentLengthHeader();
		if (contentLengthHeader != null)
			return contentLengthHeader.getContentLength();
		else
			return 0;
	}

	public InputStream getContentStream() {
		return contentStream;
	}

	public void setContentStream(InputStream contentStream) {
		this.contentStream = contentStream;
	}

	public void setContentBytes(byte content[]) {
		contentBytes = content;
	}

	/**
	 * Other types are ignored, and setting one form does not clear the other; getContent still
	 * prefers bytes.
	 */
	public void setContent(Object obj) {
		if (obj instanceof byte[])
			contentBytes = (byte[]) obj;
		else if (obj instanceof InputStream)
			contentStream = (InputStream) obj;
	}

	/**
	 * Also sets Content-Length to 0, creating the header if needed.
	 */
	public void removeContent() {
		contentBytes = null;
		contentStream = null;
		setContentLength(0);
	}

	public Object getContent() {
		if (contentBytes != null)
			return contentBytes;
		else
			return contentStream;
	}

	public byte[] getContentBytes() {
		return contentBytes;
	}

	/**
	 * Reads min(size, Content-Length) bytes: for size 1000 and Content-Length 300, a 300-byte
	 * array is read. On early end of stream, the rest stays zero. Success caches the bytes and
	 * drops the stream, so later calls return the cached array.
	 */
	public byte[] getContentBytes(int size) {
		if (contentStream != null) {
			int length = Math.min(size, getContentLength());
			if (length > 0) {
				byte bytes[] = new byte[length];
				int index = 0;
				try {
					do {
						if (index >= length)
							break;
						int readBytes = contentStream.read(bytes, index, length - index);
						// read gives -1 at end of stream; a 0 result also stops the loop so it
						// cannot spin.
						if (readBytes <= 0)
							break;
						index += readBytes;
					} while (true);
					contentBytes = bytes;
					contentStream = null;
				} catch (IOException exception) {
					contentStream = null;
					throw new IllegalStateException("Failed to read message content", exception);
				}
			}
		}
		// If there is no stream or the length is 0 or less, this returns whatever bytes were
		// already set, possibly null. A read error drops the stream and throws.
		return contentBytes;
	}

	/**
	 * Gives "" when only a stream is set. Uses the Content-Type charset, else UTF-8; an unknown
	 * charset falls back to the platform default.
	 */
	public String getContentAsString() {
		if (contentBytes == null)
			return "";
		String chartset = null;
		ContentTypeHeader contentTypeHeader = getContentTypeHeader();
		if (contentTypeHeader != null)
			chartset = contentTypeHeader.getCharset();
		try {
			return new String(contentBytes, chartset != null ? chartset : "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			return new String(contentBytes);
		}
	}

	/**
	 * When no Content-Length is stored, a temporary one sized to contentBytes is encoded but never
	 * added to the map; a stored one is written as-is even if it differs from the body length.
	 */
	protected String encodeHeaders() {
		String encode = getFirstLine();
		ContentLengthHeader contentLengthHeader = getContentLengthHeader();
		if (contentLengthHeader == null) {
			contentLengthHeader = new ContentLengthHeader();
			if (contentBytes != null)
				contentLengthHeader.setContentLength(contentBytes.length);
		}

		// Required headers first, then the others, Content-Length last
		Header header = (Header) headers.get("Call-ID");
		if (header != null)
			encode += header.encode();
		header = (Header) headers.get("Via");
		if (header != null)
			encode += header.encode();
		header = (Header) headers.get("From");
		if (header != null)
			encode += header.encode();
		header = (Header) headers.get("To");
		if (header != null)
			encode += header.encode();
		header = (Header) headers.get("CSeq");
		if (header != null)
			encode += header.encode();
		// The remaining headers come out in HashMap iteration order. ContentLengthHeader instances
		// are skipped so the header is written only once, at the end.
		for (Iterator iterator1 = headers.values().iterator(); iterator1.hasNext();) {
			Header header1 = (Header) iterator1.next();
			if (!(header1 instanceof ContentLengthHeader) && !header1.isRequired())
				encode += header1.encode();
		}
		encode += contentLengthHeader.encode();
		// This CRLF is the blank line that separates the header section from the body.
		return encode += "\r\n";
	}

	public String encodeAsString() {
		return encodeHeaders() + getContentAsString();
	}

	/**
	 * Headers are encoded as UTF-8 and the raw body bytes are appended unchanged, unlike
	 * encodeAsString, which decodes the body by charset.
	 */
	public byte[] encodeAsBytes() throws UnsupportedEncodingException {
		byte bytes[] = encodeHeaders().getBytes("UTF-8");
		if (contentBytes == null)
			return bytes;
		byte result[] = new byte[bytes.length + contentBytes.length];
		System.arraycopy(((Object) (bytes)), 0, ((Object) (result)), 0, bytes.length);
		System.arraycopy(((Object) (contentBytes)), 0, ((Object) (result)), bytes.length, contentBytes.length);

		return result;
	}

	/**
	 * With Call-ID "ABC", From alice@a and To bob@b, false gives "abc:alice@a:bob@b" and true
	 * gives "abc:bob@b:alice@a", so a message sent the other way yields the same id when the flag
	 * is flipped.
	 */
	public String getDialogId(boolean flag) {
		FromHeader fromHeader = getFrom();
		ToHeader toHeader = getTo();
		String dialogId = getCallId() + ":";
		if (!flag)
			dialogId = dialogId + fromHeader.getUserAtHost() + ":" + toHeader.getUserAtHost();
		else
			dialogId = dialogId + toHeader.getUserAtHost() + ":" + fromHeader.getUserAtHost();
		return dialogId.toLowerCase();
	}

	/**
	 * If the top Via branch starts with the cookie, ignoring case, it is returned unchanged, e.g.
	 * "z9hG4bK776". Otherwise From user@host, From tag, To user@host, Call-ID, CSeq number, and
	 * Via host and port (5060 when unset) are joined and reduced to the decimal String.hashCode,
	 * so different inputs can collide.
	 */
	public String getTransactionId() {
		HeaderList viaHeaders = getViaHeaders();
		ViaHeader viaHeader = null;
		if (viaHeaders != null && !viaHeaders.isEmpty())
			viaHeader = (ViaHeader) getViaHeaders().get(0);
		if (viaHeader != null && viaHeader.getBranch() != null
				&& viaHeader.getBranch().toUpperCase().startsWith(BRANCH_MAGIC_COOKIE.toUpperCase()))
			return viaHeader.getBranch();
		FromHeader fromHeader = getFrom();
		ToHeader toHeader = getTo();
		String from = fromHeader.getUserAtHost() + ":";
		if (fromHeader.hasTag())
			from = from + fromHeader.getTag() + ":";
		String to = toHeader.getUserAtHost() + ":";
		String transactionId = from + to + getCallId() + ":" + getSequenceNumber();
		if (viaHeader != null) {
			transactionId += ":";
			transactionId += viaHeader.getHost();
			transactionId += ":";
			transactionId += viaHeader.hasPort() ? viaHeader.getPort() : 5060;
		}
		return String.valueOf(transactionId.hashCode());
	}

	/**
	 * Requires a CSeq header; INVITE, 1 and id "z9hG4bK7" give "invite1;z9hG4bK7".
	 */
	public String getTransactionKey() {
		return getCSeq().getMethod().toLowerCase() + getCSeq().getSequenceNumber() + ";" + getTransactionId();
	}

	/**
	 * The Event header is joined by string concatenation, so a missing one yields the text "null".
	 */
	public String getSubsribeTransactionKey() {
		return getCallId() + ":" + getFrom().getTag() + ":" + getHeader("Event");
	}

	public String toString() {
		return encodeAsString();
	}

	/**
	 * Package-private; subclasses return the start line including its CRLF terminator.
	 */
	abstract String getFirstLine();

	/**
	 * Splits on "\n" and keeps the delimiters. An empty line ("\n" or "\r\n") ends the header
	 * section, and the body is never parsed. A NoSuchElementException from a trailing "\n" just
	 * ends the loop.
	 */
	public static Message parseMessage(String s) throws ParseException {
		Vector vector = new Vector();
		// Starts at 1 because element 0 is the start line, handled separately.
		int index = 1;
		StringTokenizer stringTokenizer = new StringTokenizer(s, "\n", true);
		try {
			do {
				if (!stringTokenizer.hasMoreElements())
					break;
				String s1 = stringTokenizer.nextToken();
				// Apart from the first, each line's text follows its "\n" delimiter token. A
				// following token of "\n" or a lone "\r" (from "\r\n\r\n") is the blank line.
				if (s1.equals("\n")) {
					String s2 = stringTokenizer.nextToken();
					if (s2.equals("\n") || s2.equals("\r"))
						break;
					vector.add(s2);
				} else {
					vector.add(s1);
				}
			} while (true);
		} catch (NoSuchElementException noSuchElementException) {
		}
		// trim drops the trailing "\r". Empty input leaves the vector empty, and elementAt(0)
		// throws.
		String s1 = ((String) vector.elementAt(0)).trim();
		Message message = null;
		// A start line starting with "SIP" is a status line, so a Response is built; anything else
		// is parsed as a request line.
		if (s1.startsWith("SIP"))
			message = new Response(s1);
		else
			message = new Request(s1);
		for (; index < vector.size(); index++) {
			String s2 = (String) vector.elementAt(index);
			// Header lines still carry their trailing "\r" when passed to addHeader;
			// whitespace-only lines are skipped.
			if (!s2.trim().equals(""))
				message.addHeader(s2);
		}

		return message;
	}
}
