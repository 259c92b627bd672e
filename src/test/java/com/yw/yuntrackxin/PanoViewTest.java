/*
 * Checks that PanoView saves each new GetLocation reply as a row of LocationStore's location table
 * and draws it, skips a repeated reply, and stops polling when paused. It also checks that
 * PanoViewNew's panorama text and visibility follow the polled positions. The helpers count rows,
 * read the marker's icon resource and join the texts under a view.
 */
package com.yw.yuntrackxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import storage.LocationStore;

public class PanoViewTest extends ServerTest {

    static long rows() {
        // Opens the store's readable database on each call and counts every row of the location
        // table.
        return DatabaseUtils.queryNumEntries(new LocationStore().getReadableDatabase(), "location");
    }

    static int icon(Activity screen) {
        return shadowOf(((ImageView) marker(screen)).getDrawable()).getCreatedFromResId();
    }

    static String texts(View root) {
        return views(root).stream().filter(view -> view instanceof TextView)
                .map(view -> ((TextView) view).getText().toString()).collect(Collectors.joining("\n"));
    }

    @Test
    public void pollsSavesAndDrawsEachNewPositionUntilPaused() throws Exception {
        ActivityController<PanoView> controller = Robolectric.buildActivity(PanoView.class,
                new Intent().putExtra("DeviceID", 1001)).setup();
        PanoView screen = controller.get();
        until(() -> rows() == 1);
        assertEquals(R.drawable.dev_car_gif_3, icon(screen));
        View surface = (View) marker(screen).getParent();
        assertTrue(views(surface).stream().noneMatch(view -> view instanceof Button && view.isShown()));
        for (int poll = 2; poll <= 4; poll++) {
            // A lambda can only capture an effectively final local, hence the copy. Each 15 s of
            // looper time is expected to bring one poll and one row, up to 4.
            final long saved = poll;
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            until(() -> rows() == saved);
        }
        assertEquals(R.drawable.dev_car_gif_stop_1, icon(screen));
        // By the end, the marker is the only ImageView on the surface, and it shows the stop icon.
        assertEquals(1, views(surface).stream().filter(view -> view instanceof ImageView).count());
        View marker = marker(screen);

        // The route has ended: the same reply is neither saved nor drawn again.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        until(() -> calls("GetLocation") == 5);
        settle(3);
        assertEquals(4, rows());
        assertSame(marker, marker(screen));

        // After pausing, 30 s of looper time is expected to bring no further GetLocation.
        controller.pause();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        settle(3);
        assertEquals(5, calls("GetLocation"));
    }

    @Test
    public void panoramaStartsAtTheIntentsPlaceThenFollowsTurnedToTheCourse() throws Exception {
        // No reply before the first poll: the panorama stands where the intent says, hidden.
        server.stop();
        PanoViewNew screen = Robolectric.buildActivity(PanoViewNew.class, new Intent()
                .putExtra("DeviceID", 1001).putExtra("lat", 31.2).putExtra("lng", 121.4)).setup().get();
        settle(3);
        View pano = screen.findViewById(R.id.rl_pano);
        assertEquals(View.GONE, pano.getVisibility());
        // The intent's place is shown with 5 decimals and a course of 0 degrees.
        assertTrue(texts(pano).contains("31.20000, 121.40000  0\u00b0"));
        // The new server goes into the field so that calls and the @After stop use it.
        server = Start.startServer();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // The first reply makes the panorama visible at a point with course 90; the next poll
        // brings course 45.
        until(() -> texts(pano).contains("31.23040, 121.47370  90\u00b0"));
        assertEquals(View.VISIBLE, pano.getVisibility());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        until(() -> texts(pano).contains("31.23040, 121.47560  45\u00b0"));
    }
}
