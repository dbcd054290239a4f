package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LineInfoTest
{
	@Test
	public void followsACall()
	{
		LineInfo line = new LineInfo("line1");
		int hash = line.hashCode();
		line.setState(2, "201");
		assertTrue(line.isInbound());
		assertEquals(0, line.getConnectionStartTimestamp());
		line.setState(3, null);
		long start = line.getConnectionStartTimestamp();
		assertTrue(start > 0);
		line.setState(4, null);
		line.setState(3, null);
		assertEquals(start, line.getConnectionStartTimestamp());
		assertEquals("201", line.getPartyNumber());

		Map<String, Object> info = new HashMap<String, Object>();
		assertTrue(line.setCallInfo(info));
		assertFalse(line.setCallInfo(new HashMap<String, Object>()));

		line.setState(0, null);
		assertEquals(0, line.getConnectionTime());
		assertNull(line.getCallInfo());
		// the ended call's party stays, for the failed-call screen, until the next call
		assertEquals("201", line.getPartyNumber());
		line.setState(1, null);
		assertEquals("", line.getPartyNumber());
		assertFalse(line.isInbound());
		assertEquals(hash, line.hashCode());
	}

	@Test
	public void readsCallRecords()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", 8);
		map.put("status", 6);
		map.put("content", "{\"caller\":\"201\",\"called\":\"+15550100\",\"duration\":42,\"cause\":16}");
		MessageInfo call = new MessageInfo(map);
		assertEquals(42, call.getCallDuration());
		assertEquals(16, call.getCallCauseCode());
		assertEquals("+15550100", call.getCallPartyNumber());
		map.put("status", 12);
		map.put("content", "{\"caller\":\"202\",\"duration\":0}");
		call = new MessageInfo(map);
		assertEquals("202", call.getCallPartyNumber());
		assertNull(call.getCallCalledNumber());
		assertEquals(0, call.getCallDuration());
	}
}
