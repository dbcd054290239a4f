package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FileInfoTest
{
	private static FileInfo file(String content, String mime)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", "f1");
		map.put("sender", "u7");
		map.put("type", 2);
		map.put("content", content);
		map.put("mime", mime);
		return new FileInfo(map);
	}

	@Test
	public void tellsKindByMimeTypeOrExtension()
	{
		FileInfo photo = file("u7-holiday.JPG", null);
		assertEquals("holiday.JPG", photo.getFileName());
		assertTrue(photo.isImage());
		assertFalse(photo.isVideo() || photo.isAudio() || photo.isSound());

		FileInfo voice = file("u7-note.wav", null);
		assertTrue(voice.isAudio() && voice.isSound());
		assertTrue(file("u7-clip.bin", "video/mp4").isVideo());
		assertFalse(file("u7-clip.mp4", "application/octet-stream").isVideo());
	}

	@Test
	public void reportsTransferToListeners()
	{
		FileInfo info = file("u7-a.txt", null);
		List<String> events = new ArrayList<String>();
		FileTransferListener listener = new FileTransferListener() {
			public void transferStarted(FileInfo f) { events.add("started"); }
			public void transferProgress(FileInfo f) { events.add("progress"); }
			public void transferEnded(FileInfo f) {
				events.add("ended " + f.isLoaded());
				f.removeTransfrerListener(this);
			}
		};
		info.addTransfrerListener(listener);
		info.addTransfrerListener(listener);
		info.transferStarted();
		info.transferProgress();
		info.transferEnded("/tmp/a.txt");
		info.transferEnded(null);
		assertEquals("[started, progress, ended true]", events.toString());
		assertEquals("/tmp/a.txt", info.getFilePath());
	}
}
