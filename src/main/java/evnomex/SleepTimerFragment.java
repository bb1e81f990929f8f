/*
 * Hosts the sleep timer layout as a full screen and leaves all form logic to SleepTimerController,
 * which is created in onCreateView. getTitle and isActionBarManaged tell the host how to present
 * the screen.
 */
package evnomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatec.monkeymote.R;

/**
 * The phone's sleep timer screen. It asks the server for its timer on each resume.
 */
public class SleepTimerFragment extends BaseFragment
{
	private SleepTimerController timerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sleep_timer, container, false);
		timerView = new SleepTimerController(view, getActivity());
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((PlayerHost) getActivity()).onFragmentResumed(this);

		RemoteController controller = RemoteController.getInstance();
		// The listener is added before requestTimer so the reply reaches this form. onPause
		// removes it, so a paused screen gets no updates.
		controller.addSleepTimerListener(timerView);
		controller.requestTimer();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		RemoteController.getInstance().removeSleepTimerListener(timerView);
	}

	@Override
	public String getTitle()
	{
		return "Sleep Timer";
	}

	@Override
	public boolean isActionBarManaged()
	{
		return true;
	}
}
