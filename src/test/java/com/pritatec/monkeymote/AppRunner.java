/*
 * Starts MainActivity with launch extras built from system properties, waits until the screen
 * either closes or fills its first title, then prints what the now-playing screen and the
 * RemoteController singleton hold. The activity fills the controller's state and this method only
 * reads it, then disconnects.
 */
package com.pritatec.monkeymote;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import evnomex.RemoteController;

/**
 * Runs the app from its launcher against a running server and prints what the now-playing screen
 * shows. Robolectric plays the host: it starts the activities and runs their looper, nothing more.
 * Run with: mvn test -Dtest=AppRunner -Dhost=127.0.0.1 -Dport=5050 [-Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() {
        // Defaults apply when a property is absent; a non-numeric port makes parseInt throw before
        // anything starts.
        String host = System.getProperty("host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("port", "5050"));
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                StartTest.launch(host, port, System.getProperty("password", ""))).setup().get();
        // Either outcome ends the wait: a failed login finishes the activity, and a working
        // session fills tvTitle1.
        Ui.waitFor(() -> activity.isFinishing() || !LoginTest.text(activity, R.id.tvTitle1).isEmpty());
        if (activity.isFinishing()) {
            System.out.println("Closed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            return;
        }
        // The state read below is dereferenced without a null check, so it must exist before
        // printing.
        Ui.waitFor(() -> RemoteController.getInstance().getPlayerState() != null);
        System.out.println("Now playing: " + LoginTest.text(activity, R.id.tvTitle1));
        System.out.println("Album:       " + LoginTest.text(activity, R.id.tvTitle2));
        System.out.println("State:       " + RemoteController.getInstance().getPlayerState().state);
        System.out.println("Volume:      " + ((SeekBar) activity.findViewById(R.id.sbVolume)).getProgress());
        RemoteController.getInstance().disconnect(false);
    }
}
