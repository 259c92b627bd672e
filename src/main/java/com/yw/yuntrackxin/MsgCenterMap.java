/*
 * Shows one alarm message from the message center on a map. onCreate reads the DeviceMessage from
 * the intent, embeds a YWMap fragment and, once the map reports it is created, drops a marker at
 * the message position and opens its info window. The info window adapter rebuilds a popup through
 * refreshText, which composes a device, alarm type and time summary and asks the server for a
 * reverse-geocoded address while none is stored. onResponse stores that address and, while the
 * following flag is set, opens the window again so the popup shows it.
 */
package com.yw.yuntrackxin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.maputils.YWMap;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import models.DeviceMessage;

import utils.AppPrefs;
import utils.HttpRequest;
import utils.TimeUtils;

/**
 * 查看地图Activity
 */
public class MsgCenterMap extends BaseFragmentActivity implements View.OnClickListener,
        HttpRequest.HttpListener {

    /**
     * Centering toggle; its checked state is passed to the map on each click.
     */
    private CheckBox checkBox;

    YWMap map;

    /**
     * True while the device's info window is meant to stay open. Map clicks clear it, marker
     * clicks set it from the marker state, and onResponse reopens the window only while it is
     * true.
     */
    private boolean following = true;

    /**
     * Read from the intent in onCreate. Every map callback and refreshText read it, so it must be
     * set before the map reports creation.
     */
    private DeviceMessage message;

    /**
     * Built by refreshText and ending in a newline. It is empty on the first call, so the popup
     * text is only set from it once a refresh has already run.
     */
    String summary;

    /**
     * Stays empty until a GetAddress reply with Code 1 fills it with the location label, a colon
     * and the returned address. While it is empty, every refreshText sends another request.
     */
    String address;

    /**
     * Replaced on every refreshText, so addressView always points into the newest popup.
     */
    private View popupView;

    private TextView addressView;

    private Activity activity;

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
     * @Title: refreshText
     * @Description: 刷新图标上气泡的文字
     * @return void 返回类型
     */
    private void refreshText() {
        // A new popup is inflated first, so the text written below lands in the view the info
        // window adapter returns.
        this.createInfoView();
        // Uses the summary from the previous call, because summary is only rebuilt further down.
        // With no address yet, the popup shows the no-address text.
        if (!TextUtils.isEmpty(summary))
            if (!TextUtils.isEmpty(address))
                this.addressView.setText(summary + address);
            else
                this.addressView
                        .setText(summary
                                + getResources().getString(
                                        R.string.message_Location)
                                + getResources().getString(R.string.colon)
                                + getResources().getString(
                                        R.string.message_NoAdress));
        String notificationText;
        // Types 1 to 7, 9 and 29 pick fixed string resources. Any other type, for example 8, falls
        // back to the message's own text.
        switch (message.getNotificationType()) {
        case 1:
            notificationText = getResources().getString(
                    R.string.gps_state_enter);
            break;
        case 2:
            notificationText = getResources().getString(
                    R.string.gps_state_leave);
            break;
        case 3:
            notificationText = getResources().getString(
                    R.string.gps_state_over_speed);
            break;
        case 4:
            notificationText = getResources().getString(
                    R.string.fence_alram_state_enter);
            break;
        case 5:
            notificationText = getResources().getString(
                    R.string.fence_alram_state_leave);
            break;
        case 6:
            notificationText = getResources().getString(
                    R.string.device_state_vibrate);
            break;
        case 7:
            notificationText = getResources().getString(
                    R.string.fence_state_vibrate);
            break;
        case 9:
            notificationText = getResources().getString(R.string.illegal_move);
            break;
        case 29:
            notificationText = getResources().getString(
                    R.string.battery_fast_low);
            break;
        default:
            notificationText = message.getMessage();
            break;
        }
        // Three lines: the device name, then the alarm-type label with the text chosen above, then
        // the last-time label with the device UTC time converted to local time.
        summary = message.getDeviceName()
                + "\n"
                + getResources().getString(R.string.message_AlarmType)
                + getResources().getString(R.string.colon)
                + notificationText
                + "\n"
                + getResources().getString(R.string.device_LastLongTime)
                + getResources().getString(R.string.colon)
                + TimeUtils.format(
                        TimeUtils.toLocalTime(message.getDeviceUTCTime()),
                        "") + "\n";
        // With no address yet, a reverse-geocode request is sent and its reply fills the popup
        // later. Otherwise the popup gets the full text now.
        if (TextUtils.isEmpty(address))
            this.requestAddress(this.message);
        else
            this.addressView.setText(this.summary + address);
    }

    /**
     * @Title: initMap
     * @Description: 初始化地图
     * @return void 返回类型
     */
    private void initMap() {
        map = new YWMap();
        Bundle bundle = new Bundle();
        bundle.putString("key", "");
        map.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.rl_Center, map)
                .commit();
    }

    /**
     * @Title: requestAddress
     * @param pMessage
     *            消息模型
     * @return void 返回类型
     * @Description: 请求反地址解析
     */
    private void requestAddress(DeviceMessage pMessage) {
        // onResponse acts only on type 0, the same number passed here.
        HttpRequest request = new HttpRequest(activity, 0, false,
                "GetAddress");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("loginName", AppPrefs.getInstance().getString(
                "LoginName"));
        parameters.put("password",
                AppPrefs.getInstance().getString("LoginPwd"));
        parameters.put("loginType",
                AppPrefs.getInstance().getInt("LoginMode"));
        parameters.put("deviceId", pMessage.getDeviceID());
        // The message's own coordinates go out as strings, with the map type from preferences and
        // the device locale.
        parameters.put("lat", pMessage.getLat() + "");
        parameters.put("lng", pMessage.getLng() + "");
        parameters.put("mapType", AppPrefs.getInstance().getString("MapType"));
        parameters.put("language", Locale.getDefault().toString());
        request.setListener(this);
        request.execute(parameters);
    }

    /**
     * @Title: createInfoView
     * @return void 返回类型
     * @Description: 创建图标上的气泡
     */
    private void createInfoView() {
        // Inflated without a parent. The alarm and status rows are hidden so only the location
        // text shows.
        popupView = activity
                .getLayoutInflater()
                .inflate(R.layout.map_popwindow, null);
        addressView = popupView.findViewById(R.id.mapinfo_location);
        popupView.findViewById(R.id.mapinfo_alarm).setVisibility(View.GONE);
        popupView.findViewById(R.id.mapinfo_status).setVisibility(View.GONE);
    }

    @Override
    public void onResponse(String url, int type, String data) {
        try {
            JSONObject result = new JSONObject(data);
            if (type == 0) {
                // Only Code 1 stores an address. Any other code shows the no-address text,
                // leaves address empty and stops there: refreshing would ask again.
                if (result.getInt("Code") == 1) {
                    this.address = getResources().getString(
                            R.string.message_Location)
                            + getResources().getString(R.string.colon)
                            + result.getString("Address");
                    this.addressView.setText(summary + address);
                } else {
                    this.addressView.setText(summary
                            + getResources().getString(R.string.message_Location)
                            + getResources().getString(R.string.colon)
                            + getResources().getString(
                                    R.string.message_NoAdress));
                    return;
                }
                // Now that address is set, this refresh rebuilds the popup without another
                // request. showInfoWindow then asks the adapter for the window again.
                refreshText();
                if (following)
                    map.showInfoWindow(message.getDeviceID());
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
        case R.id.cb_Center:
            // Map centering follows the checkbox state after the click.
            map.setCentered(checkBox.isChecked());
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_map);
        App.getInstance().addActivity(this);
        // Stored before any request or popup can be made, because requestAddress and
        // createInfoView use it.
        activity = this;
        // 返回按钮的监听
        findViewById(R.id.rl_Back).setOnClickListener(this);
        // rl_Locate has no case in onClick, so its clicks reach the default branch.
        findViewById(R.id.rl_Locate).setOnClickListener(this);
        checkBox = findViewById(R.id.cb_Center);
        checkBox.setOnClickListener(this);
        // The map must exist before the listeners below are registered on it.
        initMap();
        message = (DeviceMessage) getIntent().getSerializableExtra("MsgModel");
        // 设置地图点击的监听事件
        map.setOnMapTapListener(new YWMap.OnMapTapListener() {

            @Override
            public void onMapTap(double lat, double lng) {
                // 清除地图上的气泡标注
                map.clearInfoMarkers();
                // 在地图上点击的位置添加一个气泡标注
                map.addInfoMarker(
                        lat,
                        lng,
                        R.drawable.map_point,
                        getResources().getString(R.string.map_popup_addMapClick),
                        false);

            }
        });
        map.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(String id, boolean state) {
                if (Integer.valueOf(id) == null)
                    return state;
                refreshText();
                // Both following and the return value take the negation of the state the map
                // passes in.
                following = !state;
                return !state;
            }
        });
        // 设置地图点击的监听事件
        map.setYWMapOnClickListener(new YWMap.YWMapOnClickListener() {
            @Override
            public void onMapClick(double lat,
                    double lng) {
                // 在跟踪设备时，点击地图，则取消跟踪
                if (following) {
                    map.hideInfoWindow(message.getDeviceID());
                    following = !following;
                }
            }
        });
        map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(String id) {
                if (Integer.valueOf(id) == null)
                    return null;
                // Each time the map asks for the window, refreshText rebuilds popupView and the
                // adapter returns that new view.
                refreshText();
                return popupView;
            }
        });
        // 设置地图加载的监听事件
        map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {

            @Override
            public void onCreate() {
                // 在地图上显示设备的位置
                map.addMarker(message.getLat(),
                        message.getLng(), R.drawable.dev_car_unknown,
                        message.getDeviceID() + "", false);
                map.moveTo(message.getLat(),
                        message.getLng(), true);
                map.showInfoWindow(message.getDeviceID());
            }
        });

        applyTheme();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key on key-down closes the screen and consumes the event. Other keys go to the
        // superclass.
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
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
