package smile.cti.client;

import java.util.List;

/**
 * Receives session and message events; event 3 means the session's avatar changed.
 */
public interface SessionEventListener {

	void sessionEvent(int event, SessionInfo session);

	void messagesLoaded(List<MessageInfo> messages, SessionInfo session);

	void messageReceived(MessageInfo message, SessionInfo session);

	void messageUpdated(MessageInfo message, SessionInfo session);

	void messageRemoved(MessageInfo message, SessionInfo session);
}
