/*
 * Owns a single socket whose state is guarded by this object's monitor. connect installs the
 * socket. send and close read it. closed starts true, so send does nothing before a connect
 * succeeds. The reader thread hands each received chunk to the listener and, when the stream ends
 * or fails, closes only if its own socket is still current. setListener must come before connect,
 * because the reader and close call the listener without a null check.
 */
package evnomex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The TCP transport under ProtocolBase: one socket, a reader thread that hands every received
 * chunk to the listener in order, and a close that the listener hears about once.
 */
class Connection {
	private static final int CONNECT_TIMEOUT = 5000;

	private Listener listener;
	private Socket socket;
	private OutputStream output;
	private Thread reader;
	private boolean closed = true;

	void setListener(Listener listener) {
		this.listener = listener;
	}

	synchronized boolean isConnected() {
		return !closed;
	}

	/**
	 * Opens the connection and starts the reader. Returns false if the server can't be reached.
	 */
	boolean connect(String host, int port) {
		// No read timeout is set, so the reader blocks until data arrives or the socket is closed.
		Socket s = new Socket();
		try {
			s.setTcpNoDelay(true);
			// CONNECT_TIMEOUT is in milliseconds, so an unreachable host fails after five seconds.
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			synchronized (this) {
				socket = s;
				output = s.getOutputStream();
				closed = false;
			}
		}
		catch (IOException | IllegalArgumentException ex) {
			try {
				s.close();
			}
			catch (IOException ignored) {}
			return false;
		}
		final InputStream input;
		try {
			input = s.getInputStream();
		}
		catch (IOException ex) {
			close(false);
			return false;
		}
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				// This one array is refilled by every read, so a listener that keeps the wrapped
				// buffer past onBytes must copy it first.
				byte[] chunk = new byte[65536];
				try {
					int n;
					// The loop ends on -1 at end of stream; a read into this non-empty array
					// returns at least one byte otherwise.
					while ((n = input.read(chunk)) > 0) {
						listener.onBytes(ByteBuffer.wrap(chunk, 0, n));
					}
				}
				catch (IOException ex) {
					// Closed by either side.
				}
				// A newer connection, opened before this reader got here, stays open.
				close(false, s);
			}
		}, "Connection reader");
		reader.start();
		return true;
	}

	/**
	 * Writes one frame. A failed write closes the connection.
	 */
	void send(ByteBuffer frame) {
		OutputStream out;
		synchronized (this) {
			if (closed)
				return;
			// The stream is taken under the lock but written outside it, so a slow write does not
			// block close. Locking on out keeps frames from different threads from interleaving.
			out = output;
		}
		try {
			byte[] data = new byte[frame.remaining()];
			frame.get(data);
			synchronized (out) {
				out.write(data);
				out.flush();
			}
		}
		catch (IOException ex) {
			close(false);
		}
	}

	/**
	 * Ends the connection; with wait set, also waits for the reader thread to end. The listener
	 * hears onConnectionClosed only for the call that actually closed it.
	 */
	void close(boolean wait) {
		close(wait, null);
	}

	/**
	 * With only set, closes only while that socket is the open one.
	 */
	private void close(boolean wait, Socket only) {
		synchronized (this) {
			// closed is tested and set under the lock, so of several concurrent closes only the
			// first goes on to notify the listener.
			if (closed || (only != null && only != socket))
				return;
			closed = true;
			try {
				socket.close();
			}
			catch (IOException ignored) {}
		}
		// The reader thread itself ends in close, so it never tries to join itself.
		if (wait && reader != null && reader != Thread.currentThread()) {
			try {
				reader.join();
			}
			catch (InterruptedException ignored) {}
		}
		// Called outside the lock, so the listener may call back into isConnected or connect
		// without deadlock.
		listener.onConnectionClosed();
	}

	interface Listener {
		void onBytes(ByteBuffer buffer);

		void onConnectionClosed();
	}
}
