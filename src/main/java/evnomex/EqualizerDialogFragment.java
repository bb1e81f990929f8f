/*
 * Shows the equalizer as a dialog. It builds an EqualizerController on the inflated view and sizes
 * the window to about half the screen height. While resumed, it registers the controller with
 * RemoteController and asks the player for its current equalizer settings and presets. The
 * listener is removed in onPause.
 */
package evnomex;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pritatec.monkeymote.R;

public class EqualizerDialogFragment extends DialogFragment {
    private EqualizerController equalizerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eq, container, false);

        // getDialog returns null when the fragment is embedded rather than shown as a dialog, so
        // the title is only removed in the dialog case.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        equalizerView = new EqualizerController(view, getActivity());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            final DisplayMetrics disp = getActivity().getResources().getDisplayMetrics();
            // The division happens first: a 1920-pixel screen gives 19 * 50 = 950 pixels, not 960.
            final int height = 50 * (disp.heightPixels / 100);
            assert dialog.getWindow() != null;
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                height);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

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
