package smile.android.api.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lti.civil.VideoFormat;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.SipVideoEndpoint;
import com.smile.telephony.video.SipVideoPort;
import com.smile.telephony.video.VideoCapability;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import smile.cti.phone.video.VideoDevice;

/** J32: a video call's picture goes from the camera over RTP on 127.0.0.1 to the far end's screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SipVideoPort a, b;
	private VideoDevice device;

	@Before
	public void frontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
	}

	@After
	public void hangUp() {
		if (device != null) {
			device.stopReceiver(a);
			device.stopTransmitter(b);
			device.setCapturing(false);
		}
		for (SipVideoPort p : new SipVideoPort[] { a, b })
			if (p != null && p.getVideoSocket() != null)
				p.getVideoSocket().close();
		AVCaptureSystem.getCaptureStream().closeCamera();
	}

	static VideoCapability h264() {
		for (Object c : VideoCapability.getDefaultCapabilities())
			if (((VideoCapability) c).getCodecType() == VideoCapability.TYPE_H264)
				return (VideoCapability) c;
		throw new AssertionError("no H.264");
	}

	/** An NV21 camera picture: the left half orange, the right half blue. */
	static byte[] nv21(int w, int h) {
		byte[] f = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean left = x < w / 2;
				f[y * w + x] = (byte) (left ? 170 : 70);
				int c = w * h + (y / 2) * w + (x & ~1);
				f[c] = (byte) (left ? 200 : 100);      // V
				f[c + 1] = (byte) (left ? 80 : 210);   // U
			}
		return f;
	}

	@Test
	public void cameraPictureIsSentOverRtpAndShown() throws Exception {
		SipVideoEndpoint endpoint = new SipVideoEndpoint("UDP");
		endpoint.setAddress("127.0.0.1");
		a = (SipVideoPort) endpoint.createPort("a");
		b = (SipVideoPort) endpoint.createPort("b");
		VideoCapability cap = h264();
		FrameBuffer sent = new FrameBuffer(), received = new FrameBuffer();
		// the far end's leg b receives, this leg a sends what the camera channel encodes
		b.startReceiver(null, cap, received);
		a.startTransmitter(b, cap, sent);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		a.getVideoSocket().setRemoteAddress(loopback, b.getVideoSocket().getLocalPort(), false);
		b.getVideoSocket().setRemoteAddress(loopback, a.getVideoSocket().getLocalPort(), false);

		AtomicInteger firstFrames = new AtomicInteger();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { firstFrames.incrementAndGet(); }
		}, new IntentFilter(VideoPlayer.VIDEOCALL_FIRST_FRAME_RECIEVED));
		VideoPlayer player = new VideoPlayer(new VideoFormat(VideoFormat.RGB24, 0, 0, 0));
		VideoPlayerView view = player.getVideoTexture(null);
		new LinearLayout(context).addView(view);

		device = new VideoDevice();
		device.setVideoMode(0);
		device.setDisplayChannel(player);
		device.startTransmitter(b, cap, received);
		device.startReceiver(a, cap, sent);
		assertTrue(device.isCapturing());

		AVCaptureStream stream = AVCaptureSystem.getCaptureStream();
		VideoFormat format = stream.getVideoFormat();
		Camera camera = ReflectionHelpers.getField(stream, "camera");
		byte[] picture = nv21(format.getWidth(), format.getHeight());
		Bitmap shown = null;
		for (int i = 0; i < 100 && shown == null; i++) {
			shadowOf(camera).invokePreviewCallback(picture);
			Thread.sleep(70);
			shown = ReflectionHelpers.getField(view, "bitmap");
		}
		assertTrue("no picture shown", shown != null);
		assertEquals(format.getWidth(), shown.getWidth());
		assertEquals(format.getHeight(), shown.getHeight());
		int left = shown.getPixel(format.getWidth() / 4, format.getHeight() / 2);
		int right = shown.getPixel(format.getWidth() * 3 / 4, format.getHeight() / 2);
		assertTrue(Integer.toHexString(left), Color.red(left) > Color.blue(left) + 80);
		assertTrue(Integer.toHexString(right), Color.blue(right) > Color.red(right) + 80);
		assertTrue(a.getVideoSocket().getPacketsSent() > 0 && b.getVideoSocket().getPacketsReceived() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, firstFrames.get());
	}
}
