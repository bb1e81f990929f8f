package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    private Activity connect(String mode, String password, String typed) throws Exception {
        server = new StandInServer(mode, 0, password, new File("stubs/library.txt"));
        server.start();
        Intent intent = StartTest.launch("127.0.0.1", server.getPort(), typed);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void winampShowsNowPlaying() throws Exception {
        Activity activity = connect("winamp", null, "");
        Ui.waitFor(() -> activity.findViewById(R.id.tvTitle1) != null
                && ((TextView) activity.findViewById(R.id.tvTitle1)).getText().toString().contains(" - "));
        System.out.println("TITLE " + ((TextView) activity.findViewById(R.id.tvTitle1)).getText());
        System.out.println("SUB " + ((TextView) activity.findViewById(R.id.tvTitle2)).getText());
        System.out.println(server.commands());
    }

    @Test
    public void foobarShowsNowPlaying() throws Exception {
        Activity activity = connect("foobar", null, "");
        Ui.waitFor(() -> activity.findViewById(R.id.tvTitle1) != null
                && ((TextView) activity.findViewById(R.id.tvTitle1)).getText().toString().contains(" - "));
        System.out.println("TITLE " + ((TextView) activity.findViewById(R.id.tvTitle1)).getText());
        System.out.println("SUB " + ((TextView) activity.findViewById(R.id.tvTitle2)).getText());
        System.out.println(server.commands());
    }
}
