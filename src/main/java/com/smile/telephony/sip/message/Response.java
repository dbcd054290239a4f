/*
 * Holds a SIP response's status code and reason phrase, parses them from a status line, and gives
 * them back as the status line through getFirstLine; the version and headers come from Message. A
 * static table maps standard codes to their phrases, so a response can be built from a code alone.
 */
package com.smile.telephony.sip.message;

import java.text.ParseException;
import java.util.HashMap;

/**
 * A SIP response: a status code and reason phrase on the status line "SIP/2.0 200 OK", then the
 * headers of Message. getReasonPhrase(int) gives the standard phrase of a code.
 */
public final class Response extends Message {
	/**
	 * Maps each status code to its standard phrase and is filled once when the class loads.
	 */
	private static final HashMap PHRASES = new HashMap();

	static {
		final String[] phrases = { "100 Trying", "180 Ringing", "181 Call Is Being Forwarded",
				"182 Queued", "183 Session Progress", "200 OK", "202 Accepted", "300 Multiple Choices",
				"301 Moved Permanently", "302 Moved Temporarily", "305 Use Proxy",
				"380 Alternative Service", "400 Bad Request", "401 Unauthorized",
				"402 Payment Required", "403 Forbidden", "404 Not Found", "405 Method Not Allowed",
				"406 Not Acceptable", "407 Proxy Authentication Required", "408 Request Timeout",
				"410 Gone", "413 Request Entity Too Large", "414 Request-URI Too Long",
				"415 Unsupported Media Type", "416 Unsupported URI Scheme", "420 Bad Extension",
				"421 Extension Required", "422 Session Interval Too Small", "423 Interval Too Brief",
				"480 Temporarily Unavailable", "481 Call/Transaction Does Not Exist",
				"482 Loop Detected", "483 Too Many Hops", "484 Address Incomplete", "485 Ambiguous",
				"486 Busy Here", "487 Request Terminated", "488 Not Acceptable Here", "489 Bad Event",
				"491 Request Pending", "493 Undecipherable", "500 Server Internal Error",
				"501 Not Implemented", "502 Bad Gateway", "503 Service Unavailable",
				"504 Server Time-out", "505 Version Not Supported", "513 Message Too Large",
				"600 Busy Everywhere", "603 Decline", "604 Does Not Exist Anywhere",
				"606 Not Acceptable" };
		for (int i = 0; i < phrases.length; i++)
			PHRASES.put(Integer.valueOf(phrases[i].substring(0, 3)), phrases[i].substring(4));
	}

	private int statusCode;
	private String reasonPhrase;

	public Response() {
	}

	/**
	 * Expects "VERSION CODE REASON", for example "SIP/2.0 486 Busy Here"; the reason may be empty.
	 */
	public Response(String s) throws ParseException {
		int firstIndex = s.indexOf(' ');
		if (firstIndex == -1)
			throw new ParseException(s, 0);
		// The reason runs from after the second space to the end, so it may hold spaces; "SIP/2.0
		// 180" with no second space gives code 180 and an empty reason.
		int secondIndex = s.indexOf(' ', firstIndex + 1);
		sipVersion = s.substring(0, firstIndex);
		try {
			statusCode = Integer.parseInt(secondIndex == -1 ? s.substring(firstIndex + 1) : s.substring(firstIndex + 1, secondIndex));
		} catch (NumberFormatException e) {
			// The error offset points at the start of the code.
			throw new ParseException(s, firstIndex + 1);
		}
		reasonPhrase = secondIndex == -1 ? "" : s.substring(secondIndex + 1);
	}

	public static String getReasonPhrase(int statusCode) {
		String phrase = (String) PHRASES.get(Integer.valueOf(statusCode));
		// Codes not in the table, such as 199, give "Unknown".
		return phrase != null ? phrase : "Unknown";
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	String getFirstLine() {
		// With an empty reason this still ends in "180 " followed by CRLF, a space before the line
		// break.
		return sipVersion + " " + statusCode + " " + reasonPhrase + "\r\n";
	}

	public boolean equals(Object obj) {
		// The reason phrase is not compared here, so "200 OK" and "200 Fine" differ only if
		// Message.equals tells them apart.
		return super.equals(obj) && statusCode == ((Response) obj).statusCode;
	}
}
