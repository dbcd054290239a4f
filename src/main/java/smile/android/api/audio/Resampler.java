/*
 * Changes the sample rate of 16-bit little-endian mono PCM by a ratio (output rate / input rate),
 * interpolating linearly between samples. The position between samples and the last sample carry
 * over from one buffer to the next, so a stream cut into buffers resamples as one.
 */
package smile.android.api.audio;

public class Resampler
{
	private final boolean highQuality;
	private double rate;
	private double position;
	private short last;

	/**
	 * highQuality interpolates between samples, otherwise the nearest sample is taken; the rate
	 * must stay between minFactor and maxFactor.
	 */
	public Resampler(boolean highQuality, double minFactor, double maxFactor)
	{
		this.highQuality = highQuality;
		rate = minFactor;
	}

	public void setRate(double rate)
	{
		this.rate = rate;
	}

	public void reset()
	{
		position = 0;
		last = 0;
	}

	/** The first size bytes of data at the new rate. */
	public byte[] process16(byte[] data, int size)
	{
		int count = size / 2;
		double step = 1 / rate;
		int out = (int)Math.max(0, Math.ceil((count - position) / step));
		byte[] result = new byte[out * 2];
		int n = 0;
		for (; position < count && n < out; position += step, n++)
		{
			int i = (int)position;
			double frac = position - i;
			short a = i == 0 ? last : sample(data, i - 1), b = sample(data, i);
			int s = highQuality ? (int)Math.round(a + (b - a) * frac) : (frac < 0.5 ? a : b);
			result[2 * n] = (byte)s;
			result[2 * n + 1] = (byte)(s >> 8);
		}
		if (count > 0)
			last = sample(data, count - 1);
		position -= count;
		return n * 2 == result.length ? result : java.util.Arrays.copyOf(result, n * 2);
	}

	private static short sample(byte[] data, int i)
	{
		return (short)((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
	}
}
