/*
 * A small application that owns a phone line for a while (ringing, a greeting, a hold message, an
 * answering machine) instead of the audio device: it gets the line's streams, the far end's audio
 * as input and the audio to the far end as output, and runs on its own thread, which it starts
 * itself, until it ends or is terminated.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhoneApplication extends Thread
{
	protected volatile boolean running;
	protected PhoneLine line;
	protected volatile InputStream input;
	protected volatile OutputStream output;

	public PhoneApplication(PhoneLine line)
	{
		this.line = line;
		running = true;
		setDaemon(true);
		start();
	}

	public void run()
	{
	}

	public void terminate()
	{
		running = false;
	}

	public void setInputStream(InputStream in)
	{
		input = in;
	}

	public void setOutputStream(OutputStream out)
	{
		output = out;
	}

	public PhoneLine getLine()
	{
		return line;
	}

	/**
	 * Plays a WAV file as 8 kHz 16-bit PCM, in real time, to out (to the line's output when out is
	 * null, what comes before the line gives one is not heard), until it ends or the application is
	 * terminated.
	 */
	public void playFile(String name, OutputStream out) throws Exception
	{
		InputStream in = new FileInputStream(name);
		try
		{
			wavFormatHeader format = new wavFormatHeader();
			in = new WaveParser().parseWavHeader(in, format);
			WavAudioFormat fmt = format.getAudioFormat();
			if (!fmt.equals(WavAudioFormat.PCM_LINEAR16))
				in = new AudioConverter().getInputStream(in, fmt, new WavAudioFormat[] { WavAudioFormat.PCM_LINEAR16 });
			byte[] buffer = new byte[160];
			long next = System.currentTimeMillis();
			int n;
			while (running && (n = in.read(buffer)) > 0)
			{
				OutputStream o = out != null ? out : output;
				if (o != null)
					o.write(buffer, 0, n);
				next += n / 16;
				long wait = next - System.currentTimeMillis();
				if (wait > 0)
					sleep(wait);
			}
		}
		finally
		{
			in.close();
		}
	}
}
