/*
 * Full-screen equalizer on the phone layout, driven by an EqualizerController. It registers the
 * controller with RemoteController in onResume, requests the current equalizer state and presets,
 * and removes the listener in onPause.
 */
package evnomex;

import android.support.v4.content.ContextCompat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatec.monkeymote.R;

public class EqualizerFragment extends BaseFragment {

    private EqualizerController equalizerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eq_phone, container, false);

        equalizerView = new EqualizerController(view, getActivity());

        // Keeps the background's RGB and sets alpha to 0xd0, leaving it slightly translucent.
        view.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.colorBackground) & 0x00ffffff | 0xd0000000);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((PlayerHost)getActivity()).onFragmentResumed(this);

        RemoteController pm = RemoteController.getInstance();
        pm.addEqualizerListener(equalizerView);
        pm.requestEqualizer();
        pm.requestEqualizerPresets();
    }

    @Override
    public void onPause() {
        super.onPause();
        RemoteController.getInstance().removeEqualizerListener(equalizerView);
    }
}
