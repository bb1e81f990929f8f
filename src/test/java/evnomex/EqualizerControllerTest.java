/*
 * Inflates the phone equalizer layout and feeds twelve bands to EqualizerController. It then reads
 * back the labels of the last two bands.
 */
package evnomex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pritatec.monkeymote.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone equalizer's two slider rows, where the tenth column is skipped past ten bands. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerControllerTest {

    @Test
    public void labelsFollowTheirSlidersPastTheSkippedColumn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.fragment_eq_phone, null);
        ArrayList<ShortPair> bands = new ArrayList<>();
        // Twelve bands, so two go past the tenth column.
        for (int hz : new int[]{60, 170, 310, 600, 1000, 3000, 6000, 12000, 14000, 16000, 18000, 20000})
            bands.add(new ShortPair((short) hz, (short) 50));
        new EqualizerController(root, activity).onEqualizer(true, (byte) 12, true, (short) 100, (short) 50, bands);
        // Running the main looper applies any label updates the controller posted.
        shadowOf(Looper.getMainLooper()).idle();
        // With the tenth column skipped, the tenth band (16000 Hz, index 9) lands in label 11 and
        // the twelfth (20000 Hz, index 11) in label 13, two past their indexes; both are written
        // in thousands with K.
        assertEquals("16K", ((TextView) root.findViewById(R.id.tvEqualizer11)).getText().toString());
        assertEquals("20K", ((TextView) root.findViewById(R.id.tvEqualizer13)).getText().toString());
    }
}
