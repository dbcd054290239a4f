/*
 * A resource that records the audio of the sockets routed to it.
 */
package com.smile.telephony;

public interface RecorderResource extends Resource {

	/** Starts taking the socket's audio, which arrives in the codec. */
	boolean startRecord(PipeSocket socket, AudioCodec codec);

	void cancelRecord(PipeSocket socket);
}
