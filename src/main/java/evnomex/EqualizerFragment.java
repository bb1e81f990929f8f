package evnomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatec.monkeymote.R;

public class EqualizerFragment extends BaseFragment {

    private EqualizerView equalizerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eq_phone, container, false);

        equalizerView = new EqualizerView(view, getActivity());

        // Keeps the background RGB and forces alpha to 0xd0, for example 0xff202020 becomes
        // 0xd0202020.
        view.setBackgroundColor(ColorUtils.getColor(getActivity(),R.color.colorBackground) & 0x00ffffff | 0xd0000000);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2)getActivity()).onFragmentResumed(this);

        PlayerManager pm = PlayerManager.getInstance();
        // Registered while resumed and removed in onPause, so the view gets no updates while
        // paused.
        pm.addEqualizerListener(equalizerView);
        pm.clearPlaylist();
        pm.restartPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        PlayerManager.getInstance().removeEqualizerListener(equalizerView);
    }
}
