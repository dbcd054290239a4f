/*
 * A call line as the client core sees it: its name, its state, the party connected on it and the
 * call it carries, and the LineInfo pane that shows it. The server's mirrored lines (held by the
 * client connector) are Lines; PbxServiceManager matches them to the server's line events.
 */
package smile.cti.phone;

public interface Line
{
	/** The LineInfo that shows this line. */
	Object getLinePane();

	int getState();

	String getName();

	String getConnectedNumber();

	void setConnectedNumber(String number);

	/** The id of the call on the line, or null when it carries none. */
	String getCallId();

	/** Drops one party of a conference on the line. */
	void dropParty(String number);
}
