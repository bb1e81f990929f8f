/*
 * Shows one remote playlist as a searchable list, plays the tapped track, and offers details and
 * delete on each row plus clear, enqueue and jump-to-playing in the options menu. onResume
 * registers this fragment with RemoteController and calls requestPlaylist, which starts a timeout
 * timer and asks for the list. The answer comes back through onPlaylistItem, which posts to the UI
 * thread, stores the playlist and refreshes PlaylistAdapter. For id -1, onPlaylistItem then asks
 * for the playing index, and onPlayingIndex moves the activated row. The adapter reads the outer
 * playlist, filtering and activePosition fields, so each change to them must be followed by
 * notifyDataSetChanged. onPause unregisters the fragment and stops the timer.
 */
package evnomex;

import android.app.SearchManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritatec.monkeymote.MonkeyMoteApp;
import com.pritatec.monkeymote.R;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class PlaylistFragment
    extends BaseFragment
    implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener,
    RemoteController.PlaylistListener {

  /**
   * The inner adapter reads the fragment's playlist, filtering, activePosition and settings fields
   * directly, so it exists before any playlist arrives and reports zero rows until then.
   */
  private final PlaylistAdapter adapter = new PlaylistAdapter();
  private Playlist playlist;
  private ListView playlistView;
  private ProgressBar progressBar;
  /**
   * Non-null from the moment requestPlaylist schedules a TimeoutTask until cancelTimeout clears
   * it.
   */
  private Timer timeoutTimer;
  private AppSettings settings;
  /**
   * List position of the playing track as reported by onPlayingIndex, or -1 when none is known;
   * getView compares it against adapter positions.
   */
  private int activePosition = -1;
  /**
   * Row the user last tapped; gotoCurrent resets it to -1 after each playing-index update.
   */
  private int selectedPosition = -1;
  /**
   * The adapter's filter state as last seen by the observer in onCreateView; that observer is only
   * registered for id -1, so for other ids this stays false.
   */
  private boolean filtering;
  private String playlistName;
  /**
   * Set to System.nanoTime() when a request goes out, and used only to log how long the answer
   * took.
   */
  private long requestTime;
  /**
   * nanoTime of the last onPlaylistChanged for this id, compared in requestPlaylist to decide
   * whether a resumed list is stale.
   */
  private long lastUpdateTime = 0;
  /**
   * Set once selectPlaylist has been sent for this fragment instance, so later taps skip it.
   */
  private boolean sentCurrentPlaylist;
  /**
   * -1 selects the playlist whose title falls back to the current_playlist string; any other value
   * is a playlist index sent to RemoteController.
   */
  private int playlistId = -1;

  /**
   * The argument keys "i" and "n" must match the ones onCreate reads back.
   */
  public static PlaylistFragment newInstance(int id, String name) {
    PlaylistFragment newFragment = new PlaylistFragment();
    Bundle args = new Bundle();
    args.putInt("i", id);
    args.putString("n", name);
    newFragment.setArguments(args);
    return newFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Without arguments the fragment falls back to id -1 and a null name, so getTitle uses its
    // later fallbacks.
    if (args != null) {
      playlistId = args.getInt("i", -1);
      playlistName = args.getString("n");
    } else {
      playlistId = -1;
    }
    setHasOptionsMenu(true);
    // Needed by getView, which checks isDetailedPlaylist for every row.
    settings = ((MonkeyMoteApp) getActivity().getApplication()).getSettings();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_playlist, container, false);
    playlistView = (ListView) view.findViewById(R.id.lvPlaylist);
    playlistView.setAdapter(adapter);
    playlistView.setOnItemClickListener(this);

    // Only id -1 receives playing-index updates, so only it needs to hide and restore the
    // highlight around filtering.
    if (playlistId == -1) {
      // Hide the highlight of the playing track while a filter is active.
      adapter.registerDataSetObserver(new DataSetObserver() {
        @Override public void onChanged() {
          super.onChanged();
          // Runs on every notifyDataSetChanged; filtering acts only on the change between filtered
          // and unfiltered, so each change clears or restores the highlight once.
          if (adapter.isFiltered()) {
            if (!filtering) {
              if (activePosition != -1) {
                clearActivated();
              }
              filtering = true;
            }
          } else if (filtering) {
            if (activePosition != -1) {
              setItemActivated(activePosition, true);
            }
            filtering = false;
          }
        }
      });
    }

    registerForContextMenu(playlistView);
    progressBar = (ProgressBar) view.findViewById(R.id.pbPlaylist);
    progressBar.setVisibility(View.GONE);
    return view;
  }

  /**
   * menuInfo.position is a list position; getItem and removeItem map it through the filter to the
   * playlist index.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean ret = true;
    AdapterView.AdapterContextMenuInfo menuInfo =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
      case R.id.menuDetails: {
        Track track = (Track) adapter.getItem(menuInfo.position);
        if (track != null) {
          // The track's own position field is sent, not the list row, so the details refer to the
          // remote track even when the list is filtered.
          TrackDetailsFragment details =
              TrackDetailsFragment.newInstance(track.position, playlistId, track.path);
          if (MonkeyMoteApp.isTablet(getActivity())) {
            details.setShowsDialog(true);
            details.show(getFragmentManager(), null);
          } else {
            ((PlayerHost) getActivity()).onFragmentAdded(details);
          }
        }
        break;
      }
      case R.id.menuDelete: {
        Track track = (Track) adapter.getItem(menuInfo.position);
        if (track != null) {
          // After deleteTrack the row is removed locally and the list refreshed at once, without
          // waiting for a reload.
          RemoteController.getInstance().deleteTrack(track.position, playlistId);
          adapter.removeItem(menuInfo.position);
          adapter.notifyDataSetChanged();
        }
        break;
      }
      default: {
        ret = super.onContextItemSelected(item);
      }
    }
    return ret;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Unlike onContextItemSelected, this assumes a row exists at the pressed position and reads it
    // without a null check.
    Track track = (Track) adapter.getItem(
        ((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    if (track.formattedTitle != null) {
      menu.setHeaderTitle(track.formattedTitle);
    } else {
      menu.setHeaderTitle(track.title);
    }

    NowPlayingInfo info = RemoteController.getInstance().getNowPlayingInfo();
    // The context menu is added when the remote side reports playlist-menu support, or when the
    // loaded playlist has index -1; otherwise only the header title shows.
    if ((info != null && info.supportsPlaylistMenu) || (playlist != null && playlist.index == -1)) {
      getActivity().getMenuInflater().inflate(R.menu.menu_playlist_context,
          menu);

      if (info != null && !info.supportsDelete) {
        menu.findItem(R.id.menuDelete).setVisible(false);
      }
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Nothing is inflated until a playlist has arrived; onPlaylistItem calls invalidateOptionsMenu
    // so this runs again with the list loaded.
    if (playlist != null) {
      inflater.inflate(R.menu.menu_playlist, menu);

      NowPlayingInfo info = RemoteController.getInstance().getNowPlayingInfo();
      if (info != null) {
        if (!info.supportsClear) {
          menu.findItem(R.id.menuClear).setVisible(false);
        }

        // Enqueue needs both clear and enqueue support, so it is hidden when either is missing.
        if (!info.supportsClear || !info.supportsEnqueue) {
          menu.findItem(R.id.menuEnqueue).setVisible(false);
        }
      }

      // Jumping to the playing track needs unfiltered positions and a playlist with index -1.
      if (adapter.isFiltered() || playlist.index != -1) {
        menu.findItem(R.id.menuGotoCurrent).setVisible(false);
      }

      SearchView searchView =
          (SearchView) menu.findItem(R.id.search).getActionView();
      if (searchView != null) {
        SearchManager searchManager =
            (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setOnQueryTextListener(this);
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(getActivity().getComponentName()));
      }
    }
  }

  /**
   * Search is offered only after the playlist is loaded, matching when onCreateOptionsMenu adds
   * the search item.
   */
  @Override public boolean isSearchable() {
    return playlist != null;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.search: {
        ((PlayerHost) getActivity()).refreshOptionsMenu();
        return true;
      }
      case R.id.menuClear: {
        RemoteController.getInstance().clearPlaylist(playlistId);
        return true;
      }
      case R.id.menuGotoCurrent: {
        gotoCurrent();
        return true;
      }
      case R.id.menuEnqueue: {
        ((PlayerHost) getActivity()).onFragmentAdded(
            EnqueueFragment.newInstance(playlistId, false));
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public boolean isActionBarManaged() {
    return true;
  }

  @Override public String getTitle() {
    // Precedence is the loaded playlist's name, then the name passed to newInstance, then the
    // current_playlist string; for example, a null playlist and name "Rock" give "Rock".
    if (playlist == null || playlist.name == null || playlist.name.isEmpty()) {
      if (playlistName != null && !playlistName.isEmpty()) {
        return playlistName;
      } else {
        return getActivity().getString(R.string.current_playlist);
      }
    } else {
      return playlist.name;
    }
  }

  @Override public void onResume() {
    super.onResume();
    // The listener is added before requestPlaylist, so a reply that comes back at once is not
    // missed.
    RemoteController.getInstance().addPlaylistListener(this);
    requestPlaylist();
    ((PlayerHost) getActivity()).onFragmentResumed(this);
  }

  @Override public void onPause() {
    super.onPause();
    // Unregistering stops further callbacks, and cancelling the timer keeps TimeoutTask from
    // touching the views while paused.
    RemoteController.getInstance().removePlaylistListener(this);
    cancelTimeout();
  }

  /**
   * cancel stops the pending task and purge drops it from the queue; clearing the field lets
   * requestPlaylist create a fresh Timer, since a cancelled one cannot schedule again.
   */
  private void cancelTimeout() {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer.purge();
      timeoutTimer = null;
    }
  }

  private void requestPlaylist() {
    BaseActivity act = (BaseActivity) getActivity();
    RemoteController manager = RemoteController.getInstance();
    // A request goes out only when nothing has loaded yet, or, for id -1, when lastUpdateTime is
    // older than manager.getLastPlaylistChangeTime(). Resuming with a loaded, fresh playlist sends nothing.
    if (playlist == null ||
        (playlistId == -1 && lastUpdateTime < manager.getLastPlaylistChangeTime())) {
      requestTime = System.nanoTime();
      // The timeout is cancelled when a matching playlist arrives or on pause; otherwise
      // TimeoutTask shows the reload prompt. It is set before the request, as the answer may
      // arrive at once. A timer left from an earlier request, whose task already ran, is
      // cancelled first.
      cancelTimeout();
      timeoutTimer = new Timer();
      // Timer.schedule treats the setting as a delay in milliseconds.
      timeoutTimer.schedule(new TimeoutTask(),
          ((MonkeyMoteApp) act.getApplication()).getSettings()
              .getPlaylistTimeout());
      manager.requestPlaylist(playlistId);
      // Hidden again by onPlaylistItem when the answer comes in, or by TimeoutTask when it does
      // not.
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  @Override public boolean onQueryTextSubmit(String query) {
    boolean ret = false;
    // The local adapter hides the field of the same name; a list without a Filterable adapter
    // returns false and does no filtering.
    ListAdapter adapter = playlistView.getAdapter();
    if (adapter == null || !(adapter instanceof Filterable)) {
      return ret;
    }
    ((Filterable) adapter).getFilter().filter(query);
    ret = true;
    return ret;
  }

  @Override public boolean onQueryTextChange(String newText) {
    // Every keystroke filters the list straight away, the same way a submit does.
    return onQueryTextSubmit(newText);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    RemoteController manager = RemoteController.getInstance();
    // For a playlist other than the current one, selectPlaylist is sent once per fragment instance,
    // before the first seek.
    if (playlist.index != -1 && !sentCurrentPlaylist) {
      manager.selectPlaylist(playlist.index);
      sentCurrentPlaylist = true;
    }
    selectedPosition = position;
    // A filtered row is turned back into its playlist index; for example, with filteredIndices [3,
    // 7], row 1 plays track 7.
    manager.playTrack(adapter.toSourceIndex(position));
    // In FOOBAR mode playTrack alone is enough; in other modes an explicit PLAY command follows.
    if (manager.getMode() != ProtocolBase.Mode.FOOBAR) {
      manager.sendPlaybackCommand(PlaybackCommand.PLAY);
    }
  }

  @Override public void onPlaylistItem(final Playlist updated) {
    Log.e("EvnoMex", "Playlist took "
        + String.valueOf((System.nanoTime() - requestTime) / 1000000) + " ms");
    // Accepted when the index matches this fragment's id, or when this is the id -1 fragment and
    // the list is marked expanded; any other playlist is ignored.
    if (updated.index == playlistId ||
        (updated.expanded && playlistId == -1)) {
      // The timeout is cancelled on the calling thread before the UI work is posted, so
      // TimeoutTask cannot fire while the update waits in the queue.
      cancelTimeout();
      final BaseActivity activity = (BaseActivity) getActivity();
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          progressBar.setVisibility(View.GONE);
          playlist = updated;
          // An active filter is applied again, since its indices belong to the old list.
          if (adapter.isFiltered()) {
            // For example, filteredIndices [2, 5] from the old list may name other tracks, or
            // indices past the end, in the new list, so the stored filterQuery is matched again.
            adapter.filteredIndices = adapter.filterItems(adapter.filterQuery);
          }

          // Fast scrolling only for long playlists.
          playlistView.setFastScrollEnabled(playlist.tracks.size() > 100);

          // Setting playlist and then notifying must happen together on the UI thread, because
          // getCount and getView read the field directly.
          adapter.notifyDataSetChanged();
          if (playlist.name != null && !playlist.name.isEmpty()) {
            ((PlayerHost) activity).setActionBarTitle(playlist.name);
          }
          activity.invalidateOptionsMenu();
        }
      });

      // Asks for the playing index, which comes back through onPlayingIndex and sets the highlight
      // on the new list.
      if (playlistId == -1) {
        RemoteController.getInstance().requestPlaylistIndex();
      }
    }
  }

  private void clearActivated() {
    // Only rows currently on screen are reached; rows that scroll in later take their state from
    // getView.
    for (int i = 0; i < playlistView.getChildCount(); i++) {
      View child = playlistView.getChildAt(i);
      if (child != null) {
        child.setActivated(false);
      }
    }
  }

  private void setItemActivated(int pos, boolean active) {
    // Turns a list position into a child index; for example, position 12 with the first visible
    // row at 10 is child 2, and rows off screen are skipped.
    int i = pos - playlistView.getFirstVisiblePosition();
    if (i >= 0 && i < playlistView.getChildCount()) {
      View child = playlistView.getChildAt(i);
      if (child != null) {
        child.setActivated(active);
      }
    }
  }

  private void gotoCurrent() {
    // If the user tapped the row that is now playing, the list is not scrolled; resetting
    // selectedPosition lets the next update scroll again.
    if (selectedPosition != activePosition) {
      playlistView.setSelection(activePosition);
    }
    selectedPosition = -1;
  }

  @Override public void onPlaylistChanged(int playlist) {
    // Only this fragment's id reacts; the time is recorded first so that a later requestPlaylist
    // on resume sees this change as handled. The request here starts no timer and no progress bar.
    if (playlistId == playlist) {
      lastUpdateTime = System.nanoTime();
      RemoteController.getInstance().requestPlaylist(playlist);
    }
  }

  @Override public void onPlayingIndex(final int position) {
    // Only the id -1 fragment tracks the playing row; the call may come from another thread, hence
    // runOnUiThread.
    if (playlistId == -1) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          if (activePosition != -1) {
            setItemActivated(activePosition, false);
          }
          activePosition = position;
          // While filtered, list positions do not match playlist positions, so the new position is
          // only stored; the observer highlights it when the filter is cleared.
          if (!adapter.isFiltered()) {
            setItemActivated(position, true);
            gotoCurrent();
          }
        }
      });
    }
  }

  public int getPlaylistId() {
    return playlistId;
  }

  /**
   * Runs on the Timer's thread and posts its view work to the UI thread; Reload calls
   * requestPlaylist, which sends again only if the list is still missing or stale.
   */
  class TimeoutTask extends TimerTask {
    private TimeoutTask() {
    }

    @Override public void run() {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          progressBar.setVisibility(View.GONE);
          Snackbar snackbar =
              Snackbar.make(playlistView, "Playlist timeout", Snackbar.LENGTH_LONG);
          snackbar.setAction("Reload", new View.OnClickListener() {
            @Override public void onClick(View v) {
              requestPlaylist();
            }
          });
          snackbar.show();
        }
      });
    }
  }

  class PlaylistAdapter extends BaseAdapter implements Filterable {
    /**
     * null means no filter; otherwise it holds ascending playlist indices, one per visible row.
     */
    private ArrayList<Integer> filteredIndices;
    /** The query that filteredIndices matched. */
    private CharSequence filterQuery;
    private LayoutInflater inflater;

    boolean isFiltered() {
      return filteredIndices != null;
    }

    /**
     * Case-insensitive substring match on formattedTitle, then on title, album or artist; each
     * index is added at most once, and an empty constraint returns null to mean no filter.
     */
    private ArrayList<Integer> filterItems(CharSequence constraint) {
      ArrayList<Integer> results = null;
      if (constraint.length() == 0) {
        results = null;
      } else {
        String text = constraint.toString().toLowerCase();
        results = new ArrayList<>();
        for (int i = 0, size = playlist.tracks.size(); i < size; i++) {
          Track t = playlist.tracks.get(i);
          if (t.formattedTitle != null && t.formattedTitle.toLowerCase().contains(text)) {
            results.add(i);
          } else if ((t.title != null
              && t.title.toLowerCase().contains(text)) ||
              (t.album != null
                  && t.album.toLowerCase().contains(text)) ||
              (t.artist != null
                  && t.artist.toLowerCase().contains(text))) {
            results.add(i);
          }
        }
      }
      return results;
    }

    @Override public Filter getFilter() {
      // A new Filter each call; performFiltering reads playlist on a worker thread, and
      // publishResults stores the result on the UI thread.
      return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          FilterResults results = new FilterResults();
          ArrayList<Integer> searchResults = filterItems(constraint);
          results.values = searchResults;
          // An empty query leaves values null and count zero, which publishResults turns into the
          // unfiltered state.
          results.count = searchResults != null ? searchResults.size() : 0;
          return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
            FilterResults results) {
          filteredIndices = (ArrayList<Integer>) results.values;
          filterQuery = constraint;
          notifyDataSetChanged();
        }
      };
    }

    @Override public int getCount() {
      // Filtered row count when a filter is set, else the whole playlist, and zero before any
      // playlist has loaded.
      return filteredIndices != null
          ? filteredIndices.size()
          : playlist != null
              ? playlist.tracks.size()
              : 0;
    }

    // Maps a list position to the index in the unfiltered playlist.
    int toSourceIndex(int index) {
      return filteredIndices != null
          ? filteredIndices.get(index)
          : index;
    }

    @Override public Object getItem(int index) {
      return playlist != null ? playlist.tracks.get(toSourceIndex(index)) : null;
    }

    @Override public long getItemId(int index) {
      return 0;
    }

    void removeItem(int index) {
      if (playlist != null) {
        // Example: filteredIndices [2, 5, 9], row 1 removes track 5; the second toSourceIndex
        // still gives 5 because filteredIndices is not yet changed, so the iterator starts at the
        // track that moved into slot 5, and the list becomes [2, 8].
        playlist.tracks.remove(toSourceIndex(index));

        // Shift the positions of the following tracks down by one.
        ListIterator<Track> it = playlist.tracks.listIterator(toSourceIndex(index));
        while (it.hasNext()) {
          Track t = it.next();
          t.position--;
        }

        // A filtered list drops the row, and the source indices after it move down by one.
        if (filteredIndices != null) {
          filteredIndices.remove(index);
          for (int i = index; i < filteredIndices.size(); i++) {
            filteredIndices.set(i, filteredIndices.get(i) - 1);
          }
        }
      }
    }

    @Override public int getItemViewType(int index) {
      return 0;
    }

    @Override public int getViewTypeCount() {
      return 1;
    }

    @Override public boolean isEnabled(int index) {
      return true;
    }

    private String buildDetails(Track track) {
      StringBuilder sb = new StringBuilder();

      if (track.durationMs > 0) {
        // Example: 125000 ms gives 125 s, then 2 min 5 s, shown as "2:05"; a duration under one
        // second gives 0:00 and is left out.
        int seconds = track.durationMs / 1000;
        int mins = 0;
        if (seconds >= 60) {
          mins = seconds / 60;
          seconds = seconds % 60;
        }
        if (seconds != 0 || mins != 0) {
          sb.append(mins).append(":");
          if (seconds < 10) {
            sb.append("0");
          }
          sb.append(seconds);
        }
      }

      if (track.bitrate != 0) {
        if (sb.length() != 0) {
          sb.append(" | ");
        }
        sb.append(track.bitrate).append("kbps");
      }

      if (track.format != null && !track.format.isEmpty()) {
        if (sb.length() != 0) {
          sb.append(" | ");
        }
        sb.append(track.format);
      }

      // Only ratings from 1 to 5 are drawn, as that many star characters.
      if (track.rating > 0 && track.rating <= 5) {
        if (sb.length() != 0) {
          sb.append(" | ");
        }
        for (byte i = 0; i < track.rating; i++) {
          sb.append("\u2605");
        }
      }

      return sb.toString();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      assert (playlist != null);
      ViewHolder holder;
      if (view == null) {
        if (inflater == null) {
          inflater = getActivity().getLayoutInflater();
        }
        view = inflater.inflate(R.layout.layout_playlistitem, parent,
            false);
        holder = new ViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.tvInfo1);
        holder.line2View = (TextView) view.findViewById(R.id.tvInfo2);
        holder.line3View = (TextView) view.findViewById(R.id.tvInfo3);
        holder.indexView = (TextView) view.findViewById(R.id.tvIdx);

        if (playlist.current) {
          holder.line2View.setVisibility(View.GONE);
          holder.line3View.setVisibility(View.GONE);
        }

        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }
      // The activated state is only set when filtering is false, because activePosition holds an
      // unfiltered position.
      if (!filtering) {
        view.setActivated(
            position == activePosition);
      }

      // Alternating backgrounds follow the list position, so they stay alternating even when
      // filtered.
      if ((position % 2) == 1) {
        view.setBackgroundResource(R.drawable.list_item_activated_background_2);
      } else {
        view.setBackgroundResource(R.drawable.list_item_activated_background_1);
      }

      Track track = (Track) getItem(position);

      // Shows the playlist number, not the row number, so filtered rows keep their numbers from
      // the full list.
      holder.indexView.setText(String.valueOf(toSourceIndex(position) + 1));

      if (track.formattedTitle != null) {
        holder.titleView.setText(track.formattedTitle);
      } else {
        holder.titleView.setText(track.title != null ? track.title : "???");

        boolean hasAlbum = track.album != null && !track.album.isEmpty();
        boolean hasArtist = track.artist != null && !track.artist.isEmpty();
        if (hasAlbum && hasArtist) {
          if (track.year != 0) {
            holder.line2View.setText(track.artist + " (" + track.album + ", " + track.year + ")");
          } else {
            holder.line2View.setText(track.artist + " (" + track.album + ")");
          }
        } else if (hasAlbum) {
          holder.line2View.setText(track.album + (track.year != 0 ? " (" + track.year + ")" : ""));
        } else if (hasArtist) {
          holder.line2View.setText(track.artist);
        } else {
          holder.line2View.setText("");
        }

        if (settings.isDetailedPlaylist()) {
          String details = buildDetails(track);
          if (details.isEmpty()) {
            holder.line3View.setVisibility(View.GONE);
          } else {
            holder.line3View.setVisibility(View.VISIBLE);
            holder.line3View.setText(details);
          }
        } else {
          holder.line3View.setVisibility(View.GONE);
        }
      }

      return view;
    }

    /**
     * Stored in the view's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
      TextView indexView;
      TextView titleView;
      TextView line2View;
      TextView line3View;

      private ViewHolder() {
      }
    }
  }
}
