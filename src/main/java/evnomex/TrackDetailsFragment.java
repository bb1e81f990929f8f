/*
 * Shows a text summary of one playlist entry. newInstance packs position, playlist id and path
 * into the arguments, onCreate unpacks them, and onCreateView shows only the file line. Each
 * onResume registers as a track listener and requests the entry's details. The reply arrives in
 * onTrackChanged, which hands a matching track to the UI thread for showDetails. onPause
 * unregisters, so no update reaches a paused fragment.
 */
package evnomex;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatec.monkeymote.R;

/**
 * Details of one playlist entry: a dialog on large screens, a pushed screen otherwise. The details
 * arrive as an incomplete Track for the entry's position after requestTrackInfo(position, playlist),
 * where playlist is the saved playlist's id or -1 for the current one.
 */
public class TrackDetailsFragment extends DialogFragment implements RemoteController.TrackListener
{
	private int position;
	private int playlistId;
	private String path;
	private TextView detailsView;

	/**
	 * The values are stored as fragment arguments, not fields, so they survive the framework
	 * recreating the fragment. The keys "p", "i" and "f" must match the ones onCreate reads.
	 */
	public static TrackDetailsFragment newInstance(int position, int playlistId, String path)
	{
		TrackDetailsFragment fragment = new TrackDetailsFragment();
		Bundle args = new Bundle();
		args.putInt("p", position);
		args.putInt("i", playlistId);
		args.putString("f", path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		position = args.getInt("p");
		playlistId = args.getInt("i");
		path = args.getString("f");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_track_details, container, false);

		Dialog dialog = getDialog();
		// getDialog is null when the fragment is shown as a pushed screen, so the title is set
		// only in dialog form.
		if (dialog != null)
			dialog.setTitle("Track Details");

		detailsView = (TextView) view.findViewById(R.id.tvTrackDetails);
		// Until the details arrive, only the file is known.
		StringBuilder text = new StringBuilder();
		appendLine(text, "File", path);
		detailsView.setText(text.toString());

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		RemoteController controller = RemoteController.getInstance();
		// Registering before requesting means a fast reply cannot arrive before the listener is in
		// place. A request is sent on every resume, not just the first.
		controller.addTrackListener(this);
		controller.requestTrackInfo(position, playlistId);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		RemoteController.getInstance().removeTrackListener(this);
	}

	/**
	 * Arrives on the network thread. The complete track is the one now playing; only an
	 * incomplete track for this entry's position is shown.
	 */
	@Override
	public void onTrackChanged(final Track track)
	{
		final Activity activity = getActivity();
		// getActivity is null once the fragment is detached, so a late reply is dropped.
		if (activity != null && !track.complete && track.position == position)
		{
			// The TextView may only be changed on the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showDetails(track);
				}
			});
		}
	}

	/**
	 * One line per field, skipping empty or zero ones.
	 */
	private void showDetails(Track track)
	{
		StringBuilder text = new StringBuilder();
		appendLine(text, "Title", track.title);
		appendLine(text, "Artist", track.artist);
		appendLine(text, "Album", track.album);
		appendLine(text, "Album artist", track.albumArtist);
		appendLine(text, "Composer", track.composer);
		appendLine(text, "Genre", track.genre);
		if (track.year != 0)
			appendLine(text, "Year", String.valueOf(track.year));
		if (track.trackNumber != 0)
			appendLine(text, "Track", track.trackCount != 0 ?
					track.trackNumber + " / " + track.trackCount : String.valueOf(track.trackNumber));
		if (track.discNumber != 0)
			appendLine(text, "Disc", track.discCount != 0 ?
					track.discNumber + " / " + track.discCount : String.valueOf(track.discNumber));
		if (track.durationMs != 0)
		{
			// Integer division drops the milliseconds: 215500 ms gives 215 s, shown as "3:35".
			int seconds = track.durationMs / 1000;
			appendLine(text, "Length", String.format("%d:%02d", seconds / 60, seconds % 60));
		}
		if (track.rating != 0)
			appendLine(text, "Rating", String.valueOf(track.rating));
		appendLine(text, "Format", track.format);
		if (track.bitrate != 0)
			appendLine(text, "Bitrate", track.bitrate + " kbps");
		if (track.sampleRate != 0)
			appendLine(text, "Sample rate", track.sampleRate + " kHz");
		// An empty path from the server falls back to the path passed to newInstance.
		appendLine(text, "File", track.path != null && !track.path.isEmpty() ? track.path : path);

		detailsView.setText(text.toString());
	}

	private static void appendLine(StringBuilder text, String label, String value)
	{
		// A null or empty value adds nothing, not even its label.
		if (value != null && !value.isEmpty())
		{
			// A newline only separates lines, so the text never starts or ends with one.
			if (text.length() != 0)
				text.append('\n');
			text.append(label).append(": ").append(value);
		}
	}
}
