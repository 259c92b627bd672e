/*
 * Drives the LanyaHome screen under Robolectric against the server ServerTest starts, with
 * CarModule answering the app's Bluetooth scans and GATT connections. Each test opens the screen
 * with the adapter on or off, waits with until and settle for polled state or replies, then clicks
 * views and checks texts, colours, background resource ids, toasts and server call counts. A
 * second Start.signIn before another open makes that screen show device 1002. Commands are
 * expected to go over GATT while the module of the signed-in SN is connected, and to SendCommand
 * otherwise.
 */
package com.yw.yuntrackxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import s.ConfirmDialog;
import standin.CarModule;

public class LanyaHomeTest extends ServerTest {

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int colour(Activity screen, int id) {
        // Gives the resolved ARGB value, so callers compare it with screen.getColor of a colour
        // resource, not with the resource id.
        return ((TextView) screen.findViewById(id)).getCurrentTextColor();
    }

    static int background(Activity screen, int id) {
        // Robolectric records the drawable resource a background was inflated from, so this is
        // compared with R.drawable ids.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static LanyaHome open(boolean bluetoothOn) {
        // The adapter state is set before the activity is built, so the screen already sees it
        // while setup creates and resumes it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(LanyaHome.class).setup().get();
    }

    /**
     * Lets the module answer the scan, then the connection the app asks for.
     */
    static void connect(CarModule module) throws InterruptedException {
        // The first answer reports the module to the running scan. The settle lets the screen ask
        // for a GATT connection, and the second answer serves it, since answer only serves
        // connections already asked for.
        module.answer();
        settle(1);
        module.answer();
    }

    /**
     * Waits for the name line, then checks the rest of the panel; the colour is voltage, GPS and GSM's.
     */
    static void assertPanel(Activity screen, String name, String voltage, int colour, String engine,
            String warning, int scfIcon) throws InterruptedException {
        until(() -> text(screen, R.id.deviceNameText).equals(name));
        assertEquals(voltage, text(screen, R.id.voltageText));
        for (int id : new int[] { R.id.voltageText, R.id.gpsText, R.id.gsmText })
            assertEquals(screen.getColor(colour), colour(screen, id));
        assertEquals(engine, text(screen, R.id.engineText));
        assertEquals(warning, text(screen, R.id.warnTimeText));
        assertEquals(scfIcon, background(screen, R.id.scfIcon));
    }

    @Test
    public void panelShowsTheDevicesStateAsPolledAndBackLeaves() throws Exception {
        LanyaHome screen = open(true);
        assertPanel(screen, "Blue van moving disarmed", "12.6 V", R.color.gc, "Engine on",
                "2026-12-15 09:30:00 Vibration", R.drawable.car_unsafe);
        // Idling 7 s of looper time lets the poll timer fire; waiting for the third GetLocation
        // makes sure its reply is in before the clock moves again.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        until(() -> calls("GetLocation") == 3);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        until(() -> text(screen, R.id.deviceNameText).equals("Blue van stopped disarmed"));
        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());

        // Signing in to device 1002 makes the next screen show that offline, armed device in the
        // xhc colour with car_safe; it is closed by the back key, not the button.
        Start.signIn(1002, "865200007654321");
        LanyaHome other = open(true);
        assertPanel(other, "Old truck offline armed", "8.2 V", R.color.xhc, "Engine off",
                "2026-12-15 06:05:00 Battery low", R.drawable.car_safe);
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    @Test
    public void findsTheModuleOfItsSnConnectsAndLosesItWithTheAdapter() throws Exception {
        LanyaHome screen = open(true);
        // This module is named 0000000, the last 7 characters of its SN, not 1234567 of the
        // signed-in SN, so the screen is expected to ignore it.
        new CarModule("865200000000000").answer();
        settle(1);
        assertEquals("No module", text(screen, R.id.connectText));
        connect(new CarModule(SN));
        assertEquals("Module found", text(screen, R.id.connectText));
        assertEquals(screen.getColor(R.color.gc), colour(screen, R.id.connectText));
        assertEquals(R.drawable.home_lanya_on, background(screen, R.id.connectIcon));

        // The test sends the state-change broadcast itself alongside the shadow change; the screen
        // is expected to drop the module and show both off icons.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        settle(1);
        assertEquals("No module", text(screen, R.id.connectText));
        assertEquals(R.drawable.home_lanya_off, background(screen, R.id.connectIcon));
        assertEquals(R.drawable.home_lanya_bluetooth_off, background(screen, R.id.bluetoothIcon));
    }

    @Test
    public void commandsGoOverBluetoothWhenConnectedElseToTheServerAfterConfirming() throws Exception {
        LanyaHome screen = open(true);
        until(() -> text(screen, R.id.engineText).equals("Engine on"));
        CarModule module = new CarModule(SN);
        connect(module);
        screen.findViewById(R.id.sfLayout).performClick();
        // With the module connected, arming is written to fff2 as remsf741741 and the icons switch
        // at once, with no SendCommand.
        assertEquals("remsf741741", module.written());
        assertEquals(R.drawable.car_safe, background(screen, R.id.scfIcon));
        assertEquals(R.drawable.home_lanya_dot_on, background(screen, R.id.scfDotIcon));
        assertEquals(0, calls("SendCommand"));

        Start.signIn(1002, "865200007654321");
        LanyaHome other = open(true);
        until(() -> text(other, R.id.engineText).equals("Engine off"));
        // Device 1002 has no connected module, so the click is expected to open a ConfirmDialog
        // and send nothing until it is confirmed. The toast then shows the server's reply, and the
        // next poll shows the disarmed state.
        other.findViewById(R.id.cfLayout).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, calls("SendCommand"));
        dialog.confirmButton.performClick();
        until(() -> "Disarmed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, calls("SendCommand"));
        until(() -> text(other, R.id.deviceNameText).equals("Old truck offline disarmed"));
    }

    @Test
    public void anotherDeviceIsNoLinkForCommandsAndALostLinkIsFoundAgain() throws Exception {
        LanyaHome screen = open(true);
        until(() -> text(screen, R.id.engineText).equals("Engine on"));
        // An ACL connection from another address is not the module, so the qd click is still
        // expected to reach the server.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
        settle(1);
        screen.findViewById(R.id.qdLayout).performClick();
        until(() -> calls("SendCommand") == 1);

        CarModule module = new CarModule(SN);
        connect(module);
        // drop ends the link with a timeout status. The second connect serves the new GATT
        // connection the screen asks for, and written reads that latest one.
        module.drop();
        connect(module);
        screen.findViewById(R.id.sfLayout).performClick();
        assertEquals("remsf741741", module.written());
    }

    @Test
    public void deviceBluetoothSwitchGoesThroughTheServerOnlyWhenConnected() throws Exception {
        LanyaHome screen = open(false);
        // With the adapter off and no module, these buttons only toast or ask to enable Bluetooth.
        screen.findViewById(R.id.send_command_layout).performClick();
        assertEquals("No device connected", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.search_devices_layout).performClick();
        assertEquals("No device found", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.scan_devices_layout).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, calls("SendCommand"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connect(new CarModule(SN));
        // Once connected, each click is expected to switch the device's Bluetooth through
        // SendCommand. The device starts with it on, so the first click turns it off and the
        // second back on.
        screen.findViewById(R.id.send_command_layout).performClick();
        until(() -> "Device Bluetooth off".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> background(screen, R.id.bleSwitchIcon) == R.drawable.home_lanya_btswitch_off);
        screen.findViewById(R.id.send_command_layout).performClick();
        until(() -> "Device Bluetooth on".equals(ShadowToast.getTextOfLatestToast()));
    }
}
