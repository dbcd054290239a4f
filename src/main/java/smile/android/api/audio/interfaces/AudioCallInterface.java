package smile.android.api.audio.interfaces;

import smile.cti.client.LineInfo;

/**
 * A screen that follows the calls: ClientSingleton.notifyAudioCallInterface hands it the call
 * events (CallConstants) of a line.
 */
public interface AudioCallInterface {

	void hasCall(LineInfo lineInfo);

	void connectCall(LineInfo lineInfo);

	void callOnHold(LineInfo lineInfo);

	void disconnectCall(LineInfo lineInfo);

	void showCallWindow();

	void hideCallWindow();

	void showVideoCallWindow(LineInfo lineInfo);

	void createSession(LineInfo lineInfo);

	void openProfile(LineInfo lineInfo);
}
