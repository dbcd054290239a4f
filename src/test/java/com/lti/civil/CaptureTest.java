/*
 * Runs the capture path end to end. The singleton factory creates a capture system, and the first
 * listed device's stream is set to its second enumerated format. An observer then waits for three
 * frames, after which the stream and then the system are disposed.
 */
package com.lti.civil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Opens the capture stream of the default factory's device and receives frames of the chosen format. */
public class CaptureTest
{
	@Test
	public void capturesFramesFromDefaultDevice() throws Exception
	{
		CaptureSystemFactory factory = DefaultCaptureSystemFactory.instance();
		assertSame(factory, DefaultCaptureSystemFactory.instance());
		CaptureSystem system = factory.createCaptureSystem();
		system.init();
		List devices = system.getCaptureDeviceInfoList();
		assertTrue(devices.size() > 0);
		CaptureStream stream = system.openCaptureStream((CaptureDeviceInfo)devices.get(0));
		// Index 1 needs the device to enumerate at least two formats.
		VideoFormat format = stream.enumVideoFormats().get(1);
		stream.setVideoFormat(format);
		assertEquals(format, stream.getVideoFormat());

		CountDownLatch frames = new CountDownLatch(3);
		// A one-element array lets the anonymous observer store the last frame length for the
		// final assertion.
		int[] length = new int[1];
		stream.setObserver(new CaptureObserver()
		{
			public void onNewImage(CaptureStream s, byte[] frame)
			{
				length[0] = frame.length;
				frames.countDown();
			}

			public void onNewImage(byte[] frame, int width, int height, int pixelbit)
			{
			}

			public void onError(CaptureStream s, CaptureException e)
			{
			}
		});
		stream.start();
		assertTrue(frames.await(5, TimeUnit.SECONDS));
		stream.stop();
		stream.dispose();
		system.dispose();
		// Expects three bytes per pixel, so a 640 by 480 format gives 921600 bytes.
		assertEquals(format.getWidth() * format.getHeight() * 3, length[0]);
	}
}
