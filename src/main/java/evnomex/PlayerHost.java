/*
 * Callbacks the hosting activity offers fragments for the title, the options menu and fragment
 * lifecycle.
 */
package evnomex;

import android.app.Fragment;

public interface PlayerHost {
    void setActionBarTitle(String title);

    void onFragmentAdded(Fragment fragment);

    void onFragmentResumed(BaseFragment fragment);

    void refreshOptionsMenu();
}
