package smile.cti.client;

/**
 * Receives the changes of the local phone lines (LineInfo), see PhoneDevice and DeviceLine.
 */
public interface LineEventListener {

	void stateChanged(LineInfo info);

	void identityChanged(LineInfo info);

	void setRecording(LineInfo info, boolean on);
}
