/*
 * Keeps a seek bar and two time labels in step with the remote player, counting seconds locally
 * between the player's updates. register reads the current track and player state from the
 * RemoteController singleton and then listens for changes; unregister removes both listeners and
 * stops the counter. While the player reports PLAYING, a one-second Timer advances the elapsed
 * count on the UI thread, and each player report sets the count again. Dragging the bar pauses
 * display updates, and releasing it sends the new position to the controller in milliseconds.
 */
package evnomex;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class SeekBarController implements SeekBar.OnSeekBarChangeListener, RemoteController.InfoListener, RemoteController.TrackListener {
    private final SeekBar seekBar;
    private final TextView elapsedLabel;
    private final TextView remainingLabel;
    private final BaseActivity host;
    /**
     * Both values are whole seconds, and totalSeconds is also the seek bar's maximum.
     */
    private int elapsedSeconds;
    private int totalSeconds;
    /**
     * False while the user drags. The timer keeps counting during that time but stops overwriting
     * the bar and the labels.
     */
    private boolean updating = true;
    private Timer timer;

    public SeekBarController(SeekBar seekBar, TextView in, TextView out, BaseActivity host) {
        this.seekBar = seekBar;
        this.elapsedLabel = in;
        this.remainingLabel = out;
        this.host = host;
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Example: a total of 245 with 70 elapsed shows -2:55 and 1:10. When elapsed passes the total,
     * the remaining label shows -0:00.
     */
    private void updateTimeLabels(int elapsed, int total) {
        int remain = (total - elapsed);
        if(remain < 0) remain = 0;
        int remainMin = remain / 60;
        int remainSec = remain % 60;
        remainingLabel.setText(String.format("-%d:%02d", remainMin, remainSec));
        int elapsedMin = elapsed / 60;
        int elapsedSec = elapsed % 60;
        elapsedLabel.setText(String.format("%d:%02d", elapsedMin, elapsedSec));
    }

    public void unregister() {
        stopTimer();
        RemoteController controller = RemoteController.getInstance();
        controller.removeTrackListener(this);
        controller.removeInfoListener(this);
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and startTimer
            // builds a new one.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            elapsedSeconds++;
                            if (updating) {
                                updateTimeLabels(elapsedSeconds, totalSeconds);
                                seekBar.setProgress(elapsedSeconds);
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    public void register() {
        RemoteController controller = RemoteController.getInstance();
        // The listeners are added before the snapshot is read, so a change that happens during
        // registration is still delivered afterwards.
        controller.addTrackListener(this);
        controller.addInfoListener(this);

        Track track = controller.getCurrentTrack();
        if (track != null)
            applySong(track);

        PlayerState state = controller.getPlayerState();
        if (state != null)
            applyState(state);
    }

    private void applySong(Track track) {
        // Integer division truncates; for example, 245999 ms gives 245 seconds.
        totalSeconds = track.durationMs / 1000;
        seekBar.setMax(totalSeconds);
        elapsedSeconds = 0;
        seekBar.setProgress(0);
    }

    private void applyState(PlayerState state) {
        if (state.state == PlayerState.PlaybackState.PLAYING) {
            elapsedSeconds = state.position / 1000;
            startTimer();
        } else {
            stopTimer();
            if (state.state == PlayerState.PlaybackState.STOPPED) {
                elapsedSeconds = 0;
                seekBar.setProgress(0);
            }
        }

        updateTimeLabels(elapsedSeconds, totalSeconds);
    }

    @Override
    public void onTrackChanged(final Track track) {
        // Only complete tracks with index -1 reset the bar; every other track update is ignored.
        if (track.complete && track.index == -1) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applySong(track);
                }
            });
        }
    }

    @Override
    public void onPlayerInfo(final PlayerState state) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyState(state);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser)
            updateTimeLabels(progress, totalSeconds);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        updating = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updating = true;
        // Progress is in seconds, so it is scaled to milliseconds; for example, 90 becomes 90000.
        RemoteController.getInstance().seek(seekBar.getProgress() * 1000);
    }
}
