package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SipMessageTest
{
	/** A MESSAGE sent to the peer is accepted, and the peer's MESSAGE reaches the device listener, which accepts it. */
	@Test
	public void messagesBothWays() throws Exception
	{
		Sipp.device();
		Sipp.messages.clear();
		try (Sipp sipp = new Sipp("messaging.xml", null))
		{
			assertNotNull(SipDevice.sendMessage("alice", "bob@127.0.0.1:" + sipp.port, "hello bob"));
			String[] received = Sipp.messages.poll(10, TimeUnit.SECONDS);
			assertEquals("hello alice", received[2].trim());
			assertTrue(received[1].startsWith("bob@127.0.0.1"));
			SipDevice.sendMessageResponse(received[0], 200);
			sipp.assertPassed();
		}
	}
}
