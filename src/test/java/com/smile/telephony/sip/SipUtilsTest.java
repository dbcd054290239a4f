package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Response;

import org.junit.Test;

/** Final answers mapped to Q.850 causes and back, as SipPort reports and sends them. */
public class SipUtilsTest
{
	@Test
	public void busyAnswerGivesUserBusy() throws Exception
	{
		final Response busy = (Response) Message.parseMessage("SIP/2.0 486 Busy Here\r\n"
				+ "Via: SIP/2.0/UDP 192.0.2.10;branch=z9hG4bK74bf9\r\n"
				+ "From: <sip:alice@example.com>;tag=9fxced76sl\r\n"
				+ "To: <sip:bob@example.com>;tag=314159\r\n"
				+ "Call-ID: 3848276298220188511@example.com\r\n"
				+ "CSeq: 2 INVITE\r\n\r\n");
		assertEquals(17, SipUtils.convertToCauseCode(busy.getStatusCode()));
		assertEquals(486, SipUtils.convertToStatusCode(17));
		assertEquals(1, SipUtils.convertToCauseCode(404));
		assertEquals(127, SipUtils.convertToCauseCode(499));
		assertEquals(16, SipUtils.convertToCauseCode(200));
		// SipPort.dropCall turns a 403 for cause 21 into 603 once the call rang.
		assertEquals(403, SipUtils.convertToStatusCode(21));
		assertEquals(503, SipUtils.convertToStatusCode(44));
	}
}
