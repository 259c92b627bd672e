/*
 * Places markers, notes and at most one info window on a plain Surface and turns taps back into
 * coordinates, using one flat projection: x = width/2 + (lng − centreLng)·scale and y = height/2 −
 * (lat − centreLat)·scale. Each placed view is added to surface and recorded in positions, and
 * Surface.onLayout works out every child's spot again from that map on each layout. So moving or
 * zooming only changes the camera fields and calls requestLayout. Methods that touch surface or
 * controls need onCreateView to have run, and OnMapCreateListener fires from onViewCreated to
 * signal that point.
 */
package com.yw.maputils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图. No map renderer can be had here, so the surface of this map is a plain Android view: no
 * tiles, only a plain ground with each marker drawn as its icon at its projected point.
 */
public class YWMap extends Fragment {

    /**
     * Fired from onViewCreated, once surface exists, so markers can be added from here.
     */
    public interface OnMapCreateListener {
        void onCreate();
    }

    /**
     * Gets the same lat and lng as YWMapOnClickListener, from the same finger lift; this one is
     * called first.
     */
    public interface OnMapTapListener {
        void onMapTap(double lat, double lng);
    }

    public interface YWMapOnClickListener {
        void onMapClick(double lat, double lng);
    }

    public interface OnMarkerClickListener {
        /**
         * @return true to show the marker's info window, false to hide it
         */
        boolean onMarkerClick(String id, boolean infoWindowShown);
    }

    /**
     * Asked for a new view each time showInfoWindow runs; returning null shows nothing, and any
     * window that was up stays hidden.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(String id);
    }

    private OnMapCreateListener mapCreateListener;

    private OnMapTapListener mapTapListener;

    private YWMapOnClickListener mapClickListener;

    private OnMarkerClickListener markerClickListener;

    private InfoWindowAdapter infoWindowAdapter;

    /**
     * The camera: its centre in degrees and its scale in pixels per degree.
     */
    private double centreLat, centreLng, scale = 20000;

    /**
     * True while the camera stays on the device marker.
     */
    private boolean centred;

    /**
     * Null until onCreateView runs; a new one is built each time the view is created.
     */
    private ViewGroup surface;

    /**
     * Never given a positions entry, which is how Surface.onLayout knows to pin it to the
     * bottom-right corner.
     */
    private LinearLayout controls;

    /**
     * Device markers by id, and the position of the last one added.
     */
    private final Map<String, View> markers = new HashMap<String, View>();

    private YWLatLng device;

    /**
     * Notes added by addInfoMarker; they can only be removed all together, by clearInfoMarkers.
     */
    private final List<View> infoMarkers = new ArrayList<View>();

    /**
     * Where each marker, note and info window stands.
     */
    private final Map<View, YWLatLng> positions = new HashMap<View, YWLatLng>();

    /**
     * Set and cleared together with infoWindowId, so at most one window is up at a time.
     */
    private View infoWindow;

    /**
     * Marker clicks compare their id with this one to learn whether their own window is showing.
     */
    private String infoWindowId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new Surface(getActivity());
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift counts, so a tap reports once, and a drag reports the point
                // where it ended.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Inverse of the Surface projection; screen y grows downward, so latitude
                    // subtracts. Example: 1080×1920 view, scale 20000, lift at (640, 860): lng =
                    // centreLng + 100/20000 = centreLng + 0.005, lat = centreLat − (−100)/20000 =
                    // centreLat + 0.005.
                    double lat = centreLat - (event.getY() - v.getHeight() / 2) / scale;
                    double lng = centreLng + (event.getX() - v.getWidth() / 2) / scale;
                    if (mapTapListener != null)
                        mapTapListener.onMapTap(lat, lng);
                    if (mapClickListener != null)
                        mapClickListener.onMapClick(lat, lng);
                }
                // Consuming ACTION_DOWN is what makes the matching ACTION_UP reach this listener.
                return true;
            }
        });
        controls = new LinearLayout(getActivity());
        controls.addView(zoomButton("+", 2));
        controls.addView(zoomButton("-", 0.5));
        surface.addView(controls);
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onCreateView has returned, so the listener may already call
        // addMarker or moveTo.
        if (mapCreateListener != null)
            mapCreateListener.onCreate();
    }

    /**
     * The factor multiplies scale about the current centre: "+" takes 20000 to 40000, so a point
     * 100 px from the centre moves to 200 px, and "-" halves it.
     */
    private Button zoomButton(String text, final double factor) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scale *= factor;
                surface.requestLayout();
            }
        });
        return button;
    }

    public void setControlsVisible(boolean visible) {
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a device marker under the id.
     *
     * @param centre
     *            true also moves the camera to it
     */
    public void addMarker(double lat, double lng, int icon, final String id, boolean centre) {
        ImageView marker = new ImageView(getActivity());
        marker.setImageResource(icon);
        marker.setTag(id);
        marker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null)
                    return;
                // The listener learns whether this marker's own window is up; true asks the
                // adapter again and replaces any window, false hides it. hideInfoWindow does
                // nothing when the window showing belongs to another id.
                if (markerClickListener.onMarkerClick(id, id.equals(infoWindowId)))
                    showInfoWindow(id);
                else
                    hideInfoWindow(id);
            }
        });
        markers.put(id, marker);
        // The device position always follows the marker added last, whatever its id.
        device = new YWLatLng(lat, lng);
        place(marker, device);
        // While centred is on, every new marker pulls the camera onto itself.
        if (centre || centred)
            moveTo(lat, lng, false);
    }

    public void clearMarkers() {
        // Hidden before the markers go, because Surface.onLayout reads the window's marker from
        // markers to lift the window, and that marker would be missing on the next layout.
        if (infoWindow != null)
            hideInfoWindow(infoWindowId);
        for (View marker : markers.values())
            remove(marker);
        markers.clear();
        // Cleared so that setCentered(true) has nothing to jump to until a marker is added again.
        device = null;
    }

    /**
     * Adds a note marker that shows its text above its icon.
     *
     * @param centre
     *            true also moves the camera to it
     */
    public void addInfoMarker(double lat, double lng, int icon, String text, boolean centre) {
        TextView note = new TextView(getActivity());
        note.setText(text);
        note.setBackgroundColor(0xFFFFFFFF);
        note.setTextColor(0xFF000000);
        // The icon is drawn under the text, and since the note's bottom centre stands on the
        // point, the icon's bottom edge marks the spot.
        note.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon);
        infoMarkers.add(note);
        place(note, new YWLatLng(lat, lng));
        // Notes ignore the centred flag; only an explicit centre moves the camera.
        if (centre)
            moveTo(lat, lng, false);
    }

    public void clearInfoMarkers() {
        for (View note : infoMarkers)
            remove(note);
        infoMarkers.clear();
    }

    /**
     * Centres the camera on the point. The plain surface has no animation, so it moves at once
     * whether animated or not.
     */
    public void moveTo(double lat, double lng, boolean animate) {
        centreLat = lat;
        centreLng = lng;
        surface.requestLayout();
    }

    /**
     * True keeps the camera on the device marker, now and as markers are added, until false.
     */
    public void setCentered(boolean centred) {
        this.centred = centred;
        // With no device marker, only the flag is stored, and the next addMarker does the
        // centring.
        if (centred && device != null)
            moveTo(device.latitude, device.longitude, false);
    }

    /**
     * Shows above the device marker the view that the adapter gives for it now.
     */
    public void showInfoWindow(String id) {
        View marker = markers.get(id);
        // An unknown id or a missing adapter leaves the current window as it is.
        if (marker == null || infoWindowAdapter == null)
            return;
        // The old window is removed before the adapter is asked, so a null answer leaves no window
        // at all.
        if (infoWindow != null)
            hideInfoWindow(infoWindowId);
        View window = infoWindowAdapter.getInfoWindow(id);
        if (window == null)
            return;
        infoWindow = window;
        infoWindowId = id;
        // The window takes its marker's position; onLayout then raises it by the marker's height.
        place(window, positions.get(marker));
    }

    public void hideInfoWindow(String id) {
        // Only the id of the window that is showing has any effect; other ids are ignored.
        if (id.equals(infoWindowId)) {
            remove(infoWindow);
            infoWindow = null;
            infoWindowId = null;
        }
    }

    private void place(View view, YWLatLng position) {
        // The position goes in before addView, so the layout that addView requests finds it.
        positions.put(view, position);
        surface.addView(view);
    }

    private void remove(View view) {
        // Both are dropped, so positions keeps no entries for views that have left the surface.
        positions.remove(view);
        surface.removeView(view);
    }

    public void setOnMapCreateListener(OnMapCreateListener listener) {
        mapCreateListener = listener;
    }

    public void setOnMapTapListener(OnMapTapListener listener) {
        mapTapListener = listener;
    }

    public void setYWMapOnClickListener(YWMapOnClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The plain ground. Each marker's bottom centre stands at its projected point, an info window
     * stands on top of its marker, and the zoom controls in the bottom right corner.
     */
    private class Surface extends ViewGroup {

        Surface(Context context) {
            super(context);
            setBackgroundColor(0xFFE3EBD9);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Children are measured with no limit, so each takes its natural size, while the
            // surface fills whatever its parent offers.
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measureChildren(unspecified, unspecified);
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                    getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
                YWLatLng position = positions.get(child);
                // Only controls reaches here, since every other child came through place.
                if (position == null) {
                    child.layout(getWidth() - width, getHeight() - height, getWidth(), getHeight());
                    continue;
                }
                // Example: a point 0.01° east of centre at scale 20000 lands 200 px right of the
                // middle; y works the same way, with north upward.
                int x = (int) Math.round(getWidth() / 2 + (position.longitude - centreLng) * scale);
                int y = (int) Math.round(getHeight() / 2 - (position.latitude - centreLat) * scale);
                // Lifting the window by the marker's height sets its bottom on the marker's top.
                if (child == infoWindow)
                    y -= markers.get(infoWindowId).getMeasuredHeight();
                // The view's bottom centre is put at (x, y), so markers stand on their point.
                child.layout(x - width / 2, y - height, x - width / 2 + width, y);
            }
        }
    }
}
