/*
 * Decodes the server's sleep timer report into enabled, mode, action and minutes, which the
 * getters return unchanged. readBody reads strictly in wire order, and each get advances the
 * buffer to the next field. A body fails in one of two ways: an unknown code throws
 * ProtocolException directly, and a short body underflows and is converted in the constructor.
 */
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
        // Any nonzero byte counts as enabled; only 0 disables.
        enabled = body.get() != 0;
        // An unknown mode or state code rejects the whole message. No field is left unset.
        switch (body.get()) {
        case 1: /* TIME */
            mode = Status.SleepTimerMode.TIME;
            break;
        case 2: /* PLAYBACK */
            mode = Status.SleepTimerMode.PLAYBACK;
            break;
        default:
            throw new ProtocolException();
        }
        // Example: the bytes 01 02 03 00 followed by the int 30 give enabled, PLAYBACK, STANDBY
        // and 30 minutes.
        switch (body.get()) {
        case 1: /* STOP */
            action = Status.SleepTimerAction.STOP;
            break;
        case 2: /* SHUTDOWN */
            action = Status.SleepTimerAction.SHUTDOWN;
            break;
        case 3: /* STANDBY */
            action = Status.SleepTimerAction.STANDBY;
            break;
        default:
            throw new ProtocolException();
        }
        body.get(); // don't care about filler
        // Minutes are stored as sent, with no range check, so negative values pass through.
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

    Status.SleepTimerAction getAction() { return action; }

    Status.SleepTimerMode getMode() { return mode; }

    int getMinutes() { return minutes; }

    private boolean enabled;
    private Status.SleepTimerMode mode;
    private Status.SleepTimerAction action;
    private int minutes;
}
