/*
 * Fetches one group's saved playlists from the RemoteController singleton each time the fragment
 * resumes and whenever the controller reports a change. Replies arrive through onSavedPlaylists
 * and are applied on the UI thread; then the list redraws and the options menu is rebuilt. The
 * inner adapter decides which positions are entries, the header or dynamic rows, and both the
 * click handler and the context menu rely on its position helpers. A folder entry opens a nested
 * instance of this fragment for the folder's id, and any other entry opens PlaylistFragment. Play,
 * delete and rename are sent by playlist id, and add is sent by group id.
 */
package evnomex;

import android.support.v7.app.AlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatec.monkeymote.R;

/**
 * Shows one level of playlists from the TrackGroup pushed through onSavedPlaylists. At the top level it can
 * add a "Dynamic Playlists" header and five rating/play-count rows after the playlists.
 */
public class PlaylistsFragment extends BaseFragment
        implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, RemoteController.SavedPlaylistsListener {
    /**
     * Built together with the fragment so that onCreateView can configure it before any data
     * arrives. It reads playlists from the enclosing fragment rather than keeping its own copy.
     */
    private final PlaylistAdapter adapter = new PlaylistAdapter();
    private ListView listView;
    /**
     * Null until the first onSavedPlaylists. The adapter, the click handler and the options menu
     * all treat null as a group with no entries.
     */
    private TrackGroup playlists;
    private String title;
    /**
     * -1 marks the top level; when device info is present, the header and dynamic rows are shown
     * only there. The same id is passed to requestPlaylists and createPlaylist.
     */
    private int groupId = -1;

    public PlaylistsFragment() {
    }

    /**
     * The keys "r" and "t" must match the ones onCreate reads. onItemClick uses this to open a
     * folder item as a nested level.
     */
    private static PlaylistsFragment newInstance(int groupId, String title) {
        PlaylistsFragment fragment = new PlaylistsFragment();
        Bundle args = new Bundle();
        args.putInt("r", groupId);
        args.putString("t", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, groupId stays -1 and title stays null, so getTitle falls back to
            // Playlists.
            groupId = args.getInt("r");
            title = args.getString("t");
        }

        // Needed so that onCreateOptionsMenu is called, which is what adds the Add action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);

        NowPlayingInfo deviceInfo = RemoteController.getInstance().getNowPlayingInfo();

        // When there is no device info yet, the adapter keeps its defaults, so the header and
        // dynamic rows stay visible at any level.
        if (deviceInfo != null) {
            // The header depends on the search flag. The dynamic rows also need the header,
            // because getCount adds them only inside the header branch.
            adapter.setHeaderVisible(deviceInfo.searchEnabled && groupId == -1);
            adapter.setDynamicVisible((deviceInfo.dynamicEnabled && groupId == -1));
        }

        listView = (ListView) view.findViewById(R.id.lvPlaylists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // A long press on a row leads to onCreateContextMenu below.
        registerForContextMenu(listView);
        return view;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position indexes the adapter directly. getItem returns null for the header and the
        // dynamic rows, so each case checks for null before acting.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menuPlay: {
                SavedPlaylist track = (SavedPlaylist) adapter.getItem(info.position);
                if (track != null) {
                    RemoteController controller = RemoteController.getInstance();
                    // Each step here goes through the item's id. PLAY is sent afterwards,
                    // and only outside FOOBAR mode.
                    controller.selectPlaylist(track.id);
                    controller.playTrack(0);

                    if (controller.getMode() != ProtocolBase.Mode.FOOBAR)
                        controller.sendPlaybackCommand(PlaybackCommand.PLAY);
                }

                return true;
            }
            case R.id.menuDelete: {
                SavedPlaylist track = (SavedPlaylist) adapter.getItem(info.position);
                if (track != null)
                    RemoteController.getInstance().deletePlaylist(track.id);

                return true;
            }
            case R.id.menuRename: {
                SavedPlaylist track = (SavedPlaylist) adapter.getItem(info.position);
                if (track != null)
                    renamePlaylist(track);

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Example with three entries and the header shown: dynamicStart is 4, so positions 0 to 3
        // get a menu and 4 to 8 do not. With the header hidden, dynamicStart is -1 and every row
        // gets one.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // don't create context menu for dynamic playlists
        if (adapter.getDynamicStart() < 0 || info.position < adapter.getDynamicStart()) {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_playlists_context, menu);

            NowPlayingInfo deviceInfo = RemoteController.getInstance().getNowPlayingInfo();

            if (deviceInfo != null) {
                if (!deviceInfo.deleteEnabled)
                    menu.findItem(R.id.menuDelete).setVisible(false);
                if (!deviceInfo.renameEnabled) {
                    menu.findItem(R.id.menuRename).setVisible(false);
                }
            }

            // A null item leaves the header title unset, and the menu items stay as the device
            // flags set them.
            SavedPlaylist track = (SavedPlaylist) adapter.getItem(info.position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Protected items can't be renamed or deleted, and folders can't be played
                // from here.
                if (track.isProtected) {
                    menu.findItem(R.id.menuRename).setVisible(false);
                    menu.findItem(R.id.menuDelete).setVisible(false);
                }
                if (track.isFolder) {
                    menu.findItem(R.id.menuPlay).setVisible(false);
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with addSavedPlaylistsListener in onResume, so events only reach this fragment while it is
        // resumed.
        RemoteController.getInstance().removeSavedPlaylistsListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        RemoteController.getInstance().addSavedPlaylistsListener(this);
        // Runs after the listener is added, so any event this call leads to reaches this fragment.
        // onSavedPlaylistsChanged repeats the same call.
        RemoteController.getInstance().requestPlaylists(groupId);
        ((PlayerHost) getActivity()).onFragmentResumed(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_playlists, menu);

        NowPlayingInfo deviceInfo = RemoteController.getInstance().getNowPlayingInfo();
        // Add is hidden if the device disallows it, or once a group has arrived that is not
        // expanded. A null deviceInfo or a null group leaves it visible. onSavedPlaylists invalidates the
        // menu so this is checked again.
        if ((deviceInfo != null && !deviceInfo.addEnabled) || (playlists != null && !playlists.expanded)) {
            menu.findItem(R.id.menuAdd).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuAdd:
                addPlaylist();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog starts with the current title, and an empty result sends nothing. The rename
     * targets the id captured in info, even if the list has been refreshed since.
     */
    private void renamePlaylist(final SavedPlaylist info) {
        Activity context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setHint("Playlist Name");
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(info.title);
        builder.setTitle("Rename Playlist");
        builder.setView(input);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filename = input.getText().toString();
                if (!filename.isEmpty()) {
                    RemoteController.getInstance().renamePlaylist(info.id, filename);
                }
            }
        });
        AlertDialog dialog = builder.create();
        // When a window exists, the keyboard is set to open with the dialog so the name can be
        // typed straight away.
        Window window = dialog.getWindow();
        if(window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Creates the new playlist inside the group this fragment shows, so at a folder level it goes
     * into that folder. An empty name sends nothing.
     */
    private void addPlaylist() {
        Activity context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setHint("Playlist Name");
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setTitle("Add New Playlist");
        builder.setView(input);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filename = input.getText().toString();
                if (!filename.isEmpty()) {
                    RemoteController.getInstance().createPlaylist(filename, groupId);
                }
            }
        });
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filters only when the list's adapter implements Filterable. Otherwise it returns false
        // and leaves the query to the SearchView's default handling.
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null && adapter instanceof Filterable) {
            ((Filterable) adapter).getFilter().filter(query);
            return true;
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Delegating makes the filter follow every keystroke, not just a submit.
        return onQueryTextSubmit(newText);
    }

    @Override
    public boolean isActionBarManaged() {
        return true;
    }

    @Override
    public String getTitle() {
        // A null or empty title from the arguments shows Playlists instead.
        return title != null && !title.isEmpty() ? title : "Playlists";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getHeaderCount returns 0, so entry positions map straight to list indexes.
        int headerCount = adapter.getHeaderCount();
        int dynamicStart = adapter.getDynamicStart();

        // Example with three entries and the header shown: positions 0 to 2 open entries, position
        // 3 is the header and matches neither branch, and positions 4 to 8 become cases 0 to 4
        // below.
        if (playlists != null && position >= headerCount && position < playlists.tracks.size() + headerCount) {
            TrackGroup clickedPlaylist = playlists;
            // The activity is cast to PlayerHost, so it must implement that interface. The new
            // fragment is handed to the host rather than shown here.
            PlayerHost host = (PlayerHost) getActivity();
            SavedPlaylist item = clickedPlaylist.tracks.get(position - headerCount);
            // A folder opens another PlaylistsFragment that uses the folder's id as its group. Any
            // other entry opens PlaylistFragment with the same id and title.
            if(item.isFolder)
                host.onFragmentAdded(newInstance(item.id, item.title));
            else
                host.onFragmentAdded(PlaylistFragment.newInstance(item.id, item.title));
        } else if (position >= dynamicStart) {
            // The cases run in the same order as the rows getView labels: five stars, at least
            // four, at least three and unrated go to playDynamicPlaylist, and the last row calls
            // playUnplayed.
            switch (position - dynamicStart) {
                case 0:
                    RemoteController.getInstance().playDynamicPlaylist((byte) 5, false);
                    break;
                case 1:
                    RemoteController.getInstance().playDynamicPlaylist((byte) 4, true);
                    break;
                case 2:
                    RemoteController.getInstance().playDynamicPlaylist((byte) 3, true);
                    break;
                case 3:
                    RemoteController.getInstance().playDynamicPlaylist((byte) 0, false);
                    break;
                case 4:
                    RemoteController.getInstance().playUnplayed();
                    break;
            }
        }
    }

    @Override
    public void onSavedPlaylistsChanged() {
        // Requests the whole group again instead of editing the list locally, so the list is
        // rebuilt from the controller's reply.
        RemoteController.getInstance().requestPlaylists(groupId);
    }

    @Override
    public void onSavedPlaylists(final TrackGroup group) {
        // Assigning playlists and notifying the adapter inside the posted Runnable keeps every
        // read and write of the list on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playlists = group;
                adapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * Positions run as follows: entries from 0 to n-1, the header at n and the dynamic rows from
     * n+1 to n+5, where n is the number of entries. Rows after the entries hold no item.
     */
    class PlaylistAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private boolean headerVisible = true;
        private boolean dynamicVisible = true;

        public PlaylistAdapter() {

        }

        public void setDynamicVisible(boolean dynamicVisible) {
            this.dynamicVisible = dynamicVisible;
        }

        public void setHeaderVisible(boolean headerVisible) {
            this.headerVisible = headerVisible;
        }

        /**
         * Returns 0 because no rows come before the entries; onItemClick relies on this when it
         * maps positions to entries.
         */
        public int getHeaderCount() {
            return 0;
        }

        // first dynamic playlist position, or -1 when dynamic playlists are hidden
        public int getDynamicStart() {
            // Example: with 3 entries and the header shown this returns 4. With no group yet it
            // returns 1, the row after a header at position 0.
            return !headerVisible ? -1 : (playlists != null ? playlists.tracks.size() + 1 : 1);
        }

        @Override
        public int getCount() {
            // A visible header adds its own row, and the 5 dynamic rows when dynamicVisible is
            // also set.
            int count = 0;
            if (playlists != null)
                count += playlists.tracks.size();
            if (headerVisible) {
                count += 1;
                if (dynamicVisible) count += 5;
            }
            return count;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so clicks and menus work from positions instead.
            return 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns null for the header, for the dynamic rows, and for every position while no
            // group has arrived.
            int offset = playlists != null ? playlists.tracks.size() : 0;
            if (playlists != null && i < offset)
                return playlists.tracks.get(i);
            else
                return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the header, the position just after the entries. With the header hidden
            // that position lies past getCount, so no row has type 1.
            return position == (playlists != null ? playlists.tracks.size() : 0) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView recycle header views and entry views separately, so a
            // recycled view matches the layout of its type.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            // Disables only the header row, so it does not respond to taps.
            return type != 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);

            if (view == null) {
                // The inflater is fetched on first use because the adapter is created with the
                // fragment, before the fragment has an activity.
                if (inflater == null)
                    inflater = getActivity().getLayoutInflater();

                if (type == 0)
                    view = inflater.inflate(R.layout.layout_playlistsitem, parent, false);
                else // header
                    view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            if (type == 1) // header
            {
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText("Dynamic Playlists");
                tv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            } else {
                TextView tv1 = (TextView) view.findViewById(R.id.tvInfo1);
                TextView tv2 = (TextView) view.findViewById(R.id.tvInfo2);

                int offset = playlists != null ? playlists.tracks.size() : 0;

                // Reset to visible because a recycled view may still have its second line hidden
                // from showing a dynamic row.
                tv2.setVisibility(View.VISIBLE);

                if (playlists != null && position < offset) {
                    SavedPlaylist item = playlists.tracks.get(position);
                    tv1.setText(item.title);

                    // A negative count leaves the second line blank. For folders the count is
                    // shown as children, otherwise as entries.
                    if (item.count >= 0) {
                        if (item.isFolder)
                            tv2.setText(item.count + " children");
                        else
                            tv2.setText(item.count + " entries");
                    } else
                        tv2.setText("");
                } else {
                    String str1 = "";
                    String str2 = "";

                    // Maps the dynamic rows to 0 to 4. Example with 3 entries: position 4 gives 0,
                    // the five-star row, and position 8 gives 4, the unplayed row.
                    switch (position - offset - 1) {
                        case 0:
                            str1 = getActivity().getString(R.string.rated);
                            str2 = getActivity().getString(R.string.dyn_fivestars);
                            break;
                        case 1:
                            str1 = getActivity().getString(R.string.rated_at_least);
                            str2 = getActivity().getString(R.string.dyn_fourstars);
                            break;
                        case 2:
                            str1 = getActivity().getString(R.string.rated_at_least);
                            str2 = getActivity().getString(R.string.dyn_threestars);
                            break;
                        case 3:
                            str1 = getActivity().getString(R.string.dyn_unrated);
                            break;
                        case 4:
                            str1 = getActivity().getString(R.string.dyn_unplayed);
                            break;
                    }

                    tv1.setText(str1);

                    // Rows without a second string, which are unrated and unplayed, hide the
                    // second line.
                    if (!str2.isEmpty())
                        tv2.setText(str2);
                    else
                        tv2.setVisibility(View.GONE);
                }
            }

            // Alternates the background by position parity. It is set on every call because views
            // are recycled across positions.
            if (position % 2 == 1)
                view.setBackgroundResource(R.drawable.list_item_activated_background_2);
            else
                view.setBackgroundResource(R.drawable.list_item_activated_background_1);

            return view;
        }
    }
}
