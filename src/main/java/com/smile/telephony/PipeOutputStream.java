/*
 * A ring buffer filled by write and drained, usually through a PipeInputStream, by non-blocking
 * reads that return 0 until a whole requested length is stored. In jitter mode, the first read and
 * any read after the buffer ran dry wait until minBufBytes are stored. When the writer overruns
 * the ring, reads skip the overwritten old data.
 */
package com.smile.telephony;

import com.smile.telephony.audio.SignalProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

/**
 * Исходящий поток данных - внутренней очереди. Внутри потока организован
 * кольцевой буфер с поддержкой джиттер-буфера.
 */
public class PipeOutputStream extends OutputStream {

	private int frameSize;

	private int frameTime;

	private int minBufBytes;

	private int minBufferTime;

	private boolean readBlock;

	private byte[] buffer;

	private int currentRead = 0;

	private int currentWrite = 0;

	private volatile int bytesToRead = 0;

	private boolean jitter;

	private boolean marker;

	private boolean closed = false;

	private boolean firstRead = false;

	private SignalProcessor sp;

	private String getTime(long millis) {
		return new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS").format(millis);
	}

	public void setBuffer(int frameSize, int frameTime, boolean readBlock,
			int minBufferTime, int bufferTime) {
		this.frameSize = frameSize;
		this.frameTime = frameTime;
		closed = false;
		firstRead = false;
		this.readBlock = readBlock;
		this.minBufferTime = minBufferTime;
		// Example: with frameSize 480, frameTime 30, minBufferTime 60 and bufferTime 3000, jitter
		// is on, minBufBytes is 2*480=960 and the ring holds 100*480=48000 bytes. Integer division
		// rounds down, so minBufferTime 50 gives one frame, and minBufferTime 0 turns jitter off.
		jitter = minBufferTime >= frameTime;
		marker = jitter;
		minBufBytes = (minBufferTime / frameTime) * frameSize;
		buffer = new byte[(bufferTime / frameTime) * frameSize];
	}

	public void write(int b) throws IOException {
	}

	/**
	 * Writes are dropped until setBuffer has run. They never check free space, so unread bytes get
	 * overwritten and bytesToRead may exceed the ring size, which read corrects later.
	 */
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (buffer == null)
			return;
		int t = currentWrite;
		for (int i = 0; i < len; i++) {
			buffer[t] = b[off + i];
			t++;
			// если конец buffer - переход в начало
			if (t == buffer.length) {
				t = 0;
			}
		}
		currentWrite = t;
		bytesToRead += len;
	}

	public int read() throws IOException {
		return 0;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (closed)
			// канал закрыт (данных больше быть не может)
			return -1;
		// A read never returns part of len; with too little data it returns 0, and an empty ring
		// re-arms the jitter wait.
		if (buffer == null || bytesToRead < len) {
			// чтение не выполняется (буфер не заполнен или нет соединения)
			if (bytesToRead == 0 && jitter )
				marker = true;
			return 0;
		}
		if (!firstRead) {
			firstRead = true;
			// The first read keeps only the newest minBufBytes. For example, with 2400 buffered
			// and 960 minimum, 1440 old bytes are skipped.
			int pos = bytesToRead - minBufBytes;
			if (pos > 0) {
				// мгновенный прогресс для ликвидации джиттера на старте
				marker = false;
				currentRead += pos;
				// обработка перехода границы кольца
				while (currentRead >= buffer.length) {
					currentRead -= buffer.length;
				}
				bytesToRead -= pos;
				if (bytesToRead < len)
					return 0;
			}
		}
		if (jitter && marker) {
			// пытаемся заполнить minjitter
			if (bytesToRead < minBufBytes) {
				return 0;
			}
			marker = false;
		}
		// After an overrun only the last buffer.length bytes are valid, so the excess is skipped.
		if (bytesToRead > buffer.length) {
			// переход указателя на чтение после превышения размера буфера
			currentRead += bytesToRead - buffer.length;
			// обработка перехода границы кольца
			while (currentRead >= buffer.length) {
				currentRead -= buffer.length;
			}
			bytesToRead = buffer.length;
		} else {
			// переход указателя в начало записываемого фрагмента
			currentRead = currentWrite - bytesToRead;
			if (currentRead < 0)
				currentRead += buffer.length;
		}
		int pos = Math.min(len, bytesToRead);
		// считывание данных из кольцевого буфера до конца кадра
		for (int i = 0; i < pos; i++) {
			b[off + i] = buffer[currentRead];
			currentRead++;
			// если конец buffer - переход в начало
			if (currentRead == buffer.length) {
				currentRead = 0;
			}
		}
		bytesToRead -= pos;
		return pos;
	}

	public int available() throws IOException {
		if (buffer == null)
			return 0;
		// Capped because bytesToRead can exceed the ring after an overrun.
		return Math.min(bytesToRead, buffer.length);
	}

	public void close() throws IOException {
		// Later reads return -1 until setBuffer clears the flag.
		closed = true;
	}

	public int getMinBufferSize() {
		return minBufBytes;
	}

}
