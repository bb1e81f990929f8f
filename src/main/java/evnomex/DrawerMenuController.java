/*
 * Builds a navigation drawer list from an inflated menu resource and reports taps to a listener as
 * menu item ids. MenuAdapter flattens the menu's visible items into sections, where a titled
 * section adds a header row. It also keeps the one selected position that both the click handler
 * and selectById change. After a selection change only the new and old rows are re-bound, not the
 * whole list. applyState turns NowPlayingInfo flags into item visibility and then rebuilds the
 * sections.
 */
package evnomex;

import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.MenuBuilder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatec.monkeymote.R;

import java.util.ArrayList;

/**
 * The controller registers itself as the ListView's click listener and owns the adapter it
 * attaches in the constructor.
 */
public class DrawerMenuController implements ListView.OnItemClickListener {

    private final ListView listView;

    public interface Listener {
        public void onMenuItemSelected(int menuItemId);
    }

    private final MenuAdapter adapter;
    private final Context context;
    /**
     * This is null until setListener is called; taps still move the selection but report nothing.
     */
    private Listener listener;

    public DrawerMenuController(ListView listView, Context ctx) {
        context = ctx;
        adapter = new MenuAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        this.listView = listView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The new row is re-bound first, then the old one. The old row is skipped while it is -1,
        // which means nothing has been selected yet.
        int oldPos = adapter.getSelectedPosition();
        adapter.setSelectedPosition(position);
        updateItemView(position);
        if(oldPos >= 0) {
            updateItemView(oldPos);
        }
        if(null != listener) {
            // id comes from getItemId, which is Row.id, so the listener gets the menu item id and
            // not the list position.
            listener.onMenuItemSelected((int) id);
        }
    }

    /**
     * This scans positions for the first row whose id matches and selects it. If no row matches,
     * the selection stays as it is. Unlike a tap, it never calls the listener.
     */
    public void selectById(int id) {
        int count = adapter.getCount();
        for(int itemIdx = 0; itemIdx < count; ++itemIdx) {
            if(adapter.getItemId(itemIdx) != id) {
                 continue;
            }

            int oldPos = adapter.getSelectedPosition();
            adapter.setSelectedPosition(itemIdx);
            updateItemView(itemIdx);
            if(oldPos >= 0) {
                updateItemView(oldPos);
            }
            return;
        }
    }

    /**
     * Rows outside the visible window are left alone because they are bound when scrolled in. For
     * example, with the first visible position at 3, position 5 is child 2. getView then restyles
     * that child in place, so its return value is not needed.
     */
    private void updateItemView(int itemIdx) {
        int first = listView.getFirstVisiblePosition();
        if(itemIdx < first || itemIdx > listView.getLastVisiblePosition()) {
            return;
        }

        View itemView = listView.getChildAt(itemIdx - first);
        adapter.getView(itemIdx, itemView, listView);
    }

    /**
     * info must not be null, because applyVisibility reads its fields directly.
     */
    public void applyState(NowPlayingInfo info) {
        adapter.applyVisibility(info);
    }

    class MenuAdapter extends BaseAdapter {
        /**
         * Row.id holds the menu item id for item rows and the group id for sections.
         */
        class Row {
            public String title;
            public int id;
            Drawable icon;
        }

        /**
         * A null title means the section has no header row, and its items start at the section's
         * first position.
         */
        class Section extends Row {
            final ArrayList<Row> items = new ArrayList<Row>();
        }

        private final MenuBuilder menu;
        private final ArrayList<Section> sections;
        /**
         * A value of -1 means no row is selected.
         */
        private int selectedPosition = -1;

        MenuAdapter() {
            sections = new ArrayList<Section>();
            menu = new MenuBuilder(context);
            MenuInflater inflater = new MenuInflater(context);
            inflater.inflate(R.menu.menu_drawer, menu);
            // These calls set the visibility before the first rebuildSections; later
            // applyVisibility calls start from whatever visibility the earlier calls left.
            menu.findItem(R.id.menuNowPlaying).setVisible(false);
            menu.findItem(R.id.menuLyrics).setVisible(true);
            menu.findItem(R.id.menuFolders).setVisible(false);
            menu.setGroupVisible(R.id.menuGrpSettings, false);
            rebuildSections();
        }

        void applyVisibility(NowPlayingInfo info) {
            // When there is no library the whole group is hidden, and folders and search are not
            // touched. When there is a library, both are set from the flags on each call.
            if(!info.hasLibrary) {
                menu.setGroupVisible(R.id.menuGrpLibrary, false);
            } else {
                menu.findItem(R.id.menuFolders).setVisible(info.supportsFolders);
                menu.findItem(R.id.menuSearch).setVisible(info.supportsSearch);
            }

            // These branches only ever hide lyrics and playlists; nothing here makes them visible
            // again.
            if(!info.lyricsAvailable) {
                menu.findItem(R.id.menuLyrics).setVisible(false);
            }

            if(!info.hasPlaylists && !info.hasSavedPlaylists) {
                menu.findItem(R.id.menuPlaylists).setVisible(false);
            }

            rebuildSections();
            // The sections must be rebuilt before notifying, because getCount and getItem read the
            // sections list.
            notifyDataSetChanged();
        }

        void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        private void addSubMenuItems(Section section, SubMenu subMenu) {
            int count = subMenu.size();
            for (int i = 0; i < count; i++) {
                MenuItem item = subMenu.getItem(i);
                // The group id is taken from the first submenu item, even if that item is
                // invisible.
                if (section.id == 0) {
                    section.id = item.getGroupId();
                }
                // The rows are flat, so a submenu inside a submenu has no way to be shown.
                if (item.hasSubMenu()) {
                    // Nested submenus are not supported
                    throw new IllegalStateException();
                }
                if (!item.isVisible()) {
                    continue;
                }
                Row row = new Row();
                row.title = item.getTitle().toString();
                row.id = item.getItemId();
                row.icon = item.getIcon();
                section.items.add(row);
            }
        }

        /**
         * Consecutive visible items with the same group id go into one section. A group id of 0
         * also means "not yet set", so such an item takes on the group of the item that follows
         * it.
         */
        private void rebuildSections() {
            ArrayList<MenuItemImpl> itemList = menu.getVisibleItems();
            sections.clear();
            Section current_section = new Section();
            for(MenuItemImpl item : itemList) {
                if(current_section.id == 0) {
                    current_section.id = item.getGroupId();
                }
                else if(current_section.id != item.getGroupId()) {
                    // A section is kept at a group change only if it holds rows.
                    if(!current_section.items.isEmpty()) {
                        sections.add(current_section);
                    }
                    current_section = new Section();
                    current_section.id = item.getGroupId();
                }

                // An item with a submenu ends the running section and opens a section titled with
                // its own title. That section is filled from the submenu's visible items, and the
                // item itself gets no row.
                if(item.hasSubMenu()) {
                    sections.add(current_section);
                    current_section = new Section();
                    current_section.title = item.getTitle().toString();
                    addSubMenuItems(current_section, item.getSubMenu());
                }
                else {
                    Row row = new Row();
                    row.title = item.getTitle().toString();
                    row.id = item.getItemId();
                    row.icon = item.getIcon();
                    current_section.items.add(row);
                }
            }
            // A trailing section that has a group id but no rows throws.
            if(current_section.id != 0) {
                if(current_section.items.isEmpty()) {
                    throw new IllegalStateException();
                }
                sections.add(current_section);
            }
        }

        @Override
        public int getCount() {
            // For example, sections of 3 untitled rows and then a titled section of 2 rows give 3
            // + 1 + 2 = 6.
            int items = 0;
            for(Section section : sections) {
                if(null != section.title) {
                    ++items;
                }
                items += section.items.size();
            }
            return items;
        }

        @Override
        public long getItemId(int position) {
            Row row = (Row) getItem(position);
            return row.id;
        }

        @Override
        public Object getItem(int position) {
            int counter = 0;
            for(Section section : sections) {
                boolean hasHeader = null != section.title;
                int start = counter;
                // end is the section's last position. With the 6-row example above, the second
                // section spans positions 3 to 5.
                int end = start + section.items.size() + (hasHeader ? 1 : 0) - 1;
                if(position < start || position > end) {
                    counter = end + 1;
                    continue;
                }

                if(position == start) {
                    // Position 3 returns the header. Position 5 returns items.get(5 - 3 - 1),
                    // which is the second item.
                    return hasHeader ? section : section.items.get(0);
                }

                return section.items.get(position - start - (hasHeader ? 1 : 0));
            }

            // A position past the last row gives null.
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are type 1 and items are type 0, which keeps within the two types from
            // getViewTypeCount. ListView then recycles header views only as headers.
            return getItem(position) instanceof Section ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers cannot be clicked, so onItemClick only ever gets item positions.
            return !(getItem(position) instanceof Section);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Row row = (Row) getItem(position);
            final boolean isHeader = row instanceof Section;
            final boolean isSelected = position == selectedPosition;

            if(convertView == null) {
                int res = isHeader ? R.layout.layout_menuheader : R.layout.layout_menuitem;
                convertView = inflater.inflate(res, parent, false);
                // The background is set only when a view is first inflated; recycled views keep
                // it.
                convertView.setBackgroundResource(R.drawable.menu_item_activated_background);
            }

            final TextView textView = (TextView) convertView.findViewById(android.support.design.R.id.text);
            textView.setText(row.title);

            if(!isHeader) {
                ImageView img = (ImageView) convertView.findViewById(R.id.icon);
                img.setImageDrawable(row.icon);
                if(isSelected) {
                    int color = context.getResources().getColor(R.color.colorAccent);
                    img.setColorFilter(color);
                    textView.setTextColor(color);
                } else {
                    // A recycled view may still carry the accent styling from a selected row, so
                    // both the icon and the text are reset here.
                    img.setColorFilter(null);
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                }

                // Header rows skip the icon, the colors and the activated state.
                convertView.setActivated(isSelected);
            }

            return convertView;
        }
    }
}
