/*
 * Stands for the native DSP of the audio path (a WebRTC-style audio processing module). Resampling,
 * voice-activity detection and automatic gain control are done here for real on 16-bit
 * little-endian mono PCM. Echo cancellation and noise suppression need that native DSP: their
 * settings are kept, and the audio passes through them unchanged; render, which feeds the echo
 * canceller its far-end reference, does nothing.
 */
package com.smile.telephony.audio;

public class SignalProcessor {

	private int frameSamples;
	private int rate;
	private int deviceRate;
	private int resampleFrom;
	private int resampleTo;
	/** Last input sample of the previous block, so interpolation runs on across blocks. */
	private int lastSample;
	private double phase;

	private int vadMode;
	private double noiseFloor = -60;
	private int hangover;

	private int agcMode = -1;
	private int agcLevel = 3;
	private int agcCompressionGain = 9;
	private double gain = 1.0;

	private int echoCancellation = -1;
	private int noiseSuppression = -1;
	private boolean filter;
	private int renderSize;

	/**
	 * @param frameSamples samples in one processing frame at rate (80 is 10 ms at 8 kHz)
	 * @param rate the processing rate
	 * @param deviceRate the rate of the sound device
	 */
	public SignalProcessor(int frameSamples, int rate, int deviceRate) {
		this.frameSamples = frameSamples;
		this.rate = rate;
		this.deviceRate = deviceRate;
		resampleFrom = deviceRate;
		resampleTo = rate;
	}

	public static SignalProcessor getInstance(int frameSamples, int rate, int deviceRate) {
		return new SignalProcessor(frameSamples, rate, deviceRate);
	}

	public void setResampler(int from, int to) {
		resampleFrom = from;
		resampleTo = to;
		phase = 0;
	}

	/** Resamples in at the resampler's from-rate into all of out at its to-rate. */
	public void resample(byte[] in, byte[] out) {
		resample(in, out, resampleFrom, resampleTo);
	}

	/** Resamples 8 kHz PCM into the device rate. */
	public void myPlayerResample(byte[] in, byte[] out) {
		resample(in, out, rate, deviceRate);
	}

	/** Resamples device-rate PCM into 8 kHz. */
	public void myRecorderResample(byte[] in, byte[] out) {
		resample(in, out, deviceRate, rate);
	}

	/**
	 * Linear interpolation. Each output sample stands at from/to input samples after the one
	 * before, so 160 samples at 8 kHz become 882 at 44.1 kHz. out is filled whole; when it is
	 * longer than the ratio gives, the last input sample is held.
	 */
	private void resample(byte[] in, byte[] out, int from, int to) {
		if (in == null || out == null)
			return;
		int n = in.length / 2;
		int m = out.length / 2;
		if (from == to || from <= 0 || to <= 0) {
			System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
			return;
		}
		double step = (double) from / to;
		double pos = phase;
		for (int i = 0; i < m; i++) {
			int k = (int) Math.floor(pos);
			double frac = pos - k;
			int a = k < 0 ? lastSample : sample(in, Math.min(k, n - 1));
			int b = sample(in, Math.min(k + 1, n - 1));
			int v = (int) Math.round(a + (b - a) * frac);
			out[2 * i] = (byte) v;
			out[2 * i + 1] = (byte) (v >> 8);
			pos += step;
		}
		// The next block starts where this one would have gone on, less the samples it consumed.
		phase = Math.max(-1, Math.min(0, pos - n));
		if (n > 0)
			lastSample = sample(in, n - 1);
	}

	private static int sample(byte[] b, int i) {
		return (b[2 * i] & 0xff) | (b[2 * i + 1] << 8);
	}

	/** A mode above 0 turns voice-activity detection on; process then reports it. */
	public void setVAD(int mode) {
		vadMode = mode;
	}

	/** A mode of 0 or above turns gain control on, -1 turns it off. */
	public void setAGC(int mode) {
		agcMode = mode;
	}

	/** Target peak level in dB below full scale. */
	public void setAGCLevel(int level) {
		agcLevel = level;
	}

	/** The most gain, in dB, that gain control may add. */
	public void setAGCCompressionGain(int gain) {
		agcCompressionGain = gain;
	}

	/** Kept for the native DSP; audio passes unchanged. */
	public void setEchoCancellation(int delay) {
		echoCancellation = delay;
	}

	/** Kept for the native DSP; audio passes unchanged. */
	public void setNoiseSuppression(int level) {
		noiseSuppression = level;
	}

	/** Kept for the native DSP; audio passes unchanged. */
	public void setFilter() {
		filter = true;
	}

	public void initArrays(int inSize, int outSize) {
		phase = 0;
	}

	public void initRenderer(int size) {
		renderSize = size;
	}

	public void reset() {
		noiseFloor = -60;
		hangover = 0;
		gain = 1.0;
		phase = 0;
		lastSample = 0;
	}

	public void removeGlobalReferences() {
		reset();
	}

	/** The far-end reference for echo cancellation, which this build does not do. */
	public void render(byte[] frame) {
	}

	public void myRender(byte[] frame) {
		render(frame);
	}

	public int myProcess(byte[] frame) {
		return process(frame);
	}

	/**
	 * Processes one frame in place and returns 1 for voice and 0 for silence (always 1 with VAD
	 * off). Voice is a frame whose level stands 9 dB above the tracked noise floor and above -50
	 * dBFS; 8 frames of hangover follow each voice frame. Gain control then moves the frame's
	 * level toward the target, by at most the compression gain.
	 */
	public int process(byte[] frame) {
		if (frame == null)
			return 0;
		int n = frame.length / 2;
		if (n == 0)
			return 0;
		double sum = 0;
		for (int i = 0; i < n; i++) {
			int s = sample(frame, i);
			sum += (double) s * s;
		}
		double rms = Math.sqrt(sum / n);
		double db = 20 * Math.log10(Math.max(rms, 1) / 32768.0);
		boolean voice = db > noiseFloor + 9 && db > -50;
		// The floor falls at once to quieter frames and rises slowly with louder ones.
		noiseFloor = db < noiseFloor ? db : noiseFloor + 0.05 * (db - noiseFloor);
		if (voice)
			hangover = 8;
		else if (hangover > 0) {
			hangover--;
			voice = true;
		}
		if (agcMode >= 0 && voice && rms > 1) {
			double target = 32768.0 * Math.pow(10, -(agcLevel + 12) / 20.0);
			double max = Math.pow(10, agcCompressionGain / 20.0);
			double want = Math.max(0.25, Math.min(max, target / rms));
			gain = 0.8 * gain + 0.2 * want;
		}
		if (agcMode >= 0 && gain != 1.0)
			for (int i = 0; i < n; i++) {
				int v = (int) Math.round(sample(frame, i) * gain);
				v = Math.max(-32768, Math.min(32767, v));
				frame[2 * i] = (byte) v;
				frame[2 * i + 1] = (byte) (v >> 8);
			}
		return vadMode > 0 ? (voice ? 1 : 0) : 1;
	}
}
