/*
 * Splits the incoming byte stream of a Connection into messages and sends each one to the decoder
 * and handler of the detected player protocol. onBytes copies each chunk into a queue of
 * little-endian buffers. processBuffers joins those buffers as needed, reads the 12-byte header,
 * checks the protocol type against the current mode and hands the payload to dispatchMessage. The
 * first header with a known type sets the mode to WINAMP or FOOBAR. The mode returns to UNKNOWN
 * and the queue is emptied when the connection closes. Outgoing frames pass through feed, which
 * sends only frames whose type matches the detected protocol.
 */
package evnomex;

import android.os.AsyncTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements Connection.Listener so the connection it creates reports bytes and closure back here;
 * subclasses read mode and resultCode directly and use the handler fields.
 */
public class ProtocolBase implements Connection.Listener
{
    /**
     * Set by processBuffers from the first header and reset in onConnectionClosed; it selects the
     * decoder, the handler and the frame type that feed accepts.
     */
    Mode mode;
    /**
     * Reset to NONE by each connect call; getResultCode reports whatever a subclass stores here
     * afterwards.
     */
    Status.ResultCode      resultCode;
    private final Connection       connection;
    /**
     * Received bytes not yet framed, oldest first; only the head buffer is parsed, and a frame
     * split across chunks is joined by mergeBuffers.
     */
    private final ArrayList<ByteBuffer> buffers;
    private final MessageDecoder         winampDecoder;
    private final MessageDecoder foobarDecoder;
    final MessageListener           winampHandler;
    final MessageListener          foobarHandler;
    private final ArrayList<DisconnectListener> disconnectListeners;
    
    ProtocolBase() {
        this.connection = new Connection();
        this.buffers = new ArrayList();
        this.winampDecoder = new WinampDecoder();
        this.foobarDecoder = new FoobarDecoder();
        this.winampHandler = new WinampDispatcher();
        this.foobarHandler = new FoobarDispatcher();
        this.mode = Mode.UNKNOWN;
        this.disconnectListeners = new ArrayList();
        this.resultCode = Status.ResultCode.NONE;
        // Registers this object for the connection's callbacks, so received bytes reach onBytes
        // and closure reaches onConnectionClosed.
        this.connection.setListener(this);
    }
    
    public boolean connect(final String host, final int port) {
        this.resultCode = Status.ResultCode.NONE;
        // An already open connection is left alone, and false is returned without a new attempt.
        return !this.connection.isConnected() && this.connection.connect(host, port);
    }
    
    public Status.ResultCode getResultCode() {
        return this.resultCode;
    }
    
    /**
     * Duplicates are ignored; the list lock keeps registration from overlapping the notification
     * loop in onConnectionClosed.
     */
    public void addDisconnectListener(final DisconnectListener listener) {
        synchronized (this.disconnectListeners) {
            if (!this.disconnectListeners.contains(listener)) {
                this.disconnectListeners.add(listener);
            }
        }
    }
    
    public void removeDisconnectListener(final DisconnectListener listener) {
        synchronized (this.disconnectListeners) {
            this.disconnectListeners.remove(listener);
        }
    }
    
    public boolean isConnected() {
        return this.connection.isConnected();
    }
    
    public Mode getMode() {
        return this.mode;
    }
    
    public void disconnect(final boolean flag) {
        this.connection.close(flag);
    }
    
    public void feed(final ByteBuffer byteBuffer) {
        // Requests made while connecting, before the server's first header sets the mode, are
        // built for FOOBAR. Only frames of the detected protocol are sent.
        final MessageDecoder decoder = (this.mode == Mode.WINAMP) ? this.winampDecoder : this.foobarDecoder;
        // The int at absolute offset 0 of an outgoing frame is compared with the decoder type, the
        // same field processBuffers checks on incoming headers.
        if (this.mode != Mode.UNKNOWN && byteBuffer.getInt(0) == decoder.getType()) {
            this.connection.send(byteBuffer);
        }
    }
    
    /**
     * Joins every queued buffer into one little-endian buffer, but only when their total remaining
     * bytes reach minSize; otherwise the queue is unchanged and false is returned. Example: chunks
     * of 8 and 10 bytes with minSize 12 become one 18-byte buffer, while minSize 20 changes
     * nothing. minSize 0 always merges.
     */
    private boolean mergeBuffers(final int minSize) {
        int total = 0;
        final Iterator<ByteBuffer> iterator = this.buffers.iterator();
        while (iterator.hasNext()) {
            total += iterator.next().remaining();
        }
        if (total >= minSize) {
            final ByteBuffer merged = ByteBuffer.allocate(total);
            merged.order(ByteOrder.LITTLE_ENDIAN);
            final Iterator<ByteBuffer> iterator2 = this.buffers.iterator();
            while (iterator2.hasNext()) {
                merged.put(iterator2.next());
            }
            ((Buffer)merged).flip();
            this.buffers.clear();
            this.buffers.add(merged);
            return true;
        }
        return false;
    }
    
    /**
     * Returns false only when a synchronous decode throws, after disconnecting, and that stops
     * processBuffers. A payload over 65536 bytes is decoded in a DecodeTask instead, and true is
     * returned at once, so a failure there cannot stop the loop.
     */
    private boolean dispatchMessage(final int messageType, final ByteBuffer byteBuffer) {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (byteBuffer.remaining() > 65536) {
            new DecodeTask(messageType, byteBuffer).execute(new Void[0]);
        }
        else {
            try {
                if (this.mode == Mode.WINAMP) {
                    final Message decode = this.winampDecoder.decode(messageType, byteBuffer);
                    this.winampHandler.onMessage(decode);
                }
                else {
                    final Message decode2 = this.foobarDecoder.decode(messageType, byteBuffer);
                    this.foobarHandler.onMessage(decode2);
                }
            }
            catch (ProtocolException ex) {
                this.disconnect(false);
                return false;
            }
        }
        return true;
    }
    
    // Each message starts with a 12-byte header: protocol type, message type, payload length
    private void processBuffers() {
        // Handles one frame per pass; the loop ends when the queue empties, when a disconnect
        // happens partway through, or when only a partial frame remains.
        while (!this.buffers.isEmpty() && this.isConnected()) {
            final ByteBuffer byteBuffer = this.buffers.get(0);
            final int remaining = byteBuffer.remaining();
            // Fewer than 12 bytes cannot hold a header: with a single buffer the loop waits for
            // more data, otherwise all buffers are joined and the head is examined again.
            if (remaining < 12) {
                if (this.buffers.size() == 1) {
                    return;
                }
                this.mergeBuffers(0);
            }
            else {
                final int protocolType = byteBuffer.getInt(0);
                if (this.mode == Mode.UNKNOWN) {
                    if (protocolType == this.foobarDecoder.getType()) {
                        this.mode = Mode.FOOBAR;
                    }
                    else if (protocolType == this.winampDecoder.getType()) {
                        this.mode = Mode.WINAMP;
                    }
                }
                // A header whose type matches neither protocol, or differs from the mode already
                // chosen, ends the connection.
                if ((this.mode == Mode.FOOBAR && protocolType != this.foobarDecoder.getType()) || (this.mode == Mode.WINAMP && protocolType != this.winampDecoder.getType()) || this.mode == Mode.UNKNOWN) {
                    this.disconnect(false);
                    return;
                }
                final int length = byteBuffer.getInt(8);
                // Rejecting lengths above Integer.MAX_VALUE - 12 keeps length + 12 from
                // overflowing; for example, a length of Integer.MAX_VALUE - 5 would make length +
                // 12 negative, and the frame would look complete.
                if (length < 0 || length > Integer.MAX_VALUE - 12) {
                    this.disconnect(false);
                    return;
                }
                if (remaining < length + 12) {
                    if (this.buffers.size() == 1) {
                        return;
                    }
                    // Merging succeeds only once the queued total holds the whole frame; continue
                    // then reads the header again from the merged buffer.
                    if (!this.mergeBuffers(length + 12)) {
                        return;
                    }
                    continue;
                }
                else {
                    // Bytes after this frame begin the next one and are sliced into the queue head
                    // before the position is moved back. Example: 20 bytes with length 5 give a
                    // 17-byte frame, a 3-byte slice left queued, and a payload of bytes 12 to 16.
                    if (remaining > length + 12) {
                        ((Buffer)byteBuffer).position(length + 12);
                        final ByteBuffer slice = byteBuffer.slice();
                        // A new slice has big-endian order, so little-endian is set again for the
                        // next header read.
                        slice.order(ByteOrder.LITTLE_ENDIAN);
                        this.buffers.set(0, slice);
                    }
                    else {
                        this.buffers.remove(0);
                    }
                    ((Buffer)byteBuffer).position(12);
                    ((Buffer)byteBuffer).limit(length + 12);
                    // The position of 12 and the limit of length + 12, set just above, expose only
                    // the payload; the message type is read from offset 4.
                    if (this.dispatchMessage(byteBuffer.getInt(4), byteBuffer)) {
                        continue;
                    }
                    return;
                }
            }
        }
    }
    
    @Override
    public void onBytes(final ByteBuffer byteBuffer) {
        // The chunk is copied before queueing and set to little-endian to match the header reads.
        final ByteBuffer copy = BufferStrings.copy(byteBuffer);
        copy.order(ByteOrder.LITTLE_ENDIAN);
        this.buffers.add(copy);
        this.processBuffers();
    }
    
    @Override
    public void onConnectionClosed() {
        // Dropping queued bytes and the mode lets the next connection start from a fresh header
        // and detect its protocol again.
        this.buffers.clear();
        this.mode = Mode.UNKNOWN;
        synchronized (this.disconnectListeners) {
            final Iterator<DisconnectListener> iterator = this.disconnectListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onDisconnected();
            }
        }
    }
    
    /**
     * Decodes and dispatches one large payload on an AsyncTask background thread, so the handler's
     * onMessage runs on that thread; mode is read when the task runs, not when it was queued.
     */
    class DecodeTask extends AsyncTask<Void, Void, Void>
    {
        final int messageType;
        final ByteBuffer buffer;
        
        DecodeTask(final int messageType, final ByteBuffer buffer) {
            this.messageType = messageType;
            this.buffer = buffer;
        }
        
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                if (ProtocolBase.this.mode == Mode.WINAMP) {
                    final Message decode = ProtocolBase.this.winampDecoder.decode(this.messageType, this.buffer);
                    ProtocolBase.this.winampHandler.onMessage(decode);
                }
                else {
                    final Message decode2 = ProtocolBase.this.foobarDecoder.decode(this.messageType, this.buffer);
                    ProtocolBase.this.foobarHandler.onMessage(decode2);
                }
            }
            catch (ProtocolException ex) {
                ProtocolBase.this.disconnect(false);
            }
            return null;
        }
    }
    
    /**
     * UNKNOWN from construction until the first header, and again after each close.
     */
    public enum Mode
    {
        UNKNOWN, 
        WINAMP, 
        FOOBAR;
    }
    
    public interface DisconnectListener
    {
        void onDisconnected();
    }
}
