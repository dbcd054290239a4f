package smile.web.client;

import java.util.Map;

/**
 * Receives the commands that the server pushes over a ClientWebSocket (messages without an id),
 * each on its own thread.
 */
public interface WebSocketListener
{
	public void processCommand(String method, Map params);
}
