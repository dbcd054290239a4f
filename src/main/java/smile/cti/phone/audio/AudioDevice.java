/*
 * Plays WAV files, generated tones and caller-supplied streams through an AudioSystem, and routes
 * captured audio into an OutputStream. File playback turns the file into a PCM_LINEAR16 stream,
 * picks the main or paging playback line, may change the volume, and then polls in
 * play(InputStream,int) until the stream drains, a time limit passes or playback is interrupted.
 * The playing, released and playbreak flags are shared between threads: a new play or a stop
 * request sets them so that a running play loop ends. The stream held in the in field is
 * background playback, and it is restarted or stopped when a play ends.
 */
package smile.cti.phone.audio;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.PipeInputStream;
import com.smile.telephony.ToneGenerator;
import com.smile.telephony.codec.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.cti.phone.DeviceListener;
import smile.util.ResourceStore;

public class AudioDevice
{
	public final static int
		MAIN_LINE = 0,
		PAGING_LINE = 1;

	/**
	 * playbreak is set when a newer play call preempts a running one; released is set by stop
	 * requests and by setInputStream while playing.
	 */
	private boolean
		playing,
		released,
		playbreak,
		capturing,
		agcPlayback,
		agcRecord,
		aecEnabled;
	private String
		sLineName, 
		tLineName, 
		pLineName;
	private AudioSystem audio;
	private InputStream in;
	private float
		playLevel,
		ringLevel;

	/**
	 * Uses the first capture line and first playback line as defaults, and the paging line starts
	 * as the main playback line.
	 */
	public AudioDevice(AudioSystem audio)
	{
		this.audio = audio;

		Enumeration elements = audio.getCaptureLines();

		if(elements.hasMoreElements())
			tLineName = (String) elements.nextElement();

		elements = audio.getPlaybackLines();

		if(elements.hasMoreElements())
			sLineName = (String) elements.nextElement();

		pLineName = sLineName;

		// -1 means file playback leaves the volume alone; only impl.AudioDevice systems get a ring
		// level of 1 to apply.
		ringLevel = audio instanceof smile.cti.phone.audio.impl.AudioDevice ? 1f : -1f;

		ResourceStore.toLog(this +
			" sLineName=" + sLineName +
			" tLineName=" + tLineName);
	}

	public void resetLines() throws Exception
	{
		audio.closeCaptureLine();
		setTargetLine(tLineName);
		audio.closePlaybackLine();
		setSourceLine(sLineName);
	}

	public void closeLines()
	{
		audio.closeCaptureLine();
		audio.closePlaybackLine();
	}

	public Enumeration getSourceLines()
	{
		return audio.getPlaybackLines();
	}

	public Enumeration getTargetLines()
	{
		return audio.getCaptureLines();
	}

	public String getSourceLineName()
	{
		return sLineName;
	}

	public String getTargetLineName()
	{
		return tLineName;
	}

	public String getPagingLineName()
	{
		return pLineName;
	}

	public void writeToLine(byte[] buffer)
	{
	}

	public boolean startSourceLine()
	{
		return true;
	}

	public void stopSourceLine()
	{
	}

	public void setSourceLine(String sLineName) throws Exception
	{
		audio.openPlaybackLine(sLineName);
		this.sLineName = sLineName;
	}

	public void setTargetLine(String tLineName) throws Exception
	{
		audio.openCaptureLine(tLineName);
		this.tLineName = tLineName;
	}

	public void setPagingLine(String pLineName) throws Exception
	{
		this.pLineName = pLineName;
	}

	public InputStream getInputStream()
	{
		return in;
	}

	/**
	 * Setting a stream while a play is running marks it released so that play loop ends. A failure
	 * to open the line is ignored, and playback of the new stream is still started.
	 */
	public void setInputStream(InputStream in)
	{
		this.in = in;

		if(playing)
			released = true;

		if(in != null)
		{
			try
			{
				audio.openPlaybackLine(sLineName);
			}
			catch(Exception ex)
			{
			}

			audio.startPlayback(in);
		}
		else
			audio.stopPlayback();
	}

	public void setOutputStream(OutputStream out)
	{
		if(out != null)
		{
			audio.startCapture(out);
			capturing = true;
		}
		else
		{
			audio.stopCapture();
			capturing = false;
		}
	}

	public void setPlaybackLevel(float level)
	{
		audio.setPlaybackLevel(level);

		// playLevel is only recorded on Windows; elsewhere it stays 0, and level restores after a
		// play fall back to the level in effect before the play.
		if(System.getProperty("os.name").toLowerCase().contains("windows"))
			playLevel = level;
	}

	public float getPlaybackLevel()
	{
		return audio.getPlaybackLevel();
	}

	public void setRecordLevel(float level)
	{
		audio.setCaptureLevel(level);
	}

	public float getRecordLevel()
	{
		return audio.getCaptureLevel();
	}

	public void setMute(boolean state)
	{
		audio.setMute(state);
	}

	public boolean getMute()
	{
		return audio.getMute();
	}

	public void release()
	{
		released = true;
	}

	/**
	 * Reads the file from disk, or else the classpath resource sounds/<name>. It then strips the
	 * WAV header and converts the data to PCM_LINEAR16 when needed. The caller owns and closes the
	 * returned stream.
	 */
	private InputStream getAudioFileInputStream(File file) throws Exception
	{
		InputStream rin;

		if(file.exists())
			rin = new FileInputStream(file);
		else
			rin = getClass().getClassLoader().getResourceAsStream(
				"sounds/"+file.getName());

		wavFormatHeader wfh = new wavFormatHeader();
		WaveParser wave = new WaveParser();
		InputStream stream;

		try
		{
			stream = wave.parseWavHeader(rin, wfh);
		}
		catch(Exception ex)
		{
			if(rin != null)
				rin.close();
			throw ex;
		}
		WavAudioFormat audioFormat = wfh.getAudioFormat();

		if(audioFormat.equals(WavAudioFormat.PCM_LINEAR16))
			return stream;

		WavAudioFormat[] formats = new WavAudioFormat[1];
		formats[0] = WavAudioFormat.PCM_LINEAR16;

		ConvertedInputStream cin = new AudioConverter().getInputStream(
			stream, audioFormat, formats);

		// No converter for this format: the parsed stream is closed here because the caller never
		// receives it.
		if(cin == null)
		{
			stream.close();
			throw new Exception("Unsupported media format");
		}

		return cin;
	}

	public boolean playFile(File file, int skipSeconds, int timeout, String lineName) throws Exception
	{
		int rtype;
		InputStream fin = getAudioFileInputStream(file);
		// Treats one second as 16000 bytes of PCM_LINEAR16, so skipSeconds 3 skips 48000 bytes.
		long skip = skipSeconds * 16000;

		if(skipSeconds > 0)
			try
			{
				fin.skip(skip);
			}
			catch(Exception ex)
			{
				fin.close();
				throw ex;
			}

		// Any line name other than the current main playback line is played on the paging line.
		try
		{
			rtype = play(!sLineName.equals(lineName) ? PAGING_LINE : MAIN_LINE, fin, timeout);
		}
		finally
		{
			try
			{
				fin.close();
			}
			catch(Exception ex)
			{
			}
		}
		// 512: stream played to the end, 32: time limit reached
		return rtype == 512 || rtype == 32;
	}

	public void stopPlay()
	{
		released = true;
	}

	public int playSourceLine(String resName, int timeout)
	{
		return play(MAIN_LINE, resName, timeout);
	}

	public int playPagingLine(String resName, int timeout)
	{
		return play(PAGING_LINE, resName, timeout);
	}

	public int play(int line, String resName, int timeout)
	{
		return play(line, new File(resName), timeout, 0);
	}

	public int play(int line, File file, int timeout, int skipSeconds)
	{
		InputStream fin = null;
		int rtype;

		try
		{
			fin = getAudioFileInputStream(file);

			if(skipSeconds > 0)
			{
				fin.skip(skipSeconds * 16000);
			}

			rtype = play(line, fin, timeout);
		}
		catch(Exception ex)
		{
			ResourceStore.toLog("play"+
				" line=" + line +
				" file=" + file +
				" maxtime=" + timeout +
				" error: " + ex);

			rtype = -1;
		}

		// When opening fails, fin is still null; the resulting exception is swallowed and -1 is
		// returned.
		try
		{
			fin.close();
		}
		catch(Exception ex)
		{
		}

		return rtype;
	}

	private int play(int line, InputStream fin, int timeout) throws Exception
	{
		ResourceStore.toLog("play" +
			" line=" + line +
			" stream=" + fin +
			" maxtime=" + timeout);
		// The paging line counts as the main line when both names are the same.
		return play(fin, timeout, line == MAIN_LINE || sLineName.equals(pLineName));
	}

	private int play(InputStream fin, int timeout, boolean mainline) throws Exception
	{
		return play(fin, timeout, mainline, ringLevel);
	}

	private int play(InputStream fin, int timeout, boolean mainline, float level) throws Exception
	{
		ResourceStore.toLog("play" +
			" mainline=" + mainline +
			" playing=" + playing +
			" sLineName=" + sLineName +
			" pLineName=" + pLineName + 
			" ringLevel=" + ringLevel);
		try
		{
			audio.openPlaybackLine(mainline ? sLineName : pLineName);
		}
		catch(Exception ex)
		{
			ResourceStore.toLog("openPlaybackLine error - " + ex);
		}

		// Applies the volume only for the duration of this play, then restores the Windows level
		// or, failing that, the level in effect before the play.
		float priorLevel = level != -1 ? audio.getPlaybackLevel() : 0f;

		if(level != -1)
			audio.setPlaybackLevel(level);

		int rtype = play(fin, timeout);

		if(level != -1)
			audio.setPlaybackLevel(playLevel > 0 ? playLevel : priorLevel);

		return rtype;
	}
	
	public int playFile(String file, int line, int timeout)
	{
		boolean mainline = line == MAIN_LINE;
		// Main-line plays pass -1 so the volume is untouched; paging plays use ringLevel.
		float level = mainline ? -1 : ringLevel;
		InputStream fin = null;
		int rtype;

		try
		{
			fin = getAudioFileInputStream(new File(file));
			rtype = play(fin, timeout, mainline, level);
		}
		catch(Exception ex)
		{
			ResourceStore.error("playFile", ex);
			rtype = -1;
		}

		try
		{
			fin.close();
		}
		catch(Exception ex)
		{
		}

		return rtype;
	}

	/**
	 * Returns 256 when interrupted, 32 when the time limit passed and 512 when the stream ran dry.
	 */
	public int play(InputStream fin, int timeout)
	{
		// Preempts a running play: its loop sees playbreak within its 10 ms poll, and the 30 ms
		// pause gives it time to exit before this call resets the flags.
		if(playing)
		{
			playbreak = true;

			try
			{
				Thread.currentThread().sleep(30);
			}
			catch(Exception ex)
			{
			}
		}

		playing = true;
		released = false;

		long time = timeout * 1000;

		// without a timeout, derive one from the stream length
		if(time <= 0)
		{
			// Without a timeout the limit is available()/8 ms, so 80000 bytes gives 10000 ms; if
			// available() throws, 10000 ms is used.
			time = 10000;

			try
			{
				time = fin.available() / 8;
			}
			catch(Exception ex)
			{
			}
		}

		long maxtime = System.currentTimeMillis() + time;

		ResourceStore.toLog("play line start: timeout=" + time + " in=" + in);
		int result;
		audio.startPlayback(fin);

		// Polls every 10 ms and ends on interrupt, timeout, an exhausted stream or any exception
		// from sleep or available().
		for(;;)
			try
			{
				Thread.currentThread().sleep(10);

				if(!playbreak && !released && System.currentTimeMillis() < maxtime)
				{
					if(fin.available() > 0)
						continue;
				}

				break;
			}
			catch(Exception ex)
			{
				break;
			}

		// 256: interrupted, 32: time limit reached, 512: stream played to the end
		result = released || playbreak
			? 256
			: System.currentTimeMillis() >= maxtime ? 32 : 512;

		ResourceStore.toLog("play line end:" +
			" result=" + result +
			" playbreak=" + playbreak +
			" released=" + released +
			" in=" + in);

		// A preempted play only clears playbreak and leaves playing and the line to the newer
		// call.
		if(playbreak)
			playbreak = false;
		else
		{
			playing = false;

			InputStream current = in;

			// With no background stream, waits briefly after a release so that a stream set by
			// setInputStream in the meantime is not stopped.
			if(current == null)
			{
				if(released)
					try
					{
						Thread.currentThread().sleep(100);
					}
					catch(Exception ex)
					{
					}

				if(in == null)
					audio.stopPlayback();
			}
			else
			if(current instanceof PipeInputStream)
				audio.startPlayback(current);
		}

		return result;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public int playTone(String tone, int line)
	{
		try
		{
			// A null tone with no background stream only starts playback of null for 15 ms and
			// then stops it. The method always returns 0 whatever happens.
			if(tone != null || in != null)
			{
				// Timeout -1 lets the play length follow the tone buffer size.
				return play(new ByteArrayInputStream(
					ToneGenerator.get(tone)), -1, line == MAIN_LINE);
			}
			else
			{
				audio.startPlayback(null);
				Thread.currentThread().sleep(15);
				audio.stopPlayback();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return 0;
	}

	public void stopOperation()
	{
		// A PipeInputStream in the background is left running; otherwise playback stops and any
		// play loop is released.
		if(!(in instanceof PipeInputStream))
		{
			audio.stopPlayback();
			released = true;
		}
	}

	public void setAGCRecord(boolean state)
	{
		audio.setCaptureAGC(state);
		agcRecord = state;
	}

	public void setAGCPlayback(boolean state)
	{
		audio.setPlaybackAGC(state);
		agcPlayback = state;
	}

	public void setAEC(int mode)
	{
		audio.setAEC(mode);
		// Mode -1 is treated as echo cancellation off.
		aecEnabled = mode != -1;
	}

	public boolean getAEC()
	{
		return aecEnabled;
	}

	public boolean getAGCPlayback()
	{
		return agcPlayback;
	}

	public boolean getAGCRecord()
	{
		return agcRecord;
	}

	public void setCaptureTest(boolean state)
	{
		// Does nothing while real capture from setOutputStream is active; the test capture writes
		// into a buffer that is thrown away.
		if(capturing)
			return;

		if(state)
			audio.startCapture(new ByteArrayOutputStream());
		else
			audio.stopCapture();
	}

	public float getRingLevel()
	{
		return ringLevel;
	}

	public void setRingLevel(float level)
	{
		ringLevel = level;
	}

	public int getPlaybackStreamLevel()
	{
		return audio.getPlaybackStreamLevel();
	}

	public int getCaptureStreamLevel()
	{
		return audio.getCaptureStreamLevel();
	}

	public void setVAD(boolean state)
	{
		audio.setVAD(state);
	}

	public void setState(boolean active)
	{
		audio.setState(active);
	}

	public void setDeviceListener(DeviceListener listener)
	{
		audio.setDeviceListener(listener);
	}
}
