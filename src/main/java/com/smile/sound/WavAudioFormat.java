package com.smile.sound;

/**
 * An audio format as a WAV file's fmt chunk states it: format tag, sample rate, channels and
 * bits per sample.
 */
public class WavAudioFormat
{
	public static final int WAVE_FORMAT_PCM = 1;

	/** 16-bit linear PCM, 8 kHz, mono: the format of the telephony layer's audio. */
	public static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(WAVE_FORMAT_PCM, 8000, 1, 16);

	private int formatTag;
	private int sampleRate;
	private int channels;
	private int bitsPerSample;

	public WavAudioFormat(int formatTag, int sampleRate, int channels, int bitsPerSample)
	{
		this.formatTag = formatTag;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}

	public int getFormatTag()
	{
		return formatTag;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof WavAudioFormat))
		{
			return false;
		}
		WavAudioFormat f = (WavAudioFormat)o;
		return f.formatTag == formatTag && f.sampleRate == sampleRate && f.channels == channels && f.bitsPerSample == bitsPerSample;
	}

	public int hashCode()
	{
		return ((formatTag * 31 + sampleRate) * 31 + channels) * 31 + bitsPerSample;
	}

	public String toString()
	{
		return "WAV(" + formatTag + ", " + sampleRate + " Hz, " + channels + " ch, " + bitsPerSample + " bit)";
	}
}
