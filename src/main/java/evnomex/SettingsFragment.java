/*
 * Inflates the preferences XML resource into the screen in onCreate, after the superclass call;
 * saving each change is left to Android's preference framework.
 */
package evnomex;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.pritatec.monkeymote.R;

/**
 * The settings AppSettings reads, stored in the default shared preferences; its last entry opens
 * the credits screen.
 */
public class SettingsFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
