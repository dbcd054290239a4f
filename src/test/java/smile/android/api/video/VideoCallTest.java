package smile.android.api.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lti.civil.VideoFormat;
import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import smile.MainActivity;
import smile.android.api.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_dial.DialFragmentTest;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/**
 * In a video call started from a chat the phone's camera picture goes over RTP on 127.0.0.1
 * and the far end's picture is shown on the call's video screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private Server server;
	private ClientSingleton singleton;

	@Before
	public void frontCamera() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		server = new Server(0).start();
		server.addUser("alice", "secret");
		server.addUser("bob", "hunter2").profile.put("name", "Bob");
	}

	@After
	public void hangUp() throws Exception {
		AVCaptureSystem.getCaptureStream().closeCamera();
		MobileApplicationTest.stop(server);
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

	/**
	 * alice starts a video call from her chat with bob; the PBX (sipp) answers with video and sends
	 * each stream back, so the camera's picture goes out over RTP and is shown on the call screen.
	 */
	@Test
	public void videoCallFromTheChatSendsTheCameraAndShowsTheFarEnd() throws Exception {
		server.users.get("bob").number = "201";
		ClientConnector bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
		bob.sendMessage("Call me", bob.getSession(bob.getContact("alice")));
		try (Sipp pbx = new Sipp("pbx.xml", null, "-m", "2", "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			ActivityController<MainActivity> main = DialFragmentTest.startAtPbx(server, pbx);
			singleton = ClientSingleton.getClassSingleton();
			RecyclerView sessions = main.get().getSessionLayout().getView().findViewById(smile.R.id.sessionsrecycler0);
			await(() -> sessions.getChildCount() == 1);
			sessions.getChildAt(0).performClick();
			Intent open = shadowOf(main.get()).getNextStartedActivity();
			ActivityController<RingotelChatActivity> chat = Robolectric.buildActivity(RingotelChatActivity.class, open).setup();
			chat.get().findViewById(smile.R.id.ivVideoCall).performClick();
			shadowOf(main.get()).receiveResult(open, shadowOf(chat.get()).getResultCode(), shadowOf(chat.get()).getResultIntent());
			AtomicInteger firstFrames = new AtomicInteger();
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context c, Intent i) { firstFrames.incrementAndGet(); }
			}, new IntentFilter(VideoPlayer.VIDEOCALL_FIRST_FRAME_RECIEVED));
			LineInfo line = singleton.getClientConnector().getLines().get(0);
			await(() -> line.getState() == 3);
			assertTrue(pbx.messages(), pbx.messages().contains("INVITE sip:201@127.0.0.1:" + pbx.port));

			// the call screen's video pane shows the far end; the camera's frames go to it
			await(() -> main.get().findViewById(R.id.llVideoRemote) != null && ((ViewGroup) main.get().findViewById(R.id.llVideoRemote)).getChildCount() == 1);
			ViewGroup remote = main.get().findViewById(R.id.llVideoRemote);
			VideoPlayerView view = (VideoPlayerView) remote.getChildAt(0);
			assertTrue(((ViewGroup) main.get().findViewById(R.id.flVideoCamera)).getChildAt(0) instanceof CameraSurfaceTextureView);
			assertTrue(VideoChannel.isCameraStarted());
			AVCaptureStream stream = AVCaptureSystem.getCaptureStream();
			await(() -> ReflectionHelpers.getField(stream, "camera") != null);
			VideoFormat format = stream.getVideoFormat();
			Camera camera = ReflectionHelpers.getField(stream, "camera");
			byte[] picture = nv21(format.getWidth(), format.getHeight());
			await(() -> {
				shadowOf(camera).invokePreviewCallback(picture);
				return ReflectionHelpers.getField(view, "bitmap") != null;
			});
			Bitmap shown = ReflectionHelpers.getField(view, "bitmap");
			assertEquals(format.getWidth(), shown.getWidth());
			assertEquals(format.getHeight(), shown.getHeight());
			int left = shown.getPixel(format.getWidth() / 4, format.getHeight() / 2);
			int right = shown.getPixel(format.getWidth() * 3 / 4, format.getHeight() / 2);
			assertTrue(Integer.toHexString(left), Color.red(left) > Color.blue(left) + 80);
			assertTrue(Integer.toHexString(right), Color.blue(right) > Color.red(right) + 80);

			// a wired headset plugged in and out (the system's broadcasts) gives the call's audio back to the speaker
			for (int state = 1; state >= 0; state--) {
				context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(8, singleton.getAudioRoute());
			assertTrue(((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, firstFrames.get());
			// in portrait a wide picture is laid out across the screen's width
			assertEquals(ClientApplication.SCREEN_WIDTH, view.getLayoutParams().width);
			assertEquals(ClientApplication.SCREEN_WIDTH * format.getHeight() / format.getWidth(), view.getLayoutParams().height, 1);

			// a touch shows the buttons, which hide a while later; mute dims its button; hang-up ends the call
			View pane = (View) remote.getParent();
			View buttons = pane.findViewById(R.id.llVideoButtons);
			pane.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
			assertEquals(View.GONE, buttons.getVisibility());
			pane.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, buttons.getVisibility());
			pane.findViewById(R.id.ivVideoMute).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(singleton.isMicrophoneMute());
			assertEquals(0.5f, pane.findViewById(R.id.ivVideoMute).getAlpha(), 0.01);
			pane.findViewById(R.id.ivVideoHangUp).performClick();
			await(() -> line.getState() == 0);
			// the call screen takes the picture away from the phone, and gives the camera back
			await(() -> remote.getChildCount() == 0);
			assertTrue(shadowOf(camera).isReleased());
			assertFalse(VideoChannel.isCameraStarted());
			chat.pause().stop().destroy();
			main.pause().stop().destroy();
		} finally {
			bob.signOut();
		}
	}
}
