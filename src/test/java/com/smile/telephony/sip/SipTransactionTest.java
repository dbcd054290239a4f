package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.CallInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SipTransactionTest
{
	/**
	 * A call through an outbound proxy that asks for credentials (401) and then answers 486: the
	 * INVITE is repeated with Authorization, each failure is acknowledged, and the call ends
	 * BUSY with the SIP code and its cause (17, user busy).
	 */
	@Test
	public void challengedCallEndsBusy() throws Exception
	{
		SipPort port = Sipp.device()[0];
		Hashtable props = new Hashtable();
		try (Sipp sipp = new Sipp("busy.xml", null))
		{
			props.put("H323_PARAMETERS", new int[] { 0, 0, 5000, 15000, 5000, 0x80 });
			props.put("SIP_PROXY", "127.0.0.1:" + sipp.port);
			props.put("SIP_PROXY_LOGIN", "alice");
			props.put("SIP_PROXY_PASSWORD", "secret");
			port.setEndpointProperties(props);
			assertEquals("BUSY", port.makeCall("sip:bob@example.invalid", 0, new CallInfo("test")));
			assertEquals(486, port.getStatusCode());
			assertEquals(17, port.getDisconnectCause());
			sipp.assertPassed();
		}
		finally
		{
			props.clear();
			props.put("H323_PARAMETERS", new int[] { 0, 0, 5000, 15000, 5000, 0 });
			port.setEndpointProperties(props);
			port.dropCall(16);
		}
	}

	/** A MESSAGE over UDP that is not answered at once is sent again, with the same branch, until it is. */
	@Test
	public void unansweredRequestIsResent() throws Exception
	{
		Sipp.device();
		File trace = File.createTempFile("sipp", ".msg");
		try (Sipp sipp = new Sipp("slow.xml", null, "-trace_msg", "-message_file", trace.getPath()))
		{
			assertNotNull(SipDevice.sendMessage("alice", "bob@127.0.0.1:" + sipp.port, "hello"));
			sipp.assertPassed();
			Matcher via = Pattern.compile("received [^\\n]*\\n\\s*MESSAGE [^\\n]*\\n(?:[^\\n]*\\n)*?(Via: [^\\n]*)")
					.matcher(new String(Files.readAllBytes(trace.toPath())));
			assertTrue(via.find());
			String first = via.group(1);
			assertTrue(via.find());
			assertEquals(first, via.group(1));
		}
		finally
		{
			trace.delete();
		}
	}
}
