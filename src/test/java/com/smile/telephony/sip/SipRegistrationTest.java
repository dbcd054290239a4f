/*
 * Runs REGISTER exchanges of SipDevice and of a SipEndpoint against the sipp registrar scenario.
 * The cases are a digest-authenticated registration with a 2-second expiry that must be refreshed
 * and then cancelled, a wrong password refused with 403, and a registration over TCP. Sipp.device
 * starts the shared device first, and each passing run ends by checking that sipp finished its
 * scenario.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class SipRegistrationTest
{
	/** Alice registers through a digest challenge, the registration is refreshed, then removed. */
	@Test
	public void registersRefreshesAndUnregisters() throws Exception
	{
		Sipp.device();
		try (Sipp sipp = new Sipp("registrar.xml", null))
		{
			Map item = Sipp.account(sipp.port, "secret");
			// An expiry of two seconds forces a refresh within the five-second wait below.
			item.put(smile.util.ConnectionInfo.EXPIRES, 2);
			assertEquals("alice", SipDevice.doRegistration(item, true));
			long first = SipDevice.getLastRegistrationTime();
			assertTrue(first > 0);
			assertEquals("alice", SipDevice.getRegisteredUsername());
			long end = System.currentTimeMillis() + 5000;
			while (SipDevice.getLastRegistrationTime() == first && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertTrue("refreshed", SipDevice.getLastRegistrationTime() > first);
			SipDevice.cancelRegistration(item);
			// Cancelling resets the last registration time to zero.
			assertEquals(0, SipDevice.getLastRegistrationTime());
			sipp.assertPassed();
		}
	}

	/** The registrar refuses a wrong password with 403, and doRegistration reports it. */
	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		Sipp.device();
		try (Sipp sipp = new Sipp("registrar.xml", null))
		{
			SipDevice.doRegistration(Sipp.account(sipp.port, "wrong"), true);
			fail("registered with a wrong password");
		}
		catch (Exception e)
		{
			// The refusal surfaces as an exception whose message starts with the SIP status.
			assertTrue(e.getMessage(), e.getMessage().startsWith("403"));
		}
	}

	/** Over TCP the REGISTERs and their answers share one connection to the registrar. */
	@Test
	public void registersOverTcp() throws Exception
	{
		SipEndpoint tcp = new SipEndpoint("TCP");
		tcp.setProperty(SipEndpoint.KEY_ADDRESS, "127.0.0.1");
		tcp.setProperty(SipEndpoint.KEY_PORT, 0);
		try (Sipp sipp = new Sipp("registrar.xml", null, "-t", "t1"))
		{
			Map item = Sipp.account(sipp.port, "secret");
			item.put(smile.util.ConnectionInfo.SIP_TRANSPORT, "TCP");
			// An endpoint on UDP registers nothing for an account on TCP and returns null.
			assertEquals(null, new SipEndpoint("UDP").doRegistration(item, true));
			assertEquals("alice", tcp.doRegistration(item, true));
			tcp.cancelRegistration(item);
			sipp.assertPassed();
		}
		finally
		{
			tcp.close();
		}
	}
}
