/*
 * Displays the current track's metadata in up to nine label/value rows. Outside the long layout it
 * adds shuffle, repeat, rating and seek controls. The view is created hidden, and tapping the
 * dismiss area fades it out. onResume registers with RemoteController and at once renders the
 * player state and track it already holds; onPause unregisters. Player callbacks post their view
 * updates to the UI thread. Rating changes and button taps go back to the player through
 * RemoteController and PlayerControls.
 */
package evnomex;

import android.support.v4.content.ContextCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritatec.monkeymote.MonkeyMoteApp;
import com.pritatec.monkeymote.R;

/**
 * Overlay showing track metadata rows plus rating, shuffle, repeat and seek controls. It listens
 * to RemoteController only between onResume and onPause.
 */
public class DetailsFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, RemoteController.TrackListener, RemoteController.InfoListener {

    /**
     * Nine rows, one for each entry showDetails can produce (artist, title, composer, album,
     * track, disc, genre, year, specs), filled from index 0 with no gaps.
     */
    private final TextView[] valueViews, labelViews;
    /**
     * Null in the long layout or when the inflated layout has no seek bar, hence the null checks
     * in onResume and onPause.
     */
    private SeekBarController playbackControls;
    private RatingBar ratingBar;
    /**
     * Set in onCreateView. It records which layout was inflated and so whether the control fields
     * below were assigned.
     */
    private boolean longLayout;
    private ImageButton shuffleButton, repeatButton;

    public DetailsFragment() {
        // The arrays live as long as the fragment; onCreateView refills them with new views each
        // time the layout is inflated.
        labelViews = new TextView[9];
        valueViews = new TextView[9];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The long layout has no shuffle, repeat, rating or seek views. Those fields stay null
        // there, so every use of them checks longLayout.
        longLayout = MonkeyMoteApp.isLongLayout(getActivity());
        View view;
        if (longLayout) {
            view = inflater.inflate(R.layout.fragment_details_long, container, false);
        } else
            view = inflater.inflate(R.layout.fragment_details, container, false);

        // Keeps the theme background's RGB and forces alpha to 0xd0 (208 of 255, about 82%
        // opaque). & binds tighter than |, so the mask is applied first: 0xff202020 becomes
        // 0xd0202020.
        view.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.colorBackground) & 0x00ffffff | 0xd0000000);

        if (!longLayout) {
            shuffleButton = (ImageButton) view.findViewById(R.id.btnShuffle);
            shuffleButton.setOnClickListener(this);
            repeatButton = (ImageButton) view.findViewById(R.id.btnRepeat);
            repeatButton.setOnClickListener(this);

            ratingBar = (RatingBar) view.findViewById(R.id.rbRating);
            ratingBar.setOnRatingBarChangeListener(this);
            // With ratings off in settings, the bar still shows the track's rating but cannot be
            // changed.
            if (!((MonkeyMoteApp) getActivity().getApplication()).getSettings().isRatings()) {
                ratingBar.setEnabled(false);
            }

            SeekBar bar = (SeekBar) view.findViewById(R.id.sbPosition);
            // Seek and time views are wired only if this layout contains a seek bar.
            if (bar != null) {
                TextView tv1 = (TextView) view.findViewById(R.id.tvTime1);
                TextView tv2 = (TextView) view.findViewById(R.id.tvTime2);
                playbackControls = new SeekBarController(bar, tv1, tv2, (BaseActivity) getActivity());
            }
        }
        labelViews[0] = (TextView) view.findViewById(R.id.tvInfoTitle1);
        labelViews[1] = (TextView) view.findViewById(R.id.tvInfoTitle2);
        labelViews[2] = (TextView) view.findViewById(R.id.tvInfoTitle3);
        labelViews[3] = (TextView) view.findViewById(R.id.tvInfoTitle4);
        labelViews[4] = (TextView) view.findViewById(R.id.tvInfoTitle5);
        labelViews[5] = (TextView) view.findViewById(R.id.tvInfoTitle6);
        labelViews[6] = (TextView) view.findViewById(R.id.tvInfoTitle7);
        labelViews[7] = (TextView) view.findViewById(R.id.tvInfoTitle8);
        labelViews[8] = (TextView) view.findViewById(R.id.tvInfoTitle9);

        valueViews[0] = (TextView) view.findViewById(R.id.tvInfoContent1);
        valueViews[1] = (TextView) view.findViewById(R.id.tvInfoContent2);
        valueViews[2] = (TextView) view.findViewById(R.id.tvInfoContent3);
        valueViews[3] = (TextView) view.findViewById(R.id.tvInfoContent4);
        valueViews[4] = (TextView) view.findViewById(R.id.tvInfoContent5);
        valueViews[5] = (TextView) view.findViewById(R.id.tvInfoContent6);
        valueViews[6] = (TextView) view.findViewById(R.id.tvInfoContent7);
        valueViews[7] = (TextView) view.findViewById(R.id.tvInfoContent8);
        valueViews[8] = (TextView) view.findViewById(R.id.tvInfoContent9);

        LinearLayout rlRoot = (LinearLayout) view.findViewById(R.id.lDismiss);
        rlRoot.setOnClickListener(this);

        // The overlay starts hidden; nothing in this class shows it.
        view.setVisibility(View.GONE);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (playbackControls != null)
            playbackControls.register();

        RemoteController pm = RemoteController.getInstance();
        pm.addInfoListener(this);
        pm.addTrackListener(this);

        // Draws cached state immediately so the overlay is not blank until the next callback;
        // either value may be null before the player has reported.
        PlayerState info = pm.getPlayerState();
        if (info != null)
            showTrackInfo(info);

        Track state = pm.getCurrentTrack();
        if (state != null)
            showDetails(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playbackControls != null)
            playbackControls.unregister();

        // Removing both listeners here pairs with onResume, so a paused fragment gets no player
        // callbacks.
        RemoteController pm = RemoteController.getInstance();
        pm.removeInfoListener(this);
        pm.removeTrackListener(this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            // The cast drops the fraction, so 3.5 stars is sent as 3. Checking fromUser keeps the
            // setRating in showDetails from being sent back to the player.
            byte iRating = (byte) rating;
            RemoteController.getInstance().rateCurrentTrack(iRating);
        }
    }

    // ---- RemoteController callbacks --------------------------------------------
    private void showTrackInfo(PlayerState info) {
        // The long layout has no shuffle or repeat buttons to update.
        if (!longLayout)
            PlayerControls.updateRepeatIcons(info, shuffleButton, repeatButton);
    }

    @Override
    public void onTrackChanged(final Track state) {
        // Incomplete tracks are ignored. Complete ones are posted to the UI thread because views
        // may only be touched there.
        if (state.complete)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDetails(state);
                }
            });
    }

    private void showDetails(Track state) {
        // Index of the next free row; at the end it is the number of rows in use.
        int infoCount = 0;

        if (state.artist != null && !state.artist.isEmpty()) {
            labelViews[infoCount].setText("Artist:");
            valueViews[infoCount].setText(state.artist);
            valueViews[infoCount].setSelected(true);
            ++infoCount;
        }
        if (state.title != null && !state.title.isEmpty()) {
            labelViews[infoCount].setText("Title:");
            valueViews[infoCount].setText(state.title);
            valueViews[infoCount].setSelected(true);
            ++infoCount;
        }
        if (state.composer != null && !state.composer.isEmpty()) {
            labelViews[infoCount].setText("Composer:");
            valueViews[infoCount].setText(state.composer);
            valueViews[infoCount].setSelected(true);
            ++infoCount;
        }
        if (state.album != null && !state.album.isEmpty()) {
            labelViews[infoCount].setText("Album:");
            valueViews[infoCount].setText(state.album);
            valueViews[infoCount].setSelected(true);
            ++infoCount;
        }
        // 0 means unknown and hides the row. The count is added only when known: track 3 of 12
        // shows "3 / 12", and with count 0 just "3". Disc works the same way.
        if (state.trackNumber != 0) {
            labelViews[infoCount].setText("Track:");
            if (state.trackCount != 0) {
                final String trackNumText = String.format("%d / %d", state.trackNumber, state.trackCount);
                valueViews[infoCount].setText(trackNumText);
            } else
                valueViews[infoCount].setText(String.valueOf(state.trackNumber));
            ++infoCount;
        }
        if (state.discNumber != 0) {
            labelViews[infoCount].setText("Disc:");
            if (state.discCount != 0) {
                final String discNumText = String.format("%d / %d", state.discNumber, state.discCount);
                valueViews[infoCount].setText(discNumText);
            } else
                valueViews[infoCount].setText(String.valueOf(state.discNumber));
            ++infoCount;
        }
        if (state.genre != null && !state.genre.isEmpty()) {
            labelViews[infoCount].setText("Genre:");
            valueViews[infoCount].setText(state.genre);
            valueViews[infoCount].setSelected(true);
            ++infoCount;
        }
        if (state.year != 0) {
            labelViews[infoCount].setText("Year:");
            valueViews[infoCount].setText(String.valueOf(state.year));
            infoCount++;
        }

        // Builds text such as "320kbps 44kHz " (with a trailing space) from bitrate 320 and sample
        // rate 44. When both are 0 the string is empty and no Specs row is added.
        StringBuilder specText = new StringBuilder();
        if (state.bitrate != 0)
            specText.append(state.bitrate).append("kbps ");
        if (state.sampleRate != 0) {
            specText.append(state.sampleRate).append("kHz ");
        }
        String specs = specText.toString();
        // At most nine rows can be added in total, which matches the array length, so infoCount
        // never passes 9.
        if (!specs.isEmpty()) {
            labelViews[infoCount].setText("Specs:");
            valueViews[infoCount].setText(specs);
            ++infoCount;
        }

        for (int i = 0; i < infoCount; ++i) {
            labelViews[i].setVisibility(View.VISIBLE);
            valueViews[i].setVisibility(View.VISIBLE);
        }

        // Rows past the count are hidden so that entries left from a previous track with more
        // fields disappear.
        for (int i = infoCount; i < labelViews.length; ++i) {
            labelViews[i].setVisibility(View.GONE);
            valueViews[i].setVisibility(View.GONE);
        }

        // ratingBar exists only outside the long layout.
        if (!longLayout)
            ratingBar.setRating(state.rating);
    }

    @Override
    public void onPlayerInfo(final PlayerState info) {
        // The callback can arrive off the UI thread, so the update is posted before it touches
        // views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTrackInfo(info);
            }
        });
    }

    // ---- OnClickListener ---------------------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lDismiss: {
                // Uses the platform's short animation duration for the fade.
                final int animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

                assert getView() != null;

                // After the fade the view is both transparent and GONE, so showing it again
                // requires restoring its alpha as well as its visibility.
                final View root = getView().findViewById(R.id.lRoot);
                root.animate().alpha(0.0f)
                        .setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                root.setVisibility(View.GONE);
                            }
                        });
            }
            break;
            case R.id.btnShuffle:
                // Shuffle goes through PlayerControls, with the button passed in.
                PlayerControls.onToggleButtonClick(shuffleButton, getActivity());
                break;
            case R.id.btnRepeat:
                // Repeat cycles to the next mode; the button itself is not passed in.
                PlayerControls.cycleRepeatMode();
                break;
        }
    }
}
