/*
 * A resource that sends and detects signals on a call: DTMF digits, tones, and the progress of an
 * outgoing call.
 */
package com.smile.telephony;

public interface DspResource extends Resource {

	/** Sends the digits as DTMF. */
	void sendDigits(String digits);

	/**
	 * Waits up to timeout seconds for one received digit. Control characters stand for events:
	 * 0x1a timeout, 0x1b error, 0x1c termination, 0x1d disconnect, 0x1e and 0x1f fax tones.
	 */
	char retriveSignal(int timeout);

	/** Sends a tone of one or two frequencies (0 for none) for duration milliseconds. */
	void sendSignal(int frequency1, int frequency2, int duration);

	/** Waits up to maxtime seconds for the outcome of a call, one of Port's CS_ texts. */
	String progressCallAnalyse(int maxtime);
}
