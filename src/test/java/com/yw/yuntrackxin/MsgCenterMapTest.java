/*
 * Checks the MsgCenterMap alarm screen, and the back handling of PanoView and PanoViewNew, each
 * fed an intent carrying a DeviceMessage under MsgModel and the device id under DeviceID. Helpers
 * read the popup text, test whether the marker stands with its bottom centre at the middle of the
 * map surface, and tap the surface. Tests wait on the popup and count GetAddress calls on the
 * server.
 */
package com.yw.yuntrackxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import models.DeviceMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MsgCenterMapTest extends ServerTest {

    /**
     * The time line is the message's UTC time 02:00:00 shown 8 hours later, in the zone ServerTest
     * sets.
     */
    static final String POPUP = "Blue van\nAlarm: Over speed\nTime: 2026-12-15 10:00:00\n"
            + "Location: People's Square, Shanghai";

    static Intent alarm(int type, String text, double lat, double lng) {
        // The id is a string on the message and an int extra on the intent; marker finds the view
        // by the tag "1001".
        DeviceMessage message = new DeviceMessage();
        message.setDeviceID("1001");
        message.setDeviceName("Blue van");
        message.setLat(lat);
        message.setLng(lng);
        message.setNotificationType(type);
        message.setMessage(text);
        message.setDeviceUTCTime("2026-12-15 02:00:00");
        return new Intent().putExtra("MsgModel", message).putExtra("DeviceID", 1001);
    }

    static MsgCenterMap open(Intent alarm) {
        return Robolectric.buildActivity(MsgCenterMap.class, alarm).setup().get();
    }

    static String popup(Activity screen) {
        TextView view = screen.findViewById(R.id.mapinfo_location);
        // findViewById gives null once the popup is out of the hierarchy, so null here means the
        // popup is closed.
        return view == null ? null : view.getText().toString();
    }

    static boolean centred(View marker) {
        View surface = (View) marker.getParent();
        // Integer division on both sides: for left 30 and right 70 on a width of 100, both middles
        // are 50. Positions are only current after layout.
        return marker.getBottom() == surface.getHeight() / 2
                && (marker.getLeft() + marker.getRight()) / 2 == surface.getWidth() / 2;
    }

    static void tap(View view, float x, float y) {
        // Down and up at the same point with no move between, so the map sees a tap rather than a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void alarmShowsAtItsPlaceWithLabelLocalTimeAndAddressOrNone() throws Exception {
        // Type 3 with an empty text is expected to show its own label, Over speed, and the default
        // car icon.
        MsgCenterMap screen = open(alarm(3, "", 31.2304, 121.4737));
        until(() -> POPUP.equals(popup(screen)));
        assertEquals(R.drawable.dev_car_unknown,
                shadowOf(((ImageView) marker(screen)).getDrawable()).getCreatedFromResId());
        layout();
        assertTrue(centred(marker(screen)));

        // No named place lies near this point, so the popup says none was found. An unknown type
        // shows the alarm's own text.
        MsgCenterMap far = open(alarm(42, "Towed away", 40.0, 116.0));
        until(() -> "Blue van\nAlarm: Towed away\nTime: 2026-12-15 10:00:00\nLocation: no address found"
                .equals(popup(far)));
        settle(5);
        // One request a screen: the reply without an address asks no more.
        assertEquals(2, calls("GetAddress"));
    }

    @Test
    public void tapDropsOneNoteThereAndEndsFollowing() throws Exception {
        MsgCenterMap screen = open(alarm(3, "", 31.2304, 121.4737));
        View surface = (View) marker(screen).getParent();
        // Two taps at different points: only one note is expected to stay, with its bottom centre
        // at the second tap, (80, 300), and the popup closed.
        tap(surface, 40, 250);
        tap(surface, 80, 300);
        until(() -> calls("GetAddress") == 1);
        settle(3);
        assertNull(popup(screen));
        layout();
        List<View> notes = views(surface).stream().filter(view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals("You tapped here"))
                .collect(Collectors.toList());
        assertEquals(1, notes.size());
        assertEquals(300, notes.get(0).getBottom());
        assertEquals(80, (notes.get(0).getLeft() + notes.get(0).getRight()) / 2);
    }

    @Test
    public void markerClickTogglesPopupAndFollowing() throws Exception {
        MsgCenterMap screen = open(alarm(3, "", 31.2304, 121.4737));
        until(() -> POPUP.equals(popup(screen)));
        marker(screen).performClick();
        assertNull(popup(screen));
        marker(screen).performClick();
        assertEquals(POPUP, popup(screen));
        // A tap on the surface closes the popup too.
        tap((View) marker(screen).getParent(), 40, 250);
        assertNull(popup(screen));
    }

    @Test
    public void followBoxKeepsTheDeviceCentred() throws Exception {
        MsgCenterMap screen = open(alarm(3, "", 31.2304, 121.4737));
        // Moving the map away leaves the marker off centre; the follow box is expected to bring it
        // back.
        screen.map.moveTo(31.24, 121.48, false);
        layout();
        assertFalse(centred(marker(screen)));
        screen.findViewById(R.id.cb_Center).performClick();
        layout();
        assertTrue(centred(marker(screen)));
    }

    @Test
    public void backAndBackKeyLeaveEachMapScreen() {
        for (Class<? extends Activity> type : Arrays.asList(MsgCenterMap.class, PanoView.class,
                PanoViewNew.class)) {
            Intent intent = alarm(3, "", 31.2304, 121.4737);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            screen.findViewById(R.id.rl_Back).performClick();
            assertTrue(screen.isFinishing());
            // A fresh screen is built for the back key, since the first one is already finishing.
            screen = Robolectric.buildActivity(type, intent).setup().get();
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
        }
    }
}
