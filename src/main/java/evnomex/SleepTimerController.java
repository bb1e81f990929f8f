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
		Status.DisplayMode mode = modeGroup.getCheckedRadioButtonId() == R.id.rbSleepAfterPlayback ?
				Status.DisplayMode.PLAYBACK : Status.DisplayMode.TIME;

		Status.ConnectionState action;
		switch (actionGroup.getCheckedRadioButtonId())
		{
			case R.id.rbSleepShutdown:
				action = Status.ConnectionState.SHUTDOWN;
				break;
			case R.id.rbSleepStandby:
				action = Status.ConnectionState.STANDBY;
				break;
			default:
				action = Status.ConnectionState.STOP;
				break;
		}

		int minutes;
		try
		{
			minutes = Integer.parseInt(minutesEdit.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			minutes = 0;
		}

		RemoteController.getInstance().setTimer(enabledBox.isChecked(), mode, action, minutes);
	}

	/**
	 * May arrive on the network thread. A NONE mode or action leaves that choice as it is.
	 */
	@Override
	public void onSleepTimer(final boolean enabled, final Status.DisplayMode displayMode,
			final Status.ConnectionState connectionState, final int value)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				enabledBox.setChecked(enabled);

				if (displayMode == Status.DisplayMode.TIME)
					modeGroup.check(R.id.rbSleepAfterTime);
				else if (displayMode == Status.DisplayMode.PLAYBACK)
					modeGroup.check(R.id.rbSleepAfterPlayback);

				minutesEdit.setText(String.valueOf(value));

				switch (connectionState)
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
