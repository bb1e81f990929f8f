package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Type 66 status report. The body is read in order as a flag byte, a display-mode code, a
 * connection-state code, one ignored byte and a 4-byte int, so it is eight bytes.
 */
class SleepTimerMessage extends Message {
    @Override
    public int getType() {
        return 66;
    }

    private void readBody(ByteBuffer body) throws ProtocolException {
        enabled = body.get() != 0;
        // An unknown mode or state code rejects the whole message. No field is left unset.
        switch (body.get()) {
        case 1: /* TIME */
            displayMode = Status.DisplayMode.TIME;
            break;
        case 2: /* PLAYBACK */
            displayMode = Status.DisplayMode.PLAYBACK;
            break;
        default:
            throw new ProtocolException();
        }
        switch (body.get()) {
        case 1: /* STOP */
            connectionState = Status.ConnectionState.STOP;
            break;
        case 2: /* SHUTDOWN */
            connectionState = Status.ConnectionState.SHUTDOWN;
            break;
        case 3: /* STANDBY */
            connectionState = Status.ConnectionState.STANDBY;
            break;
        default:
            throw new ProtocolException();
        }
        body.get(); // don't care about filler
        minutes = body.getInt();
    }

    /**
     * A body shorter than eight bytes underflows. That is rethrown as ProtocolException, so
     * callers handle one exception type.
     */
    SleepTimerMessage(ByteBuffer body) throws ProtocolException {
        try {
            readBody(body);
        } catch (BufferUnderflowException ex) {
            throw new ProtocolException();
        }
    }

    boolean isEnabled() { return enabled; }

    Status.ConnectionState getConnectionState() { return connectionState; }

    Status.DisplayMode getDisplayMode() { return displayMode; }

    int getMinutes() { return minutes; }

    private boolean enabled;
    private Status.DisplayMode displayMode;
    private Status.ConnectionState connectionState;
    private int minutes;
}
