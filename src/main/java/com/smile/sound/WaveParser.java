/*
 * Reads a little-endian RIFF/WAVE file chunk by chunk, storing the fmt chunk's format and the data
 * chunk's length in the given header. It returns the caller's stream left at the first audio byte.
 * Other chunks are skipped, and a data chunk before any fmt chunk is refused.
 */
package com.smile.sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the chunks of a WAV file up to its data, filling in a wavFormatHeader.
 */
public class WaveParser
{
	/**
	 * Returns the stream positioned at the first byte of the audio data.
	 */
	public InputStream parseWavHeader(InputStream in, wavFormatHeader header)
		throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		if (!"RIFF".equals(readId(data)))
		{
			throw new IOException("not a RIFF file");
		}
		// The RIFF size is ignored; the loop ends only at the data chunk or on end of stream.
		readInt(data);
		if (!"WAVE".equals(readId(data)))
		{
			throw new IOException("not a WAVE file");
		}
		boolean fmt = false;
		while (true)
		{
			String id = readId(data);
			int length = readInt(data);
			if (id.equals("data"))
			{
				if (!fmt)
				{
					throw new IOException("no fmt chunk");
				}
				header.setDataLength(length);
				return in;
			}
			if (id.equals("fmt "))
			{
				int tag = readShort(data);
				int channels = readShort(data);
				int rate = readInt(data);
				readInt(data);
				readShort(data);
				int bits = readShort(data);
				header.setAudioFormat(new WavAudioFormat(tag, rate, channels, bits));
				// Only 16 fmt bytes are read; any extension, e.g. 2 bytes of an 18-byte chunk, is
				// skipped below.
				length -= 16;
				fmt = true;
			}
			// Chunks are padded to even length, so a 17-byte chunk skips 18.
			data.skipBytes(length + (length & 1));
		}
	}

	private static String readId(DataInputStream in)
		throws IOException
	{
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, "ISO-8859-1");
	}

	private static int readInt(DataInputStream in)
		throws IOException
	{
		return Integer.reverseBytes(in.readInt());
	}

	private static int readShort(DataInputStream in)
		throws IOException
	{
		// The mask makes the value unsigned, so 0xFFFF gives 65535, not -1.
		return Short.reverseBytes(in.readShort()) & 0xFFFF;
	}
}
