package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.video.VideoCapability;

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

	/** An offer whose video section is inactive before its rtpmap lines: video is off, its codec known, and the audio after it is read. */
	@Test
	public void inactiveVideoIsReadWhole() throws Exception
	{
		SdpInfo sdp = new SdpInfo(("v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=video 5002 RTP/AVP 96\r\na=inactive\r\na=rtpmap:96 H264/90000\r\n"
				+ "m=audio 5000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n").getBytes());
		assertEquals(-1, sdp.getVideoMode());
		assertEquals("H264", ((VideoCapability) sdp.getVideoCapabilities().get(0)).getCodec());
		assertEquals("0", sdp.getCapabilities().get(0));
		assertFalse(new String(sdp.encode()).contains("null"));
	}
}
