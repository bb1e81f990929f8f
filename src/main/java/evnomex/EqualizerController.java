/*
 * Drives an equalizer panel from data pushed by RemoteController and sends slider changes back to
 * it. The first onEqualizer call builds the layout: it picks which of up to nineteen slider
 * columns to use, sets labels, ranges and the pre-amp row, then reveals the panel. Later calls
 * only animate the sliders toward the new levels. User moves on a band or pre-amp slider go
 * through onProgressChanged or onStopTrackingTouch into sendBandLevels, which sends the whole set
 * at once. Preset names arrive separately through onEqualizerPresets and unlock the presets popup,
 * which sends the chosen preset by its index.
 */
package evnomex;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritatec.monkeymote.R;

import java.util.ArrayList;

/**
 * Binds the equalizer views to RemoteController. It applies received levels to the sliders and sends
 * user changes back.
 */
class EqualizerController implements SeekBar.OnSeekBarChangeListener, RemoteController.EqualizerListener {

    /**
     * False until the first onEqualizer call has built the slider layout, and true after it. It
     * chooses between the build branch and the animate branch.
     */
    private boolean loaded;
    /**
     * Copied from the isBands flag of the first onEqualizer call. While it is true, per-step
     * progress changes are not sent, and levels go out only when a drag ends.
     */
    private boolean suppressEvents;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. During that time incoming levels
     * are not animated in, so they don't fight the user's drag.
     */
    private boolean tracking;
    private final View rootView;
    private final Activity activity;
    private final LinearLayout slidersLayout;
    private final CheckBox enableBox;
    private final SeekBar preAmpSlider;
    /**
     * Holds the sliders in band order, so index i matches bands.get(i) from the first snapshot. It
     * is sized in the first onEqualizer call and is null before it.
     */
    private SeekBar[] bandSliders;
    private final Button presetsButton;
    private int bandCount;
    /**
     * Set by onEqualizerPresets. The position of each name in this list is the item id sent when
     * that preset is picked.
     */
    private ArrayList<String> presetNames;

    /**
     * Three parallel tables of 19 entries each: the same index names one column's slider, its
     * enclosing layout and its label.
     */
    private static final int[] sliderIds = new int[]{R.id.sbEqualizer1, R.id.sbEqualizer2, R.id.sbEqualizer3, R.id.sbEqualizer4,
            R.id.sbEqualizer5, R.id.sbEqualizer6, R.id.sbEqualizer7, R.id.sbEqualizer8, R.id.sbEqualizer9, R.id.sbEqualizer10,
            R.id.sbEqualizer11, R.id.sbEqualizer12, R.id.sbEqualizer13, R.id.sbEqualizer14, R.id.sbEqualizer15, R.id.sbEqualizer16,
            R.id.sbEqualizer17, R.id.sbEqualizer18, R.id.sbEqualizer19};

    private static final int[] bandLayoutIds = new int[]{R.id.lEqualizer1, R.id.lEqualizer2, R.id.lEqualizer3, R.id.lEqualizer4,
            R.id.lEqualizer5, R.id.lEqualizer6, R.id.lEqualizer7, R.id.lEqualizer8, R.id.lEqualizer9, R.id.lEqualizer10,
            R.id.lEqualizer11, R.id.lEqualizer12, R.id.lEqualizer13, R.id.lEqualizer14, R.id.lEqualizer15, R.id.lEqualizer16,
            R.id.lEqualizer17, R.id.lEqualizer18, R.id.lEqualizer19};

    private static final int[] bandValueIds = new int[]{R.id.tvEqualizer1, R.id.tvEqualizer2, R.id.tvEqualizer3, R.id.tvEqualizer4,
            R.id.tvEqualizer5, R.id.tvEqualizer6, R.id.tvEqualizer7, R.id.tvEqualizer8, R.id.tvEqualizer9, R.id.tvEqualizer10,
            R.id.tvEqualizer11, R.id.tvEqualizer12, R.id.tvEqualizer13, R.id.tvEqualizer14, R.id.tvEqualizer15, R.id.tvEqualizer16,
            R.id.tvEqualizer17, R.id.tvEqualizer18, R.id.tvEqualizer19};

    /**
     * Looks up the views under rootView and wires the checkbox and the presets button. No levels
     * are shown until onEqualizer runs.
     */
    EqualizerController(View rootView, Activity activity) {
        this.rootView = rootView;
        this.activity = activity;
        slidersLayout = (LinearLayout) this.rootView.findViewById(R.id.lEqSliders);

        enableBox = (CheckBox) this.rootView.findViewById(R.id.cbEqualizer);
        enableBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only on click. The setChecked call at the end of onEqualizer does not fire
                // a click listener, so syncing the box from the remote side is not echoed back.
                RemoteController.getInstance().setEqualizerEnabled(enableBox.isChecked());
            }
        });

        preAmpSlider = (SeekBar) this.rootView.findViewById(R.id.sbPreAmp);
        // Hidden until the first onEqualizer call has filled the sliders.
        slidersLayout.setVisibility(View.INVISIBLE);

        presetsButton = (Button) this.rootView.findViewById(R.id.btnPresets);
        // Stays disabled until onEqualizerPresets supplies names, because showPresetsMenu reads
        // presetNames.
        presetsButton.setEnabled(false);
        presetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetsMenu();
            }
        });
    }

    /**
     * Builds a popup with one item per preset name and uses the list position as the item id.
     * Picking the third name, for example, sends 2 to selectEqualizerPreset.
     */
    private void showPresetsMenu() {
        PopupMenu popup = new PopupMenu(activity, presetsButton);
        Menu menu = popup.getMenu();
        for (int i = 0; i < presetNames.size(); i++) {
            menu.add(Menu.NONE, i, 0, presetNames.get(i));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RemoteController.getInstance().selectEqualizerPreset(item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    /**
     * Reads the progress of the first bandCount sliders into pairs whose first element is 0 and
     * sends them with the pre-amp slider's progress. Each call sends every band, not only the one
     * that moved.
     */
    private void sendBandLevels() {
        ArrayList<ShortPair> bands = new ArrayList<ShortPair>(bandCount);
        for (int i = 0; i < bandCount; i++) {
            bands.add(new ShortPair((short) 0, (short) bandSliders[i].getProgress()));
        }
        RemoteController.getInstance().setBands((short) preAmpSlider.getProgress(), bands);
    }

    @Override
    public void onEqualizerPresets(final ArrayList<String> names) {
        // Posted to the UI thread because it touches views. The list is stored on that thread too,
        // so showPresetsMenu, which runs there, sees it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presetNames = names;
                presetsButton.setEnabled(true);
            }
        });
    }

    /**
     * Applies one equalizer snapshot. Each band pair holds a label value in first and a level in
     * second, max is the range of every slider, and a negative preAmp means the pre-amp row is not
     * used. Later snapshots are expected to carry no more bands than the first, because
     * bandSliders is sized from it.
     */
    @Override
    public void onEqualizer(final boolean selected, final byte maxDb, final boolean isBands, final short max, final short preAmp, final ArrayList<ShortPair> bands) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    // With a second slider row and more than ten bands, the tenth column is skipped
                    // and the following bands move one column further.

                    LinearLayout secondRow = (LinearLayout) rootView.findViewById(R.id.lEqSliders2);
                    // Example: 12 bands with a second row present give hide true, so bands 0 to 8
                    // use columns 0 to 8 and bands 9 to 11 use columns 10 to 12. With 10 bands or
                    // fewer, the second row is removed instead.
                    boolean hide = (secondRow != null && bands.size() > 10);

                    if (hide) {
                        rootView.findViewById(bandLayoutIds[9]).setVisibility(View.GONE);
                    } else {
                        if (secondRow != null) {
                            secondRow.setVisibility(View.GONE);
                        }
                    }

                    bandCount = bands.size();
                    bandSliders = new SeekBar[bands.size()];

                    for (int i = 0; i < bands.size(); i++) {
                        ShortPair band = bands.get(i);

                        int id = (hide && i > 8) ? i + 1 : i;
                        SeekBar slider = (SeekBar) rootView.findViewById(sliderIds[id]);
                        slider.setMax(max);
                        // setMax must come first because SeekBar clamps progress to its current
                        // max. A level above the old max would otherwise be cut.
                        slider.setProgress(band.second);
                        slider.setOnSeekBarChangeListener(EqualizerController.this);
                        bandSliders[i] = slider;

                        // Set the band label.
                        TextView tv = (TextView) rootView.findViewById(bandValueIds[id]);
                        // Values under 1000 print as they are, and whole thousands print as, for
                        // example, 2000 to 2K. Other values get one truncated decimal: 12345 gives
                        // 12 and 345 / 100 = 3, so the label reads 12.3K.
                        if (band.first < 1000) {
                            tv.setText(String.valueOf(band.first));
                        } else {
                            if (band.first % 1000 == 0) {
                                tv.setText(String.format("%dK", band.first / 1000));
                            } else {
                                tv.setText(String.format("%d.%dK", band.first / 1000, band.first % 1000 / 100));
                            }
                        }
                    }

                    // Hide the slider columns we aren't using.
                    for (int i = bands.size(); i < bandLayoutIds.length; i++) {
                        // Uses the same column shift as above. For 12 bands with hide, i = 12 to
                        // 17 hide columns 13 to 18, and i = 18 maps to 19, which is past the
                        // table, so the bound check skips it.
                        int id = (hide && i > 8) ? i + 1 : i;
                        if (id < bandLayoutIds.length) {
                            View v = rootView.findViewById(bandLayoutIds[id]);
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }

                    // A negative preAmp removes the pre-amp row and leaves its slider without a
                    // listener. Otherwise the pre-amp range matches the bands and its labels show
                    // maxDb both ways, so 12 gives +12db and -12db.
                    if (preAmp >= 0) {
                        preAmpSlider.setMax(max);
                        preAmpSlider.setProgress(preAmp);
                        preAmpSlider.setOnSeekBarChangeListener(EqualizerController.this);

                        ((TextView) rootView.findViewById(R.id.tvPreAmpMax)).setText(String.format("+%ddb", maxDb));
                        ((TextView) rootView.findViewById(R.id.tvPreAmpMin)).setText(String.format("-%ddb", maxDb));
                    } else {
                        rootView.findViewById(R.id.lPreAmp).setVisibility(View.GONE);
                    }

                    suppressEvents = isBands;

                    loaded = true;
                    slidersLayout.setVisibility(View.VISIBLE);
                } else {
                    // A snapshot that arrives mid-drag is dropped rather than queued, and the
                    // sliders keep the user's values until another one arrives.
                    if (!tracking) {
                        ArrayList<Animator> animators = new ArrayList<Animator>(bands.size() + ((preAmp >= 0) ? 1 : 0));

                        // Synchronize with the actual equalizer values.
                        for (int i = 0; i < bands.size(); i++) {
                            // Animating the progress property sets it in code, so
                            // onProgressChanged sees fromUser false and nothing is sent back.
                            animators.add(ObjectAnimator.ofInt(bandSliders[i], "progress", bands.get(i).second));
                        }

                        if (preAmp >= 0) {
                            animators.add(ObjectAnimator.ofInt(preAmpSlider, "progress", preAmp));
                        }

                        // Animate.
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animators);
                        set.start();
                    }
                }

                // Synchronize with the eq state.
                enableBox.setChecked(selected);
            }
        });
    }

    /**
     * Sends on every user step unless suppressEvents is set. Moves made in code, such as the
     * animations, carry fromUser false and are ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && !suppressEvents) {
            sendBandLevels();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends once at the end of every drag regardless of suppressEvents, which makes this the
        // only send path while that flag is set.
        sendBandLevels();
        tracking = false;
    }
}
