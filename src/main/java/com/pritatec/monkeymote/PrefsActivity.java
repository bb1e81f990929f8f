/*
 * Shows the shared SettingsFragment as the activity's whole content, with no layout file of its
 * own. The fragment goes in through a replace on android.R.id.content.
 */
package com.pritatec.monkeymote;

import android.os.Bundle;

import evnomex.BaseActivity;
import evnomex.SettingsFragment;

/**
 * The tablet's settings screen: the same preferences as the phone's SettingsFragment, full screen.
 */
public class PrefsActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After a configuration change the fragment manager restores the fragment itself.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
