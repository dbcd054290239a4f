/*
 * SRTP (RFC 3711) for one direction of a session, keyed by SDES (RFC 4568): an "a=crypto" line
 * gives the suite and the master key and salt. AES in counter mode encrypts the payload and
 * HMAC-SHA1 authenticates the packet with the rollover counter, its tag cut to 80 or 32 bits; the
 * session keys come from the master key by the AES-CM key derivation with a derivation rate of 0.
 * Each SSRC keeps its own rollover counter and replay window. Everything goes through javax.crypto.
 */
package com.smile.telephony.rtp;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SRTP {

	public static final String AES_CM_128_HMAC_SHA1_80 = "AES_CM_128_HMAC_SHA1_80";
	public static final String AES_CM_128_HMAC_SHA1_32 = "AES_CM_128_HMAC_SHA1_32";
	private static final int WINDOW = 64;
	private static final SecureRandom random = new SecureRandom();

	private final int tagLength;
	private final SecretKeySpec sessionKey;
	private final byte[] sessionSalt;
	private final Mac hmac;
	private final Cipher aes;
	/** SSRC to {rollover counter, highest sequence number, replay window bits}. */
	private final Hashtable streams = new Hashtable();

	/** Offered crypto lines, each with a new random master key and salt. */
	public static Vector getCapabilities() {
		Vector v = new Vector();
		v.add("a=crypto:1 " + AES_CM_128_HMAC_SHA1_80 + " inline:" + newKey());
		v.add("a=crypto:2 " + AES_CM_128_HMAC_SHA1_32 + " inline:" + newKey());
		return v;
	}

	private static String newKey() {
		byte[] k = new byte[30];
		random.nextBytes(k);
		return Base64.getEncoder().encodeToString(k);
	}

	/**
	 * A crypto attribute, with or without "a=crypto:", such as "1 AES_CM_128_HMAC_SHA1_80
	 * inline:KEY|2^20|1:32". Throws for another suite or a key that is not 30 bytes.
	 */
	public SRTP(String cryptoLine) throws GeneralSecurityException {
		String s = cryptoLine.trim();
		if (s.startsWith("a=crypto:"))
			s = s.substring(9);
		String[] t = s.split("\\s+");
		if (t.length < 3 || !t[2].startsWith("inline:"))
			throw new GeneralSecurityException("bad crypto attribute: " + cryptoLine);
		if (t[1].equals(AES_CM_128_HMAC_SHA1_80))
			tagLength = 10;
		else if (t[1].equals(AES_CM_128_HMAC_SHA1_32))
			tagLength = 4;
		else
			throw new GeneralSecurityException("unsupported crypto suite " + t[1]);
		String key = t[2].substring(7);
		int bar = key.indexOf('|');
		if (bar != -1)
			key = key.substring(0, bar);
		byte[] master;
		try {
			master = Base64.getDecoder().decode(key);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("bad key: " + e.getMessage());
		}
		if (master.length != 30)
			throw new GeneralSecurityException("master key and salt must be 30 bytes");
		aes = Cipher.getInstance("AES/CTR/NoPadding");
		hmac = Mac.getInstance("HmacSHA1");
		byte[][] keys = derive(master);
		sessionKey = new SecretKeySpec(keys[0], "AES");
		hmac.init(new SecretKeySpec(keys[1], "HmacSHA1"));
		sessionSalt = keys[2];
	}

	/**
	 * A master key with its salt (30 bytes) for AES_CM_128_HMAC_SHA1_80. A shorter key is padded
	 * with zeros, a longer one cut.
	 */
	public SRTP(byte[] key) {
		byte[] master = new byte[30];
		System.arraycopy(key, 0, master, 0, Math.min(30, key.length));
		tagLength = 10;
		try {
			aes = Cipher.getInstance("AES/CTR/NoPadding");
			hmac = Mac.getInstance("HmacSHA1");
			byte[][] keys = derive(master);
			sessionKey = new SecretKeySpec(keys[0], "AES");
			hmac.init(new SecretKeySpec(keys[1], "HmacSHA1"));
			sessionSalt = keys[2];
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Session encryption key, authentication key and salt (labels 0, 1 and 2). */
	private byte[][] derive(byte[] master) throws GeneralSecurityException {
		SecretKeySpec mk = new SecretKeySpec(master, 0, 16, "AES");
		byte[] salt = new byte[14];
		System.arraycopy(master, 16, salt, 0, 14);
		int[] lengths = { 16, 20, 14 };
		byte[][] out = new byte[3][];
		for (int label = 0; label < 3; label++) {
			byte[] iv = new byte[16];
			System.arraycopy(salt, 0, iv, 0, 14);
			iv[7] ^= (byte) label;
			aes.init(Cipher.ENCRYPT_MODE, mk, new IvParameterSpec(iv));
			out[label] = aes.doFinal(new byte[lengths[label]]);
		}
		return out;
	}

	private long[] stream(int ssrc) {
		Integer k = new Integer(ssrc);
		long[] s = (long[]) streams.get(k);
		if (s == null) {
			s = new long[] { 0, -1, 0 };
			streams.put(k, s);
		}
		return s;
	}

	/** Encrypts the payload and appends the tag; the packet grows by the tag length. */
	public synchronized void encrypt(RTPPacket p) throws GeneralSecurityException {
		long[] s = stream(p.getSyncSource());
		int seq = p.getSequenceNumber();
		if (s[1] >= 0 && seq < s[1] && s[1] - seq > 0x8000)
			s[0] = (s[0] + 1) & 0xffffffffL;
		s[1] = seq;
		long index = (s[0] << 16) | seq;
		crypt(p, index);
		int size = p.getSize();
		byte[] tag = tag(p.getBuffer(), size, s[0]);
		p.setSize(size + tagLength);
		System.arraycopy(tag, 0, p.getBuffer(), size, tagLength);
	}

	public void decrypt(RTPPacket p) throws GeneralSecurityException {
		decrypt(p, true);
	}

	/**
	 * Checks the tag, then decrypts the payload and drops the tag. A packet whose tag does not
	 * match, or (with replayCheck) one already received or older than the 64-packet window, is
	 * refused with an exception and left as it was.
	 */
	public synchronized void decrypt(RTPPacket p, boolean replayCheck) throws GeneralSecurityException {
		int size = p.getSize() - tagLength;
		if (size < RTPPacket.HEADER_SIZE)
			throw new GeneralSecurityException("SRTP packet too short");
		long[] s = stream(p.getSyncSource());
		int seq = p.getSequenceNumber();
		long roc = s[0];
		if (s[1] >= 0) {
			if (s[1] < 0x8000) {
				if (seq - s[1] > 0x8000)
					roc = (roc - 1) & 0xffffffffL;
			} else if (s[1] - 0x8000 > seq)
				roc = (roc + 1) & 0xffffffffL;
		}
		long index = (roc << 16) | seq;
		long highest = (s[0] << 16) | Math.max(s[1], 0);
		long delta = index - highest;
		if (replayCheck && s[1] >= 0 && delta <= 0) {
			if (-delta >= WINDOW || (s[2] & (1L << -delta)) != 0)
				throw new GeneralSecurityException("SRTP replayed packet " + seq);
		}
		byte[] tag = tag(p.getBuffer(), size, roc);
		byte[] got = new byte[tagLength];
		System.arraycopy(p.getBuffer(), size, got, 0, tagLength);
		if (!MessageDigest.isEqual(tag, got))
			throw new GeneralSecurityException("SRTP authentication failed");
		p.setSize(size);
		crypt(p, index);
		if (s[1] < 0 || delta > 0) {
			s[2] = s[1] < 0 ? 1 : (delta >= WINDOW ? 1 : (s[2] << delta) | 1);
			s[0] = roc;
			s[1] = seq;
		} else if (-delta < WINDOW)
			s[2] |= 1L << -delta;
	}

	/** AES-CM over the payload with IV = salt ^ (SSRC << 64) ^ (index << 16). */
	private void crypt(RTPPacket p, long index) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		System.arraycopy(sessionSalt, 0, iv, 0, 14);
		int ssrc = p.getSyncSource();
		for (int i = 0; i < 4; i++)
			iv[4 + i] ^= (byte) (ssrc >> (24 - 8 * i));
		for (int i = 0; i < 6; i++)
			iv[8 + i] ^= (byte) (index >> (40 - 8 * i));
		aes.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
		int off = Math.min(p.getPayloadOffset(), p.getSize());
		byte[] b = p.getBuffer();
		aes.doFinal(b, off, p.getSize() - off, b, off);
	}

	/** HMAC-SHA1 of the packet and the rollover counter, cut to the tag length. */
	private byte[] tag(byte[] b, int size, long roc) {
		hmac.update(b, 0, size);
		hmac.update(new byte[] { (byte) (roc >> 24), (byte) (roc >> 16), (byte) (roc >> 8), (byte) roc });
		byte[] full = hmac.doFinal();
		byte[] t = new byte[tagLength];
		System.arraycopy(full, 0, t, 0, tagLength);
		return t;
	}
}
