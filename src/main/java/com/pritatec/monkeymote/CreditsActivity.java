/*
 * Shows a credits page, loaded from a bundled HTML asset, in a WebView below a toolbar. The
 * toolbar's home button is enabled, and pressing it runs the same back navigation as the device
 * back key.
 */
package com.pritatec.monkeymote;

import android.support.v7.app.ActionBar;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import evnomex.BaseActivity;

public class CreditsActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_credits);

		WebView wvCredits = (WebView) findViewById(R.id.wvCredits);
		assert wvCredits != null;
		wvCredits.loadUrl("file:///android_asset/credits.html");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
		setSupportActionBar(toolbar);

		ActionBar actionBarHelper = getSupportActionBar();
		if (actionBarHelper != null)
		{
			actionBarHelper.setTitle(getString(R.string.title_activity_credits));
			actionBarHelper.setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res;
		switch (item.getItemId())
		{
			// Only the toolbar home button is consumed here; every other item is passed to the
			// base class.
			case android.R.id.home:
			{
				onBackPressed();
				res = true;
				break;
			}

			default:
			{
				res = super.onOptionsItemSelected(item);
				break;
			}
		}
		return res;
	}
}
