/*
 * Checks SessionInfo's message list and its counters. Each test builds a fresh session from a map
 * with id "s1" and an unread value of 1, then adds MessageInfo objects built from id, time, type
 * and status maps. The first test adds messages out of time order, with one tied time, then
 * re-adds an existing id and reads the order back through ids. The second follows the unread and
 * missed-call counts as messages are added, replaced and removed.
 */
package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SessionInfoTest
{
	private static MessageInfo message(String id, long time, int type, int status)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("time", time);
		map.put("type", type);
		map.put("status", status);
		return new MessageInfo(map);
	}

	private static SessionInfo session()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", "s1");
		// The starting unread count: one new message brings getNewMessagesCount to 2, so the
		// counter builds on this value.
		map.put("unread", 1);
		return new SessionInfo(map);
	}

	@Test
	public void keepsMessagesInTimeOrder()
	{
		SessionInfo session = session();
		assertNull(session.getLastMessage());
		session.addMessage(message("b", 200, 1, 2));
		session.addMessage(message("a", 100, 1, 2));
		// c ties b at time 200 and, added later, is expected after it, so equal times keep the
		// order they were added in.
		session.addMessage(message("c", 200, 8, 5));
		session.addMessage(message("d", 150, 1, 0));
		assertEquals("[a, d, b, c]", ids(session));
		assertEquals("c", session.getLastMessage().getId());
		assertEquals("c", session.getLastCall().getId());
		assertEquals("b", session.getLastChatMessage().getId());

		// the same id replaces the message and moves it to its new time
		assertFalse(session.addMessage(message("a", 300, 1, 4)));
		// Re-adding a with time 300 returned false and the list now ends with it, so the replaced
		// entry leaves its old place rather than staying as a duplicate.
		assertEquals("[d, b, c, a]", ids(session));
	}

	private static String ids(SessionInfo session)
	{
		StringBuilder sb = new StringBuilder();
		for (MessageInfo m : session.getMessages()) {
			sb.append(sb.length() == 0 ? "[" : ", ").append(m.getId());
		}
		return sb.append("]").toString();
	}

	@Test
	public void countsUnreadMessagesAndMissedCalls()
	{
		SessionInfo session = session();
		assertTrue(session.addMessage(message("m1", 10, 1, 1)));
		assertEquals(2, session.getNewMessagesCount());
		// The same id with status 2 replaces m1 and brings the count from 2 back to 1.
		session.addMessage(message("m1", 10, 1, 2));
		assertEquals(1, session.getNewMessagesCount());
		session.addMessage(message("m2", 20, 1, 1));
		assertEquals("m2", session.removeMessage("m2").getId());
		assertEquals(1, session.getNewMessagesCount());

		session.addMessage(message("c1", 30, 8, 12));
		// The repeated c1 replaces the first, so it counts once, and c2 with status 5 adds
		// nothing, giving 1.
		session.addMessage(message("c1", 30, 8, 12));
		session.addMessage(message("c2", 40, 8, 5));
		assertEquals(1, session.getMissedCallsCount());
	}
}
