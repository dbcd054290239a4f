package com.smile.sound;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte header of a WAV file (RIFF, fmt and data chunks) for one audio format.
 */
public class wavFormatHeader
{
	public static final int SIZE = 44;

	private WavAudioFormat format;
	private int dataLength;

	public wavFormatHeader()
	{
		this(WavAudioFormat.PCM_LINEAR16);
	}

	public wavFormatHeader(WavAudioFormat format)
	{
		this.format = format;
	}

	public WavAudioFormat getAudioFormat()
	{
		return format;
	}

	public void setAudioFormat(WavAudioFormat format)
	{
		this.format = format;
	}

	public void setDataLength(int dataLength)
	{
		this.dataLength = dataLength;
	}

	public byte[] toByteArray()
	{
		int blockAlign = format.getChannels() * format.getBitsPerSample() / 8;
		ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short)format.getFormatTag());
		b.putShort((short)format.getChannels()).putInt(format.getSampleRate());
		b.putInt(format.getSampleRate() * blockAlign).putShort((short)blockAlign);
		b.putShort((short)format.getBitsPerSample());
		b.put("data".getBytes()).putInt(dataLength);
		return b.array();
	}

	/**
	 * Sets the RIFF and data chunk lengths of a whole file image whose header stands at its start.
	 */
	public static void updateHeader(byte[] buffer)
	{
		ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(4, buffer.length - 8);
		b.putInt(40, buffer.length - SIZE);
	}
}
