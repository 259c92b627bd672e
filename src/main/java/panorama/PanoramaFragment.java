/*
 * Fragment that stands in for a street view with two text lines: an arrow rotated to the heading,
 * and the position and heading as text. setLocation and setHeading only store the value and call
 * show, which repaints both lines. So either can be called before or after the view exists, and
 * onCreateView catches up on whatever was set.
 */
package panorama;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.model.YWLatLng;

import java.util.Locale;

/**
 * 街景. No street-panorama renderer can be had here, so the surface of this panorama is a plain
 * view that shows where it stands (its position as text) and which way it faces (an arrow turned
 * to the heading, and the heading in degrees).
 */
public class PanoramaFragment extends Fragment {

    public interface PanoramaListener {
    }

    public interface PanoramaReadyListener {
        /**
         * Fired from onViewCreated, once the arrow and text views exist.
         */
        void onCreate();
    }

    private PanoramaListener panoramaListener;

    private PanoramaReadyListener readyListener;

    private YWLatLng location;

    /**
     * Degrees clockwise from north.
     */
    private float heading;

    private TextView arrowView, placeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFF263238);
        arrowView = new TextView(getActivity());
        arrowView.setGravity(Gravity.CENTER);
        // An up arrow, so a rotation of 0 points north and setRotation turns it clockwise by the
        // heading.
        arrowView.setText("\u2191");
        arrowView.setTextSize(48);
        arrowView.setTextColor(0xFFFFFFFF);
        view.addView(arrowView);
        placeView = new TextView(getActivity());
        placeView.setGravity(Gravity.CENTER);
        placeView.setTextColor(0xFFFFFFFF);
        view.addView(placeView);
        // Shows any location set before the view existed.
        show();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (readyListener != null)
            readyListener.onCreate();
    }

    public void setLocation(YWLatLng location) {
        this.location = location;
        show();
    }

    public void setHeading(float heading) {
        this.heading = heading;
        show();
    }

    private void show() {
        // Nothing is drawn until both the views exist and a location has been set; the heading
        // alone changes nothing.
        if (arrowView == null || location == null)
            return;
        arrowView.setRotation(heading);
        // Locale.US keeps the decimal point whatever the device language. Example: 31.2304,
        // 121.4737 at heading 90 reads "31.23040, 121.47370  90°".
        placeView.setText(String.format(Locale.US, "%.5f, %.5f  %.0f\u00b0", location.latitude,
                location.longitude, heading));
    }

    public void setPanoramaListener(PanoramaListener listener) {
        panoramaListener = listener;
    }

    public void setReadyListener(PanoramaReadyListener listener) {
        readyListener = listener;
    }
}
