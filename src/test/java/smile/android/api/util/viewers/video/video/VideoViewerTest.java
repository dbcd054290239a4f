/*
 * Tests VideoViewer driving a VideoContentPlayer under Robolectric, with ShadowMediaPlayer faking
 * the media so no real file is decoded. The viewer's children are taken by index: the surface,
 * then the spinner, then the play button. The main looper only moves when idle is called, so
 * preparation, playback and completion happen at those points in the test. A path registered to
 * throw shows the error state and the button without any idling.
 */
package smile.android.api.util.viewers.video.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import smile.cti.client.FileInfo;

/** A chat message's video: the play button opens and plays it, a tap pauses it, the end brings the button back. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {

	/**
	 * Robolectric's application context, used to build each viewer.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static void idle(long ms) {
		// Runs the main-looper tasks that fall due within ms of fake time; the player's callbacks
		// only fire here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playButtonPlaysTapPausesEndShowsButton() throws Exception {
		File clip = File.createTempFile("u7-clip", ".mp4");
		clip.deleteOnExit();
		// MediaInfo(3000, 0) gives a 3000 ms clip that prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Map<String, Object> map = new HashMap<>();
		map.put("id", "f1");
		map.put("sender", "u7");
		map.put("content", clip.getName());
		map.put("path", clip.getPath());
		FileInfo video = new FileInfo(map);

		VideoViewer viewer = new VideoViewer(context);
		VideoContentPlayer player = new VideoContentPlayer();
		viewer.setVideoContentPlayer(player);
		viewer.setMessageInfo(video);
		// The assertions below rely on this child order.
		View surface = viewer.getChildAt(0), spinner = viewer.getChildAt(1), button = viewer.getChildAt(2);
		// With no preparation delay, 10 ms of looper time is enough to reach the prepared state.
		idle(10);
		assertEquals(VideoContentPlayer.STATE_PREPARED, player.getCurrentState());

		button.performClick();
		// The spinner shows at once and stays until playback has started.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idle(300);
		assertEquals(VideoContentPlayer.STATE_PLAYING, player.getCurrentState());
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(View.GONE, button.getVisibility());

		// A tap on the picture pauses it and brings the play button back.
		surface.performClick();
		assertEquals(VideoContentPlayer.STATE_PAUSED, player.getCurrentState());
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals(VideoContentPlayer.STATE_PLAYING, player.getCurrentState());

		// 3500 ms runs past the 3000 ms clip, so playback completes.
		idle(3500);
		assertEquals(VideoContentPlayer.STATE_PLAYBACK_COMPLETED, player.getCurrentState());
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	@Test
	public void aFileThatCannotBeOpenedEndsInError() throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("id", "f2");
		map.put("path", "/no/such/clip.mp4");
		// setDataSource throws for this path, so the player fails while the message is being set.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/no/such/clip.mp4"), new java.io.IOException("no file"));
		VideoViewer viewer = new VideoViewer(context);
		VideoContentPlayer player = new VideoContentPlayer();
		viewer.setVideoContentPlayer(player);
		viewer.setMessageInfo(new FileInfo(map));
		// The error state is reached synchronously, so no idling is needed.
		assertEquals(VideoContentPlayer.STATE_ERROR, player.getCurrentState());
		assertEquals(View.VISIBLE, viewer.getChildAt(2).getVisibility());
	}
}
