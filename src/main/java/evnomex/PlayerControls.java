package evnomex;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.pritatec.monkeymote.R;

import java.util.ArrayList;

public class PlayerControls {
    /**
     * With playback orders, shows a popup of the getPlaybackOrders names and leaves
     * shuffle alone. Otherwise it toggles shuffle.
     */
    public static void onToggleButtonClick(final ImageButton button, Context context) {
        RemoteController playerManager = RemoteController.getInstance();
        NowPlayingInfo info = playerManager.getNowPlayingInfo();
        if(null != info && info.supportsPlaybackOrder) {

            ArrayList<String> orderNames = playerManager.getPlaybackOrders();
            PlayerState state = playerManager.getPlayerState();
            // -1 matches no menu index, so no item is checked when there is no track info.
            short checkedOrder = (null != state) ? state.playbackOrder : -1;
            // Without names there is nothing to pick, so no menu is shown.
            if(orderNames == null || orderNames.isEmpty())
                return;
            PopupMenu menu = new PopupMenu(context, button);
            final PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The item id is its list index (see the add below), so this passes the chosen
                    // index. The order is set before requestStatus is called.
                    playerManager.setPlaybackOrder(item.getItemId());
                    playerManager.requestStatus();
                    return true;
                }
            };
            Menu root = menu.getMenu();
            for (int i = 0; i < orderNames.size(); i++) {
                // The id is the index i, which the click listener passes on to setPlaybackOrder.
                MenuItem item = root.add(0, i, 0, orderNames.get(i));
                if (i == checkedOrder) {
                    item.setCheckable(true);
                    item.setChecked(true);
                }
            }
            menu.setOnMenuItemClickListener(listener);
            menu.show();
            return;
        }

        // The button's activated state mirrors shuffle (see updateRepeatIcons), so this requests
        // the opposite of what is shown.
        playerManager.setShuffle(!button.isActivated());
    }

    /**
     * state must not be null. With playback orders, the repeat button shows stop-after-current
     * and the shuffle button is left as it is.
     */
    public static void updateRepeatIcons(PlayerState state, ImageButton shuffleButton, ImageButton repeatButton) {
        NowPlayingInfo info = RemoteController.getInstance().getNowPlayingInfo();
        if(null != info && info.supportsPlaybackOrder) {
            if(state.stopAfterCurrent) {
                repeatButton.setImageResource(R.drawable.stop_after_current_hl);
            } else {
                repeatButton.setImageResource(R.drawable.stop_after_current_black);
            }
            return;
        }

        shuffleButton.setActivated(state.shuffle);
        switch (state.repeatMode) {
            case OFF:
                repeatButton.setImageResource(R.drawable.repeat_small_black);
                break;
            case ALL:
                repeatButton.setImageResource(R.drawable.repeat_small_hl);
                break;
            case TRACK:
                repeatButton.setImageResource(R.drawable.repeat_single_small_hl);
                break;
        }
    }

    /**
     * Cycles OFF to ALL to TRACK and back to OFF. With playback orders it toggles stop-after-current
     * instead. Does nothing without track info.
     */
    public static void cycleRepeatMode(){
        RemoteController mgr = RemoteController.getInstance();
        PlayerState state = mgr.getPlayerState();
        if(null == state) {
            return;
        }

        NowPlayingInfo info = mgr.getNowPlayingInfo();
        if(null != info && info.supportsPlaybackOrder) {
            mgr.setStopAfterCurrent(!state.stopAfterCurrent);
            return;
        }

        switch(state.repeatMode) {
            case OFF:
                mgr.setRepeatMode(PlayerState.RepeatMode.ALL);
                break;
            case ALL:
                mgr.setRepeatMode(PlayerState.RepeatMode.TRACK);
                break;
            case TRACK:
                mgr.setRepeatMode(PlayerState.RepeatMode.OFF);
                break;
        }
    }
}
