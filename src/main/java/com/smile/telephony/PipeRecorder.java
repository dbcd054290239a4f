/*
 * Mixes several audio sources into one recording. Each source registered by startRecord gets a
 * converter into 16-bit linear PCM that feeds its own PipeOutputStream ring, and write pushes that
 * source's data in. A thread started by setRecorder reads one 480-byte frame from every source
 * each 30 ms, averages them and writes the result to the recording stream. A silence run of
 * recpausecnt frames pauses writing, and one longer than breakpausecnt frames cancels the
 * recording. release ends the recording only once no sources remain.
 */
package com.smile.telephony;

import com.smile.telephony.codec.ConvertedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

/** Канал записи аудиосигнала через временную очередь данных */
public class PipeRecorder extends RouteSocket implements RecorderResource,
		Runnable {

	/**
	 * 480 bytes hold 240 16-bit samples per 30 ms frame, which is 8000 samples per second.
	 */
	static final int BUFSIZE = 480;

	static final int FRAMETIME = 30;

	public static final int STATE_BUSY = 1;

	public static final int STATE_IDLE = 0;

	/** число кадров тишины, после которого запись приостанавливается */
	private int recpausecnt = 500;

	/** число кадров без данных, после которого запись отменяется */
	private int breakpausecnt = 30000;

	/** Выходные потоки (конвертеры) входящих каналов */
	private Hashtable outstreams = new Hashtable();

	/**
	 * Reading ends of each source's ring, keyed by the same PipeSocket as outstreams.
	 */
	private Hashtable instreams = new Hashtable();

	private Recorder device;

	private OutputStream stream;

	private Thread thrd;

	private int state;

	private String recid;

	private AudioCodec pcm = AudioCodec.PCM16LINEAR;

	/**
	 * Освобождение канала записи
	 */
	public synchronized void release() {
		// While any source is still attached this does nothing and the state stays busy; cancel
		// empties the maps first so that it goes through.
		if (instreams.size() == 0) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			if (device != null)
				device.stopRecording(recid);
			state = STATE_IDLE;
		}
	}

	/**
	 * Занятие канала записи
	 */
	public synchronized boolean seize() {
		// Fails when the recorder is already busy, so only one caller holds it.
		if (state != STATE_IDLE)
			return false;
		state = STATE_BUSY;
		return true;
	}

	/** Устанавливает время в секундах паузы в тишине */
	public void setSilencePause(int sec) {
		// Converts seconds to 30 ms frames: 10 s gives 10000/30 = 333 frames. The defaults of 500
		// and 30000 frames are 15 s and 900 s.
		recpausecnt = sec * 1000 / FRAMETIME;
	}

	/**
	 * Устанавливает время в секундах паузы записи при отсутсвии данных
	 * входящих каналов
	 */
	public void setBreakPause(int sec) {
		breakpausecnt = sec * 1000 / FRAMETIME;
	}

	/** Включение/выключение режима AGC */
	public void setAGC(boolean mode) {
		// Only sources registered after this call use the new target codec, because startRecord
		// reads pcm.
		pcm = mode ? AudioCodec.PCM16LINEAR_A : AudioCodec.PCM16LINEAR;
	}

	/** Устанавливает носитель записи и старт записи */
	public synchronized void setRecorder(Recorder recorder, OutputStream os, String recid) {
		device = recorder;
		stream = os;
		this.recid = recid;
		// Setting busy here is what keeps the run loop going; a thread that is still alive simply
		// continues with the new stream.
		state = STATE_BUSY;
		if (thrd == null || !thrd.isAlive()) {
			thrd = new Thread(this, toString());
			thrd.start();
		}
	}

	/**
	 * Подключение входящего канала к записи
	 * 
	 * @param rs
	 *            произвольный интерфейс передачи аудиоданных
	 */
	public synchronized boolean startRecord(PipeSocket rs, AudioCodec acodec) {
		PipeOutputStream pos = new PipeOutputStream();
		PipeInputStream pis = new PipeInputStream(pos);
		AudioConverter converter = new AudioConverter();
		AudioCodec[] acodecs = new AudioCodec[] { acodec };
		// A null converter means the codec cannot be converted to pcm, and the source is not
		// registered.
		ConvertedOutputStream cos = converter.getOutputStream(pos, pcm, acodecs);
		if (cos == null)
			return false;
		// Frame size and time come from pcm, with non-blocking reads, no jitter wait (minimum 0)
		// and 3000 ms of capacity.
		pos.setBuffer(pcm.getFrameSize(), pcm.getFrameTime(), false, 0, 3000);
		// Registering the same socket again replaces both of its streams.
		instreams.put(rs, pis);
		outstreams.put(rs, cos);
		return true;
	}

	/**
	 * Отключение входящего канала от записи
	 */
	public synchronized void cancelRecord(PipeSocket rs) {
		OutputStream os;
		InputStream is = (InputStream) instreams.remove(rs);
		os = (OutputStream) outstreams.remove(rs);
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}

	/** Передача данных потока */
	public void write(PipeSocket rs, byte[] buf, int off, int len)
			throws IOException {
		// Data for a socket that is not registered is ignored.
		OutputStream os = (OutputStream) outstreams.get(rs);
		if (os != null) {
			os.write(buf, off, len);
		}
	}

	/**
	 * Микширование входящих каналов и запись на носитель
	 */
	public synchronized void run() {
		// Synchronized for the whole loop, so the synchronized methods such as release, seize,
		// startRecord and cancelRecord run only while wait has released the monitor.
		Vector outs = new Vector();
		byte[] out = new byte[BUFSIZE];
		int counter2 = 0;
		boolean pause;
		// поток открыт и происходит запись
		long t = System.currentTimeMillis();
		while (state == STATE_BUSY) {
			t += FRAMETIME;
			outs.clear();
			for (int i = 0; i < BUFSIZE; i++) {
				out[i] = 0;
			}
			// Stays true until some source delivers a full frame this tick.
			pause = true;
			// склеивание данных всех входящих потоков в один
			for (Enumeration e = instreams.elements(); e.hasMoreElements();) {
				InputStream is = (InputStream) e.nextElement();
				try {
					byte[] in = new byte[BUFSIZE];
					int l = is.read(in);
					// A ring returns 0 until 480 bytes are buffered, so sources that are not ready
					// are skipped.
					if (l != BUFSIZE)
						continue;
					// The first full frame is copied and each later one is averaged into the
					// running result. With three sources a, b and c the weights are a/4, b/4 and
					// c/2.
					if (pause) {
						pause = false;
						for (int i = 0; i < BUFSIZE; i++) {
							out[i] = in[i];
						}
						counter2 = 0;
					} else {
						sum(out, in);
					}
				} catch (Exception ex) {
				}
			}
			// counter2 counts consecutive ticks with no data from any source.
			if (pause) {
				counter2++;
				if (counter2 > breakpausecnt) {
					ResourceStore.error(recid + " cancel count=" + counter2);
					cancel();
					break;
				}
			}
			// Below recpausecnt, frames are written, with silent ticks as zeros. Once the count
			// reaches it (500 frames, about 15 s, by default), writing stops until a source
			// delivers again.
			if (counter2 < recpausecnt) {
				// запись данных в канал
				try {
					stream.write(out);
				} catch (Exception ex) {
					// A failed write to the recording stream cancels the whole recording.
					cancel();
					break;
				}
			}
			// Waits until the 30 ms deadline less 1 ms; a late tick does not wait.
			long delay = t - System.currentTimeMillis()-1;
			if (delay > 0) {
				try {
					wait(delay);
				} catch (InterruptedException ex1) {
				}
			}
		}
		if (thrd == Thread.currentThread())
			thrd = null;
	}

	// усреднение двух 16-битных сигналов
	private void sum(byte[] s1, byte[] s2) {
		// Samples are signed little-endian 16-bit: the low byte is masked and the high byte
		// sign-extends. Example: 1000 and -200 give 800>>1=400, and -3>>1 gives -2 because the
		// shift rounds down.
		for (int i = 0; i < s1.length; i+=2) {
			int r = ((s1[i] & 0xff) | (s1[i+1] << 8)) + ((s2[i] & 0xff) | (s2[i+1] << 8));
			r >>= 1;
			s1[i] = (byte)r;
			s1[i+1] = (byte)(r >> 8);
		}
	}

	/**
	 * Отмена записи и освобождение канала
	 */
	private void cancel() {
		// Called only from run, which holds the monitor. It closes every converter and clears both
		// maps so that the release call can finish.
		for (Enumeration e = outstreams.elements(); e.hasMoreElements();) {
			OutputStream os = (OutputStream) e.nextElement();
			try {
				os.close();
			} catch (Exception ex) {
			}
		}
		outstreams.clear();
		instreams.clear();
		release();
	}

	public int getState() {
		return state;
	}

	public String getErrorMessage() {
		return "";
	}
	
	public String getName() {
		return "Voice recorder";
	}

	/**
	 * Routing always fails; audio only enters through write for sockets registered by startRecord.
	 */
	protected boolean routeReceiver(RouteSocket rs) {
		return false;
	}

	protected boolean routeTransmitter(RouteSocket rs) {
		return false;
	}

	protected boolean unrouteReceiver(RouteSocket rs) {
		return false;
	}

	protected boolean unrouteTransmitter(RouteSocket rs) {
		return false;
	}

	protected int getSocketType() {
		return 2;
	}

	public RouteSocket getRouteSocket() {
		return this;
	}

	public int getType() {
		return 8192;
	}

}
