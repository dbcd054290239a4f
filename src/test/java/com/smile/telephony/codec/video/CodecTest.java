/*
 * Codes RGB24 test images with the H264 codec and decodes them back. The checks cover the NAL unit
 * types of each access unit, the colours and sizes of the decoded pictures, and how the decoder
 * acts on a predicted frame with no key frame before it. Encoder and decoder both come from open,
 * with the same settings except direction, and an H263 codec is expected to fail to open.
 */
package com.smile.telephony.codec.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.video.VideoCapability;

import java.util.Arrays;

import org.junit.Test;

/** The H.264 engine codes images to Annex B access units and back; H.263 has none. */
public class CodecTest
{
	/**
	 * QCIF; the buffer sizes below follow from it, e.g. 176 x 144 x 3 = 76032 RGB bytes.
	 */
	static final int W = 176, H = 144;

	/** RGB24: the left half in one colour, the right half in the other. */
	static byte[] halves(int left, int right)
	{
		byte[] img = new byte[W * H * 3];
		for (int i = 0; i < W * H; i++)
		{
			// Columns 0 to 87 take left and 88 to 175 take right; each 0xRRGGBB colour is split
			// into three bytes.
			int c = i % W < W / 2 ? left : right;
			img[3 * i] = (byte) (c >> 16);
			img[3 * i + 1] = (byte) (c >> 8);
			img[3 * i + 2] = (byte) c;
		}
		return img;
	}

	static int[] nalTypes(byte[] au)
	{
		int[] types = new int[0];
		// A three-byte start code 00 00 01 also ends every four-byte one, so each NAL unit is
		// counted once; the low five bits of the byte after it give its type.
		for (int i = 0; i + 3 < au.length; i++)
			if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1)
			{
				types = Arrays.copyOf(types, types.length + 1);
				types[types.length - 1] = au[i + 3] & 0x1f;
			}
		return types;
	}

	static Codec open(boolean encoder)
	{
		Codec c = new H264();
		c.setDirection(encoder);
		c.setFrameSize(W, H);
		c.setParam("pixel_format", "RGB24");
		c.setBitRate(256000);
		c.setFrameRate(15);
		c.setKeyRate(30);
		assertTrue(c.open_codec());
		return c;
	}

	static void assertColour(int rgb, byte[] img, int x, int y)
	{
		int p = (y * W + x) * 3;
		for (int k = 0; k < 3; k++)
			assertEquals((rgb >> (16 - 8 * k)) & 0xff, img[p + k] & 0xff, 12);
	}

	@Test
	public void encodesKeyAndPredictedFramesThatDecodeToTheImage() throws Exception
	{
		Codec enc = open(true), dec = open(false);
		dec.setImageFmt(0, 0, "RGB24");
		byte[] key = enc.process(halves(0xd02020, 0x2040c0));
		// Types 7, 8 and 5 are the sequence and picture parameter sets and an IDR slice; type 1
		// below is a non-IDR slice.
		assertArrayEquals(new int[] { 7, 8, 5 }, nalTypes(key));
		byte[] p = enc.process(halves(0xd02020, 0x2040c0));
		assertArrayEquals(new int[] { 1 }, nalTypes(p));
		assertTrue(p.length < key.length);

		byte[] img = dec.process(key, key.length);
		assertEquals(W, dec.getOutWidth());
		assertEquals(H, dec.getOutHeight());
		assertColour(0xd02020, img, 20, 70);
		assertColour(0x2040c0, img, 150, 70);
		img = dec.process(p, p.length);
		assertColour(0x2040c0, img, 150, 10);

		// A key frame asked for comes next; the decoder scales to the size asked for.
		enc.setKey();
		assertArrayEquals(new int[] { 7, 8, 5 }, nalTypes(enc.process(halves(0, 0))));
		dec.setImageFmt(W / 2, H / 2, "RGB24");
		byte[] small = dec.process(p, p.length);
		// 88 x 72 x 3 = 19008 bytes.
		assertEquals(W / 2 * H / 2 * 3, small.length);
	}

	@Test
	public void decoderWaitsForAKeyFrame()
	{
		Codec enc = open(true), dec = open(false);
		byte[] key = enc.process(halves(0xffffff, 0)), p = enc.process(halves(0, 0xffffff));
		assertNull(dec.process(p, p.length));
		assertTrue(dec.isNoReference());
		// 176 x 144 x 3 / 2 = 38016 bytes of YUV 4:2:0.
		assertEquals(W * H * 3 / 2, dec.process(key, key.length).length);   // YUV420P unless asked
		assertFalse(dec.isNoReference() || dec.isCorruptedFrame());
	}

	@Test
	public void h263HasNoEngine()
	{
		Codec c = new H263();
		c.setDirection(true);
		c.setFrameSize(352, 288);
		assertFalse(c.open_codec());
		assertNull(c.process(new byte[10]));
		assertTrue(c.isError());
	}

	/** Level 1.0 decodes at most QCIF, so the sizes offered for it stop at 176x144. */
	@Test
	public void level10StopsAtQcif()
	{
		assertEquals("176x144", VideoCapability.FORMATS[H264.getMaxFormatIndex(10)]);
	}
}
