package evnomex;

import android.support.v7.app.AlertDialog;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pritatec.monkeymote.MonkeyMoteApp;
import com.pritatec.monkeymote.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import evnomex.AppSettings.DefaultTrackAction;
import evnomex.Entry.EntryType;
import evnomex.MediaList.MediaType;

/**
 * The fragment is its own search-text, item-click, folder, library and cover listener, so all of
 * these callbacks share the fields below. Those fields are set up in onCreate and onCreateView and
 * filled once a reply arrives.
 */
public class LibraryFragment extends BaseFragment implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, RemoteController.FolderListener, RemoteController.LibraryListener, CoverLoader.CoverListener{
	/**
	 * Read from the "s" argument in onCreate, and stays UNDEFINED without arguments. It picks the
	 * request that startQuery sends, the click behaviour and the title.
	 */
	private LibraryMode mode = LibraryMode.UNDEFINED;
	private ListView listView; //Used for every view except the albums view on tablets, which uses the gridView
	private GridView gridView; //Albums view on tablets
	private ProgressBar progressBar;
	/**
	 * Null until a reply is stored, and set back to null before a new search. onLibraryList
	 * accepts a list only while it is null, and isSearchable reports false during that time.
	 */
	private MediaList library;
	/**
	 * Random tag of the last library request, compared with the jobId of each incoming list. A
	 * search result is also enqueued by this id.
	 */
	private int searchId;
	/**
	 * Scope filters taken from the arguments. They go into browse requests, enqueue calls and
	 * child fragments, and album also decides whether an album header is added.
	 */
	private String artist, album, genre, composer;
	private DefaultTrackAction queueMode;
	/**
	 * Queue position handed to the enqueue calls, -1 when no arguments exist or "p" is absent. A
	 * play action replaces it with -1 after clearing the playlist.
	 */
	private int startPosition;
	private boolean allowPlayAll;
	/**
	 * Set by refreshAdapter for album lists, true only on tablets. Cover loading, context menus
	 * and click lookups read it to choose gridView over listView.
	 */
	private boolean useGrid;
	private CoverLoader coverLoader;
	/**
	 * Cover edge in pixels, converted from 96 dp on the tablet grid or 64 dp in the list.
	 */
	private short coverSize;
	private AppSettings settings;
	/**
	 * Album header added above a track list. It is created once, so a later refreshAdapter does
	 * not add a second header.
	 */
	private View headerView;
	/**
	 * Tag sent with each cover request. It is incremented when filtering or re-sorting changes
	 * which album sits at a position, so covers for the old layout are ignored in onCoverLoaded.
	 */
	private byte loadGeneration;
	/**
	 * First visible position saved in onPause and restored in onResume. It starts at 0.
	 */
	private int savedScrollPosition;
	private ArrayList<Integer> folderIds; //IDs of the folders we currently are in (folder mode)
	private String folderName; //View title in folder mode

	private ScrollSpeed scrollSpeed = ScrollSpeed.STOPPED; //Controls whether we attempt to load album art based on scroll speed and state
	/**
	 * Last state reported by either ScrollListener. getView passes "is idle" to fetchCover, and
	 * onScroll reads it to decide between loading at once and measuring speed.
	 */
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * Sorts scrolling into SLOW or FAST by rows passed per second. The two thresholds are fixed at
	 * construction, and cover requests are skipped while the speed is FAST.
	 */
	class ScrollListener implements AbsListView.OnScrollListener {
		final float slowThreshold;
		final float fastThreshold;

		private int lastFirstVisible = 0;
		private long lastScrollTime = 0;
		private float scrollSpeedValue = 0;

		ScrollListener(boolean grid) {
			// The slow factor grows with the tier: tiers up to 2 get 1, tier 4 gets 1.5, and any
			// other tier gets 2.
			int tier = DeviceTier.get();
			if (tier <= 2)
				slowThreshold = 1;
			else if (tier == 4)
				slowThreshold = 1.5f;
			else
				slowThreshold = 2;

			// Tablets below Lollipop get lower fast factors (0.8 for the grid, 4 for the list)
			// than other devices (1 and 5), so they switch to FAST sooner.
			if (MonkeyMoteApp.isTablet(getActivity()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (grid)
					fastThreshold = 0.8f;
				else
					fastThreshold = 4;
			} else if (grid)
				fastThreshold = 1;
			else
				fastThreshold = 5;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Writes the fragment's field, not the listener's own, so both adapters' getView see
			// the state of whichever view last reported.
			LibraryFragment.this.scrollState = scrollState;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				scrollSpeed = ScrollSpeed.STOPPED;
				// Covers skipped while scrolling fast are requested for every row on screen once
				// the view stops.
				loadVisibleCovers();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Only a change of the first visible row counts. Pixel scrolling inside one row does
			// not affect the speed.
			if (lastFirstVisible != firstVisibleItem) {
				// A jump while idle, such as setSelection on resume, loads the covers now on
				// screen at once. No speed is measured for it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadVisibleCovers();
				} else {
					int delta = Math.abs(lastFirstVisible - firstVisibleItem);

					long now = System.currentTimeMillis();
					// Rows per second. For example, 6 rows in 200 ms gives 1/200 * 1000 * 6 = 30.
					// If no milliseconds passed, the float division gives infinity, which counts
					// as FAST.
					float newSpeed = 1 / ((float)(now - lastScrollTime)) * 1000 * delta;
					scrollSpeedValue = newSpeed;

					lastFirstVisible = firstVisibleItem;
					lastScrollTime = now;

					// The limit scales with rows on screen. For example, 10 visible rows with
					// factors 5 and 1 give a limit of 50, so 30 rows per second is SLOW and 60 is
					// FAST.
					if (scrollSpeedValue < (visibleItemCount * fastThreshold * slowThreshold))
						scrollSpeed = ScrollSpeed.SLOW;
					else
						scrollSpeed = ScrollSpeed.FAST;
				}
			}
		}
	}
	
	//Holds the views of a library list item
	class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView count;
		TextView index;
		ImageView cover;
		TextView detail;
	}

	//Track	
	class TrackAdapter extends LibraryAdapter {

		/**
		 * Returns null for an empty term, which getCount reads as "no filter". Otherwise returns
		 * the source indexes of tracks whose formatted title, title, artist or album contains the
		 * term, ignoring case.
		 */
		protected ArrayList<Integer> filterPositions(CharSequence constraint) {
			ArrayList<Integer> filtered = null;
			if (constraint.length() == 0)
				return null;
			
			String term = constraint.toString().toLowerCase();
			int itemCount = library.size();
			filtered = new ArrayList<Integer>();
			for (int i = 0; i < itemCount; i++) {
				Track track = (Track)library.get(i);
				// The album is matched only when this fragment is not scoped to one album, because
				// every track in an album view would match it.
				if (track.formattedTitle != null && track.formattedTitle.toLowerCase().contains(term))
					filtered.add(i);
				else if ((track.title != null && track.title.toLowerCase().contains(term))
						|| (album == null && track.album != null && track.album.toLowerCase().contains(term))
						|| (track.artist != null && track.artist.toLowerCase().contains(term)))
					filtered.add(i);
			}
			return filtered;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are inflated only when the list has none to recycle; both paths read the
			// ViewHolder stored as the tag by createItemView.
			ViewHolder holder;
			if (convertView == null) {
				convertView = createItemView(parent);
				holder = (ViewHolder)convertView.getTag();
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.index.setVisibility(View.VISIBLE);

			// Odd and even rows alternate between two background drawables. A recycled view is
			// reset each time, because it may have held a row of the other parity.
			if (position % 2 == 1)
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_2);
			else
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_1);

			Track track = (Track)getItem(position);
			holder.title.setText(track.title);
			holder.subtitle.setText(track.artist);
			holder.count.setVisibility(View.GONE);
			if (track.trackNumber != 0)
				holder.index.setText(String.valueOf(track.trackNumber));
			// A zero duration hides the detail text. For example, 61500 ms gives 61 s, which is 1
			// minute and 1 second, shown as "1:01".
			if (track.durationMs != 0) {
				int duration = track.durationMs / 1000;
				int nMinutes = duration / 60;
				int nSeconds = duration % 60;
				holder.detail.setText(String.format("%d:%02d", nMinutes, nSeconds));
				holder.detail.setVisibility(View.VISIBLE);
			} else {
				holder.detail.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	//Folder
	class FolderAdapter extends LibraryAdapter {

		/**
		 * Matches entry names for every entry. Files also match on path, artist or album, ignoring
		 * case. An empty term returns null, meaning no filter.
		 */
		protected ArrayList<Integer> filterPositions(CharSequence constraint) {
			ArrayList<Integer> filtered = null;
			if (constraint.length() == 0)
				return null;
			
			String term = constraint.toString().toLowerCase();
			int itemCount = library.size();
			filtered = new ArrayList<Integer>();
			for (int i = 0; i < itemCount; i++) {
				Entry entry = (Entry)library.get(i);
				if (entry.name != null && entry.name.toLowerCase().contains(term))
					filtered.add(i);
				else if (entry.getType() == EntryType.FILE) {
					// The cast is valid because getType reported FILE.
					FileEntry file = (FileEntry)entry;
					if ((file.path != null && file.path.toLowerCase().contains(term))
							|| (file.artist != null && file.artist.toLowerCase().contains(term))
							|| (file.album != null && file.album.toLowerCase().contains(term)))
							filtered.add(i);
				}
			}
			return filtered;
		}
		
		private String formatTrackInfo(FileEntry entry) {
			StringBuilder sb = new StringBuilder();
			if (entry.size > 0) {
				// size is read as milliseconds. For example, 247000 gives 247 s, shown as "4:07".
				int seconds = entry.size / 1000;
				int minutes = 0;

				if (seconds >= 60) {
					minutes = seconds / 60;
					seconds = seconds % 60;
				}
				// A size under 1000 leaves 0 minutes and 0 seconds, so no time part is written.
				if (seconds != 0 || minutes != 0)
					sb.append(minutes).append(":").append(String.format(Locale.US, "%02d", seconds));
			}

			// The sampleRate field is printed with a "kbps" suffix.
			if (entry.sampleRate != 0) {
				if (sb.length() != 0)
					sb.append(" | ");
				sb.append(entry.sampleRate).append("kbps");
			}

			if (entry.songTitle != null && !entry.songTitle.isEmpty()) {
				if (sb.length() != 0)
					sb.append(" | ");
				sb.append(entry.songTitle);
			}

			// Flags from 1 to 5 are drawn as that many stars; any other value adds nothing.
			if (entry.flags > 0 && entry.flags <= 5) {
				if (sb.length() != 0)
					sb.append(" | ");
				for (byte i = 0; i < entry.flags; i++)
					sb.append("\u2605");
			}

			return sb.toString();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = createItemView(parent);
				holder = (ViewHolder)convertView.getTag();
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.index.setVisibility(View.VISIBLE);

			if (position % 2 == 1)
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_2);
			else
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_1);

			Entry entry = (Entry)getItem(position);
			holder.title.setText(entry.name);
			
			// For example, childCount 3 and fileCount 12 give "3 subfolders, 12 files", and
			// fileCount 0 gives just "3 subfolders".
			if (entry.getType() == EntryType.FOLDER) {
				FolderEntry2 folder = (FolderEntry2)entry;

				String subTitle = "";
				// The subtitle shows the subfolder and file counts. Zero
				// counts are omitted.
				if (folder.childCount != 0)
					subTitle = String.format(Locale.US, "%d subfolders", folder.childCount);
				if (folder.fileCount != 0) {
					if (!subTitle.isEmpty())
						subTitle += ", ";
					subTitle += String.format(Locale.US, "%d files", folder.fileCount);
				}
				holder.subtitle.setText(subTitle);
			} else {
				FileEntry file = (FileEntry)entry;
				holder.subtitle.setText(formatTrackInfo(file));
			}
			// Count, index and detail are hidden for folders and files alike, so a recycled
			// track-style view shows no leftovers.
			holder.count.setVisibility(View.GONE);
			holder.index.setVisibility(View.GONE);
			holder.detail.setVisibility(View.GONE);

			return convertView;
		}
	}

	/**
	 * Letter index for album lists, built once in the constructor from the current order of
	 * library. The section labels and starts stay null when no index is built, and the
	 * SectionIndexer methods then report none.
	 */
	abstract class SectionedAdapter extends LibraryAdapter implements SectionIndexer {
		private ArrayList<String> sectionLabels;
		private ArrayList<Integer> sectionStarts;

		SectionedAdapter() {
			// Only add quick sections to large libraries
			AlbumList albumLib = (AlbumList)library;
			AlbumList.SortField sortField = albumLib.getSortField();
			// Sections are built only for lists of 50 or more, which also guarantees that the
			// builders' first next() finds an item. Year order gets no letter sections.
			if (library.size() >= 50 && sortField != AlbumList.SortField.YEAR) {
				if (albumLib.isReversed())
					buildReversedSections();
				else
					buildAlphaSections();
			}
		}

		/**
		 * Walks the list once in ascending order, keyed by album name or by artist depending on
		 * the sort field. It makes a leading "#" section for keys before 'a', one section per new
		 * first letter from 'a' to 'z', and a trailing "#" for keys beyond 'z'.
		 */
		private void buildAlphaSections() {
			sectionLabels = new ArrayList<String>(28);
			sectionStarts = new ArrayList<Integer>();

			Iterator<FolderEntry> libraryIt = library.iterator();
			String firstItem;
			int currentIndex = 0; // Index of the album in input data
			
			AlbumList.SortField sortField = ((AlbumList)library).getSortField();
			// Every sort field except ALBUM keys the sections by artist.
			if (sortField == AlbumList.SortField.ALBUM)
				firstItem = libraryIt.next().name;
			else
				firstItem = libraryIt.next().artist;

			// Entries that do not start with a letter go into a leading "#" section
			if (firstItem == null || firstItem.isEmpty() || firstItem.substring(0,1).toLowerCase().charAt(0) < 'a') {
				// A null or empty key, or one whose lowered first character is below 'a' (digits,
				// punctuation), starts the list in "#" at index 0.
				sectionLabels.add("#");
				sectionStarts.add(0);

				// Iterate to start of next section
				while(libraryIt.hasNext()) {
					if (sortField == AlbumList.SortField.ALBUM)
						firstItem = libraryIt.next().name;
					else
						firstItem = libraryIt.next().artist;

					// currentIndex always equals the index of the item just read, so the break
					// leaves it at the first letter entry.
					currentIndex++;
					if (firstItem != null && !firstItem.isEmpty() && firstItem.substring(0,1).toLowerCase().charAt(0) >= 'a')
						break;
				}
			}

			// Add sections per letter of alphabet for faster skipping
			if (libraryIt.hasNext() && firstItem != null && firstItem.substring(0,1).toLowerCase().charAt(0) <= 'z') { // Is not all items before 'a'?
				// firstItem, already read, is the first entry in a to z and opens a section. Later
				// sections open only when the first letter rises past the last one, so no letter
				// is added twice.
				String letter = firstItem.substring(0, 1).toLowerCase(); // Letter of the last added section
				// The first letter section opens at the index where the "#" run ended, or at 0
				// when there was none.
				sectionLabels.add(letter.toUpperCase());
				sectionStarts.add(currentIndex);
				while (libraryIt.hasNext()) {
					String trackName;
					if (sortField == AlbumList.SortField.ALBUM)
						trackName = libraryIt.next().name;
					else
						trackName = libraryIt.next().artist;

					currentIndex++;
					if (trackName != null && !trackName.isEmpty()) {
						String firstChar = trackName.substring(0, 1).toLowerCase();
						if (firstChar.charAt(0) > 'z')
							break;
						// Because the list is sorted, a letter is added only when it is higher
						// than the last one. For example, "Abba", "Adele", "Beck" add A at 0 and B
						// at 2, while null or empty keys are passed over.
						if (firstChar.charAt(0) > letter.charAt(0)) {
							letter = firstChar;
							sectionLabels.add(firstChar.toUpperCase());
							sectionStarts.add(currentIndex);
						}
					}
				}
			}

			// Handle remains
			if (libraryIt.hasNext()) {
				// After a break on a key beyond 'z', a "#" section starts at that key's index if
				// items remain after it.
				sectionLabels.add("#");
				sectionStarts.add(currentIndex);
			}
		}

		/**
		 * The mirror of buildAlphaSections for descending order: keys above 'z' form a leading
		 * "#", letters then open as the first letter falls, and keys below 'a' end the scan.
		 */
		private void buildReversedSections() {
			sectionLabels = new ArrayList<String>(28);
			sectionStarts = new ArrayList<Integer>();

			Iterator<FolderEntry> libraryIt = library.iterator();
			String firstItem;
			int currentIndex = 0; // Index of the album in input data

			AlbumList.SortField sortField = ((AlbumList)library).getSortField();
			if (sortField == AlbumList.SortField.ALBUM)
				firstItem = libraryIt.next().name;
			else
				firstItem = libraryIt.next().artist;

			// Entries sorting after 'z' go into a leading "#" section
			if (firstItem != null && !firstItem.isEmpty() && firstItem.substring(0,1).toLowerCase().charAt(0) > 'z') {
				sectionLabels.add("#");
				sectionStarts.add(0);

				// Iterate to start of next section
				while(libraryIt.hasNext()) {
					if (sortField == AlbumList.SortField.ALBUM)
						firstItem = libraryIt.next().name;
					else
						firstItem = libraryIt.next().artist;

					currentIndex++;
					if (firstItem != null && !firstItem.isEmpty() && firstItem.substring(0,1).toLowerCase().charAt(0) <= 'z')
						break;
				}
			}

			// The first section opens only on a non-empty key at or above 'a'. If the leading "#"
			// run consumed the whole list, hasNext is false and no letters are added.
			if (libraryIt.hasNext() && firstItem != null && !firstItem.isEmpty() && firstItem.substring(0,1).toLowerCase().charAt(0) >= 'a') { // Is not all items before 'a'?
				// firstItem, already read, opens the first section. Later sections open only when
				// the first letter drops below the last one added.
				String letter = firstItem.substring(0, 1).toLowerCase(); // Letter of the last added section
				sectionLabels.add(letter.toUpperCase());
				sectionStarts.add(currentIndex);
				while (libraryIt.hasNext()) {
					String artistName;
					if (sortField == AlbumList.SortField.ALBUM)
						artistName = libraryIt.next().name;
					else
						artistName = libraryIt.next().artist;

					currentIndex++;
					if (artistName != null && !artistName.isEmpty()) {
						String firstChar = artistName.substring(0, 1).toLowerCase();
						if (firstChar.charAt(0) < 'a')
							break;
						// For example, "Zappa", "Yes", "Yello", "Abba" add Z, Y and A, at source
						// indexes 0, 1 and 3.
						if (firstChar.charAt(0) < letter.charAt(0)) {
							letter = firstChar;
							sectionLabels.add(firstChar.toUpperCase());
							sectionStarts.add(currentIndex);
						}
					}
				}
			}

			// Handle any remaining entries
			if (libraryIt.hasNext()) {
				sectionLabels.add("#");
				sectionStarts.add(currentIndex);
			}
		}

		/**
		 * Matches album name or artist, ignoring case. An empty term returns null, meaning the
		 * whole list.
		 */
		@Override
		protected ArrayList<Integer> filterPositions(CharSequence constraint) {
			ArrayList<Integer> filtered = null;
			if (constraint.length() == 0)
				return null;
			
			String term = constraint.toString().toLowerCase();
			int itemCount = library.size();
			filtered = new ArrayList<Integer>();
			for (int i = 0; i < itemCount; i++) {
				FolderEntry album = (FolderEntry)library.get(i);
				// The name is read without a null check, so every album entry is expected to carry
				// a name.
				if (album.name.toLowerCase().contains(term))
					filtered.add(i);
				else if (album.artist != null && album.artist.toLowerCase().contains(term))
					filtered.add(i);
			}
			return filtered;
		}

		@Override
		public Object[] getSections() {
			// Sections are hidden while a filter is active, because sectionStarts holds source
			// indexes, not filtered rows.
			if (filteredPositions == null && sectionLabels != null)
				return sectionLabels.toArray();
			else
				return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			if (sectionStarts != null) {
				// An index past the last section maps to the final row, getCount() - 1.
				if (sectionIndex >= sectionStarts.size())
					return getCount() - 1;
				else
					return sectionStarts.get(sectionIndex);
			} else {
				return -1;
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			if (sectionStarts == null)
				return -1;
			else {
				// Counts the starts at or before the position. For example, starts [0, 5, 12] and
				// position 7 give i = 2, so section 1 is returned.
				int i = 0;
				for (Integer marker: sectionStarts) {
					if (marker > position)
						break;
					++i;
				}
				return (i > 0) ? (i - 1) : 0;
			}
		}
	}
	
	/**
	 * One album per row, with the item count and an optional cover. Sections come from
	 * SectionedAdapter.
	 */
	class AlbumListAdapter extends SectionedAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = createItemView(parent);
				holder = (ViewHolder)convertView.getTag();
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			FolderEntry album = (FolderEntry)getItem(position);
			if (album.name.charAt(0) == '\u200F' && album.name.equals("\u200fOther tracks"))
				holder.title.setText(album.name.substring(1));
			else
				holder.title.setText(album.name);
			holder.subtitle.setText(album.artist);
			// A zero count leaves whatever text the recycled view already held.
			if (album.count != 0)
				holder.count.setText(String.valueOf(album.count));

			if (position % 2 == 1)
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_2);
			else
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_1);

			// The placeholder is set before the request, so a recycled view never shows the
			// previous album's cover while this one loads.
			if (settings.isAlbumCovers()) {
				holder.cover.setVisibility(View.VISIBLE);

				//Show a placeholder until the cover has been loaded
				holder.cover.setImageResource(R.drawable.no_cover_note);
				// While scrolling fast no request is made; loadVisibleCovers asks again once the
				// view stops.
				if (scrollSpeed != ScrollSpeed.FAST)
					coverLoader.fetchCover(album.name, album.artist, coverSize, position, 0, loadGeneration, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}

			return convertView;
		}
	}

	/**
	 * Album tiles for the tablet grid, using their own layout and the same cover rules, except
	 * that covers are always requested.
	 */
	class AlbumGridAdapter extends SectionedAdapter {
		private View createGridItem(ViewGroup parent) {
			if (inflater == null)
				inflater = getActivity().getLayoutInflater();
			View convertView = inflater.inflate(R.layout.layout_album_grid_item, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvInfo1);
			holder.subtitle = (TextView) convertView.findViewById(R.id.tvInfo2);
			holder.count = (TextView) convertView.findViewById(R.id.tvInfo3);
			holder.cover = (ImageView) convertView.findViewById(R.id.ivCover);
			convertView.setTag(holder);

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = createGridItem(parent);
				holder = (ViewHolder)convertView.getTag();
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			FolderEntry album = (FolderEntry)getItem(position);
			if (album.name.charAt(0) == '\u200F' && album.name.equals("\u200fOther tracks"))
				holder.title.setText(album.name.substring(1));
			else
				holder.title.setText(album.name);
			holder.subtitle.setText(album.artist);
			if (album.count != 0)
				holder.count.setText(String.valueOf(album.count));

			// Placeholder first, then a request that is skipped while scrolling fast, as in the
			// list adapter.
			holder.cover.setImageResource(R.drawable.no_cover_note_96);
			if (scrollSpeed != ScrollSpeed.FAST)
				coverLoader.fetchCover(album.name, album.artist, coverSize, position, 0, loadGeneration, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			return convertView;
		}
	}

	/**
	 * Used for genres, artists and composers, whose library items are plain strings. It holds its
	 * own copy of the ascending letter-section logic.
	 */
	class GenreAdapter extends LibraryAdapter implements SectionIndexer {
		private ArrayList<String> sectionLabels;
		private ArrayList<Integer> sectionStarts;

		GenreAdapter() {
			// Only add quick sections to large libraries
			if (library.size() >= 50)
				buildSections();
		}

		/**
		 * Same section rules as buildAlphaSections, but on the strings themselves; only strings
		 * after the first are checked for emptiness.
		 */
		private void buildSections() {
			sectionLabels = new ArrayList<String>(28);
			sectionStarts = new ArrayList<Integer>();

			Iterator<String> libraryIt = library.iterator();
			int currentIndex = 0; // Index of the item in input data

			// Entries that do not start with a letter go into a leading "#" section
			String firstItem = libraryIt.next();
			// The first string is expected to be non-empty, since substring(0,1) is taken from it
			// without a check.
			if (firstItem.substring(0,1).toLowerCase().charAt(0) < 'a') {
				sectionLabels.add("#");
				sectionStarts.add(0);

				// Iterate to start of next section
				while(libraryIt.hasNext()) {
					firstItem = libraryIt.next();
					currentIndex++;
					if (!firstItem.isEmpty() && firstItem.substring(0,1).toLowerCase().charAt(0) >= 'a')
						break;
				}
			}

			// Add sections per letter of alphabet for faster skipping
			if (libraryIt.hasNext() && firstItem.substring(0,1).toLowerCase().charAt(0) <= 'z') { // Is not all items before 'a'?
				// The first letter entry, already read, opens a section at currentIndex, which is
				// 0 when no "#" run preceded it.
				String letter = firstItem.substring(0, 1).toLowerCase(); // Letter of the last added section
				sectionLabels.add(letter.toUpperCase());
				sectionStarts.add(currentIndex);
				while (libraryIt.hasNext()) {
					String item = libraryIt.next();
					currentIndex++;
					if (!item.isEmpty()) {
						String firstChar = item.substring(0, 1).toLowerCase();
						if (firstChar.charAt(0) > 'z')
							break;
						if (firstChar.charAt(0) > letter.charAt(0)) {
							letter = firstChar;
							sectionLabels.add(firstChar.toUpperCase());
							sectionStarts.add(currentIndex);
						}
					}
				}
			}

			// Handle remains
			if (libraryIt.hasNext()) {
				sectionLabels.add("#");
				sectionStarts.add(currentIndex);
			}
		}

		@Override
		protected ArrayList<Integer> filterPositions(CharSequence constraint) {
			ArrayList<Integer> filtered = null;
			if (constraint.length() == 0)
				return null;

			String term = constraint.toString().toLowerCase();
			int itemCount = library.size();
			filtered = new ArrayList<Integer>();
			for (int i = 0; i < itemCount; i++) {
				// Case-insensitive substring match on the name string; an empty term returns null,
				// meaning no filter.
				if (((String)library.get(i)).toLowerCase().contains(term))
					filtered.add(i);
			}

			return filtered;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = createItemView(parent);
				holder = (ViewHolder)convertView.getTag();
				
				// Hidden once at inflation. This adapter never shows the subtitle or count, so
				// recycled views need no reset.
				holder.subtitle.setVisibility(View.GONE);
				holder.count.setVisibility(View.GONE);
			} else
				holder = (ViewHolder)convertView.getTag();

			if (position % 2 == 1)
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_2);
			else
				convertView.setBackgroundResource(R.drawable.list_item_activated_background_1);

			holder.title.setText((String)getItem(position));
			return convertView;
		}

		@Override
		public Object[] getSections() {
			if (filteredPositions == null && sectionLabels != null)
				return sectionLabels.toArray();
			else
				return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			if (sectionStarts != null) {
				if (sectionIndex >= sectionStarts.size())
					return getCount() - 1;
				else
					return sectionStarts.get(sectionIndex);
			} else {
				return -1;
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			if (sectionStarts == null)
				return -1;
			else {
				int i = 0;
				for (Integer marker: sectionStarts) {
					if (marker > position)
						break;
					++i;
				}
				return (i > 0) ? (i - 1) : 0;
			}
		}
	}

	//Base class for library lists
	abstract class LibraryAdapter extends BaseAdapter implements Filterable {
		/**
		 * Source indexes of the rows that pass the filter, in order, or null when no filter
		 * applies. It is written on the UI thread in publishResults.
		 */
		ArrayList<Integer> filteredPositions;
		LayoutInflater inflater = null;
		
		protected abstract ArrayList<Integer> filterPositions(CharSequence constraint);
		
		@Override
		public Filter getFilter() {
			// performFiltering runs on the Filter's worker thread and only reads library. The
			// results are applied on the UI thread in publishResults.
			return new Filter() {
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null result (empty term) clears the filter, and the count becomes 0.
					ArrayList<Integer> filtered = filterPositions(constraint);	
					FilterResults results = new Filter.FilterResults();
					results.values = filtered;
					results.count = (filtered != null) ? filtered.size() : 0;

					return results;
				}
				
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					//noinspection unchecked
					filteredPositions = (ArrayList<Integer>)results.values;
					// Rows now map to other albums, so covers requested for the old rows must be
					// discarded in onCoverLoaded.
					loadGeneration++;
					notifyDataSetChanged();			
				}
			};
		}
		
		/**
		 * Maps a visible row to its index in library. For example, with filteredPositions [4, 9],
		 * row 1 maps to 9.
		 */
		int toSourcePosition(int position) {
			if (filteredPositions != null)
				return filteredPositions.get(position);
			return position;
		}
		
		@Override
		public int getCount() {
			if (filteredPositions == null)
				return library.size();
			else
				return filteredPositions.size();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return library.get(toSourcePosition(position));
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * The inflater is fetched lazily on first use. The holder is stored as the tag, and every
		 * getView reads it back from there.
		 */
		View createItemView(ViewGroup parent) {
			if (inflater == null)
				inflater = getActivity().getLayoutInflater();
			View convertView = inflater.inflate(R.layout.layout_libraryitem, parent, false);
			
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.tvInfo1);
			holder.subtitle = (TextView)convertView.findViewById(R.id.tvInfo2);
			holder.count = (TextView)convertView.findViewById(R.id.tvInfo3);
			holder.index = (TextView)convertView.findViewById(R.id.tvIdx);
			holder.cover = (ImageView)convertView.findViewById(R.id.ivCover);
			holder.detail = (TextView)convertView.findViewById(R.id.tvDetail);
			convertView.setTag(holder);

			return convertView;
		}
	}
	
	/**
	 * Kind of screen this fragment shows, passed as the "s" argument.
	 */
	public enum LibraryMode {
		UNDEFINED, ARTISTS, ALBUMS, GENRES, COMPOSERS, FOLDERS, BROWSING, SEARCH
	}

	/**
	 * Measured by ScrollListener and read by the album adapters to skip cover requests.
	 */
	enum ScrollSpeed {
		STOPPED,
		SLOW,
		FAST
	}

	@Override
	public boolean isSearchable() {
		// No search is offered until a list has arrived.
		return (library != null);
	}

	/**
	 * Creates a library or file browsing fragment.
	 * 
	 * @param type	The view type.
	 * @param artist	The artist filter, or null.
	 * @param album The album filter, or null.
	 * @param genre	The genre filter, or null.
	 * @param composer The composer filter, or null.
	 * @param startPosition Position handed to the enqueue calls, or -1.
	 * @param allowPlayAll Whether the play actions are shown.
	 * @param folderIds Array of folder IDs for folder view, or null.
	 * @param folderName Name of folder for folder view, or null.
	 * @return	A new LibraryFragment.
	 */
	public static LibraryFragment newInstance(LibraryMode type, String artist, String album, String genre, String composer, ArrayList<Integer> folderIds, String folderName, DefaultTrackAction queueMode, int startPosition, boolean allowPlayAll){
		// Every argument goes into the Bundle under a one-letter key that onCreate reads back, so
		// the values survive fragment recreation.
		LibraryFragment fragment = new LibraryFragment();
		Bundle args = new Bundle();
		args.putSerializable("s", type);
		args.putString("a", artist);
		args.putString("b", album);
		args.putString("g", genre);
		args.putString("c", composer);
		args.putSerializable("t", queueMode);
		args.putInt("p", startPosition);
		args.putBoolean("l", allowPlayAll);
		args.putSerializable("f", folderIds);
		args.putString("n", folderName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mode = (LibraryMode)args.get("s");
			artist = args.getString("a");
			album = args.getString("b");
			genre = args.getString("g");
			composer = args.getString("c");
			queueMode = (DefaultTrackAction)args.get("t");
			// Defaults apply when a key is absent: -1 for the start position, and true for
			// allowing play actions.
			startPosition = args.getInt("p", -1);
			allowPlayAll = args.getBoolean("l", true);
			folderIds = (ArrayList<Integer>)args.getSerializable("f");
			folderName = args.getString("n");
		} else
			startPosition = -1;

		// Both the cover loader and the settings are taken from the application object, so every
		// fragment shares them.
		setHasOptionsMenu(true);
		coverLoader = ((MonkeyMoteApp)getActivity().getApplication()).getCoverLoader();
		settings = ((MonkeyMoteApp)getActivity().getApplication()).getSettings();
	}

	/**
	 * Menu items are inflated only once a list exists. Before that, the menu stays empty and no
	 * search view is wired.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		boolean hasSearch = false;
		if (library != null) {
			inflater.inflate(R.menu.menu_library, menu);
			hasSearch = true;
			MediaList.MediaType libType = library.getType();
			// Track and folder lists hide the add group when empty. They also hide the "beginning"
			// and "after current" enqueue choices when the player reports it is not active.
			if (libType == MediaType.TRACKS || libType == MediaType.FOLDERS) {
				if (library.size() == 0)
					menu.setGroupVisible(R.id.menuGrpAdd, false);
				else {
					NowPlayingInfo device = RemoteController.getInstance().getNowPlayingInfo();
					if (device != null && !device.active) {
						menu.findItem(R.id.menuEnqueueAllAfterCurrent).setVisible(false);
						menu.findItem(R.id.menuEnqueueAllBeginning).setVisible(false);
					}
				}
				// In a search result the search item stays visible, so a new whole-library search
				// can be started.
				if(mode != LibraryMode.SEARCH)
					menu.findItem(R.id.menuSearch).setVisible(false);

				if (libType == MediaType.FOLDERS) {
					FolderList.FolderSortField sortField = ((FolderList)library).getSortField();
					MenuItem item = null;
					switch (sortField) {
					case NAME:
						item = menu.findItem(R.id.menuFolderSortName);
						break;
					case DATE:
						item = menu.findItem(R.id.menuFolderSortDate);
						break;
					}

					// Checkmark and disable the current sort option
					if (item != null) {
						item.setChecked(true);
						item.setEnabled(false);
					}
				}
				
			} else if (libType == MediaType.ALBUMS) {
				// Only a scoped album list (by genre, artist, album or composer) offers the
				// add-all group.
				boolean isSpecificView = genre != null || artist != null || album != null || composer != null;
				if (!isSpecificView)
					menu.setGroupVisible(R.id.menuGrpAdd, false);

				// Sort choices are shown only while an adapter is attached. During a background
				// re-sort the adapter is null, so the group is hidden.
				if (getCurrentAdapter() != null) {
					AlbumList.SortField sortField = ((AlbumList)library).getSortField();
					MenuItem item = null;
					switch (sortField) {
						case ALBUM:
							item = menu.findItem(R.id.menuAlbumSortName);
							break;
						case ARTIST:
							item = menu.findItem(R.id.menuAlbumSortArtist);
							break;
						case YEAR:
							item = menu.findItem(R.id.menuAlbumSortYear);
							break;
					}

					// Checkmark and disable the current sort option
					if (item != null) {
						item.setChecked(true);
						item.setEnabled(false);
					}

					// Hide sort artist option if we are in an artist view
					if (artist != null)
						menu.findItem(R.id.menuAlbumSortArtist).setVisible(false);
				} else
					menu.setGroupVisible(R.id.menuGrpAlbumSort, false);

				menu.findItem(R.id.menuSearch).setVisible(false);
			} else {
				menu.setGroupVisible(R.id.menuGrpAdd, false);
				menu.findItem(R.id.menuSearch).setVisible(mode == LibraryMode.SEARCH);
			}

			// Each sort group is removed from every list type it does not apply to.
			if (library.getType() != MediaType.ALBUMS)
				menu.setGroupVisible(R.id.menuGrpAlbumSort, false);
			if (library.getType() != MediaType.FOLDERS)
				menu.setGroupVisible(R.id.menuGrpFolderSort, false);
			
			if (!allowPlayAll)
				menu.findItem(R.id.menuPlayAll).setVisible(false);
		}

		if (hasSearch) {
			// The toolbar search view feeds onQueryTextChange and onQueryTextSubmit, which filter
			// the current adapter.
			SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
			if (searchView != null) {
				SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
				searchView.setOnQueryTextListener(this);
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int position = -1;
		// The queue position is given by active: 0 is the beginning, -1 is after the current
		// track, and -2 is the end.
		int active = -2;
		boolean play = false;

		switch (item.getItemId()) {
		case R.id.menuSearch:
			showSearchDialog();
			return true;
		case R.id.search: //Press of the search button on the toolbar, not the same as above
			((PlayerHost)getActivity()).refreshOptionsMenu();
			return true;
		// Falls through, so Play All also enqueues at the beginning, after the playlist is cleared
		// below.
		case R.id.menuPlayAll:
			play = true;
		case R.id.menuEnqueueAllBeginning:
			active = 0;
			break;
		case R.id.menuEnqueueAllEnd:
			active = -2;
			break;
		case R.id.menuEnqueueAllAfterCurrent:
			active = -1;
			break;
		case R.id.menuAlbumSortName:
			reloadAlbums(AlbumList.SortField.ALBUM, settings.isRevAlbumSortName());
			return true;
		case R.id.menuAlbumSortArtist:
			reloadAlbums(AlbumList.SortField.ARTIST, settings.isRevAlbumSortArtist());
			return true;
		case R.id.menuAlbumSortYear:
			reloadAlbums(AlbumList.SortField.YEAR, settings.isRevAlbumSortYear());
			return true;
		case R.id.menuReverseOrder:
			toggleAlbumOrder();
			return true;
		case R.id.menuFolderSortName:
			reloadFolders(FolderList.FolderSortField.NAME, settings.isRevFolderSortName());
			return true;
		case R.id.menuFolderSortDate:
			reloadFolders(FolderList.FolderSortField.DATE, settings.isRevFolderSortDate());
			return true;
		case R.id.menuFolderReverseOrder:
			toggleFolderOrder();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Only the four enqueue and play items reach this point; every other item has already
		// returned.
		RemoteController controller = RemoteController.getInstance();
		position = startPosition;
		// Playing replaces the queue: it is stopped and cleared, and the list is added with
		// position -1.
		if (play) {
			controller.stopAndClear();
			controller.clearPlaylist(-1);
			position = -1;
		}

		// Search results are enqueued by searchId, folders by their id path, and every other mode
		// by the fragment's scope filters.
		if (mode == LibraryMode.SEARCH)
			controller.enqueueSearchResults(searchId, position, -1, active);
		else if (mode == LibraryMode.FOLDERS)
			controller.enqueueFolder(folderIds, position, active);
		else controller.enqueueFromLibrary(position, -1, active, genre, artist, album, composer);
		// Once the queue is filled, the first track is selected and playback is started.
		if (play) {
			controller.playTrack(0);
			controller.sendPlaybackCommand(PlaybackCommand.PLAY);
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both views exist in the layout; refreshAdapter shows the grid only for albums on
		// tablets.
		View view = inflater.inflate(R.layout.fragment_library, container, false);
		listView = (ListView)view.findViewById(R.id.lvLibrary);
		gridView = (GridView)view.findViewById((R.id.gvLibrary));
		progressBar = (ProgressBar)view.findViewById(R.id.pbLibrary);
		progressBar.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);
		
		registerForContextMenu(listView);
		registerForContextMenu(gridView);
		// Each view gets its own listener, so the grid uses the grid factors.
		listView.setOnScrollListener(new ScrollListener(false));
		gridView.setOnScrollListener(new ScrollListener(true));

		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.menu_library_context, menu);

		MediaList.MediaType libType = library.getType();
		if (libType == MediaType.ALBUMS) {
			// Album entries are read from whichever view is in use; the other list types always
			// use listView.
			ListAdapter adapter = useGrid ? gridView.getAdapter() : listView.getAdapter();
			FolderEntry entry = (FolderEntry)adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			menu.setHeaderTitle(entry.name);

			Bitmap icon = coverLoader.getCoverBitmap(entry.name, entry.artist);
			if (icon != null)
				menu.setHeaderIcon(new BitmapDrawable(getResources(), icon));
		} else if (libType == MediaType.FOLDERS) {
			Entry entry = (Entry)listView.getAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			menu.setHeaderTitle(entry.name);
		} else if (libType == MediaType.TRACKS) {
			Track track = (Track)listView.getAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			if (track.formattedTitle != null)
				menu.setHeaderTitle(track.formattedTitle);
			else
				menu.setHeaderTitle(track.title);
		} else {
			String name = (String)listView.getAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position) ;
			menu.setHeaderTitle(name);
		}

		// Same rule as in the options menu: an inactive player hides the two positional enqueue
		// choices.
		NowPlayingInfo device = RemoteController.getInstance().getNowPlayingInfo();
		if (device != null && !device.active) {
			menu.findItem(R.id.menuEnqueueAfterCurrent).setVisible(false);
			menu.findItem(R.id.menuEnqueueBeginning).setVisible(false);
		}

		// Without play permission both play items are hidden. Otherwise "play album" is kept only
		// for track lists.
		if (!allowPlayAll) {
			menu.findItem(R.id.menuPlay).setVisible(false);
			menu.findItem(R.id.menuPlayAlbum).setVisible(false);
		} else if (libType != MediaType.TRACKS) {
			menu.findItem(R.id.menuPlayAlbum).setVisible(false);
		}
	}

	/**
	 * Returns the LibraryAdapter behind the visible view, unwrapping the HeaderViewListAdapter
	 * that ListView adds once a header exists. Returns null while no adapter is attached.
	 */
	private LibraryAdapter getCurrentAdapter() {
		ListAdapter adapt;
		if (useGrid)
			adapt = gridView.getAdapter();
		else
			adapt = listView.getAdapter();
		if (adapt instanceof HeaderViewListAdapter)
			return (LibraryAdapter)((HeaderViewListAdapter)adapt).getWrappedAdapter();
		return (LibraryAdapter)adapt;
	}

	/**
	 * Requests a cover for every visible album with the idle flag set. It is called when scrolling
	 * stops, after an idle jump, and after refreshAdapter.
	 */
	private void loadVisibleCovers() {
		if (library != null) {
			// The album list shows covers only while the albumCovers setting is on, as its
			// adapter does; the grid always shows them.
			if (library.getType() == MediaType.ALBUMS && (useGrid || settings.isAlbumCovers())) {
				ListAdapter adapt;
				if (useGrid)
					adapt = gridView.getAdapter();
				else
					adapt = listView.getAdapter();
				if (adapt != null) {
					int last = (useGrid) ? gridView.getLastVisiblePosition() : listView.getLastVisiblePosition();
					int first = (useGrid) ? gridView.getFirstVisiblePosition() : listView.getFirstVisiblePosition();
					// The loop runs from the first to the last visible position inclusive, and
					// each request is tagged with the row position and the current loadGeneration.
					for (int i = first; i < last + 1; i++) {
						FolderEntry album = (FolderEntry) adapt.getItem(i);
						coverLoader.fetchCover(album.name, album.artist, coverSize, i, 0, loadGeneration, true);
					}
				}
			}
		}
	}
	
	/**
	 * Starts from this fragment's own scope and replaces only the field that the selected item
	 * supplies. For example, in an artist view, choosing album "X" whose artist is "Y" gives
	 * {genre, "Y", "X", composer}. An empty album artist keeps the current artist.
	 */
	private String[] getFilterArgs(int selection) {
		String[] fallback = { genre, artist, album, composer };
		switch (library.getType()) {
			case GENRES:
				fallback[0] = (String) listView.getAdapter().getItem(selection);
				break;
			case ARTISTS:
				fallback[1] = (String) listView.getAdapter().getItem(selection);
				break;
			case ALBUMS:
				FolderEntry entry = (FolderEntry) (useGrid ? gridView.getAdapter() : listView.getAdapter()).getItem(selection);
				if (entry.artist != null && !entry.artist.isEmpty())
					fallback[1] = entry.artist;
				fallback[2] = entry.name;
				break;
			case COMPOSERS:
				fallback[3] = (String) listView.getAdapter().getItem(selection);
				break;
		}
		return fallback;
	}
	
	@Override
	public boolean onQueryTextSubmit(String text) {
		// Typing filters the visible list in place, without a new request.
		LibraryAdapter adapt = getCurrentAdapter();
		if (adapt != null && adapt instanceof Filterable) {
			((Filterable)adapt).getFilter().filter(text);
			return true;
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke filters at once, just as a submit does.
		return onQueryTextSubmit(newText);
	}

	/**
	 * Shared by clicks and context menu choices. For tracks it resolves the tapped row to a source
	 * index; the item is then enqueued in the way its mode needs, and playback starts when asked.
	 */
	private void playOrEnqueue(int position, int active, boolean play, boolean playAlbum) {
		int queuePosition = startPosition;
		RemoteController controller = RemoteController.getInstance();
		if (play || playAlbum) {
			controller.stopAndClear();
			controller.clearPlaylist(-1);
			queuePosition = -1;
		}

		// It stays -1 for non-track lists, meaning the whole selection rather than one track.
		int trackNumber = -1;
		if (library.getType() == MediaType.TRACKS) {
			ListAdapter la = listView.getAdapter();
			int headerCount = 0;
			if (la instanceof HeaderViewListAdapter)
				headerCount = ((HeaderViewListAdapter)la).getHeadersCount();  

			// The context menu and click positions count the album header, so the header count is
			// subtracted before the row is mapped through the filter.
			trackNumber = getCurrentAdapter().toSourcePosition(position - headerCount);
		}
	
		if (mode == LibraryMode.SEARCH)
			controller.enqueueSearchResults(searchId, queuePosition, trackNumber, active);
		else if (library.getType() == MediaType.FOLDERS) {
			// A copy keeps folderIds, which identifies this fragment's own folder, unchanged. The
			// chosen entry's id is appended as the last path element.
			ArrayList<Integer> folderArray;
			if (folderIds != null)
				folderArray = new ArrayList<Integer>(folderIds);
			else
				folderArray = new ArrayList<Integer>(1);
			
			// Folder lists have no header view, so the list position indexes the adapter directly.
			Entry entry = (Entry)listView.getAdapter().getItem(position);
			folderArray.add(entry.id);
			controller.enqueueFolder(folderArray, queuePosition, active);
		} else {
			String[] filters = getFilterArgs(position);
			// For play album the whole album is enqueued (track -1), and the tapped track is then
			// chosen as the first one to play below.
			controller.enqueueFromLibrary(queuePosition, playAlbum ? -1 : trackNumber, active, filters[0], filters[1], filters[2], filters[3]);
		}
		
		// A plain play starts at track 0 of the new queue; play album starts at the tapped track's
		// index.
		if (play || playAlbum) {
			controller.playTrack(playAlbum ? trackNumber : 0);
			controller.sendPlaybackCommand(PlaybackCommand.PLAY);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		int active = -2;
		boolean play = false;
		boolean playAlbum = false;
		switch (item.getItemId()) {
		// Falls through, so Play also enqueues at the beginning, after the queue has been cleared
		// in playOrEnqueue.
		case R.id.menuPlay:
			play = true;
		case R.id.menuEnqueueBeginning:
			active = 0;
			break;
		// Play album always plays from the beginning of a freshly cleared queue.
		case R.id.menuPlayAlbum:
			play = true;
			playAlbum = true;
			active = 0;
			break;
		case R.id.menuEnqueueEnd:
			active = -2;
			break;
		case R.id.menuEnqueueAfterCurrent:
			active = -1;
			break;
		default:
			return super.onContextItemSelected(item);
		}
	
		playOrEnqueue(menuInfo.position, active, play, playAlbum);
		return true;
	}

	/**
	 * Pushes a BROWSING fragment carrying the queue settings forward, so the child behaves like
	 * its parent.
	 */
	private void openBrowsing(String genre, String artist, String album, String composer) {
		((PlayerHost)getActivity()).onFragmentAdded((Fragment)newInstance(LibraryMode.BROWSING, artist, album, genre, composer, null, null,
				queueMode, startPosition, allowPlayAll));
	}

	/**
	 * Used from BROWSING mode, where the new level keeps this fragment's scope and adds the chosen
	 * item. For example, a genre view's artist list yields genre plus artist.
	 */
	private void openSubItem(int position) {
		ListAdapter adapter;
		if (useGrid)
			adapter = gridView.getAdapter();
		else
			adapter = listView.getAdapter();
		
		switch (library.getType()) {
		case GENRES:
			String genre = (String)adapter.getItem(position);
			openBrowsing(genre, this.artist, this.album, this.composer);
			break;
		case ARTISTS:
			String artist = (String)adapter.getItem(position);
			openBrowsing(this.genre, artist, this.album, this.composer);
			break;
		case ALBUMS:
			FolderEntry entry = (FolderEntry)adapter.getItem(position);
			openBrowsing(this.genre, entry.artist, entry.name, this.composer);
			break;
		case COMPOSERS:
			String composer = (String)adapter.getItem(position);
			openBrowsing(this.genre, this.artist, this.album, composer);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean playAll = false;
		switch (mode) {
		case GENRES:
			String genre = (String)parent.getAdapter().getItem(position);
			openBrowsing(genre, null, null, null);
			break;
		case ARTISTS:
			String artist = (String)parent.getAdapter().getItem(position);
			openBrowsing(null, artist, null, null);
			break;
		case ALBUMS:
			FolderEntry entry = (FolderEntry)parent.getAdapter().getItem(position);
			openBrowsing(null, entry.artist, entry.name, null);
			break;
		case COMPOSERS:
			String composer = (String)parent.getAdapter().getItem(position);
			openBrowsing(null, null, null, composer);
			break;
		case BROWSING:
			// A track list falls through into the SEARCH case. A play-album default sets playAll,
			// so the whole album is enqueued and the tapped track is played.
			if (library.getType() == MediaType.TRACKS)
				playAll = (queueMode == DefaultTrackAction.PLAY_ALBUM);
			else {
				openSubItem(position);
				break;
			}
		// ASK opens the context menu for the tapped row; otherwise the track is appended at the
		// end (-2) and played if queueMode is PLAY.
		case SEARCH:
			if (queueMode == DefaultTrackAction.ASK)
				listView.showContextMenuForChild(view);
			else {
				playOrEnqueue(position, -2, queueMode == DefaultTrackAction.PLAY, playAll);
			}
			break;
		// Folders open a child fragment; files are enqueued at the end and played only when
		// queueMode is PLAY.
		case FOLDERS:
			Entry fileEntry = (Entry)parent.getAdapter().getItem(position);
			if (fileEntry.getType() == EntryType.FOLDER) {
				ArrayList<Integer> folderArray;
				if (folderIds != null)
					folderArray = new ArrayList<Integer>(folderIds);
				else
					folderArray = new ArrayList<Integer>(1);

				// Each folder level copies the parent path and appends the entry's id. The
				// new fragment requests its contents with that list.
				folderArray.add(fileEntry.id);
				((PlayerHost)getActivity()).onFragmentAdded((Fragment)newInstance(LibraryMode.FOLDERS, null, null, null, null, folderArray, fileEntry.name,
						queueMode, startPosition, allowPlayAll));
			}
			else
				playOrEnqueue(position, -2, queueMode == DefaultTrackAction.PLAY, false);
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		RemoteController controller = RemoteController.getInstance();
		// Listeners are registered before startQuery, so a reply tagged with this searchId or
		// folder path reaches onLibraryList or onFolderListing.
		controller.addLibraryListener(this);
		controller.addFolderListener(this);

		// A fragment returning with its list already loaded rebuilds the adapter instead of asking
		// again.
		if (library == null)
			startQuery();
		else
			refreshAdapter();
		
		((PlayerHost)getActivity()).onFragmentResumed(this);
		// Covers are listened for only while resumed; onPause removes this and both controller
		// listeners.
		coverLoader.addListener(this);
		// The saved position is restored to the view that was in use when it was saved, since
		// onPause applies the same test.
		if (MonkeyMoteApp.isTablet(getActivity()) && library != null && library.getType() == MediaType.ALBUMS)
			gridView.setSelection(savedScrollPosition);
		else listView.setSelection(savedScrollPosition);
	}

	@Override
	public void onPause() {
		super.onPause();

		RemoteController controller = RemoteController.getInstance();
		controller.removeLibraryListener(this);
		controller.removeFolderListener(this);
		coverLoader.removeListener(this);
		// Saves the first visible row of whichever view is in use, read back in onResume.
		if (MonkeyMoteApp.isTablet(getActivity()) && library != null && library.getType() == MediaType.ALBUMS)
			savedScrollPosition = gridView.getFirstVisiblePosition();
		else savedScrollPosition = listView.getFirstVisiblePosition();
	}

	@Override
	public boolean isActionBarManaged() {
		return true;
	}

	@Override
	public String getTitle() {
		String title;
		// Browsing and folder screens use their scope or folder name; every other mode maps to a
		// fixed label.
		switch (mode) {
		case ARTISTS:
			title = "Artists";
			break;
		case ALBUMS:
			title = "Albums";
			break;
		case COMPOSERS:
			title = "Composers";
			break;
		case GENRES:
			title = "Genres";
			break;
		case BROWSING:
			title = getBrowsingTitle();
			break;
		case SEARCH:
			title = "Search";
			break;
		case FOLDERS:
			title = (folderName == null) ? "Folders" : folderName;
			break;
		default:
			title = "Library";
		}
		return title;
	}
	
	/**
	 * Picks the most specific scope: album, then artist, then genre, then composer, falling back
	 * to "Browsing".
	 */
	private String getBrowsingTitle() {
		String title;
		if (album != null)
			title = album;
		else if (artist != null)
			title = artist;
		else if (genre != null)
			title = genre;
		else if (composer != null)
			title = composer;
		else
			title = "Browsing";
		
		return title;
	}
	
	/**
	 * Asks for a term and, on OK with a non-empty term, sends a whole-library search. The current
	 * list is detached and the progress bar is shown until onLibraryList arrives.
	 */
	private void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		input.setHint("Search terms");
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setTitle("Search whole library");
		builder.setView(input);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String term = input.getText().toString();
				if (!term.isEmpty()) {
					// Clearing library lets onLibraryList accept the reply, since it only takes a
					// list while library is null; it is cleared before sending, as the reply may
					// arrive at once. The same searchId is reused.
					library = null;
					RemoteController.getInstance().search(term, searchId);
					LibraryAdapter adapter = (LibraryAdapter) getCurrentAdapter();
					if (adapter != null)
						adapter.notifyDataSetInvalidated();
					// Only listView is cleared; search results are tracks, so the grid is not in
					// use.
					listView.setAdapter(null);
					progressBar.setVisibility(View.VISIBLE);
				}	
			}
		});
		
		AlertDialog dialog = builder.create();
		// The keyboard is requested only when the dialog has a window.
		Window window = dialog.getWindow();
		if (window != null)
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); //Show keyboard upon dialog open
		dialog.show();
	}
	
	/**
	 * Sends the request for the current mode and shows the progress bar. SEARCH instead opens the
	 * dialog and returns early, so the bar waits for a submitted term.
	 */
	private void startQuery() {
		// The random id tags this request. onLibraryList ignores lists carrying any other id.
		searchId = new Random().nextInt();
		RemoteController controller = RemoteController.getInstance();
		switch (mode) {
		case ARTISTS:
			controller.requestArtists(searchId);
			break;
		case ALBUMS:
			controller.requestAlbums(searchId);
			break;
		case COMPOSERS:
			controller.requestComposers(searchId);
			break;
		case GENRES:
			controller.requestGenres(searchId);
			break;
		case BROWSING:
			controller.browse(searchId, genre, artist, album, composer);
			break;
		case SEARCH:
			showSearchDialog();
			return;
		case FOLDERS:
			// Folder contents arrive through onFolderListing, matched by the folder id list rather
			// than by searchId.
			controller.requestFolder(folderIds);
			break;
		}
		
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Adds a header showing the album title, artist and cover above a track list. It runs only in
	 * an album scope, and only once.
	 */
	private void addAlbumHeader() {
		if (album != null && headerView == null) {
			headerView = getActivity().getLayoutInflater().inflate(R.layout.layout_albumheader, listView, false);
			if (album.charAt(0) == '\u200F' && album.equals("\u200FOther tracks"))
				((TextView)headerView.findViewById(R.id.tvInfo1)).setText(album.substring(1));
			else ((TextView)headerView.findViewById(R.id.tvInfo1)).setText(album);
			((TextView)headerView.findViewById(R.id.tvInfo2)).setText(artist);
			listView.setHeaderDividersEnabled(false);
			// refreshAdapter calls this before setAdapter, since older ListView versions accept
			// header views only before an adapter is set. The header is not selectable.
			listView.addHeaderView(headerView, null, false);
			// The -1 position, type and generation mark the header request, and onCoverLoaded
			// handles that triple separately from row covers.
			coverLoader.fetchCover(album, artist, coverSize, -1, -1, (byte)-1, true);
		}
	}

	/**
	 * Returns the stored "reversed" flag for the given field; any other field gives false.
	 */
	private boolean isAlbumSortOn(AlbumList.SortField sortKey) {
		switch (sortKey) {
			case ALBUM:
				return settings.isRevAlbumSortName();
			case ARTIST:
				return settings.isRevAlbumSortArtist();
			case YEAR:
				return settings.isRevAlbumSortYear();
		}
		return false;
	}

	/**
	 * Chooses and attaches the adapter for the list that has arrived. It may first start a
	 * background re-sort, in which case the adapter arrives later through onAlbumsLoaded or
	 * onFoldersLoaded.
	 */
	private void refreshAdapter() {
		MediaList.MediaType libType = library.getType();
		// Genres, artists and composers all arrive as plain strings and share one adapter.
		if (libType == MediaType.GENRES || libType == MediaType.ARTISTS || libType == MediaType.COMPOSERS) {
			listView.setAdapter(new GenreAdapter());
		} else if (libType == MediaType.ALBUMS) {
			final AlbumList.SortField sortField = settings.getAlbumSortOrder();
			if (MonkeyMoteApp.isTablet(getActivity())) {
				useGrid = true;
				// dp are converted to pixels. For example, 96 dp at a density of 2.0 gives 192 px.
				coverSize = (short)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				// Only album order, or artist order inside an artist view, is shown without
				// re-sorting, unless it is stored reversed. Any other stored order goes through a
				// background re-sort via reloadAlbums.
				if ((sortField == AlbumList.SortField.ALBUM || (artist != null && sortField == AlbumList.SortField.ARTIST)) && !isAlbumSortOn(sortField))
					gridView.setAdapter(new AlbumGridAdapter());
				else reloadAlbums(sortField, isAlbumSortOn(sortField));
			} else {
				useGrid = false;
				coverSize =  (short)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
				if ((sortField == AlbumList.SortField.ALBUM || (artist != null && sortField == AlbumList.SortField.ARTIST)) && !isAlbumSortOn(sortField))
					listView.setAdapter(new AlbumListAdapter());
				else reloadAlbums(sortField, isAlbumSortOn(sortField));
			}
			// Requests covers right away. When a re-sort was started, no adapter is attached yet,
			// so nothing is fetched until onAlbumsLoaded and the next scroll event.
			loadVisibleCovers();
		} else if (libType == MediaType.TRACKS) {
			// Search results hold tracks from many albums, so no album header is added there.
			if (mode != LibraryMode.SEARCH)
				addAlbumHeader();
			listView.setAdapter(new TrackAdapter());
		} else if (libType == MediaType.FOLDERS) {
			FolderList.FolderSortField sortField = settings.getFolderSortOrder();
			// Name order is shown directly; reversed name order and date order are re-sorted in
			// the background first.
			if (sortField == FolderList.FolderSortField.NAME && !settings.isRevFolderSortName())
				listView.setAdapter(new FolderAdapter());
			else reloadFolders(sortField, sortField == FolderList.FolderSortField.NAME || settings.isRevFolderSortDate());
		}
	}

	/**
	 * Stores the descending flag for the given sort field; each field keeps its own flag.
	 */
	private void applyAlbumSortFlag(AlbumList.SortField sortKey, boolean descending) {
		switch (sortKey) {
			case ALBUM:
				settings.setRevAlbumSortName(descending);
				break;
			case ARTIST:
				settings.setRevAlbumSortArtist(descending);
				break;
			case YEAR:
				settings.setRevAlbumSortYear(descending);
				break;
		}
	}

	private void toggleFolderOrder() {
		FolderList folders = (FolderList)library;
		FolderList.FolderSortField sortField = folders.getSortField();
		boolean descending = false;

		// descending is the negation of isReversed(). It is stored for the current field
		// before the re-sort, so the choice persists.
		if (!folders.isReversed())
			descending = true;

		switch (sortField) {
			case NAME:
				settings.setRevFolderSortName(descending);
				break;
			case DATE:
				settings.setRevFolderSortDate(descending);
				break;
		}

		// The new order is also applied to the current list right away.
		reloadFolders(sortField, descending);
	}

	/**
	 * Detaches the list while FolderSortTask re-sorts library in place, so no view reads the list
	 * during the sort. onFoldersLoaded reattaches an adapter.
	 */
	private void reloadFolders(FolderList.FolderSortField sortField, boolean descending) {
		LibraryAdapter adapter = getCurrentAdapter();
		if (adapter != null)
			adapter.notifyDataSetInvalidated();
		listView.setAdapter(null);
		progressBar.setVisibility(View.VISIBLE);
		// The task sorts the same FolderList object that library holds, so no new list is created.
		new FolderSortTask(sortField, (FolderList)library, descending).execute();

		// The menu is rebuilt; with no adapter attached, it hides its sort group until loading is
		// done.
		getActivity().invalidateOptionsMenu();
	}

	private void onFoldersLoaded() {
		progressBar.setVisibility(View.GONE);
		// Rows may now hold other entries, so covers still pending for the old order are ignored.
		loadGeneration++;
		listView.setAdapter(new FolderAdapter());
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Flips the current field's direction, stores it as that field's preference, and re-sorts.
	 */
	private void toggleAlbumOrder() {
		AlbumList albums = (AlbumList)library;
		AlbumList.SortField sortField = albums.getSortField();
		boolean descending = false;

		// For example, a list not reversed becomes descending, and a reversed list becomes
		// ascending.
		if (!albums.isReversed())
			descending = true;
		applyAlbumSortFlag(sortField, descending);

		reloadAlbums(sortField, descending);
	}

	/**
	 * Like reloadFolders, but both views are cleared, since albums may be shown in the grid or the
	 * list.
	 */
	private void reloadAlbums(AlbumList.SortField sortField, boolean descending) {
		LibraryAdapter adapter = getCurrentAdapter();
		if (adapter != null)
			adapter.notifyDataSetInvalidated();
		gridView.setAdapter(null);
		listView.setAdapter(null);
		progressBar.setVisibility(View.VISIBLE);
		new AlbumSortTask(sortField, (AlbumList)library, descending).execute();

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Bumps loadGeneration so covers for the old order are dropped, then attaches a fresh adapter
	 * to the view in use, which rebuilds the letter sections.
	 */
	private void onAlbumsLoaded() {
		progressBar.setVisibility(View.GONE);
		loadGeneration++;
		if (useGrid)
			gridView.setAdapter(new AlbumGridAdapter());
		else listView.setAdapter(new AlbumListAdapter());
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Row covers are accepted only when their generation matches the current one, and are drawn
	 * only if the row is still on screen. All view changes are posted to the UI thread with
	 * runOnUiThread.
	 */
	@Override
	public void onCoverLoaded(final Bitmap cover, String album, String artist, final int position, int imageType, byte generation) {
		if (generation == loadGeneration) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AbsListView absListView;
					if (useGrid)
						absListView = gridView;
					else
						absListView = listView;

					int first = absListView.getFirstVisiblePosition();
					int last = absListView.getLastVisiblePosition();
					if (position >= first && position <= last) {
						// Child views are indexed from the first visible position. For example,
						// position 12 with first 10 is child 2.
						ViewHolder holder = (ViewHolder)absListView.getChildAt(position - first).getTag();
						if (holder != null && holder.cover != null) {
							holder.cover.setVisibility(View.VISIBLE);
							holder.cover.setImageBitmap(cover);
						}
					}
				}
			});
		} else if (generation == -1 && position == -1 && imageType == -1) {
			// Cover for the album header
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (headerView != null) {
						ImageView cv = (ImageView)headerView.findViewById(R.id.ivCover);
						cv.setVisibility(View.VISIBLE);
						cv.setImageBitmap(cover);
					}
				}
			});
		}
	}

	@Override
	public void onFolderListing(ArrayList<Integer> folderIdentifiers, FolderList entries) {
		// A reply counts when its id path equals folderIds, or when it is the empty root path and
		// this fragment has no folder ids.
		if (folderIdentifiers.equals(folderIds) || (folderIdentifiers.size() == 0 && folderIds == null)) {
			this.library = entries;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					refreshAdapter();
					getActivity().invalidateOptionsMenu();
				}
			});
		}
	}

	@Override
	public void onLibraryList(MediaList mediaList, int jobId) {
		// Lists with another job id, or arriving once a list is already held, are ignored.
		if (jobId == searchId && library == null) {
			// Cover requests still queued for the previous list are dropped before the new one
			// replaces it.
			coverLoader.clearPending();
			library = mediaList;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					refreshAdapter();
					getActivity().invalidateOptionsMenu();
				}
			});
		}
	}

	/**
	 * Sorts the shared FolderList in place on a background thread, then calls onFoldersLoaded on
	 * the UI thread.
	 */
	class FolderSortTask extends AsyncTask<Void, Void, Void> {
		final FolderList.FolderSortField sortKey;
		final FolderList folders;
		final boolean descending;

		FolderSortTask(FolderList.FolderSortField sortKey, FolderList folders, boolean descending) {
			this.sortKey = sortKey;
			this.folders = folders;
			this.descending = descending;
		}

		@Override
		protected Void doInBackground(Void... p) {
			folders.sort(sortKey, descending);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			onFoldersLoaded();
		}
	}

	/**
	 * Sorts the shared AlbumList in place on a background thread, then calls onAlbumsLoaded on the
	 * UI thread to reattach an adapter.
	 */
	class AlbumSortTask extends AsyncTask<Void, Void, Void> {
		final AlbumList.SortField sortKey;
		final AlbumList albums;
		final boolean descending;

		AlbumSortTask(AlbumList.SortField sortKey, AlbumList albums, boolean descending) {
			this.sortKey = sortKey;
			this.albums = albums;
			this.descending = descending;
		}

		@Override
		protected Void doInBackground(Void... p) {
			albums.sort(sortKey, descending);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			onAlbumsLoaded();
		}
	}
}
