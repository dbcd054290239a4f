package com.smile.telephony.sip;

/**
 * Maps between SIP status codes and Q.850 cause values, after the tables of RFC 3398. A status
 * below 300 (or none) is a normal clearing; a code or cause without its own entry falls back on
 * its class.
 */
public class SipUtils {
	/** Pairs of a SIP status and the Q.850 cause it gives (RFC 3398, 8.2.6.1). */
	private static final int[] STATUS_TO_CAUSE = { 400, 41, 401, 21, 402, 21, 403, 21, 404, 1,
			405, 63, 406, 79, 407, 21, 408, 102, 410, 22, 413, 127, 414, 127, 415, 79, 416, 127,
			420, 127, 421, 127, 423, 127, 480, 18, 481, 41, 482, 25, 483, 25, 484, 28, 485, 1,
			486, 17, 487, 127, 488, 127, 500, 41, 501, 79, 502, 38, 503, 41, 504, 102, 505, 127,
			513, 127, 600, 17, 603, 21, 604, 1, 606, 58 };

	/** Pairs of a Q.850 cause and the SIP status it gives (RFC 3398, 7.2.4.1). */
	private static final int[] CAUSE_TO_STATUS = { 1, 404, 2, 404, 3, 404, 16, 480, 17, 486,
			18, 408, 19, 480, 20, 480, 21, 403, 22, 410, 23, 410, 26, 404, 27, 502, 28, 484,
			29, 501, 31, 480, 34, 503, 38, 503, 41, 503, 42, 503, 44, 503, 47, 503, 55, 403,
			57, 403, 58, 503, 65, 488, 70, 488, 79, 501, 87, 403, 88, 503, 102, 504, 111, 500,
			127, 500 };

	public static int convertToCauseCode(int statusCode) {
		if (statusCode < 300)
			return 16;
		for (int i = 0; i < STATUS_TO_CAUSE.length; i += 2)
			if (STATUS_TO_CAUSE[i] == statusCode)
				return STATUS_TO_CAUSE[i + 1];
		// Other redirections: redirection to new destination; other failures: interworking.
		return statusCode < 400 ? 23 : 127;
	}

	public static int convertToStatusCode(int cause) {
		for (int i = 0; i < CAUSE_TO_STATUS.length; i += 2)
			if (CAUSE_TO_STATUS[i] == cause)
				return CAUSE_TO_STATUS[i + 1];
		// By class: normal event, resource unavailable, service unavailable, not implemented,
		// invalid message, protocol error and interworking.
		if (cause < 32)
			return 480;
		if (cause < 64)
			return 503;
		if (cause < 80)
			return 501;
		if (cause < 96)
			return 400;
		return 500;
	}
}
