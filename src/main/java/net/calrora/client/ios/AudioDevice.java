/*
 * Connects native audio recording and playback to the telephony byte streams, converting between
 * the device rate and 8 kHz frames of 160 bytes. Capture data passed to putFrame is collected into
 * device-rate blocks, resampled down and processed by spRecord, and the resulting 8 kHz frames are
 * written to outputStream. Playback works the other way: getFrame reads 8 kHz frames from
 * inputStream, processes and resamples them with spPlayback, and also hands each frame to
 * spRecord.render while recording runs. The native recorder and player are tracked by two handles
 * that are zero when not running. Start and stop of these handles goes through synchronized
 * methods, and setState(false) leaves a thread sending noise frames once per second until
 * recording resumes.
 */
package net.calrora.client.ios;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;
import smile.util.Utils;

public class AudioDevice implements AudioSystem {
	public final static String DEVICE_MICROPHONE = "Microphone";
	public final static String DEVICE_SPEAKER = "Speaker";
	public final static String DEVICE_RECEIVER = "Receiver";

	public final static int SAMPLE_RATE=48000;
	public final static int STREAM_DELAY_MS = 120;
	
	/**
	 * Native recorder and player handles, 0 when not running; stopRecord and stopPlayback act only
	 * when given the current handle and then reset it to 0.
	 */
	private long rhandle,phandle;
	private boolean stopped;
	private InputStream inputStream;
	private OutputStream outputStream;
	private int sendCount;
	private byte[] captureBuffer;
	private int inoff;
	/**
	 * Bytes in one capture block at the device rate: 48000*160/8000 = 960, the device-rate size of
	 * one 160-byte 8 kHz frame.
	 */
	public int nativesize;//record buffer size
	private String activePlaybackLine;
	
	/**
	 * Table of little-endian 16-bit samples in the range -4..4, read in order by fillNoise for
	 * muted, keep-alive and missing frames.
	 */
	private byte[] GAUSSIAN = new byte[600000];
	private boolean mute;
	private int noiseOffset;
	private boolean silenceOn;
	/**
	 * Frames still sent after VAD first reports silence; invadCount counts consecutive playback
	 * frames with vad equal to 1.
	 */
	private int holdCount;
	private int invadCount;
	
	private int stream_delay_ms=STREAM_DELAY_MS;
	private int agcPlaybackMode=3;
	private int agcRecordMode=3;
	public int samplerate=SAMPLE_RATE;
	private byte[] output=new byte[160];
	private byte[] input=new byte[160];

	private long testStart;
	private boolean vadMode = true;

	private int testSoundId = 1105;


	private SignalProcessor spRecord;
	private SignalProcessor spPlayback;
	

	public AudioDevice(){
		System.loadLibrary("audio");

		init(samplerate, 10);

		// spRecord resamples from the device rate down to 8000 Hz, and spPlayback below resamples
		// the other way.
		spRecord = new SignalProcessor(80,8000,samplerate);
		spRecord.setResampler(samplerate, 8000);
		
		spRecord.setAGCCompressionGain(18);
		spRecord.setAGCLevel(0);
		spRecord.setAGC(agcRecordMode);

		spRecord.setVAD(1);
		spRecord.setFilter();
		spRecord.setNoiseSuppression(2);
		spRecord.setEchoCancellation(stream_delay_ms);

		spPlayback = new SignalProcessor(80,8000,samplerate);
		spPlayback.setResampler(8000, samplerate);
		spPlayback.setNoiseSuppression(2);
		spPlayback.setFilter();
		spPlayback.setAGC(agcPlaybackMode);
		spPlayback.setVAD(1);
		spPlayback.setAGCCompressionGain(9);
		spPlayback.setAGCLevel(3);

		this.captureBuffer = new byte[nativesize= samplerate*160/8000];

		// low-level 16-bit noise table used as comfort noise
		Random random=new Random();
		int i=0;
		do{
			// round(nextDouble()*8) is 0..8, so a is -4..4; for a=-3 the bytes stored are 0xFD
			// then 0xFF, for a=1 they are 0x01 then 0x00.
			int a=(int)(Math.round(random.nextDouble()*8)-4);
			GAUSSIAN[i++]=(byte)(a&0xFF);
			GAUSSIAN[i++]=(byte)(a>>8);
		}while(i<GAUSSIAN.length);

		ResourceStore.toLog(this+" init");
	}
	
	
	@Override
	public void setState(boolean b) {
		ResourceStore.toLog("setAudioSessionState "+b+" handle="+rhandle+" phandle="+phandle+" stopped="+stopped);

		// startAudio is synchronized and starts native audio, so running it on a new thread lets
		// the caller return at once.
		if (b) 
			new Thread() {
				@Override
				public void run() {
					startAudio();
				}
			}.start();
		 else
			stopAudio();
	}


	private synchronized void stopAudio() {
		stopped=true;
		// The player's flag is true only when no recorder is running.
		if (phandle != 0)  stopPlayback(phandle, rhandle == 0);
		if (rhandle != 0)  stopRecord(rhandle, true);

		// With rhandle now 0, sendKeepAlive keeps writing noise frames until recording restarts or
		// the stream stops being a PipeOutputStream.
		new Thread() {
			@Override
			public void run() {
				sendKeepAlive();
			}
		}.start();
	}


	private synchronized void startAudio() {
		// Returns early when both handles are running and not stopped; otherwise both are torn
		// down, the native layer is reinitialised after a stop, and the speaker route is applied
		// again.
		if (!stopped && phandle != 0 && rhandle != 0) return;

		if (phandle != 0) stopPlayback(phandle, rhandle == 0);
		if (rhandle != 0) stopRecord(rhandle,true);
		
		if (stopped) {
			init(samplerate, 10);

			if ("Speaker".equals(activePlaybackLine)) {
				routeOutputToSpeaker(true);
			}
		}
		if (inputStream != null) startPlayback(inputStream);
		if (outputStream != null) startCapture(outputStream);

		// Stays true if a stream is set but its native start returned 0, so the next
		// setState(true) retries; for example outputStream set with rhandle still 0 gives
		// stopped=true.
		stopped=(rhandle==0&&outputStream!=null)||(phandle==0&&inputStream!=null);
	}

	@Override
	public Enumeration<String> getCaptureLines() {
		Vector<String> names = new Vector<String>();
		String[] devices = {DEVICE_MICROPHONE};
		
		for (int i = 0; i < devices.length; i++) {
			names.add(devices[i]);
		}
		ResourceStore.toLog("getCaptureLines: "+names);
		return names.elements();
	}

	@Override
	public Enumeration<String> getPlaybackLines() {
		Vector<String> names = new Vector<String>();
		String[] devices = {DEVICE_RECEIVER,DEVICE_SPEAKER};
		for (int i = 0; i < devices.length; i++) {
			names.add(devices[i]);
		}
		ResourceStore.toLog("getPlaybackLines: "+names);
		return names.elements();
	}

	@Override
	public void openCaptureLine(String name) throws Exception {
	}
	
	@Override
	public void closeCaptureLine() {
	}
	
	@Override
	public synchronized void openPlaybackLine(String name) throws Exception {
		ResourceStore.toLog("openPlaybackLine "+name+" activePlaybackLine="+activePlaybackLine);

		// The route is applied even when the line is unchanged.
		routeOutputToSpeaker(name.equals(DEVICE_SPEAKER));
		if(name.equals(activePlaybackLine)) return;

		activePlaybackLine = name;
		// A running player is restarted so startPlayback picks the AGC settings and player mode
		// for the new line.
		if (phandle!=0) {
			stopPlayback(phandle,false);
			startPlayback(inputStream);
		}
	}

	@Override
	public void closePlaybackLine() {
		ResourceStore.toLog("closePlaybackLine "+activePlaybackLine);
		if (activePlaybackLine != null) {
			if (activePlaybackLine.equals(DEVICE_SPEAKER))
				routeOutputToSpeaker(false);
			activePlaybackLine = null;
		}
	}

	@Override
	public native float getCaptureLevel();
	

	@Override
	public native void setCaptureLevel(float level);
	

	@Override
	public native float getPlaybackLevel();
	


	@Override
	public native void setPlaybackLevel(float level);

	
	@Override
	public void setDeviceListener(DeviceListener listener) {
	}
	
	/**
	 * Scales each little-endian 16-bit sample by a; only the low 16 bits of the product are stored
	 * back.
	 */
	private void amp(byte[] x, double a) {
		for (int i = 0; i < x.length; i+=2) {
			int l = x[i]&0xff | x[i+1]<<8;
			l =(int)( l*a);
			x[i] = (byte)(l & 0xFF);
			x[i+1] = (byte)(l >> 8 );
		}
	}
	
	public void putFrame(byte[] buf, int len) {
		// While muted, incoming frames are dropped and each time sendCount passes 99 a noise frame
		// is written instead. The same counter is reset whenever a frame is written below.
		if(mute){
			if(++sendCount<100) return;
			sendCount=0;
			byte[] noise=new byte[160];
			fillNoise(noise,0,noise.length);
			try {
				outputStream.write(noise,0,noise.length);
			} catch (Exception e) {
				ResourceStore.toLog("putFrame: "+e);
			}
			return;
		}

		try {
			// Copies only what fits in the current block; inoff+count never exceeds nativesize.
			int count = Math.min(len,nativesize-inoff);
			System.arraycopy(buf, 0, captureBuffer, inoff, count);
		
			if((inoff+=count)>=nativesize){
				// Turns the full 960-byte block into a 160-byte 8 kHz frame; process returns 0
				// when no voice is detected.
				spRecord.resample(captureBuffer,output);
				int level = spRecord.process(output);
				
				if(level==0  && !silenceOn){
					silenceOn = true;
					// On entering silence a random hangover of frames from Utils.intRandom(50,100)
					// keeps sending.
					holdCount = Utils.intRandom(50,100);
				}else if(level!=0 && silenceOn){
					silenceOn = false;
					holdCount = 0;
				}
				
				// Later conditions run only when earlier ones fail, so sendCount and holdCount
				// change only on silent pipe frames with VAD on. After the hangover, frames 1..300
				// are skipped and the 301st is sent, one frame in every 301; holdCount=60 lets 60
				// frames through.
				if(!vadMode || !(outputStream instanceof PipeOutputStream) || level!=0 || ++sendCount>300 || holdCount-- >0){
					sendCount=0;
					outputStream.write(output,0,output.length);
				}
							
				// inoff equals nativesize here, so this returns it to 0.
				inoff-=nativesize;
			}
			
			// Leftover bytes start the next block: with inoff=900 and len=200, 60 bytes complete
			// the block and 140 begin the next, leaving inoff=140. A leftover longer than
			// nativesize makes arraycopy throw, which the catch logs.
			if((count=len-count)>0){
				System.arraycopy(buf, len-count, captureBuffer, inoff, count);
				inoff+=count;
				if (inoff>=nativesize) inoff-=nativesize;
			}
		} catch (Exception e) {
			ResourceStore.toLog("putFrame: "+e);
		}
	}

	private void sendKeepAlive() {
		// The buffer is filled once, so the same noise frame repeats every second.
		byte[] buf=new byte[160];
		fillNoise(buf,0,buf.length);
		try {
			while (rhandle==0 && (outputStream instanceof PipeOutputStream)) {
				outputStream.write(buf,0,buf.length);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums absolute sample values and divides by the byte count, giving half the mean amplitude:
	 * samples 100 and -100 in 4 bytes give 200/4=50.
	 */
	private int getLevel(byte[] x) {
		int l=0;
		for (int i = 0; i < x.length; i+=2) {
			l+= Math.abs(x[i+1]<<8|x[i]&0xff);
		}
		return l/x.length;
	}
	
	public byte[] getFrame(int maxlen) {
		// 960 bytes at 48 kHz; returned all zero when there is no input stream or an exception
		// occurs.
		byte[] outputBuffer = new byte[samplerate*160/8000];

		if (inputStream == null) return(outputBuffer);

		try {
			int vad = 0;
			boolean received = false;
			byte[] buf = new byte[160];
			// Stops at the first voice frame, at any frame from a non-pipe stream, or when the
			// pipe has no more than its minimum buffered.
			while (inputStream.read(buf, 0, 160) > 0) {
				if(inputStream instanceof PipeInputStream) vad=spPlayback.process(buf);
				received = true;
				// drop non-voice frames while the buffer holds more than its minimum
				if(vad!=1 && inputStream instanceof PipeInputStream && inputStream.available()>((PipeInputStream) inputStream).getMinBufferSize()){
					continue;
				}
				break;
			}
			// Nothing read means buf is all zero, so comfort noise is played instead.
			if (!received) fillNoise(buf,0,buf.length);

			if(vad==1){
				invadCount++;
			}else{
				invadCount = 0;
			}

			spPlayback.resample(buf,outputBuffer);

			// The 8 kHz frame about to be played reaches spRecord only while recording.
			if(rhandle!=0){
				spRecord.render(buf);
			}
			
			return(outputBuffer);
		} catch (Exception e) {
		}
		return(outputBuffer);
	}

	private void fillNoise(byte[] buffer, int offset, int length) {
		// Wraps when the next read would reach the end: offset 599840 plus 160 equals 600000, so
		// reading restarts at 0.
		if ((noiseOffset + buffer.length) >= GAUSSIAN.length) noiseOffset = 0;
		System.arraycopy(GAUSSIAN, noiseOffset, buffer, offset, length);
		noiseOffset += length;
	}
	
	
	@Override
	public synchronized void startCapture(OutputStream outputStream) {
		ResourceStore.toLog("startCapture rhandle="+rhandle+" phandle="+phandle+" stopped="+stopped);
		
		this.outputStream = outputStream;
		// The stream is replaced and spRecord reset on every call, but a native recorder starts
		// only when none is running.
		spRecord.reset();
		if (rhandle == 0) {
			inoff=0;
			silenceOn = false;
			rhandle = startRecorder(samplerate);
		}
		ResourceStore.toLog("startCapture handle="+rhandle+" stream="+outputStream+" sample_rate="+getSamplingRate());
	}
	
	@Override
	public void stopCapture() {
		// The flag is true only when no player is running.
		stopRecord(rhandle,phandle==0);
		outputStream=null;
		
		ResourceStore.toLog("stopCapture handle="+rhandle+" phandle="+phandle);
	}
	
	private synchronized void stopRecord(long handle, boolean b) {
		if(rhandle==handle){
			ResourceStore.toLog("stopRecorder handle="+rhandle+" b="+b);
			stopRecorder(rhandle,b);
			rhandle=0;
		}
	}

	private synchronized void stopPlayback(long handle, boolean b) {
		if(phandle==handle){
			ResourceStore.toLog("stopPlayer handle="+phandle+" b="+b);
			stopPlayer(phandle, b);
			phandle=0;
		}
	}


	@Override
	public synchronized void startPlayback(InputStream inputStream) {
		ResourceStore.toLog("startPlayback handle="+phandle+" rhandle="+rhandle+" activePlaybackLine="+activePlaybackLine+" stopped="+stopped);

		spPlayback.reset();
		if (phandle == 0){
			// Speaker uses compression gain 40, level 0 and player mode 3; receiver uses 18, 3 and
			// 1, replacing the constructor's values.
			boolean b="Speaker".equals(activePlaybackLine);
			spPlayback.setAGCCompressionGain(b?40:18);
			spPlayback.setAGCLevel(b?0:3);
			phandle = startPlayer(samplerate,b?3:1);
		}

		this.inputStream = inputStream;

		ResourceStore.toLog("startPlayback handle="+phandle+" inputStream="+this.inputStream+" sample_rate="+getSamplingRate());
		
	}

	@Override
	public void stopPlayback() {
		ResourceStore.toLog("stopPlayback handle="+phandle+" rhandle="+rhandle);

		// Cleared first so getFrame returns silence while the player stops.
		inputStream = null;

		if (phandle != 0) stopPlayback(phandle, rhandle==0);

		ResourceStore.toLog("stopPlayback handle="+phandle);
	}


	protected native boolean setAudioSessionActive(boolean isActive);
	
	private native void init(int sampleRate, int blockMS);
	private native String[] getCaptureDevices();
	private native String[] getPlaybackDevices();
	private native long startRecorder(int sample_rate);
	private native void stopRecorder(long rhandle_, boolean b);
	private native int getSamplingRate();
	private native long startPlayer(int sampleRate, double d);
	private native void stopPlayer(long phandle_, boolean b);
	private native void routeOutputToSpeaker(boolean b);
	
	@Override
	public int getCaptureStreamLevel() {
		return 0;
	}
	
	@Override
	public int getPlaybackStreamLevel() {
		return 0;
	}

	@Override
	public void setCaptureAGC(boolean b) {
		// -1 disables AGC; enabling restores mode 3.
		spRecord.setAGC(b?agcRecordMode:-1);
	}

	@Override
	public void setPlaybackAGC(boolean b) {
		spPlayback.setAGC(b?agcPlaybackMode:-1);
	}

	@Override
	public void setAEC(int delay) {
		// 0 selects the default delay of 120 ms.
		if(delay==0)delay=stream_delay_ms;
		spRecord.setEchoCancellation(delay);
	}

	@Override
	public void setMute(boolean b) {
		// While muted, putFrame drops capture and sends only occasional noise frames.
		mute=b;
		spRecord.reset();
	}

	@Override
	public boolean getMute() {
		return mute;
	}

	@Override
	public void setVAD(boolean b) {
		// vadMode also decides whether putFrame may skip silent frames.
		vadMode = b;
		spRecord.setVAD(b?1:0);
	}
	
}
