/*
 * Checks the SRTP layer in two ways. A known packet sealed with a key from an a=crypto line must
 * match the expected bytes, and decrypt must refuse both a changed byte and a second copy, yet
 * still accept the genuine packet after a refusal. Two legs then agree on keys through their
 * crypto capabilities and carry protected audio, while a packet with a forged tag is dropped
 * before it is counted. A last test checks that an old packet let through without the replay check
 * leaves the window intact.
 */
package com.smile.telephony;

import static com.smile.telephony.MediaTestKit.level;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.smile.telephony.MediaTestKit.RtpLeg;
import com.smile.telephony.MediaTestKit.TestEndpoint;
import com.smile.telephony.rtp.RTPPacket;
import com.smile.telephony.rtp.SRTP;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Test;

public class SrtpTest
{
	/**
	 * Builds a packet from exactly the bytes given in hex.
	 */
	private static RTPPacket packet(String hex)
	{
		byte[] b = HexFormat.of().parseHex(hex);
		RTPPacket p = new RTPPacket(b.length);
		System.arraycopy(b, 0, p.getBuffer(), 0, b.length);
		return p;
	}

	private static String hex(RTPPacket p)
	{
		return HexFormat.of().formatHex(p.getBuffer(), 0, p.getSize());
	}

	/**
	 * Passes only if decrypt throws GeneralSecurityException; any other exception fails the test.
	 */
	private static void refused(SRTP srtp, RTPPacket p)
	{
		try
		{
			srtp.decrypt(p);
			fail("accepted");
		}
		catch (GeneralSecurityException expected)
		{
		}
	}

	/** An a=crypto line keys SRTP; tampered and replayed packets are refused; offered lines key a call. */
	@Test
	public void cryptoLineProtectsMediaAndRefusesTamperedPackets() throws Exception
	{
		// The AES_CM_128_HMAC_SHA1_80 test vector of libsrtp: RFC 3711 key derivation, AES-CM, HMAC tag.
		byte[] master = HexFormat.of().parseHex("e1f97a0d3e018be0d64fa32c06de41390ec675ad498afeebb6960b3aabe6");
		String line = "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + Base64.getEncoder().encodeToString(master) + "|2^20|1:32";
		String plain = "800f1234decafbadcafebabe" + "ab".repeat(16);
		RTPPacket p = packet(plain);
		new SRTP(line).encrypt(p);
		// The 12-byte header stays in clear, the 16 payload bytes are enciphered and a 10-byte
		// (80-bit) tag is appended, 38 bytes in all.
		String sealed = "800f1234decafbadcafebabe4e55dc4ce79978d88ca4d215949d2402b78d6acc99ea179b8dbb";
		assertEquals(sealed, hex(p));
		SRTP receiver = new SRTP(line);
		RTPPacket tampered = packet(sealed);
		// Byte 20 lies inside the enciphered payload, so only the tag check can catch the change.
		tampered.getBuffer()[20] ^= 1;
		refused(receiver, tampered);
		// The refused copy must not have marked this sequence number as seen, or the genuine
		// packet would fail here.
		receiver.decrypt(p);
		assertEquals(plain, hex(p));
		// A second copy of a packet already accepted is a replay.
		refused(receiver, packet(sealed));

		TestEndpoint endpoint = new TestEndpoint();
		endpoint.setSecure(true);
		RtpLeg a = new RtpLeg(), b = new RtpLeg();
		endpoint.addPort(a);
		endpoint.addPort(b);
		try
		{
			a.setLocalCryptoCapabilities();
			b.setLocalCryptoCapabilities();
			// Each leg takes the other's offer; after this, a has settled its keys.
			b.setRemoteCryptoCapabilities(a.getLocalCryptoCapabilities());
			a.setRemoteCryptoCapabilities(b.getLocalCryptoCapabilities());
			assertNotNull(a.tsmCryptoParameters);
			a.setMediaAddress("127.0.0.1", b.getLocalDataPort(), "127.0.0.1");
			b.setMediaAddress("127.0.0.1", a.getLocalDataPort(), "127.0.0.1");
			ByteArrayOutputStream heard = new ByteArrayOutputStream();
			b.setOutputStream(heard);
			a.setInputStream(RtpCallTest.ulaw(Arrays.copyOf(ToneGenerator.get(ToneGenerator.DIAL), 8000)));
			assertTrue(b.startRecord(AudioCodec.ULAW) && a.startPlayback(AudioCodec.ULAW));
			Thread.sleep(800);
			byte[] pcm = RtpCallTest.pcm(heard);
			assertTrue(pcm.length >= 7000 && level(pcm, 440) > 2000);
			int received = b.getPacketsReceived();
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
			{
				// The plain packet with ten zero bytes as its tag fails authentication, so b must
				// not count it as received.
				RTPPacket forged = packet(plain + "00000000000000000000");
				s.send(new DatagramPacket(forged.getBuffer(), forged.getSize(), InetAddress.getLoopbackAddress(), b.getLocalDataPort()));
			}
			Thread.sleep(200);
			assertEquals(received, b.getPacketsReceived());
		}
		finally
		{
			a.clear();
			b.clear();
		}
	}

	/** A late packet from before the replay window, let through unchecked, marks no newer packet as seen. */
	@Test
	public void lateOldPacketLeavesNewerPacketsAccepted() throws Exception
	{
		byte[] master = HexFormat.of().parseHex("e1f97a0d3e018be0d64fa32c06de41390ec675ad498afeebb6960b3aabe6");
		String line = "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + Base64.getEncoder().encodeToString(master) + "|2^20|1:32";
		SRTP sender = new SRTP(line), receiver = new SRTP(line);
		// Sequence numbers 0x03a2, 0x03e2 and 0x03e8 are 930, 994 and 1000; 994 is only 6 behind
		// 1000, inside the window.
		RTPPacket late = packet("800f03a2decafbadcafebabe" + "ab".repeat(16));
		RTPPacket recent = packet("800f03e2decafbadcafebabe" + "ab".repeat(16));
		RTPPacket newest = packet("800f03e8decafbadcafebabe" + "ab".repeat(16));
		sender.encrypt(late);
		sender.encrypt(recent);
		sender.encrypt(newest);
		receiver.decrypt(newest);
		// 930 is 70 behind 1000, beyond the 64-packet window: a retransmission taken without the check
		receiver.decrypt(late, false);
		// 994 was never received, so it is no replay
		receiver.decrypt(recent);
	}
}
