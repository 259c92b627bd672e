/*
 * Runs one screen of the app under Robolectric and saves a picture of it. It starts a local
 * TrackingServer on server_url's port and commits login preferences. It then builds the named
 * activity with every extra any screen reads, so each one finds what it needs. Last, it alternates
 * real sleeps, main-looper idles and car-module answers with 1 s clock steps for 17 simulated
 * seconds, and draws the decor view to a PNG.
 */
package com.yw.yuntrackxin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import models.DeviceMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.CarModule;
import standin.TrackingServer;

/**
 * The start. Robolectric plays the phone: this starts the tracking server's stand-in (and for
 * LanyaHome the car module's), leaves the login preferences that the stand-in's account needs,
 * opens the screen named by -Dscreen with the extras that screen reads, runs the main looper and
 * its clock through the first replies and one 15 s poll, and saves the screen as
 * target/SCREEN.png. Other values: -Ddevice, -Dsn, -Dlat, -Dlng, and for MsgCenterMap's alarm
 * -Dname, -Dtype, -Dtext, -Dtime (UTC).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MsgCenterMap");
        String device = System.getProperty("device", "1001");
        String sn = System.getProperty("sn", "865200001234567");
        double lat = Double.parseDouble(System.getProperty("lat", "31.2304"));
        double lng = Double.parseDouble(System.getProperty("lng", "121.4737"));
        TrackingServer server = startServer();
        // Preferences are written before the activity is built, because the screen reads them
        // while it is set up.
        signIn(Integer.parseInt(device), sn);
        Intent intent = new Intent();
        intent.putExtra("DeviceID", Integer.parseInt(device));
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        DeviceMessage message = new DeviceMessage();
        message.setDeviceID(device);
        message.setDeviceName(System.getProperty("name", "Blue van"));
        message.setLat(lat);
        message.setLng(lng);
        // 3 picks one of the labelled alarm codes.
        message.setNotificationType(Integer.parseInt(System.getProperty("type", "3")));
        message.setMessage(System.getProperty("text", ""));
        message.setDeviceUTCTime(System.getProperty("time", "2026-12-15 02:00:00"));
        intent.putExtra("MsgModel", message);
        CarModule module = new CarModule(sn);
        // Bluetooth is switched on in the shadow, so screens that use it find it ready.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.yw.yuntrackxin." + screen).asSubclass(Activity.class), intent)
                .setup().get();
        // Seconds 0 to 16 give 17 steps, which is enough for the 15 s poll to fire and its reply
        // to be drawn.
        for (int second = 0; second <= 16; second++) {
            run(module);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        View screenView = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(),
                Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        System.out.println("Saved target/" + screen + ".png; server calls: " + server.calls);
    }

    /**
     * Lets the replies under way come in, and the module answer what the app asked of it.
     */
    private static void run(CarModule module) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // The real sleep lets HttpRequest's background threads get their replies before idle
            // runs the callbacks they posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            module.answer();
        }
    }

    /**
     * The tracking server's stand-in, at the address the app's server setting names.
     */
    static TrackingServer startServer() throws Exception {
        return new TrackingServer(
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
    }

    /**
     * Leaves what a login to the stand-in's account leaves.
     */
    static void signIn(int deviceId, String sn) {
        // commit writes synchronously, so the values are there before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LoginName", "demo").putString("LoginPwd", "demo123")
                .putInt("LoginMode", 0).putString("MapType", "plain")
                .putInt("SelectDeviceID", deviceId).putString("DeviceSN", sn).commit();
    }
}
