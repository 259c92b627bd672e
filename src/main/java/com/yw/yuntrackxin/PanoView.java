/*
 * Polls the server every 15 seconds for the current position of one device while the screen is in
 * the foreground, and draws it on an embedded YWMap. onCreate picks the device ID, builds the map
 * and creates LocationTimer. onResume sends a request at once and starts the countdown; each
 * countdown end requests again and restarts it, and onPause cancels it. onResponse turns each
 * successful reply into a DeviceLocation. Only when that location differs from the last drawn one
 * does it save it to LocationStore, replace the single marker with a status-and-direction icon and
 * move the camera there.
 */
package com.yw.yuntrackxin;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.yw.maputils.YWMap;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import storage.LocationStore;

import models.DeviceLocation;

import utils.AppPrefs;
import utils.HttpRequest;

/**
 * 查看全景Activity
 */
public class PanoView extends BaseFragmentActivity implements View.OnClickListener,
        HttpRequest.HttpListener {

    private TextView titleView;

    /**
     * Taken from the DeviceID extra, or from the SelectDeviceID preference when the extra is
     * missing.
     */
    private int deviceId;

    /**
     * Countdown whose end sends the next request. onResume starts the polling through it and
     * onPause stops it.
     */
    private LocationTimer timer;

    private Activity activity;

    /**
     * Rebuilt from scratch on every successful reply.
     */
    private DeviceLocation currentLocation;

    /**
     * Last location drawn. It is null until the first successful reply, which makes that reply
     * always draw.
     */
    private DeviceLocation lastLocation;

    YWMap map;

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
        parameters.put("password",
                AppPrefs.getInstance().getString("LoginPwd"));
        // The device ID goes in as an int, alongside the stored login name, password, login mode
        // and map type, and the device locale.
        parameters.put("deviceId", deviceId);
        parameters.put("loginType",
                AppPrefs.getInstance().getInt("LoginMode"));
        parameters.put("mapType", AppPrefs.getInstance().getString("MapType"));
        parameters.put("language", Locale.getDefault().toString());
        request.setListener(this);
        request.execute(parameters);
    }

    /**
     * @Title: iconForStatus
     * @param status
     *            设备状态
     * @param direct
     *            行驶方向
     * @return int 图标资源id
     * @Description: 响应对应的图标
     */
    private int iconForStatus(String status, String direct) {
        // 'Move' and 'Stop' choose their own icon sets, and any other status uses the alive set.
        // The bare else branches end each inner chain, so a direction outside the eight compass
        // strings falls through to the unknown icon. For example, 'Stop' with 'northeast' gives
        // dev_car_gif_stop_2, while 'Move' with 'east' gives dev_car_unknown.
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
        // Reached for any direction outside the eight strings, whatever the status.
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
     * @Title: initMap
     * @return void 返回类型
     * @Description: 初始化地图
     */
    private void initMap() {
        map = new YWMap();
        Bundle bundle = new Bundle();
        bundle.putString("key", "");
        map.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.rl_Center, map)
                .commit();
    }

    @Override
    public void onResponse(String url, int type, String data) {
        try {
            JSONObject result = new JSONObject(data);
            // Only a type-0 reply with Code 1 is used; other replies leave the map untouched. A
            // missing key throws JSONException, which is only printed.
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

                // Redraws only when something shown has changed. Position is compared with exact
                // double equality, so even a shift of 0.000001 degrees counts; a different course
                // or status text also counts. A change in speed or time alone neither saves nor
                // redraws.
                if (lastLocation == null
                        || currentLocation.getLatitude() != lastLocation.getLatitude()
                        || currentLocation.getLongitude() != lastLocation.getLongitude()
                        || (!currentLocation.getCourse().equals(lastLocation.getCourse()))
                        || (!currentLocation.getCarNowStatus().equals(
                                lastLocation.getCarNowStatus()))) {
                    // 保存定位信息
                    new LocationStore().save(currentLocation);
                    // Assigned before drawing, so the next reply is compared against this one.
                    lastLocation = currentLocation;
                    // Clearing first keeps a single device marker on the map.
                    map.clearMarkers();
                    // The marker id is the DeviceID from the reply, as text.
                    map.addMarker(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            iconForStatus(currentLocation.getCarNowStatus(),
                                    currentLocation.getCourse()),
                            result.getInt("DeviceID") + "",
                            false);
                    map.moveTo(currentLocation.getLatitude(), currentLocation.getLongitude(),
                            true);

                    if (currentLocation.getCourse().equals("due north")) {
                    } else if (currentLocation.getCourse().equals("northeast")) {
                    } else if (currentLocation.getCourse().equals("due east")) {
                    } else if (currentLocation.getCourse().equals("southeast")) {
                    } else if (currentLocation.getCourse().equals("due south")) {
                    } else if (currentLocation.getCourse().equals("southwest")) {
                    } else if (currentLocation.getCourse().equals("due west")) {
                    } else if (currentLocation.getCourse().equals("northwest")) {
                    }

                    System.out
                            .println(currentLocation.getLatitude() + "  " + lastLocation.getLatitude()
                                    + "  " + currentLocation.getLongitude() + "  "
                                    + lastLocation.getLongitude() + "  "
                                    + currentLocation.getCourse() + "  "
                                    + lastLocation.getCourse() + "  "
                                    + currentLocation.getCarNowStatus() + "  "
                                    + lastLocation.getCarNowStatus());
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
        setContentView(R.layout.activity_common_map_pano);
        App.getInstance().addActivity(this);
        activity = this;
        // -1 stands for a missing extra.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1)
            deviceId = AppPrefs.getInstance().getInt(
                    "SelectDeviceID");
        findViewById(R.id.rl_Back).setOnClickListener(this);

        initMap();
        applyTheme();

        titleView = findViewById(R.id.tv_DevTitle);

        double lat = getIntent().getDoubleExtra("lat", 0.0);
        double lng = getIntent().getDoubleExtra("lng", 0.0);

        initMap();

        // A 15-second countdown with 1-second ticks. onTick is empty, so only the end of each
        // countdown matters. Nothing starts it here; polling begins in onResume.
        timer = new LocationTimer(15 * 1000, 1000);
        // 设置地图加载的监听事件
        map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {

            @Override
            public void onCreate() {
                // Map controls are hidden as soon as the map reports it is created.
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
        // Calling onFinish directly sends a request at once instead of after 15 seconds, and
        // starts the countdown for the next one.
        timer.onFinish();
    }

    /**
     * A self-restarting countdown. Each end requests a location and calls start on the activity's
     * timer field, so requests repeat every 15 seconds until cancel is called.
     */
    class LocationTimer extends CountDownTimer {

        public LocationTimer(long millisInFuture, long countDownInterval) {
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

    public PanoView() {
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
