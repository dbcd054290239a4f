/*
 * Mixes audio between pairs of ports. setConnection stores an inport-to-outport pair and routes
 * both ports' sockets to this object, and startRecord and startPlayback then file each stream they
 * receive by role: streams for inports (keys) go into the slave maps, and streams for outports
 * (values) go into the master maps. A thread started in the constructor wakes about every 10 ms.
 * On each pass it copies one codec frame from the inport's input to the outport's output, and one
 * from the outport's input to the inport's output. The master socket's playback codec sets the
 * frame size, and close ends the loop.
 */
package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MulticastSocket extends PipeSocket implements Resource, Runnable {
	/**
	 * Keys are inports and values are their outports; run iterates it while holding its monitor.
	 */
	protected Hashtable connections = new Hashtable();
	/**
	 * Record streams of inports; run writes the outport's frames into them.
	 */
	private Hashtable slaveOutputStreams = new Hashtable();
	/**
	 * Record streams of outports; run writes the inport's frames into them.
	 */
	private Hashtable masterOutputStreams = new Hashtable();
	private Hashtable slaveInputStreams = new Hashtable();
	private Hashtable masterInputStreams = new Hashtable();
	protected PipeSocket masterSocket;
	private InputStream masterInputStream;
	private AudioCodec audioCodec;
	protected boolean closed;

	/**
	 * The mixing thread starts at construction, so it runs before any master or connection exists.
	 */
	public MulticastSocket() {
		buffering = true;
		blockingRead = false;
		Thread thrd = new Thread(this, "MulticastSocket-" + this);
		thrd.setPriority(9);
		thrd.start();
	}

	/** Устанавливает порт для прослушки  */
	public boolean setMasterPort(CTIPort port) {
		// Any earlier mode-2 route of this object is removed first; the method returns the result
		// of the new route.
		masterSocket = (PipeSocket) port.getRouteSocket();
		masterSocket.unroute(this, 2);
		return masterSocket.route(this, 2);
	}

	/** Устанавливает соединение между портами  */
	public void setConnection(Port inport, Port outport) {
		connections.put(inport, outport);
		// Both sockets are routed with the same mode, so role is decided later only by the pair's
		// position in connections.
		inport.getRouteSocket().route(this, 3);
		outport.getRouteSocket().route(this, 3);
	}

	/** Удаляет один порт соединения  */
	public void removeConnection(Port port) {
		if (port == masterSocket) {
			masterSocket.unroute(this, 2);
			masterSocket = null;
		} else {
			Port outport = (Port) connections.remove(port);
			if (outport != null) {
				port.getRouteSocket().unroute(this, 3);
				outport.getRouteSocket().unroute(this, 3);
				outport.dropCall(16);
			}
		}
	}

	protected boolean startRecord(Object obj, OutputStream os, AudioCodec codec) {
		// The master socket's record stream is neither stored nor closed, and the method always
		// reports success.
		if (connections.containsValue(obj))
			masterOutputStreams.put(obj, os);
		else if (obj != masterSocket)
			slaveOutputStreams.put(obj, os);
		return true;
	}

	protected void cancelRecord(Object obj) {
		OutputStream os = (OutputStream) slaveOutputStreams.remove(obj);
		if (os == null)
			os = (OutputStream) masterOutputStreams.remove(obj);
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A port that is both an inport and an outport lands only in the slave map, because the key
	 * test comes first.
	 */
	protected boolean startPlayback(Object obj, InputStream is, AudioCodec codec) {
		// Only the master's playback supplies the codec whose frame size run uses for every pair.
		if (obj == masterSocket) {
			masterInputStream = is;
			audioCodec = codec;
		} else if (connections.containsKey(obj)) {
			slaveInputStreams.put(obj, is);
		} else if (connections.containsValue(obj)) {
			masterInputStreams.put(obj, is);
		}
		return true;
	}

	protected void cancelPlayback(Object obj) {
		InputStream is;
		// Close failures are ignored in every branch so that the stream reference is always
		// dropped.
		if (obj == masterSocket) {
			try {
				masterInputStream.close();
			} catch (Exception e) {
			}
			masterInputStream = null;
		} else {
			is = (InputStream) slaveInputStreams.remove(obj);
			if (is == null)
				is = (InputStream) masterInputStreams.remove(obj);
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void run() {
		// The deadline advances 10 ms per pass from the start time, so timing errors do not
		// accumulate; when a pass is late, delay is not positive and the next one runs at once to
		// catch up.
		long t = System.currentTimeMillis();
		while (!closed) {
			t += 10;
			long delay = t - System.currentTimeMillis();
			if (delay > 0) {
				synchronized (this) {
					try {
						wait(delay);
					} catch (InterruptedException e) {
					}
				}
			}
			try {
				// A fresh frame-sized buffer is allocated every pass from the master codec's frame
				// size.
				AudioCodec codec = audioCodec;
				if (codec == null)
					continue;
				int bufsize = codec.getFrameSize();
				byte[] buf = new byte[bufsize];
				InputStream is;
				OutputStream os;
				Vector ows = new Vector();
				// Цикл перебора всех потоков для соединения
				synchronized (connections) {
					for (Enumeration e = connections.keys(); e.hasMoreElements();) {
						Object key = e.nextElement();
						// отправка данных в исходящие каналы
						// получение буфера voice потока ведущего
						is = (InputStream) slaveInputStreams.get(key);
						// получение соединенного исходящего потока
						os = (OutputStream) masterOutputStreams.get(connections.get(key));
						// обработка исходящего voice потока ведущего
						try {
							// A frame is forwarded only when a full buffer is read; a short or
							// zero read sends nothing this tick.
							if (is != null && os != null)
								if (is.read(buf) == buf.length) {
									os.write(buf);
								}
						} catch (IOException exc) {
							// An I/O failure in one direction is printed, and the other direction
							// and the remaining pairs still run.
							exc.printStackTrace();
						}
						// отправка данных в ведущий канал
						// получение буфера voice потока ведомого
						os = (OutputStream) slaveOutputStreams.get(key);
						// получение соединенного исходящего потока
						is = (InputStream) masterInputStreams.get(connections.get(key));
						// обработка исходящего voice потока ведомого
						if (is != null && os != null) {
							try {
								if (is.read(buf) == buf.length) {
									os.write(buf);
								}
							} catch (IOException exc) {
								exc.printStackTrace();
							}
							ows.add(os);
						}
					}
				}
			} catch (Exception e) {
				// Any other exception is printed and the loop keeps running until closed is set.
				e.printStackTrace();
			}
		}
	}

	public AudioCodec[] getAudioCodecs(int direction) {
		if (masterSocket != null)
			return masterSocket.getAudioCodecs(direction);
		// With no master there is an empty array, never null.
		return new AudioCodec[0];
	}

	public CallInfo getCallInfo() {
		return new CallInfo("");
	}

	public void close() {
		// Only sets the flag; the thread notices it on its next pass, within about one 10 ms tick.
		closed = true;
	}

	public String getErrorMessage() {
		return "";
	}

	protected int getMinJitter() {
		return 0;
	}

	public String getName() {
		return "Mixer";
	}

	public int getPlayBufferDepth() {
		return 1;
	}

	public int getRecBufferDepth() {
		return 1;
	}

	public RouteSocket getRouteSocket() {
		return this;
	}

	public int getState() {
		return 0;
	}

	public int getType() {
		return 32;
	}

	public boolean isCallDisconnected() {
		return false;
	}

	public void release() {
	}

	public boolean seize() {
		return false;
	}

	/**
	 * The codec-only overloads accept and do nothing; streams arrive through the protected
	 * per-object overloads.
	 */
	public boolean startPlayback(AudioCodec codec) {
		return true;
	}

	public boolean startRecord(AudioCodec codec) {
		return true;
	}

	public void stopPlayback() {
	}

	public void stopRecord() {
	}
}
