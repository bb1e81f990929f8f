/*
 * Each test starts the app from its launcher against a StandInServer or a bare ServerSocket, then
 * watches the activity, the toasts and the RemoteController singleton for the login outcome. open
 * and text are static so other test classes can share them. The raw-socket tests write frames by
 * hand through frame(), which controls what the app receives and when. tearDown stops the server
 * and waits for the controller to disconnect, so no session carries over.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evnomex.RemoteController;
import standin.StandInServer;

/** Connect and log in to both kinds of server, and the ways a session ends. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        // Stopping the server ends the shared controller's session; the wait keeps the next test
        // from seeing it connected.
        Ui.waitFor(() -> !RemoteController.getInstance().isConnected());
    }

    /** Starts the stand-in server, then the app from its launcher with the typed password. */
    static Activity open(StandInServer server, Class<? extends Activity> screens, String typed) throws Exception {
        server.start();
        Intent intent = StartTest.launch("127.0.0.1", server.getPort(), typed);
        return Robolectric.buildActivity(screens, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // An absent view reads as "", so polls on a screen not yet built just keep waiting.
        return view == null ? "" : view.getText().toString();
    }

    private Activity nowPlaying(String mode, String password, String typed, Class<? extends Activity> screens) throws Exception {
        server = new StandInServer(mode, 0, password, new File("stubs/library.txt"));
        Activity activity = open(server, screens, typed);
        // "Lanterns" is the track current once the stub library loads, so its title proves login
        // and the first status update.
        Ui.waitFor(() -> text(activity, R.id.tvTitle1).contains("Lanterns"));
        return activity;
    }

    @Test
    public void winampLogsInAndSendsTheSignatureHash() throws Exception {
        Activity activity = nowPlaying("winamp", null, "", MainActivity.class);
        assertEquals("Mira Solenne - Lanterns", text(activity, R.id.tvTitle1));
        assertEquals("Glass Orchard (2019)", text(activity, R.id.tvTitle2));
        Ui.waitFor(() -> server.commands().stream().anyMatch(c -> c.startsWith("SIGNATURE")));
        // The log's first entry is the login, recorded as successful.
        assertTrue(server.commands().get(0).startsWith("LOGIN ok=true"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletLogsInWithTheStoredPassword() throws Exception {
        Activity activity = nowPlaying("foobar", "secret", "secret", MainActivityTablet.class);
        assertEquals("Mira Solenne - Lanterns", text(activity, R.id.tvTitle1));
    }

    @Test
    public void passwordServerAsksAndTheRightPasswordLogsIn() throws Exception {
        server = new StandInServer("foobar", 0, "secret", new File("stubs/library.txt"));
        Activity activity = open(server, MainActivity.class, "");
        // No password was typed, so the server's request ends in a prompt dialog.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(prompt).setText("secret");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> text(activity, R.id.tvTitle1).contains("Lanterns"));
    }

    private static EditText findEdit(AlertDialog dialog) {
        // The prompt's EditText is searched for in the dialog's decor view.
        return (EditText) Ui.find(dialog.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void wrongPasswordFailsAndCloses() throws Exception {
        server = new StandInServer("winamp", 0, "secret", new File("stubs/library.txt"));
        Activity activity = open(server, MainActivity.class, "wrong");
        Ui.waitFor(activity::isFinishing);
        assertEquals("Login failed, password incorrect?", ShadowToast.getTextOfLatestToast());
        // The log shows the login rejected, then the app closes with the toast checked above.
        assertTrue(server.commands().get(0).startsWith("LOGIN ok=false"));
    }

    @Test
    public void silentServerTimesOutAfterTenSeconds() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            Intent intent = StartTest.launch("127.0.0.1", silent.getLocalPort(), "");
            Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // The connection is accepted but never answered, so only the app's login timeout can
            // end the session.
            try (Socket client = silent.accept()) {
                Ui.waitFor(() -> "Logging in…".equals(text(activity, R.id.tvStatus1)));
                // The main looper's clock is advanced: the screen is still open after 9 seconds
                // and closes within the next second.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
                assertTrue(!activity.isFinishing());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertTrue(activity.isFinishing());
                assertEquals("Server did not respond.", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static void frame(Socket socket, int type, byte... payload) throws Exception {
        // Header of 12 bytes: three little-endian ints, a fixed first value, the frame type and
        // the payload length; the payload follows.
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(1932704603).putInt(type).putInt(payload.length);
        socket.getOutputStream().write(header.array());
        socket.getOutputStream().write(payload);
    }

    @Test
    public void watchdogDropsASessionWithoutKeepAlives() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            Intent intent = StartTest.launch("127.0.0.1", silent.getLocalPort(), "");
            Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            try (Socket client = silent.accept()) {
                frame(client, 1, new byte[11]);
                // Drains the bytes the app writes back, one 12-byte header's worth plus 18, before
                // the timed part.
                client.getInputStream().readNBytes(12 + 18);
                long start = System.currentTimeMillis();
                // After this frame nothing more is sent, so the session can only end through the
                // app's watchdog.
                frame(client, 3, (byte) 1);
                Ui.waitFor(activity::isFinishing, 20000);
                // Measured in real time: the close must come no sooner than 9 seconds, within the
                // 20-second wait.
                assertTrue(System.currentTimeMillis() - start >= 9000);
            }
        }
    }

    @Test
    public void kickFromTheServerClosesTheScreen() throws Exception {
        Activity activity = nowPlaying("foobar", null, "", MainActivity.class);
        server.kick();
        Ui.waitFor(activity::isFinishing);
        // The controller records a kick as its result code, separate from a plain failure.
        assertEquals(evnomex.Status.ResultCode.KICKED, RemoteController.getInstance().getResultCode());
    }
}
