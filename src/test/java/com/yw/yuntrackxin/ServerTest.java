/*
 * Sets each test up with a fixed default time zone, a started server and a sign-in to device 1001
 * with SN, and stops that server afterwards. until and settle sleep in real time so replies can
 * arrive, then idle the main looper so what they post runs; layout moves the looper clock instead.
 * calls counts the server's recorded calls, and marker and views find views.
 */
package com.yw.yuntrackxin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TrackingServer;

/**
 * Runs each test against the tracking server's stand-in, signed in to its account on device 1001,
 * in a time zone 8 hours east of UTC.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    static final String SN = "865200001234567";

    TrackingServer server;

    @Before
    public void startServer() throws Exception {
        // Set before any screen starts, so UTC times from the server show 8 hours later.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        server = Start.startServer();
        Start.signIn(1001, SN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, as the server's replies come in, until the condition holds.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of settle(1), about 25 s, then one last check so a timeout fails as
        // an assertion.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            settle(1);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper for the given tenths of a second, letting replies under way come in.
     */
    static void settle(int tenths) throws InterruptedException {
        // Each tenth is 5 rounds of a 20 ms sleep then an idle, so settle(3) takes about 300 ms.
        for (int i = 0; i < tenths * 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the views that changed be laid out.
     */
    static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    int calls(String method) {
        int count = 0;
        // The list is copied first because the server adds to it from another thread. The copy
        // takes the synchronized list's lock, while a bare loop over the list would not.
        for (String call : new ArrayList<String>(server.calls))
            if (call.equals(method))
                count++;
        return count;
    }

    static View marker(Activity screen) {
        return screen.getWindow().getDecorView().findViewWithTag("1001");
    }

    static List<View> views(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
        return views;
    }
}
