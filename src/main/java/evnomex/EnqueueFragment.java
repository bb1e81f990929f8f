/*
 * Shows a menu of library categories for choosing tracks to add to the queue. The rows depend on
 * the features the player reports in NowPlayingInfo: album, artist and genre always, then
 * composers, folders and search when supported. Picking a row opens a LibraryFragment in that mode
 * with QUEUE as the default track action. It passes along the source mode and shuffle flag this
 * fragment was created with. getCount, getView and onItemClick must agree on how a position maps
 * to a category.
 */
package evnomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatec.monkeymote.R;

public class EnqueueFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * -1 when no arguments were supplied; it is passed on to LibraryFragment unchanged.
	 */
	private int sourceMode= -1;
	private boolean shuffleEnabled;
	private final EnqueueAdapter adapter= new EnqueueAdapter();
	
	/**
	 * @return a new instance of this EnqueueFragment class.
	 */
	public static EnqueueFragment newInstance(final int sourceMode, final boolean shuffleEnabled) {
		// The values are stored as fragment arguments so they survive re-creation; onCreate reads
		// them back.
		final EnqueueFragment f= new EnqueueFragment();
		final Bundle args= new Bundle();
		args.putInt("i", sourceMode);
		args.putBoolean("p", shuffleEnabled);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args= getArguments();
		if ( args != null ) {
			// Missing keys fall back to -1 and false.
			sourceMode= args.getInt("i", -1);
			shuffleEnabled= args.getBoolean("p", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view= inflater.inflate(R.layout.fragment_enqueue, container, false);
		final ListView listView= (ListView)view.findViewById(R.id.lvList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return view;
	}
	
	@Override
	public void onResume() {
		// Tells the hosting activity this fragment is now the front screen.
		super.onResume();
		((PlayerHost)getActivity()).onFragmentResumed(this);
	}
	
	@Override
	public String getTitle() {
		return "Enqueue Tracks";
	}

	@Override
	public boolean isActionBarManaged() {
		return true;
	}

	/**
	 * Maps a row to a library mode. Rows 0 to 2 are fixed. Row 3 is composers if supported,
	 * otherwise folders if supported. Row 4 is folders only when both composers and folders are
	 * supported. Any other row is search. This must match getView.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Example: with composers unsupported and folders and search supported there are five
		// rows, and positions 3 and 4 open FOLDERS and SEARCH. With both composers and folders
		// supported, positions 3, 4 and 5 give COMPOSERS, FOLDERS and SEARCH.
		final NowPlayingInfo ps= RemoteController.getInstance().getNowPlayingInfo();
		assert ps != null;
		
		((PlayerHost)getActivity()).onFragmentAdded(
			LibraryFragment.newInstance(
				position == 0 ? LibraryFragment.LibraryMode.ALBUMS : 
				position == 1 ? LibraryFragment.LibraryMode.ARTISTS :
				position == 2 ? LibraryFragment.LibraryMode.GENRES :
				position == 3 && ps.supportsComposers ? LibraryFragment.LibraryMode.COMPOSERS :
				(position == 3 || (position == 4 && ps.supportsComposers)) && ps.supportsFolders ? LibraryFragment.LibraryMode.FOLDERS :
				LibraryFragment.LibraryMode.SEARCH,
				null, null, null, null, null, null,
				AppSettings.DefaultTrackAction.QUEUE,
				sourceMode, shuffleEnabled
			)
		);
	}
	
	/**
	 * Holds no data of its own; every call reads the current NowPlayingInfo from RemoteController.
	 */
	class EnqueueAdapter extends BaseAdapter {

		private EnqueueAdapter() {
		}

		@Override
		public int getViewTypeCount() {
			// One view type, so a recycled row can be reused at any position.
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			int count= 0;
			final NowPlayingInfo ps= RemoteController.getInstance().getNowPlayingInfo();
			// With no player info the count is 0 and the list is empty.
			if ( ps != null ) {
				/* Album, Artist, Genre */
				count= 3;

				/* Composers */
				if ( ps.supportsComposers )
					++count;

				/* Folders */
				if ( ps.supportsFolders )
					++count;

				/* Search */
				if ( ps.supportsSearch )
					++count;

			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item objects or ids; clicks are resolved from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imgView= null;
			// The icon scale type and the hidden second and third text lines are set only on fresh
			// inflation; recycled rows already have them.
			if ( convertView == null ) {
				final LayoutInflater inflater= getActivity().getLayoutInflater();
				convertView= inflater.inflate(R.layout.layout_libraryitem, parent, false);

				imgView= (ImageView)convertView.findViewById(R.id.ivCover);
				imgView.setScaleType(ImageView.ScaleType.CENTER);
				imgView.setVisibility(ImageView.VISIBLE);

				convertView.findViewById(R.id.tvInfo2).setVisibility(View.GONE);
				convertView.findViewById(R.id.tvInfo3).setVisibility(View.GONE);
			} else {
				imgView= (ImageView)convertView.findViewById(R.id.ivCover);
			}

			final TextView tv= (TextView)convertView.findViewById(R.id.tvInfo1);

			// Only the text and icon change per position, using the same position rules as
			// onItemClick.
			final NowPlayingInfo ps= RemoteController.getInstance().getNowPlayingInfo();
			assert ps != null;
			
			if ( position == 0 ) {
				tv.setText("Album");
				imgView.setImageResource(R.drawable.ic_album_black_24dp);
			} else if ( position == 1 ) {
				tv.setText("Artist");
				imgView.setImageResource(R.drawable.ic_person_black_24dp);
			} else if ( position == 2 ) {
				tv.setText("Genre");
				imgView.setImageResource(R.drawable.xylo_black);
			} else if ( position == 3 && ps.supportsComposers ) {
				tv.setText("Composer");
				imgView.setImageResource(R.drawable.composer_glyph);
			} else if ( (position == 3 || (position == 4 && ps.supportsComposers)) && ps.supportsFolders ) {
				tv.setText("Folders");
				imgView.setImageResource(R.drawable.ic_folder_black_24dp);
			} else {
				tv.setText("Search");
				imgView.setImageResource(R.drawable.ic_search_black_24dp);
			}

			return convertView;
		}
	}
	
}
