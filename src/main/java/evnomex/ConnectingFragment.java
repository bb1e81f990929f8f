/*
 * Screen that shows only a layout with two status lines while the connection is set up. It reports
 * itself to the hosting PlayerHost on resume.
 */
package evnomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatec.monkeymote.R;

/**
 * Shown while connecting and logging in. The activities fill its two status lines, tvStatus1 and
 * tvStatus2.
 */
public class ConnectingFragment extends BaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.fragment_connecting, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((PlayerHost) getActivity()).onFragmentResumed(this);
	}
}
