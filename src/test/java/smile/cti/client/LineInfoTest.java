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
	/** The call time runs from the first answer across hold and resume, and is cleared when the line ends. */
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
}
