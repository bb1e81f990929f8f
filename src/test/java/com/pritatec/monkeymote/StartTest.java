/*
 * Drives the launcher screen the way a user would, then checks what happens when nothing answers
 * on the chosen port. launch fills in host, port and password, presses Connect and returns the
 * intent that was started; SessionTest uses it too. failsToConnect builds the screen from that
 * intent and expects the connecting fragment, its status text, then a finish with a failure toast.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import evnomex.ConnectingFragment;

/** The start: the launcher opens the phone or the tablet screens, which try to connect. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Fills in the launcher and presses Connect; returns the screen set it opened. */
    static Intent launch(String host, int port, String password) {
        // The host gives the installed app its signature; the app sends its hash after login.
        Context context = RuntimeEnvironment.getApplication();
        // The signature is set on Robolectric's mutable package info before the launcher is built,
        // so it is in place when the app reads it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.edtHost)).setText(host);
        ((EditText) launcher.findViewById(R.id.edtPort)).setText(String.valueOf(port));
        ((EditText) launcher.findViewById(R.id.edtPassword)).setText(password);
        launcher.findViewById(R.id.btnConnect).performClick();
        // Robolectric records started activities instead of launching them, so callers build the
        // screen from the returned intent.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket closes when the try block ends,
     * so nothing listens there and a connection attempt fails.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void failsToConnect(Class<? extends Activity> expected) throws Exception {
        Intent intent = launch("127.0.0.1", freePort(), "");
        // The launcher picks the activity class from the screen size: the tablet qualifiers give
        // MainActivityTablet.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ConnectingFragment);
        assertEquals("Connecting…", ((TextView) activity.findViewById(R.id.tvStatus1)).getText().toString());
        // The failed attempt runs in the background, so finishing is polled.
        Ui.waitFor(activity::isFinishing);
        assertEquals("Connection attempt failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneShowsConnectingThenFails() throws Exception {
        failsToConnect(MainActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletShowsConnectingThenFails() throws Exception {
        failsToConnect(MainActivityTablet.class);
    }
}
