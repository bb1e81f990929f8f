/*
 * Shows the lyrics of the current track on a pager page. While resumed it listens to
 * RemoteController and asks for lyrics. Each answer is matched against the current track's
 * coverHash, and only a matching answer with text replaces what is shown.
 */
package evnomex;

import android.support.v4.content.ContextCompat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatec.monkeymote.R;

import java.util.Arrays;

public class LyricsFragment extends BaseFragment implements RemoteController.LyricsListener {

    private TextView lyricsView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For the background color set below, the mask keeps the theme color's RGB bits and the OR
        // replaces its alpha byte with a fixed value.
        View view = inflater.inflate(R.layout.fragment_lyrics, container, false);

        // Semi-transparent version of the background color.
        view.setBackgroundColor(0xd0000000 | (0xffffff & ContextCompat.getColor(getActivity(), R.color.colorBackground)));
        lyricsView = (TextView) view.findViewById(R.id.tvLyrics);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so data is handled only while the fragment is
        // resumed. The lyrics are asked for once it listens, so their answer cannot come first.
        RemoteController.getInstance().addLyricsListener(this);
        RemoteController.getInstance().requestLyrics();
        ((PlayerHost) getActivity()).onFragmentResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        RemoteController.getInstance().removeLyricsListener(this);
    }

    /**
     * A reply with text and a hash equal to the current track's coverHash is shown. A null reply,
     * or one whose hash equals zeroHash, shows the fallback message, and any other reply is
     * ignored.
     */
    @Override
    public void onLyrics(final String lyrics, byte[] hash) {
        final Track track = RemoteController.getInstance().getCurrentTrack();
        if (lyrics != null && track != null && Arrays.equals(hash, track.coverHash)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lyricsView.setText(lyrics);
                }
            });
        } else {
            byte[] zeroHash = new byte[16];
            if (lyrics == null || Arrays.equals(zeroHash, hash)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lyricsView.setText("No embedded lyrics found.");
                    }
                });
            }
        }
    }
}
