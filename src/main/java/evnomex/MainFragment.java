/*
 * Main player screen, holding transport buttons, volume, title lines, cover and a pager of up to
 * three pages: equalizer, cover details and lyrics. While resumed it registers with
 * RemoteController for track, player-state and bitmap events, and callbacks that update views post
 * that work to the UI thread. A cover is requested when the track's coverHash differs from both
 * the shown and the pending hash, and a bitmap is shown only if its hash still matches the current
 * track. Page availability is read from NowPlayingInfo on resume and applied through
 * PlayerPagerAdapter, which shifts positions when the equalizer page is off.
 */
package evnomex;

import android.support.v4.view.GestureDetectorCompat;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritatec.monkeymote.MainActivity;
import com.pritatec.monkeymote.MonkeyMoteApp;
import com.pritatec.monkeymote.R;
import com.pritatec.monkeymote.SquareLayout;

import java.util.Arrays;

public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnLongClickListener,
        RatingBar.OnRatingBarChangeListener, SeekBar.OnSeekBarChangeListener, RemoteController.BitmapListener,
        RemoteController.InfoListener, RemoteController.TrackListener {

    private ImageButton playButton;
    private SeekBar volumeBar;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView coverView;
    private SquareLayout coverLayout;
    private ImageButton optionsButton;
    private ViewPager pager;
    private PlayerPagerAdapter pagerAdapter;
    /**
     * Set once the page setup from NowPlayingInfo has run. It stays false while that info is null,
     * so the setup is retried on the next resume.
     */
    private boolean restored;
    /**
     * Created only in the long layout and null otherwise, hence the null checks in onResume and
     * onPause.
     */
    private SeekBarController positionController;
    /**
     * Like shuffleButton and ratingBar, this is found only in the long layout and left null
     * otherwise. The code touches these fields only under isLongLayout or from click listeners
     * registered there.
     */
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private RatingBar ratingBar;
    /**
     * True while the volume bar is being set from a player state or dragged by the user. While it
     * is true, onProgressChanged sends only changes flagged fromUser.
     */
    private boolean volumeUpdating;
    /**
     * Hash of the cover image now shown, while pendingCoverHash is the one requested but not yet
     * received. Both are cleared in onPause, so the next resume requests the cover again.
     */
    private byte[] coverHash;
    private byte[] pendingCoverHash;
    private boolean isLongLayout;
    /**
     * Bound to the looper of the thread that creates the fragment. It is used to run the page
     * setup after onResume returns.
     */
    private final Handler handler = new Handler();

    /**
     * The pages are fixed as equalizer, cover and lyrics; each flag drops one outer page and the
     * remaining pages slide left. Page fragments are created lazily and cached.
     */
    class PlayerPagerAdapter extends PagerAdapterBase {
        private EqualizerFragment equalizerPage;
        private DetailsFragment coverPage;
        private LyricsFragment lyricsPage;
        private boolean leftPageEnabled = true;
        private boolean rightPageEnabled = true;

        /**
         * Constructs a new instance with the given fragment manager.
         *
         * @param fm The {@link FragmentManager} passed on to the base adapter.
         */
        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes every page get recreated after
         * notifyDataSetChanged, which is needed because positions shift when the left or right
         * page is toggled.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Turning the left page off also drops the cached equalizer fragment, so turning it back
         * on builds a new one.
         */
        void setLeftPageEnabled(boolean enable) {
            leftPageEnabled = enable;
            if (!enable) {
                equalizerPage = null;
            }
        }

        boolean isLeftPageEnabled() {
            return leftPageEnabled;
        }

        /**
         * Turning the right page off drops the cached lyrics fragment in the same way.
         */
        void setRightPageEnabled(boolean enable) {
            rightPageEnabled = enable;
            if (!rightPageEnabled) {
                lyricsPage = null;
            }
        }

        private Fragment getEqualizerPage() {
            if (equalizerPage == null) {
                equalizerPage = new EqualizerFragment();
            }
            return equalizerPage;
        }

        private Fragment getCoverPage() {
            if (coverPage == null) {
                coverPage = new DetailsFragment();
            }
            return coverPage;
        }

        private Fragment getLyricsPage() {
            if (lyricsPage == null) {
                lyricsPage = new LyricsFragment();
            }
            return lyricsPage;
        }

        /**
         * Example: with the left page on, positions 0, 1 and 2 are equalizer, cover and lyrics.
         * With it off, 0 is the cover and 1 the lyrics. Positions outside 0 to 2 give null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = leftPageEnabled ? getEqualizerPage() : getCoverPage();
                    break;
                case 1:
                    fragment = leftPageEnabled ? getCoverPage() : getLyricsPage();
                    break;
                case 2:
                    fragment = getLyricsPage();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        /**
         * Names each page by what it shows (0 equalizer, 1 cover, 2 lyrics), not by its position,
         * so a page found again under its name after the left page is dropped is the right one.
         */
        @Override
        public long getItemId(int position) {
            return leftPageEnabled ? position : position + 1;
        }

        /**
         * The cover page is counted in every case. Both flags on gives 3, left off with right on
         * gives 2, and both off gives 1.
         */
        @Override
        public int getCount() {
            int count = leftPageEnabled ? 1 : 0;
            count += 1;
            count += rightPageEnabled ? 1 : 0;
            return count;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses between two layouts. Only the long one holds the shuffle, repeat, rating and
        // position views.
        isLongLayout = MonkeyMoteApp.isLongLayout(getActivity());

        View view = isLongLayout ? inflater.inflate(R.layout.fragment_main_long, container, false) :
                inflater.inflate(R.layout.fragment_main, container, false);

        ImageButton prevButton = (ImageButton) view.findViewById(R.id.btnPrev);
        ImageButton nextButton = (ImageButton) view.findViewById(R.id.btnNext);
        playButton = (ImageButton) view.findViewById(R.id.btnPlay);
        volumeBar = (SeekBar) view.findViewById(R.id.sbVolume);
        titleView = (TextView) view.findViewById(R.id.tvTitle1);
        subtitleView = (TextView) view.findViewById(R.id.tvTitle2);
        coverView = (ImageView) view.findViewById(R.id.ivCover);
        coverLayout = (SquareLayout) view.findViewById(R.id.vCover);
        ImageButton menuButton = (ImageButton) view.findViewById(R.id.btnMenu);
        optionsButton = (ImageButton) view.findViewById(R.id.btnOpt);
        pager = (ViewPager) view.findViewById(R.id.pager);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playButton.setOnLongClickListener(this);
        volumeBar.setOnSeekBarChangeListener(this);
        menuButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        titleView.setSelected(true);
        subtitleView.setSelected(true);
        pagerAdapter = new PlayerPagerAdapter(getActivity().getFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Cover page first.
        pager.setCurrentItem(1);
        pager.addOnPageChangeListener(this);

        if (isLongLayout) {
            shuffleButton = (ImageButton) view.findViewById(R.id.btnShuffle);
            shuffleButton.setOnClickListener(this);

            repeatButton = (ImageButton) view.findViewById(R.id.btnRepeat);
            repeatButton.setOnClickListener(this);


            ratingBar = (RatingBar) view.findViewById(R.id.rbRating);
            ratingBar.setOnRatingBarChangeListener(this);
            // When ratings are turned off in settings, the bar stays visible but accepts no input.
            if (!((MonkeyMoteApp) getActivity().getApplication()).getSettings().isRatings()) {
                ratingBar.setEnabled(false);
            }

            SeekBar positionBar = (SeekBar) view.findViewById(R.id.sbPosition);
            TextView positionText1 = (TextView) view.findViewById(R.id.tvTime1);
            TextView positionText2 = (TextView) view.findViewById(R.id.tvTime2);
            positionController = new SeekBarController(positionBar, positionText1, positionText2, (BaseActivity) getActivity());
        }

        // Detect taps on the pager.
        final GestureDetectorCompat gestures = new GestureDetectorCompat(getActivity(), new SwipeListener());
        // Returns false so the pager still receives every touch and keeps swiping; the gesture
        // detector only watches for single taps.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestures.onTouchEvent(event);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        RemoteController mgr = RemoteController.getInstance();
        // Listeners are added before requestStatus so its reply is not missed. The cached track
        // and state are drawn first, so the screen is filled before any reply arrives.
        mgr.addTrackListener(this);
        mgr.addInfoListener(this);
        mgr.addBitmapListener(this);

        Track track = mgr.getCurrentTrack();
        if (track != null) {
            updateTrackInfo(track);
            updateCover(track);
        }

        PlayerState state = mgr.getPlayerState();
        if (state != null) {
            updatePlaybackState(state);
        }

        mgr.requestStatus();

        // Set up the pages once from the device info.
        if (!restored) {
            final NowPlayingInfo info = mgr.getNowPlayingInfo();
            if (info != null) {
                // Posted so it runs after onResume returns. By then the activity may be finishing
                // or the fragment detached, hence the check.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        pagerAdapter.setLeftPageEnabled(info.equalizerAvailable);
                        pagerAdapter.setRightPageEnabled(info.lyricsAvailable);
                        pagerAdapter.notifyDataSetChanged();

                        // Keeps the cover page selected, because it sits at position 1 when the
                        // equalizer page exists and at 0 otherwise.
                        pager.setCurrentItem(info.equalizerAvailable ? 1 : 0);

                        restored = true;
                    }
                });
            }
        }

        if (positionController != null) {
            positionController.register();
        }

        updatePlaybackModeIcon();

        ((PlayerHost) getActivity()).onFragmentResumed(this);

        AppSettings source = ((MonkeyMoteApp) getActivity().getApplication()).getSettings();

        // The hint is shown only while the flag is unset. The flag is stored right after the hint
        // is built, not when it is dismissed.
        if (!source.hasShownCoverHint()) {

            new ShowcaseView.Builder(getActivity())
                    .setTarget(new ViewTarget(R.id.vCover, getActivity()))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .hideOnTouchOutside()
                    .withMaterialShowcase()
                    .setContentTitle("Usage Hint")
                    .setContentText("Touch the cover to display song details. Swipe left and right to display lyrics or change equalizer settings.")
                    .build();

            source.markCoverHintShown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        RemoteController mgr = RemoteController.getInstance();
        mgr.removeTrackListener(this);
        mgr.removeInfoListener(this);
        mgr.removeBitmapListener(this);
        coverHash = null;
        pendingCoverHash = null;

        if (positionController != null) {
            positionController.unregister();
        }
    }

    /**
     * Picks the options button icon from the quick-action setting, and openPlaybackList maps the
     * same three values to the screen it opens. Any other value keeps the current icon, but the
     * button is made visible anyway.
     */
    private void updatePlaybackModeIcon() {
        AppSettings source = ((MonkeyMoteApp) getActivity().getApplication()).getSettings();

        switch (source.getQuickAction()) {
            case PLAYLIST:
                optionsButton.setImageResource(R.drawable.ic_playlist_play_black_24dp);
                break;
            case PLAYLISTS:
                optionsButton.setImageResource(R.drawable.ic_queue_music_black_24dp);
                break;
            case LIBRARY:
                optionsButton.setImageResource(R.drawable.ic_playlist_add_black_24dp);
                break;
            default:
                break;
        }
        optionsButton.setVisibility(View.VISIBLE);
    }

    private void openPlaybackList() {
        MainActivity ma = (MainActivity) getActivity();
        AppSettings source = ((MonkeyMoteApp) ma.getApplication()).getSettings();

        switch (source.getQuickAction()) {
            case PLAYLIST:
                ma.showPlaylistTracks();
                break;
            case PLAYLISTS:
                ma.showPlaylists();
                break;
            case LIBRARY:
                ma.showFragmentUnchecked();
                break;
            default:
                break;
        }
    }

    /**
     * The float rating is cast to byte, which truncates, so 3.5 stars becomes 3. Only user changes
     * are sent, so the setRating call in updateTrackInfo is not echoed back.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            RemoteController.getInstance().rateCurrentTrack((byte) rating);
        }
    }

    @Override
    public boolean isActionBarShown() {
        return false;
    }

    @Override
    public boolean isActionBarManaged() {
        return true;
    }

    /**
     * Looks up the cover fragment at its current position, which is 1 with the equalizer page and
     * 0 otherwise, and makes its root view visible. When anim is set, alpha fades from 0 to 1 over
     * the platform's short animation time.
     */
    private void showPageView(boolean anim) {
        Fragment f = (DetailsFragment) pagerAdapter.instantiateItem(pager, pagerAdapter.isLeftPageEnabled() ? 1 : 0);
        View rootView = f.getView();

        assert rootView != null;

        if (anim) {
            int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            rootView.setAlpha(0f);
            rootView.setVisibility(View.VISIBLE);
            // setListener(null) clears any listener left on this view's animator from an earlier
            // animation.
            rootView.animate().alpha(1f).setDuration(duration).setListener(null);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first line reads "artist - title" when both are set, either one alone when only that is
     * set, and "?" when neither is. The second line is the album, with the year in parentheses
     * when year is not 0, otherwise the path, otherwise empty.
     */
    private void updateTrackInfo(Track track) {
        StringBuilder sb = new StringBuilder();
        if (track.artist != null && !track.artist.isEmpty()) {
            sb.append(track.artist);

            if (track.title != null && !track.title.isEmpty()) {
                sb.append(" - ").append(track.title);
            }
        } else if (track.title != null && !track.title.isEmpty()) {
            sb.append(track.title);
        } else {
            sb.append("?");
        }

        titleView.setText(sb.toString());

        sb.setLength(0);

        if (track.album != null && !track.album.isEmpty()) {
            sb.append(track.album);
            if (track.year != 0) {
                sb.append(" (").append(track.year).append(")");
            }
        } else if (track.path != null && !track.path.isEmpty()) {
            sb.append(track.path);
        }
        subtitleView.setText(sb.toString());

        if (isLongLayout) {
            ratingBar.setRating(track.rating);
        }
    }

    private void updatePlaybackState(PlayerState state) {
        // The flag brackets setProgress, so onProgressChanged sees fromUser false and does not
        // send the volume it just received back to the player.
        volumeUpdating = true;
        volumeBar.setProgress(state.volume);
        volumeUpdating = false;

        if (state.state == PlayerState.PlaybackState.PLAYING) {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
        } else {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button));
        }

        if (isLongLayout) {
            PlayerControls.updateRepeatIcons(state, shuffleButton, repeatButton);
        }
    }

    /**
     * A request goes out only when track.coverHash differs from both the shown and the pending
     * hash, so repeated track events for the same cover do nothing. The placeholder stays until
     * onBitmap delivers a matching image. Lyrics are requested here too, so a cover change also
     * refreshes the lyrics page.
     */
    private void updateCover(Track track) {
        if (!Arrays.equals(coverHash, track.coverHash) && !Arrays.equals(pendingCoverHash, track.coverHash)) {
            RemoteController mgr = RemoteController.getInstance();
            mgr.requestCover(-1, -1, (short) coverView.getWidth());
            mgr.requestLyrics();

            pendingCoverHash = track.coverHash;
            coverView.setImageResource(R.drawable.no_cover_large_white);
        }
    }

    @Override
    public void onTrackChanged(final Track track) {
        // Only tracks flagged complete trigger a redraw.
        if (track.complete) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCover(track);
                    updateTrackInfo(track);
                }
            });
        }
    }

    @Override
    public void onPlayerInfo(final PlayerState state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The fragment may have been detached in the meantime.
                if (getActivity() != null) {
                    updatePlaybackState(state);
                }
            }
        });
    }

    /**
     * A bitmap whose hash no longer matches the current track, such as a late reply after a track
     * change, is dropped. A matching one becomes the shown cover and clears the pending hash.
     */
    @Override
    public void onBitmap(final Bitmap bitmap, final byte[] curHash) {
        if (bitmap != null) {
            Track track = RemoteController.getInstance().getCurrentTrack();
            if (track != null && Arrays.equals(curHash, track.coverHash)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coverView.setImageBitmap(bitmap);
                        coverHash = curHash;
                        pendingCoverHash = null;
                    }
                });
            }
        }
    }

    /**
     * Only the volume bar is handled here. A change is sent when volumeUpdating is false; while it
     * is true, only changes flagged fromUser, such as drag steps, are sent.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sbVolume && (!volumeUpdating || fromUser)) {
            RemoteController.getInstance().setVolume((short) progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sbVolume) {
            volumeUpdating = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sbVolume) {
            volumeUpdating = false;
        }
    }

    /**
     * Returning true for the play button consumes the long press, so the plain click that would
     * send PLAY or PAUSE does not also fire.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean consumed = false;

        switch (view.getId()) {
            case R.id.btnPlay:
                RemoteController.getInstance().sendPlaybackCommand(PlaybackCommand.STOP);
                consumed = true;
                break;

            default:
                break;
        }
        return consumed;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPrev:
                RemoteController.getInstance().sendPlaybackCommand(PlaybackCommand.PREV);
                break;

            case R.id.btnPlay:
                RemoteController mgr = RemoteController.getInstance();
                PlayerState state = mgr.getPlayerState();
                // A player that is playing or paused gets PAUSE. Any other state, or no state yet,
                // gets PLAY.
                if (state != null && (state.state == PlayerState.PlaybackState.PLAYING || state.state == PlayerState.PlaybackState.PAUSED)) {
                    mgr.sendPlaybackCommand(PlaybackCommand.PAUSE);
                } else {
                    mgr.sendPlaybackCommand(PlaybackCommand.PLAY);
                }
                break;

            case R.id.btnNext:
                RemoteController.getInstance().sendPlaybackCommand(PlaybackCommand.NEXT);
                break;

            case R.id.btnRepeat:
                PlayerControls.cycleRepeatMode();
                break;
            case R.id.btnShuffle:
                PlayerControls.onToggleButtonClick(shuffleButton, getActivity());
                break;

            case R.id.btnMenu:
                ((MainActivity) getActivity()).openDrawer();
                break;

            case R.id.btnOpt:
                openPlaybackList();
                break;

            default:
                break;
        }
    }

    /**
     * These pager callbacks are required by OnPageChangeListener and have no effect here.
     */
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Reacts only to confirmed single taps, which the detector reports after ruling out a double
     * tap.
     */
    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        private SwipeListener() {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean consumed = false;
            // Only a tap on the cover page opens the details view. The return value is ignored by
            // the touch listener, which returns false in every case.
            if (pager.getCurrentItem() == (pagerAdapter.isLeftPageEnabled() ? 1 : 0)) {
                showPageView(true);
                consumed = true;
            }
            return consumed;
        }
    }
}
