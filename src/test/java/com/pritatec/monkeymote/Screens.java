/*
 * Starts a StandInServer, launches the app the way its launcher would, and offers one set of
 * actions that works on both the phone and the tablet activity. By the activity's type it picks
 * the drawer or side menu, and the options menu or the header popup. Views, menus and dialogs are
 * found through the current fragment, the window manager's list of windows and the latest dialog,
 * and each wait polls until the app has caught up. A test must call stop when it is done, so the
 * RemoteController singleton is disconnected before the next test.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import evnomex.RemoteController;
import standin.StandInServer;

/** The app started from its launcher against a stand-in server, driven through its own views. */
final class Screens {
    final StandInServer server;
    final Activity activity;

    @SuppressWarnings("unchecked")
    Screens(String mode, File data) throws Exception {
        server = new StandInServer(mode, 0, null, data);
        server.start();
        Intent intent = StartTest.launch("127.0.0.1", server.getPort(), "");
        // The launch intent names which activity to build, so the same constructor yields the
        // phone or the tablet screen.
        Class<? extends Activity> screens = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(screens, intent).setup().get();
        // Returns only once the RemoteController is active, so callers start with a live session.
        Ui.waitFor(() -> RemoteController.getInstance().isActive());
    }

    Screens(String mode) throws Exception {
        this(mode, new File("stubs/library.txt"));
    }

    /** A copy of the stand-in's library with one line changed. */
    static File library(String line, String changed) throws Exception {
        // The copy is deleted when the JVM exits; every occurrence of line is replaced, and if the
        // line is missing the copy is unchanged.
        File data = File.createTempFile("library", ".txt");
        data.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("stubs/library.txt").toPath()), "UTF-8");
        Files.write(data.toPath(), text.replace(line, changed).getBytes("UTF-8"));
        return data;
    }

    void stop() {
        server.stop();
        // Returns only after the RemoteController singleton reports that it is no longer
        // connected.
        Ui.waitFor(() -> !RemoteController.getInstance().isConnected());
    }

    boolean tablet() {
        return activity instanceof MainActivityTablet;
    }

    Fragment fragment() {
        return activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The fragment's list once it shows rows. */
    ListView list(int id) {
        // Waits for a list that has laid out at least one row, looked up in whichever fragment is
        // current on each poll, so it also copes with a fragment change.
        Ui.waitFor(() -> fragment() != null && fragment().getView() != null
                && fragment().getView().findViewById(id) instanceof ListView
                && ((ListView) fragment().getView().findViewById(id)).getChildCount() > 0);
        return fragment().getView().findViewById(id);
    }

    /** The fragment's list once it has that many rows. */
    ListView list(int id, int rows) {
        // Each poll looks the list up again through list(id), because the fragment may be replaced
        // while it loads.
        Ui.waitFor(() -> list(id).getCount() == rows);
        return list(id);
    }

    /** The drawer (phone) or side menu (tablet) item. */
    void open(int item) {
        if (!tablet()) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            return;
        }
        ListView menu = activity.findViewById(R.id.lvMenu);
        // If no item matches, nothing is clicked and no error is raised.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItemId(i) == item)
                menu.performItemClick(null, i, item);
    }

    /** The shown options menu item (phone) or header menu button item (tablet), or null. */
    MenuItem option(int item) {
        return pick(item, false);
    }

    void click(int item) {
        assertTrue("menu item shown", pick(item, true) != null);
    }

    private MenuItem pick(int item, boolean click) {
        if (!tablet()) {
            // Rebuilding the options menu first makes item visibility match the current fragment;
            // a hidden item counts as absent.
            activity.invalidateOptionsMenu();
            Ui.waitFor(() -> true);
            MenuItem found = shadowOf(activity).getOptionsMenu().findItem(item);
            if (found == null || !found.isVisible())
                return null;
            if (click)
                shadowOf(activity).clickMenuItem(item);
            return found;
        }
        activity.findViewById(R.id.btnMenu).performClick();
        Ui.waitFor(() -> true);
        // The popup just opened is the most recently added window, so its ListView is searched for
        // the item.
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
        ListView popup = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < popup.getAdapter().getCount(); i++)
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == item) {
                if (click)
                    popup.performItemClick(null, i, 0);
                Ui.waitFor(() -> true);
                // The item is returned whether or not it was clicked.
                return (MenuItem) popup.getAdapter().getItem(i);
            }
        return null;
    }

    /** Long-presses a row and picks a context menu item; false when the menu lacks it. */
    boolean context(ListView list, int row, int item) {
        // getChildAt only covers visible rows, so an off-screen row is scrolled into view before
        // its child is used.
        if (row < list.getFirstVisiblePosition() || row > list.getLastVisiblePosition()) {
            list.setSelection(row);
            Ui.waitFor(() -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
        }
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, 0);
                return true;
            }
        // Dismissing the unused menu keeps the next call from reading it as the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    /** Types a name into the shown name dialog and confirms it. */
    void name(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> true);
    }

    static String row(ListView list, int row) {
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh view for the row from the adapter, so rows off screen can be read too.
        return ((TextView) adapter.getView(row, null, list).findViewById(R.id.tvInfo1)).getText().toString();
    }

    void waitForCommand(String line) {
        Ui.waitFor(() -> server.commands().contains(line));
    }

    /** The text of every TextView under a view, one after another. */
    static String text(View view) {
        // Each TextView adds its text and a line break in depth-first order, so adjacent labels
        // read as lines, such as Playlist timeout followed by Reload.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, starting with the view itself, and returns the first match or
        // null.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
