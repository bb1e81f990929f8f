/*
 * Checks the host and port typed into the launcher form before anything is stored. A valid pair,
 * with the password exactly as typed, becomes the app-wide Connection. The activity then starts
 * the screen set that fits the screen size. An invalid pair shows a toast, stores nothing and
 * opens nothing.
 */
package com.pritatec.monkeymote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import evnomex.BaseActivity;

/**
 * Asks for the server's host, port and optional password, keeps them as the app's Connection and
 * opens the phone or the tablet screen set, which connects and logs in.
 */
public class LauncherActivity extends BaseActivity implements View.OnClickListener
{
	private EditText hostEdit;
	private EditText portEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.launcher);

		hostEdit = (EditText) findViewById(R.id.edtHost);
		portEdit = (EditText) findViewById(R.id.edtPort);
		passwordEdit = (EditText) findViewById(R.id.edtPassword);
		findViewById(R.id.btnConnect).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Surrounding spaces are trimmed, so a host of only spaces counts as empty.
		String host = hostEdit.getText().toString().trim();
		int port;
		try
		{
			port = Integer.parseInt(portEdit.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			// A blank or non-numeric port becomes 0, which the range check below rejects, so one
			// message covers both cases.
			port = 0;
		}

		// For example, "8080" passes, while "0", "70000" or "abc" shows the toast and leaves the
		// stored Connection unchanged.
		if (host.isEmpty() || port < 1 || port > 65535)
		{
			Toast.makeText(this, "Enter a host and a port (1-65535).", Toast.LENGTH_SHORT).show();
			return;
		}

		// An empty password makes the screen set ask for one if the server wants it.
		((MonkeyMoteApp) getApplication()).setConnection(
				new Connection(host, port, null, passwordEdit.getText().toString()));

		// smallestScreenWidthDp does not change with rotation, so a device gets the same screen
		// set in both orientations.
		Class<?> screens = MonkeyMoteApp.isTablet(this) ? MainActivityTablet.class : MainActivity.class;
		startActivity(new Intent(this, screens));
	}
}
