/*
 * Adds TLS client encryption to TCPSocketChannel by overriding readChannel and writeChannel. Until
 * createEngine is called the channel behaves as plain TCP. Afterwards, socket bytes pass through
 * unwrapBuffer and SSLEngine.unwrap into readBuffer, and writeBuffer is wrapped into wrapBuffer
 * and written out in full. Handshake steps run lazily inside these calls through processHandshake.
 */
package com.smile.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import smile.util.ResourceStore;

public class TLSSocketChannel extends TCPSocketChannel {
	public static final String[] CIPHERSUITES = {
		"TLS_RSA_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_128_CBC_SHA",
	};

	private SSLEngine engine;
	private ByteBuffer wrapBuffer;
	private ByteBuffer unwrapBuffer;
	private HandshakeStatus handshakeStatus;

	public TLSSocketChannel(InetSocketAddress address, int timeout) throws Exception {
		super(address, timeout);
	}

	/**
	 * Replaces readBuffer and writeBuffer, so any bytes already buffered are discarded.
	 */
	public void createEngine(String serverName) throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// No key managers are given, so no client certificate is offered. Trust decisions go to
		// com.smile.security.TrustManager, built with the server name resolved through
		// InetAddress.getByName.
		sslContext.init(null,
				new javax.net.ssl.TrustManager[] {new com.smile.security.TrustManager(InetAddress.getByName(serverName))},
				null);

		engine = sslContext.createSSLEngine();
		engine.setUseClientMode(true);

		int packetBufferSize = engine.getSession().getPacketBufferSize();
		wrapBuffer = ByteBuffer.allocate(packetBufferSize);
		unwrapBuffer = ByteBuffer.allocate(packetBufferSize);

		int applicationBufferSize = engine.getSession().getApplicationBufferSize();
		readBuffer = ByteBuffer.allocate(applicationBufferSize * 2);
		readBuffer.flip();
		writeBuffer = ByteBuffer.allocate(applicationBufferSize);

		engine.beginHandshake();
		handshakeStatus = engine.getHandshakeStatus();
	}

	@Override
	protected int readChannel() throws IOException {
		if (engine == null) {
			return super.readChannel();
		}

		// Returns the count of plaintext bytes produced, or a socket read result of 0 or -1 when
		// no ciphertext was pending.
		int size = unwrap(readBuffer);

		if (handshakeStatus == HandshakeStatus.NOT_HANDSHAKING ||
				handshakeStatus == HandshakeStatus.FINISHED) {

		}
		else {
			handshakeStatus = processHandshake();
		}

		return size;
	}

	private int unwrap(ByteBuffer buffer) throws IOException {
		// unwrapBuffer is kept in write mode between calls; it is flipped to examine leftover
		// ciphertext, and the socket is read only when nothing is left.
		unwrapBuffer.flip();
		if ((unwrapBuffer.hasRemaining() == false)) {
			unwrapBuffer.clear();

			int count = socketChannel.read(unwrapBuffer);
			if (count <= 0) {
				return count;
			}

			unwrapBuffer.flip();
		}

		int size = 0;

		while (unwrapBuffer.hasRemaining()) {
			SSLEngineResult result = engine.unwrap(unwrapBuffer, buffer);
			size += result.bytesProduced();
			handshakeStatus = result.getHandshakeStatus();

			switch (result.getStatus()) {
				// readBuffer is full; compact keeps the unconsumed ciphertext for the next call.
				case BUFFER_OVERFLOW:
					unwrapBuffer.compact();
					return size;

				// Only part of a record is held: compact and read more, unless the destination is
				// already full.
				case BUFFER_UNDERFLOW:
					unwrapBuffer.compact();
					if (buffer.position() == buffer.capacity()) {
						return size;
					}

					int count = socketChannel.read(unwrapBuffer);
					if (count <= 0) {
						return size;
					}

					unwrapBuffer.flip();
					break;

				case CLOSED:
					throw new IOException("readChannel: SSLEngine closed");

				default:
					break;
			}

			// Delegated engine tasks run inline on the calling thread.
			if (handshakeStatus == HandshakeStatus.NEED_TASK) {
				engine.getDelegatedTask().run();
				handshakeStatus = engine.getHandshakeStatus();
			}
			// The engine must send first (TLS 1.3 asks so amid the server's flight) and consumes
			// nothing until then: the ciphertext is kept and processHandshake wraps.
			else if (handshakeStatus == HandshakeStatus.NEED_WRAP) {
				unwrapBuffer.compact();
				return size;
			}
		}

		// All ciphertext was consumed, so the buffer is reset to empty write mode.
		unwrapBuffer.clear();
		return size;
	}

	@Override
	protected int writeChannel() throws IOException {
		if (engine == null) {
			return super.writeChannel();
		}

		// Returns the plaintext bytes consumed, which lets the base flush loop run until
		// writeBuffer is drained.
		SSLEngineResult result = wrap(writeBuffer);
		handshakeStatus = result.getHandshakeStatus();
			
		if (handshakeStatus == HandshakeStatus.NOT_HANDSHAKING ||
				handshakeStatus == HandshakeStatus.FINISHED) {
		}
		else {
			handshakeStatus = processHandshake();
		}

		return result.bytesConsumed();
	}

	private SSLEngineResult wrap(ByteBuffer buffer) throws IOException {
		// Each call wraps into a cleared wrapBuffer and writes every produced byte before
		// returning, sleeping 50 ms whenever the socket accepts nothing.
		wrapBuffer.clear();
		SSLEngineResult result = engine.wrap(buffer, wrapBuffer);
		wrapBuffer.flip();

		if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
			throw new IOException("SSLEngine closed on wrap");
		}

		while (wrapBuffer.hasRemaining()) {
			int count = socketChannel.write(wrapBuffer);
			if (count == -1) {
				throw new IOException("Connection closed");
			}
			else if (count == 0) {
				try {
					Thread.sleep(50);
				}
				catch (InterruptedException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Runs any pending task, then unwraps while the engine needs it, for up to 100 rounds with 50
	 * ms sleeps (about 5 seconds without data). Data decrypted here goes into a scratch buffer
	 * that is discarded. unwrap and wrap update handshakeStatus as they go, and the caller stores
	 * the final status.
	 */
	private HandshakeStatus processHandshake() throws IOException {
		if (handshakeStatus == HandshakeStatus.NEED_TASK) {
			engine.getDelegatedTask().run();
			handshakeStatus = engine.getHandshakeStatus();
		}

		int count = 0;
		while (handshakeStatus == HandshakeStatus.NEED_UNWRAP) {
			if (count++ >= 100) {
				break;
			}

			ByteBuffer appBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
			int size = unwrap(appBuffer);
			if (size == -1) {
				throw new IOException("Connection closed");
			}
			else if (size == 0) {
				try {
					Thread.sleep(50);
				}
				catch (Exception e) {
				}
			}
		}

		if (handshakeStatus == HandshakeStatus.NEED_UNWRAP) {
			throw new IOException("TLS Handshake error");
		}

		while (handshakeStatus == HandshakeStatus.NEED_WRAP) {
			ByteBuffer appBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
			// The flip makes the source empty, so wrap emits only handshake records.
			appBuffer.flip();
			SSLEngineResult result = wrap(appBuffer);
			handshakeStatus = result.getHandshakeStatus();
		}

		ResourceStore.toLog(this + " processHandshake: handshakeStatus=" + handshakeStatus);
		
		return handshakeStatus;
	}
}
