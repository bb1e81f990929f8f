/*
 * Connects the sleep timer form to RemoteController in both directions. The constructor looks up
 * the four input views once and registers itself as the Set button's listener. onClick reads the
 * form and sends a single setTimer call; onSleepTimer writes a reported timer back into the same
 * views on the UI thread. The views are kept for the controller's lifetime, so it must be created
 * after the layout is inflated.
 */
package evnomex;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.pritatec.monkeymote.R;

/**
 * Binds the sleep timer views (fragment_sleep_timer) to RemoteController for SleepTimerFragment
 * and SleepTimerDialogFragment: shows the server's timer and sends the one the user sets. The
 * fragments register it as option listener while resumed.
 */
class SleepTimerController implements RemoteController.SleepTimerListener, View.OnClickListener
{
	private final Activity activity;
	private final CheckBox enabledBox;
	private final RadioGroup modeGroup;
	private final EditText minutesEdit;
	private final RadioGroup actionGroup;

	SleepTimerController(View rootView, Activity activity)
	{
		this.activity = activity;
		enabledBox = (CheckBox) rootView.findViewById(R.id.cbSleepTimer);
		modeGroup = (RadioGroup) rootView.findViewById(R.id.rgSleepMode);
		minutesEdit = (EditText) rootView.findViewById(R.id.edtSleepMinutes);
		actionGroup = (RadioGroup) rootView.findViewById(R.id.rgSleepAction);
		rootView.findViewById(R.id.btnSleepSet).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Any selection other than the after-playback button, including no selection, sends TIME.
		Status.SleepTimerMode mode = modeGroup.getCheckedRadioButtonId() == R.id.rbSleepAfterPlayback ?
				Status.SleepTimerMode.PLAYBACK : Status.SleepTimerMode.TIME;

		Status.SleepTimerAction action;
		switch (actionGroup.getCheckedRadioButtonId())
		{
			case R.id.rbSleepShutdown:
				action = Status.SleepTimerAction.SHUTDOWN;
				break;
			case R.id.rbSleepStandby:
				action = Status.SleepTimerAction.STANDBY;
				break;
			// With no action button checked, getCheckedRadioButtonId returns -1 and the switch
			// falls through to STOP.
			default:
				action = Status.SleepTimerAction.STOP;
				break;
		}

		int minutes;
		try
		{
			minutes = Integer.parseInt(minutesEdit.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			// Empty, non-numeric or out-of-int-range text sends zero minutes. For example, " 15 "
			// parses as 15 after trim, while "15m" sends 0.
			minutes = 0;
		}

		RemoteController.getInstance().setTimer(enabledBox.isChecked(), mode, action, minutes);
	}

	/**
	 * May arrive on the network thread. A NONE mode or action leaves that choice as it is.
	 */
	@Override
	public void onSleepTimer(final boolean enabled, final Status.SleepTimerMode mode,
			final Status.SleepTimerAction action, final int minutes)
	{
		// Views may only be touched on the UI thread, so the update is posted there. The
		// parameters are final so the Runnable can capture them.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				enabledBox.setChecked(enabled);

				if (mode == Status.SleepTimerMode.TIME)
					modeGroup.check(R.id.rbSleepAfterTime);
				else if (mode == Status.SleepTimerMode.PLAYBACK)
					modeGroup.check(R.id.rbSleepAfterPlayback);

				minutesEdit.setText(String.valueOf(minutes));

				switch (action)
				{
					case STOP:
						actionGroup.check(R.id.rbSleepStop);
						break;
					case SHUTDOWN:
						actionGroup.check(R.id.rbSleepShutdown);
						break;
					case STANDBY:
						actionGroup.check(R.id.rbSleepStandby);
						break;
					default:
						break;
				}
			}
		});
	}
}
