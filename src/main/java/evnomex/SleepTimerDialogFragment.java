/*
 * Shows the sleep timer layout in a dialog and hands its views to a SleepTimerController. The
 * controller receives timer reports only between onResume and onPause.
 */
package evnomex;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatec.monkeymote.R;

/**
 * The tablet's sleep timer dialog, with the same views as SleepTimerFragment.
 */
public class SleepTimerDialogFragment extends DialogFragment
{
	private SleepTimerController timerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sleep_timer, container, false);

		Dialog dialog = getDialog();
		// getDialog returns null when the fragment is embedded rather than shown as a dialog, so
		// the title is set only when a dialog exists.
		if (dialog != null)
			dialog.setTitle("Sleep Timer");

		timerView = new SleepTimerController(view, getActivity());
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		RemoteController controller = RemoteController.getInstance();
		// The listener is added before requestTimer so that the reply reaches the form.
		controller.addSleepTimerListener(timerView);
		controller.requestTimer();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		RemoteController.getInstance().removeSleepTimerListener(timerView);
	}
}
