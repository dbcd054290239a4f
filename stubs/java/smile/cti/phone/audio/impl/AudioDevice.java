/*
 * Stands for the desktop sound card behind the phone's AudioSystem (a device the build cannot
 * have): one microphone and one speaker, 8 kHz 16-bit PCM in 10 ms frames, in real time. The
 * speaker takes its stream frame by frame and measures each frame's peak; the microphone says the
 * WAV file named by the system property smile.microphone (8 kHz 16-bit PCM) over and over, or is
 * silent, and measures what it says the same way. Mute silences the microphone.
 */
package smile.cti.phone.audio.impl;

import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;

public class AudioDevice implements AudioSystem
{
	static final String MICROPHONE = "Microphone", SPEAKER = "Speaker";

	private volatile Thread capture, playback;
	private volatile int captureLevel, playbackLevel;
	private float captureGain = 1, playbackGain = 1;
	private volatile boolean mute;

	public void openCaptureLine(String lineName) throws Exception
	{
		if (!MICROPHONE.equals(lineName))
			throw new Exception("No capture line " + lineName);
	}

	public void openPlaybackLine(String lineName) throws Exception
	{
		if (!SPEAKER.equals(lineName))
			throw new Exception("No playback line " + lineName);
	}

	public Enumeration<String> getCaptureLines() { return Collections.enumeration(Collections.singletonList(MICROPHONE)); }
	public Enumeration<String> getPlaybackLines() { return Collections.enumeration(Collections.singletonList(SPEAKER)); }
	public void setCaptureAGC(boolean state) { }
	public void setPlaybackAGC(boolean state) { }
	public void setAEC(int options) { }
	public void setCaptureLevel(float level) { captureGain = level; }
	public void setPlaybackLevel(float level) { playbackGain = level; }
	public void setVAD(boolean state) { }
	public void setMute(boolean state) { mute = state; }
	public void setDeviceListener(DeviceListener listener) { }
	public void setState(boolean active) { }
	public float getCaptureLevel() { return captureGain; }
	public float getPlaybackLevel() { return playbackGain; }
	public int getCaptureStreamLevel() { return captureLevel; }
	public int getPlaybackStreamLevel() { return playbackLevel; }
	public boolean getMute() { return mute; }

	/** The peak of a frame of 16-bit little-endian samples. */
	static int peak(byte[] frame, int length)
	{
		int peak = 0;
		for (int i = 0; i + 1 < length; i += 2)
			peak = Math.max(peak, Math.abs((short)((frame[i] & 0xff) | (frame[i + 1] << 8))));
		return peak;
	}

	/** The microphone's speech: the file's samples, from the start again at its end. */
	private static InputStream speech() throws Exception
	{
		String file = System.getProperty("smile.microphone");
		return file == null ? null : new WaveParser().parseWavHeader(new FileInputStream(file), new wavFormatHeader());
	}

	public synchronized void startCapture(final OutputStream out)
	{
		stopCapture();
		capture = new Thread("microphone")
		{
			public void run()
			{
				byte[] frame = new byte[160];
				long next = System.currentTimeMillis();
				try
				{
					InputStream in = speech();
					while (capture == this)
					{
						int n = in == null ? 0 : in.read(frame);
						if (n < 0)
						{
							in.close();
							in = speech();
							continue;
						}
						if (mute || n < frame.length)
							java.util.Arrays.fill(frame, mute ? 0 : Math.max(n, 0), frame.length, (byte)0);
						captureLevel = peak(frame, frame.length);
						out.write(frame);
						next += 10;
						long wait = next - System.currentTimeMillis();
						if (wait > 0)
							sleep(wait);
					}
					if (in != null)
						in.close();
				}
				catch (Exception e)
				{
				}
				captureLevel = 0;
			}
		};
		capture.setDaemon(true);
		capture.start();
	}

	public synchronized void stopCapture()
	{
		capture = null;
	}

	public void closeCaptureLine()
	{
		stopCapture();
	}

	public synchronized void startPlayback(final InputStream in)
	{
		stopPlayback();
		if (in == null)
			return;
		playback = new Thread("speaker")
		{
			public void run()
			{
				byte[] frame = new byte[160];
				long next = System.currentTimeMillis();
				try
				{
					while (playback == this)
					{
						int n = in.read(frame);
						playbackLevel = n > 0 ? peak(frame, n) : 0;
						next += 10;
						long wait = next - System.currentTimeMillis();
						if (wait > 0)
							sleep(wait);
					}
				}
				catch (Exception e)
				{
				}
				playbackLevel = 0;
			}
		};
		playback.setDaemon(true);
		playback.start();
	}

	public synchronized void stopPlayback()
	{
		playback = null;
	}

	public void closePlaybackLine()
	{
		stopPlayback();
	}
}
