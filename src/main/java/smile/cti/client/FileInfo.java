package smile.cti.client;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file message (type 2). Its content is the file name as stored on the server, "<sender>-<name>";
 * the map may add mime, size and duration (seconds of audio or video). The file path is the local
 * copy: the source of an upload, or the download once loaded.
 */
@SuppressWarnings("rawtypes")
public class FileInfo extends MessageInfo {

	private static final long serialVersionUID = 1L;

	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mov", "webm", "mkv", "avi", "m4v");
	private static final List<String> AUDIOS = Arrays.asList("wav", "mp3", "m4a", "aac", "ogg", "oga", "opus", "amr", "flac");

	String mime;
	long size;
	int duration;
	String filePath;
	boolean loaded;
	private transient List<FileTransferListener> listeners;

	public FileInfo(Map params) {
		super(params);
		mime = (String) params.get("mime");
		size = longValue(params.get("size"), 0);
		duration = intValue(params.get("duration"), 0);
		filePath = (String) params.get("path");
	}

	public void setContent(String content, int type) {
		this.content = content;
		this.type = type;
	}

	/**
	 * The name without the sender's prefix and without any folder.
	 */
	public String getFileName() {
		String name = (content != null) ? content : filePath;
		if (name == null) {
			return null;
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (senderId != null && name.startsWith(senderId + "-")) {
			name = name.substring(senderId.length() + 1);
		}
		return name;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getMediaDuration() {
		return duration;
	}

	public boolean isLoaded() {
		return loaded;
	}

	private String extension() {
		String name = getFileName();
		int dot = (name == null) ? -1 : name.lastIndexOf('.');
		return (dot == -1) ? "" : name.substring(dot + 1).toLowerCase();
	}

	/**
	 * By the MIME type when the server gave one, else by the file name's extension.
	 */
	private boolean is(String kind, List<String> extensions) {
		if (mime != null && !mime.isEmpty()) {
			return mime.toLowerCase().startsWith(kind + "/");
		}
		return extensions.contains(extension());
	}

	public boolean isImage() {
		return is("image", IMAGES);
	}

	public boolean isVideo() {
		return is("video", VIDEOS);
	}

	public boolean isAudio() {
		return is("audio", AUDIOS);
	}

	/**
	 * A recorded voice message: the recorder writes WAV files.
	 */
	public boolean isSound() {
		return "wav".equals(extension())
			|| (mime != null && (mime.equalsIgnoreCase("audio/wav") || mime.equalsIgnoreCase("audio/x-wav")));
	}

	private synchronized List<FileTransferListener> listeners() {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<FileTransferListener>();
		}
		return listeners;
	}

	public void addTransfrerListener(FileTransferListener listener) {
		if (!listeners().contains(listener)) {
			listeners().add(listener);
		}
	}

	public void removeTransfrerListener(FileTransferListener listener) {
		listeners().remove(listener);
	}

	void transferStarted() {
		for (FileTransferListener listener : listeners()) {
			listener.transferStarted(this);
		}
	}

	void transferProgress() {
		for (FileTransferListener listener : listeners()) {
			listener.transferProgress(this);
		}
	}

	/**
	 * path is the local copy, or null when the transfer failed.
	 */
	void transferEnded(String path) {
		if (path != null) {
			filePath = path;
			loaded = true;
		}
		for (FileTransferListener listener : listeners()) {
			listener.transferEnded(this);
		}
	}
}
