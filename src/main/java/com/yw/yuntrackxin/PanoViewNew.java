/*
 * Tracks one device on a map with a street panorama beside it, polling the server every 15 seconds
 * while the screen is in the foreground. onCreate builds both fragments, points the panorama at
 * the lat and lng extras once it is ready, and creates RefreshTimer. onResume requests at once and
 * starts the countdown; each countdown end requests and restarts, and onPause cancels it. When a
 * successful reply differs from the last drawn location, onResponse saves it and redraws the
 * single marker. It also moves the map and the panorama to that location, turns the panorama to
 * the reported course and shows the panorama container.
 */
package com.yw.yuntrackxin;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import storage.LocationStore;

import panorama.PanoramaFragment;

import models.DeviceLocation;

import utils.AppPrefs;
import utils.HttpRequest;

/**
 * 查看全景Activity
 */
public class PanoViewNew extends BaseFragmentActivity implements View.OnClickListener,
        HttpRequest.HttpListener {

    private TextView titleView;

    /**
     * Taken from the DeviceID extra, falling back to the SelectDeviceID preference when the extra
     * is absent.
     */
    private int deviceId;

    /**
     * Countdown whose end sends the next request; onResume starts it and onPause cancels it.
     */
    private RefreshTimer timer;

    private Activity activity;

    private DeviceLocation currentLocation;

    /**
     * Null until the first successful reply, so that reply always draws.
     */
    private DeviceLocation lastLocation;

    YWMap map;

    /**
     * Panorama placed in rl_pano. It receives the start point from the ready listener and the
     * device position and heading from onResponse.
     */
    PanoramaFragment panoFragment;

    /**
     * 请求获得设备位置
     * 
     * @Title: requestLocation
     * @return void　返回类型
     */
    private void requestLocation() {
        // onResponse acts only on type 0, the same number passed here.
        HttpRequest request = new HttpRequest(activity, 0, false,
                "GetLocation");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("loginName", AppPrefs.getInstance().getString(
                "LoginName"));
        parameters.put("password", AppPrefs.getInstance()
                .getString("LoginPwd"));
        parameters.put("deviceId", deviceId);
        parameters.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
        parameters.put("mapType", AppPrefs.getInstance().getString("MapType"));
        parameters.put("language", Locale.getDefault().toString());
        request.setListener(this);
        request.execute(parameters);
    }

    /**
     * @param direct
     *            行驶方向
     * @param status
     *            设备状态
     * @return int 图标资源id
     * @Description: 响应对应的图标
     */
    private int iconForStatus(String status, String direct) {
        // 'Move' and 'Stop' choose their own icon sets, and any other status uses the alive set.
        // The bare else branches end each inner chain, so an unmatched direction falls through to
        // the unknown icon. For example, 'Move' with 'due south' gives dev_car_gif_5.
        if (status.equals("Move"))
            if (direct.equals("due north"))
                return R.drawable.dev_car_gif_1;
            else if (direct.equals("northeast"))
                return R.drawable.dev_car_gif_2;
            else if (direct.equals("due east"))
                return R.drawable.dev_car_gif_3;
            else if (direct.equals("southeast"))
                return R.drawable.dev_car_gif_4;
            else if (direct.equals("due south"))
                return R.drawable.dev_car_gif_5;
            else if (direct.equals("southwest"))
                return R.drawable.dev_car_gif_6;
            else if (direct.equals("due west"))
                return R.drawable.dev_car_gif_7;
            else if (direct.equals("northwest"))
                return R.drawable.dev_car_gif_8;
            else
                ;
        else if (status.equals("Stop"))
            if (direct.equals("due north"))
                return R.drawable.dev_car_gif_stop_1;
            else if (direct.equals("northeast"))
                return R.drawable.dev_car_gif_stop_2;
            else if (direct.equals("due east"))
                return R.drawable.dev_car_gif_stop_3;
            else if (direct.equals("southeast"))
                return R.drawable.dev_car_gif_stop_4;
            else if (direct.equals("due south"))
                return R.drawable.dev_car_gif_stop_5;
            else if (direct.equals("southwest"))
                return R.drawable.dev_car_gif_stop_6;
            else if (direct.equals("due west"))
                return R.drawable.dev_car_gif_stop_7;
            else if (direct.equals("northwest"))
                return R.drawable.dev_car_gif_stop_8;
            else
                ;
        else if (direct.equals("due north"))
            return R.drawable.dev_car_gif_alive_1;
        else if (direct.equals("northeast"))
            return R.drawable.dev_car_gif_alive_2;
        else if (direct.equals("due east"))
            return R.drawable.dev_car_gif_alive_3;
        else if (direct.equals("southeast"))
            return R.drawable.dev_car_gif_alive_4;
        else if (direct.equals("due south"))
            return R.drawable.dev_car_gif_alive_5;
        else if (direct.equals("southwest"))
            return R.drawable.dev_car_gif_alive_6;
        else if (direct.equals("due west"))
            return R.drawable.dev_car_gif_alive_7;
        else if (direct.equals("northwest"))
            return R.drawable.dev_car_gif_alive_8;
        else
            ;
        // Reached for any direction outside the eight compass strings.
        return R.drawable.dev_car_unknown;
    }

    /**
     * @Title: applyTheme
     * @Description 应用主题
     * @return void 返回类型
     */
    private void applyTheme() {
        findViewById(R.id.rl_Header).setBackgroundResource(
                App.getInstance().getAppTheme().getHeaderBackground());
        findViewById(R.id.frag_map_tool_Bar).setBackgroundResource(
                App.getInstance().getAppTheme().getToolbarBackground());
    }

    /**
     * @Title: initViews
     * @return void 返回类型
     * @Description: 初始化地图和全景
     */
    private void initViews() {
        // The container is looked up here; onResponse makes it visible once a location is drawn.
        panoContainer = findViewById(R.id.rl_pano);
        // Both map and panoFragment are created in this method, so onCreate must call it before
        // registering listeners on them.
        map = new YWMap();
        Bundle bundle = new Bundle();
        bundle.putString("key", "map");
        map.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.rl_Center,
                map).commit();
        panoFragment = new PanoramaFragment();
        Bundle panoBundle = new Bundle();
        panoBundle.putString("key", "panoView");
        panoFragment.setArguments(panoBundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.rl_pano, panoFragment)
                .commit();
    }

    FrameLayout panoContainer;

    @Override
    public void onResponse(String url, int type, String data) {
        try {
            JSONObject result = new JSONObject(data);
            // Only a type-0 reply with Code 1 is used. A missing key throws JSONException, which
            // is only printed.
            if (type == 0 && result.getInt("Code") == 1) {
                currentLocation = new DeviceLocation();
                currentLocation.setDeviceId(result.getInt("DeviceID"));
                currentLocation.setDeviceName(result.getString("DeviceName"));
                currentLocation.setDeviceUtcDate(result.getString("DeviceUtcDate"));
                currentLocation.setLatitude(result.getDouble("Latitude"));
                currentLocation.setLongitude(result.getDouble("Longitude"));
                currentLocation.setOLat(result.getDouble("OLat"));
                currentLocation.setOLng(result.getDouble("OLng"));
                currentLocation.setCourse(result.getString("Course"));
                currentLocation.setSpeed(result.getString("Speed"));
                currentLocation.setCarNowStatus(result.getString("CarNowStatus"));
                currentLocation.setStatus(result.getString("Status"));
                currentLocation.setCarStopTime(result.getString("CarStopTime"));

                // Exact double comparison, so any coordinate change redraws, as does a new course
                // or status text. A change in speed or time alone does not.
                if (lastLocation == null
                        || currentLocation.getLatitude() != lastLocation.getLatitude()
                        || currentLocation.getLongitude() != lastLocation.getLongitude()
                        || (!currentLocation.getCourse().equals(lastLocation.getCourse()))
                        || (!currentLocation.getCarNowStatus().equals(lastLocation.getCarNowStatus()))) {
                    // 保存定位信息
                    new LocationStore().save(currentLocation);
                    // Assigned before drawing, so the next reply is compared against this one.
                    lastLocation = currentLocation;
                    // Clearing first keeps a single device marker.
                    map.clearMarkers();
                    map.addMarker(currentLocation.getLatitude(), currentLocation.getLongitude(),
                            iconForStatus(currentLocation.getCarNowStatus(),
                                    currentLocation.getCourse()),
                            result.getInt("DeviceID") + "", false);
                    map.moveTo(currentLocation.getLatitude(), currentLocation.getLongitude(), true);
                    // The panorama is moved to the same position as the marker.
                    panoFragment.setLocation(new YWLatLng(currentLocation.getLatitude(),
                            currentLocation.getLongitude()));
                    // Course text maps to a heading in degrees clockwise from north, in 45-degree
                    // steps; for example, 'southwest' gives 225. Any other text keeps 0, the same
                    // as due north.
                    float rotate = 0;
                    if (currentLocation.getCourse().equals("due north")) {
                        rotate = 0;
                    } else if (currentLocation.getCourse().equals("northeast")) {
                        rotate = 45;
                    } else if (currentLocation.getCourse().equals("due east")) {
                        rotate = 90;
                    } else if (currentLocation.getCourse().equals("southeast")) {
                        rotate = 135;
                    } else if (currentLocation.getCourse().equals("due south")) {
                        rotate = 180;
                    } else if (currentLocation.getCourse().equals("southwest")) {
                        rotate = 225;
                    } else if (currentLocation.getCourse().equals("due west")) {
                        rotate = 270;
                    } else if (currentLocation.getCourse().equals("northwest")) {
                        rotate = 315;
                    }

                    panoFragment.setHeading(rotate);
                    // The panorama container is shown only after a location has been drawn.
                    panoContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_Back: // 返回
            this.finish();
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_common_map_pano_new);
        App.getInstance().addActivity(this);
        activity = this;
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1)
            deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
        findViewById(R.id.rl_Back).setOnClickListener(this);

        initViews();
        applyTheme();

        titleView = findViewById(R.id.tv_DevTitle);

        panoFragment.setPanoramaListener(new PanoramaFragment.PanoramaListener() {
        });

        panoFragment.setReadyListener(new PanoramaFragment.PanoramaReadyListener() {

            @Override
            public void onCreate() {
                // The start point comes from the lat and lng extras, each 0.0 when absent. Later
                // replies move the panorama to the device position.
                double lat = getIntent().getDoubleExtra("lat", 0.0);
                double lng = getIntent().getDoubleExtra("lng", 0.0);
                // 这里指定起始点
                panoFragment.setLocation(new YWLatLng(lat, lng));
            }
        });

        // A 15-second countdown with 1-second ticks. onTick is empty, and polling only begins in
        // onResume.
        timer = new RefreshTimer(15 * 1000, 1000);
        // 设置地图加载的监听事件
        map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {

            @Override
            public void onCreate() {
                // Map controls are hidden once the map reports it is created.
                map.setControlsVisible(false);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in the foreground.
        timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling onFinish directly requests at once and starts the countdown for the next
        // request.
        timer.onFinish();
    }

    /**
     * Each countdown end requests a location and restarts the activity's timer field, so requests
     * repeat every 15 seconds until cancel is called.
     */
    class RefreshTimer extends CountDownTimer {

        public RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            requestLocation();
            // Restarts through the outer field, which onCreate assigns before onResume can run.
            timer.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    public PanoViewNew() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    titleView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
