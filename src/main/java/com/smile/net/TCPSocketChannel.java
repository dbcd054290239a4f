/*
 * Wraps a connected, non-blocking SocketChannel in streams that behave as blocking ones. Reads
 * refill readBuffer through readChannel, and writes collect in writeBuffer and are drained through
 * writeChannel. Both directions poll with 100 ms sleeps while the channel makes no progress.
 * Subclasses override readChannel and writeChannel and may replace the buffers to add a transform
 * layer.
 */
package com.smile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TCPSocketChannel {
	protected SocketChannel socketChannel;
	protected ByteBuffer readBuffer;
	protected ByteBuffer writeBuffer;
	
	private InputStream inputStream;
	private OutputStream outputStream;

	public TCPSocketChannel(InetSocketAddress remoteAddress, int timeout) throws Exception {
		socketChannel = SocketChannel.open();
		// Connects through the blocking socket so the timeout applies, then switches to
		// non-blocking; after that, reads and writes may return 0.
		socketChannel.socket().connect(remoteAddress, timeout);
		socketChannel.configureBlocking(false);

		readBuffer = ByteBuffer.allocate(4096);
		// Flipping the new buffer leaves position and limit at 0, so it starts empty in read mode
		// and the first read() goes to the channel.
		readBuffer.flip();
		writeBuffer = ByteBuffer.allocate(4096);
	}

	public InetAddress getInetAddress() {
		return socketChannel.socket().getInetAddress();
	}

	public int getPort() {
		return socketChannel.socket().getPort();
	}

	public InetAddress getLocalAddress() {
		return socketChannel.socket().getLocalAddress();
	}

	public int getLocalPort() {
		return socketChannel.socket().getLocalPort();
	}

	/**
	 * Created lazily once; every call returns the same stream.
	 */
	public InputStream getInputStream() {
		if (inputStream == null) {
			inputStream = new BufferInputStream();
		}
		return inputStream;
	}

	public OutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new BufferOutputStream();
		}
		return outputStream;
	}
	
	public void close() {
		try {
			socketChannel.close();
		}
		catch (IOException ingored) {
		}
    }

	public boolean isConnected() {
		return socketChannel.isConnected();
    }

	protected int readChannel() throws IOException {
		return socketChannel.read(readBuffer);
	}
	
	protected int writeChannel() throws IOException {
		return socketChannel.write(writeBuffer);
	}

	class BufferInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			// Refills only when the buffer is drained: clear to write mode, read from the channel,
			// then flip back to read mode.
			if (!readBuffer.hasRemaining()) {
				readBuffer.clear();
				for (;;) {
					int count = readChannel();
					if (count > 0) {
						readBuffer.flip();
						break;
					}
					else if (count == -1) {
						// At end of stream the flip leaves the buffer empty, so a later read()
						// tries the channel again.
						readBuffer.flip();
						return -1;
					}
					else {
						// A count of 0 means no data yet on the non-blocking channel. The loop
						// polls every 100 ms and ignores interrupts, so read() blocks until data
						// or end of stream.
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
						}
					}
				}
			}

			return readBuffer.get() & 0xFF;
		}
	}

	class BufferOutputStream extends OutputStream {
		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			// super.write feeds each byte to write(int), and the following flush sends the array
			// at once rather than leaving it buffered.
			super.write(buffer, offset, count);
			flush();
		}

		@Override
		public void write(int one) throws IOException {
			// Flushes first when full, so put never overflows.
			if (!writeBuffer.hasRemaining()) {
				flush();
			}
			writeBuffer.put((byte) one);
		}

		@Override
		public void flush() throws IOException {
			// Flips to drain, loops until every byte is written, then clears the buffer for new
			// bytes.
			writeBuffer.flip();
			while (writeBuffer.hasRemaining()) {
				int s = writeChannel();
				if (s == -1) {
					throw new IOException("Connection closed");
				}
				else if (s == 0) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
					}
				}
			}
			writeBuffer.clear();
		}
	}
}
