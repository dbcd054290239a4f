/*
 * The medium a PipeRecorder records onto; it is told when the recording ends.
 */
package com.smile.telephony;

public interface Recorder {

	/** The recording with this id has ended and its stream is closed. */
	void stopRecording(String recid);
}
