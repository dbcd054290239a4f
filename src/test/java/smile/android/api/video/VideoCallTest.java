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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import smile.android.api.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.videoscreen.VideoCallScreen;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;
import smile.cti.client.TestLines;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.VideoDevice;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/**
 * J32: in a video call the phone's camera picture goes over RTP on 127.0.0.1 and the far end's
 * picture is shown on the call's video screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SipVideoPort a, b;
	private VideoDevice device;
	private Server server;
	private ClientSingleton singleton;

	@Before
	public void signInWithFrontCamera() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		server = MobileApplicationTest.startSignedIn("alice", "secret", null);
		singleton = ClientSingleton.getClassSingleton();
	}

	@After
	public void hangUp() throws Exception {
		if (device != null) {
			device.stopReceiver(a);
			device.stopTransmitter(b);
			device.setCapturing(false);
		}
		for (SipVideoPort p : new SipVideoPort[] { a, b })
			if (p != null && p.getVideoSocket() != null)
				p.getVideoSocket().close();
		AVCaptureSystem.getCaptureStream().closeCamera();
		TestLines.set(singleton.getClientConnector(), "line1", 0, null);
		MobileApplicationTest.stop(server);
	}

	/** The buttons hide a while after they were shown and come back with a touch; mute dims its button. */
	@Test
	public void buttonsHideAndComeBackOnTouch() throws Exception {
		LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 3, "bob");
		View pane = pane();
		VideoCallScreen screen = new VideoCallScreen(pane, line);
		View buttons = pane.findViewById(R.id.llVideoButtons);
		screen.initViewTimer();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, buttons.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5100));
		assertEquals(View.GONE, buttons.getVisibility());
		pane.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, buttons.getVisibility());

		pane.findViewById(R.id.ivVideoMute).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(singleton.isMicrophoneMute());
		assertEquals(0.5f, pane.findViewById(R.id.ivVideoMute).getAlpha(), 0.01);
		screen.closeLayout(false);
	}

	/** After a rotation the camera is opened anew and goes on capturing; closed, it is given back. */
	@Test
	public void cameraIsReopenedAfterRotationAndGivenBack() throws Exception {
		AVCaptureStream stream = AVCaptureSystem.getCaptureStream();
		stream.start();
		Camera first = ReflectionHelpers.getField(stream, "camera");
		assertTrue(shadowOf(first).isPreviewing());
		stream.reInitCamera();
		Camera second = ReflectionHelpers.getField(stream, "camera");
		assertTrue(shadowOf(first).isReleased());
		assertTrue(second != first && shadowOf(second).isPreviewing());
		stream.closeCamera();
		assertTrue(shadowOf(second).isReleased());
	}

	/** The call's video pane, shown in a window as the call screen shows it. */
	private View pane() {
		View pane = LayoutInflater.from(context).inflate(R.layout.videopane_call, null, false);
		org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(pane);
		return pane;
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
		// the phone's video: its camera and display, the call's video screen showing the far end
		PhoneDevice phone = ((ServiceManager) ReflectionHelpers.getField(singleton.getClientConnector(), "manager")).getPhone();
		phone.setVideoMode(0);
		device = phone.getVideoDevice();
		LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 3, "bob");
		View pane = pane();
		VideoCallScreen screen = new VideoCallScreen(pane, line);
		ViewGroup remote = pane.findViewById(R.id.llVideoRemote);
		VideoPlayerView view = (VideoPlayerView) remote.getChildAt(0);
		assertTrue(((ViewGroup) pane.findViewById(R.id.flVideoCamera)).getChildAt(0) instanceof CameraSurfaceTextureView);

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
		// in portrait a wide picture is laid out across the screen's width
		assertEquals(ClientApplication.SCREEN_WIDTH, view.getLayoutParams().width);
		assertEquals(ClientApplication.SCREEN_WIDTH * format.getHeight() / format.getWidth(), view.getLayoutParams().height, 1);

		// closing the screen takes the picture away from the phone
		screen.closeLayout(false);
		assertEquals(0, remote.getChildCount());
		assertEquals(null, ReflectionHelpers.getField(device, "window"));
	}
}
