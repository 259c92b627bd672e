/*
 * Shows a tracked vehicle's status screen and sends it commands, either straight over a Bluetooth
 * LE link to the tracker or through the server. onCreate wires the views and click handlers, asks
 * the server for the vehicle status and starts a 7-second timer that repeats that request.
 * onResume registers a Bluetooth state receiver and starts a 10-second LE scan; the scan callback
 * picks the device whose name equals the last seven characters of the stored serial and hands it
 * to connectHandler, and gattCallback then finds the fff0 service, turns on rx notifications and
 * stores the tx characteristic. Server replies arrive in onResponse, which fills the status
 * strings that refreshUi repaints from, while the flags connected, deviceFound, btEnabled and
 * pendingBtState are written from GATT callbacks, the receiver and the UI thread alike.
 */
package com.yw.yuntrackxin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AppPrefs;
import utils.HttpRequest;
import utils.TimeUtils;

import s.ConfirmDialog;
import s.ToastUtils;

/**
 * 蓝牙选项
 */
public class LanyaHome extends BaseActivity implements View.OnClickListener, HttpRequest.HttpListener {
    /**
     * Keeps this activity as the Context passed to HttpRequest and ConfirmDialog, including from
     * inside anonymous listeners.
     */
    private LanyaHome activity;

    private TextView connectText, bleSwitchText, connectStatusText, gpsText, gsmText, voltageText, deviceNameText,
            warnTimeText, engineText;

    private ImageView bluetoothIcon, bleSwitchIcon, connectIcon, gpsIcon, gsmIcon, voltageIcon, scfIcon, scfDotIcon,
            engineIcon, countdownIcon;

    /**
     * Read from the "SelectDeviceID" preference in onCreate and sent as deviceId in both the
     * location request and server commands.
     */
    private int selectedDeviceId;
    /**
     * deviceSn starts from the "DeviceSN" preference and is replaced whenever a status reply
     * carries "sn". selectedCommand is set by onClick before any send, and updateCommandUi and the
     * action 5 reply compare against it.
     */
    String deviceSn, selectedCommand;
    /**
     * Set true only after service discovery has stored txCharacteristic; onClick uses it to choose
     * a BLE write over an HTTP command, so it must never be true while txCharacteristic is null.
     */
    private boolean connected = false;
    /**
     * Set when the scan matches or any ACL link comes up; refreshUi clears it whenever the phone
     * adapter is off, and it alone drives the "connected" text.
     */
    private boolean deviceFound = false;

    LinearLayout sfLayout, cfLayout, qdLayout, xcLayout;

    /**
     * Raw server values, kept until a reply carries the key again. refreshUi treats "1" as on for
     * scf, fdj, gps and gsm and parses voltage as a float, so these defaults draw everything as
     * off until the first reply.
     */
    String voltage = "0", gsmLevel = "0", gpsStatus = "0", scfStatus = "0", engineStatus = "0", warnMessage = " ",
            warnTime = " ", deviceName = "Bluetooth";

    // 定时查询车辆位置的计时器
    LocationRefreshTimer locationTimer;


    /**
     * 确认对话框
     */
    ConfirmDialog confirmDialog;
    /**
     * Created in onCreate on the main thread; setScanning posts the delayed scan stop to it.
     */
    private Handler mainHandler; // 用于延时停止扫描


    /******************************** 蓝牙相关 *****************************************/
    private BluetoothAdapter bluetoothAdapter = null;// 当前蓝牙适配器
    // pendingBtState: 正在等待服务器返回的蓝牙状态; btEnabled: 设备蓝牙开关状态
    private boolean pendingBtState, btEnabled = false;

    /**
     * Replaced by connectHandler and again by onServicesDiscovered; closeGatt releases it on
     * disconnect and in onDestroy.
     */
    public BluetoothGatt gatt;
    public BluetoothGattService gattService; // 操作蓝牙用的gatt服务
    /**
     * Both stay null until onServicesDiscovered finds them, and txCharacteristic is reset on every
     * disconnect; writeTxCharacteristic uses txCharacteristic directly, so writes are only reached
     * while connected is true.
     */
    public BluetoothGattCharacteristic rxCharacteristic, txCharacteristic; // 服务中的读写通道
    public BluetoothDevice bleDevice;

    /* 蓝牙读写主要UUID、uuid */
    private static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"); // 主要服务
    private static final UUID txUuid = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"); // 写数据uuid
    private static final UUID rxUuid = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB"); // 读数据uuid
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral push rx changes to
     * onCharacteristicChanged.
     */
    private static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"); // 通知开关描述符


    private BluetoothStateBroadcastReceive bluetoothReceiver;// 蓝牙状态广播接收器
    private static HashMap<UUID, BluetoothGattCharacteristic> map = new HashMap<UUID, BluetoothGattCharacteristic>();

    /**
     * Runs for every advertisement seen, often many times for the same device. The match takes the
     * serial's last seven characters, so deviceSn "123456789012345" (length 15) gives substring(8,
     * 15) = "9012345", and only a device advertising exactly that name is accepted.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getName() != null && device.getName().length() > 0) {
                Log.i("Bluetooth", "device:" + device.getName() + ",mac:" + device.getAddress());
                String moduleName = deviceSn.substring(deviceSn.length() - 7, deviceSn.length());
                if (device.getName().equals(moduleName)) {
                    if (bleDevice == null) {
                        // The lock is on the callback object; rechecking bleDevice inside it makes
                        // sure only one of several matching advertisements claims the device and
                        // sends the connect message.
                        synchronized (this) {
                            if (bleDevice == null) {
                                bleDevice = device;
                                deviceFound = true;
                                // Stops the scan as soon as the device is taken, so no further
                                // advertisements arrive while connecting.
                                setScanning(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshUi();
                                    }
                                });
                                // Seeing the device advertise means its Bluetooth is on, so both
                                // the shown and the pending state are set true, keeping a later
                                // server reply from flipping the switch back.
                                if (!btEnabled) {
                                    btEnabled = true;
                                    pendingBtState = btEnabled;
                                }
                                // connectGatt is not called here; the empty message moves the
                                // connect onto connectHandler's looper, which is the main one
                                // because the handler is created during activity construction.
                                connectHandler.sendEmptyMessage(0);
                            }
                        }
                    }
                }
            }
        }

    };

    /**
     * Ignores the message contents; any earlier gatt is disconnected first so only the newest
     * connection is used. bleDevice must already be set, which the scan callback does before
     * sending.
     */
    private Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (gatt != null)
                gatt.disconnect();
            // autoConnect true lets the stack keep trying until the device is in range, and the
            // result arrives in gattCallback.onConnectionStateChange.
            gatt = bleDevice.connectGatt(LanyaHome.this, true, gattCallback);
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /*
         * 连接状态改变回调
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                Log.i("Bluetooth", "进入onConnectionStateChange方法,状态码是:" + status + ",新状态是:" + newState);
                // Only a GATT_SUCCESS status is read as a state change; any other status is
                // treated as a drop below.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery finishes in onServicesDiscovered. Because disconnects null
                        // txCharacteristic, connected is usually false here and only becomes true
                        // after discovery finds tx.
                        gatt.discoverServices();
                        connected = txCharacteristic != null;
                        Log.i("Bluetooth", "连接到蓝牙");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i("Bluetooth", "蓝牙已断开");
                        // Clearing bleDevice and txCharacteristic lets the scan callback accept
                        // the device again, and setScanning(true) only starts a new scan because
                        // bleDevice is now null.
                        connected = false;
                        closeGatt(gatt);
                        bleDevice = null;
                        txCharacteristic = null;
                        setScanning(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshUi();
                            }
                        });

                    }
                } else {
                    // A failing status is handled exactly like a clean disconnect: close, forget
                    // the device and rescan.
                    Log.i("Bluetooth", "蓝牙已断开");
                    connected = false;
                    closeGatt(gatt);
                    bleDevice = null;
                    txCharacteristic = null;
                    setScanning(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUi();
                        }
                    });

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /*
         * 读取蓝牙发来的数据
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads are only logged in hex; nothing here changes state or the screen.
            try {
                Log.i("Bluetooth",
                        gatt.getDevice().getName() + "进入读取蓝牙 " + bytesToHex(characteristic.getValue()));
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (rxUuid.equals(characteristic.getUuid())) {
                        Log.i("Bluetooth", "接收Read:" + bytesToHex(characteristic.getValue()));

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * 收到蓝牙发来的数据的通知
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i("Bluetooth", "进入onCharacteristicChanged方法");
            // Notifications from rx are logged as hex and not parsed into the status fields, which
            // come only from the server.
            if (rxUuid.equals(characteristic.getUuid())) {
                Log.i("Bluetooth", "接收的蓝牙状态数据text转换为:" + bytesToHex(characteristic.getValue()));

            }
        }

        /*
         * 发送指令给蓝牙
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("Bluetooth", "进入onCharacteristicWrite方法");
            // Reports the outcome of a write queued by writeTxCharacteristic; the screen was
            // already updated when the write was queued, so a failure here only shows in the log.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("Bluetooth", "写入蓝牙状态:写入成功");
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Log.i("Bluetooth", "写入蓝牙状态:写入失败");
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                Log.i("Bluetooth", "写入蓝牙状态:没权限");
            }
            if (txUuid.equals(characteristic.getUuid())) {
                Log.i("Bluetooth", "WriteChanged:" + bytesToHex(characteristic.getValue()));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i("Bluetooth", "进入了onDescriptorWrite方法");

        }

        /*
         * 客户端连接上服务器后，服务器发现所有服务的回调
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                // Keeps the gatt object the callback reports so the lookups and writes below use
                // the same connection.
                LanyaHome.this.gatt = gatt;
                Log.i("Bluetooth",
                        "进入蓝牙服务:" + LanyaHome.this.gatt.getServices().toString() + ", 状态:" + status);

                List<BluetoothGattService> gattServices = gatt.getServices();

                // Walks every service, characteristic and descriptor only to log their UUIDs and
                // values.
                for (int i = 0; i < gattServices.size(); i++) {
                    Log.i("Bluetooth", "所有的服务里UUID:" + gattServices.get(i).getUuid());
                    for (int j = 0; j < gattServices.get(i).getCharacteristics().size(); j++) {
                        Log.i("Bluetooth", "服务里Characteristics的UUID和值:"
                                + gattServices.get(i).getCharacteristics().get(j).getUuid() + ",值是:"
                                + gattServices.get(i).getCharacteristics().get(j).getValue());
                        for (int k = 0; k < gattServices.get(i).getCharacteristics().get(j).getDescriptors()
                                .size(); k++) {
                            Log.i("Bluetooth", "Characteristicsz里最坑的UUID:"
                                    + gattServices.get(i).getCharacteristics().get(j).getDescriptors().get(k).getUuid());
                        }
                    }

                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Each missing piece below returns early, which leaves connected false so
                    // commands keep going through the server.
                    gattService = LanyaHome.this.gatt.getService(serviceUuid);
                    if (gattService == null) {
                        Log.i("Bluetooth", "Rx服务未找到!");
                        return;
                    }
                    /*
                     * 获取到相应服务中的Characteristic,来进行收发数据
                     */
                    rxCharacteristic = gattService.getCharacteristic(rxUuid);
                    if (rxCharacteristic == null) {
                        Log.i("Bluetooth", "Rx charateristic 没有找到!");
                        return;
                    }

                    // Two steps are needed: setCharacteristicNotification only enables local
                    // delivery, and the CCCD write below tells the peripheral to start sending.
                    boolean isEnableNotification = LanyaHome.this.gatt.setCharacteristicNotification(rxCharacteristic,
                            true);
                    Log.i("Bluetooth", "注册通知" + isEnableNotification);
                    BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(cccdUuid);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    LanyaHome.this.gatt.writeDescriptor(descriptor);

                    // tx is looked up after the descriptor write has been queued; without it the
                    // link counts as not connected.
                    txCharacteristic = gattService.getCharacteristic(txUuid);
                    if (txCharacteristic == null) {
                        Log.i("Bluetooth", "Wx charateristic 没有找到!");

                        return;
                    }
                    // The only place connected becomes true, switching onClick to BLE writes.
                    connected = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUi();
                        }
                    });


                } else {
                    L.w("服务发现收到: " + status);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };

    /**
     * Each byte becomes two lowercase hex digits. Masking with 0xff stops sign extension, so byte
     * -1 gives "ff" rather than "ffffffff", and a leading zero pads single digits: {0x0A, 0xFF}
     * gives "0a" then "ff", "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString().trim();
    }

    private Thread countdownThread = null;
    /**
     * msg.what is the seconds left from a countdown thread, which sends 29 down to 0; any positive
     * value shows xunche_1, and 0 or -1 switches to xunche_2 when the count ends.
     */
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                case 0:
                    countdownIcon.setBackgroundResource(R.drawable.home_lanya_xunche_2);
                    break;
                default:
                    countdownIcon.setBackgroundResource(R.drawable.home_lanya_xunche_1);
                    break;
            }
        }
    };

    /**
     * 应用背景
     */
    private void applyBackground() {
        // Top and bottom backgrounds come from the app-wide theme, not from the layout.
        findViewById(R.id.top).setBackgroundResource(App.getInstance().getAppTheme().getTopBackground());
        findViewById(R.id.bottom).setBackgroundResource(App.getInstance().getAppTheme().getBottomBackground());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lanya_layout);

        activity = this;

        // The serial must be at least seven characters, since the scan callback takes its last
        // seven.
        deviceSn = AppPrefs.getInstance().getString("DeviceSN");

        findViewById(R.id.btnBack).setOnClickListener(this);
        scfIcon = findViewById(R.id.scfIcon);
        scfDotIcon = findViewById(R.id.scfDotIcon);
        engineIcon = findViewById(R.id.engineIcon);
        countdownIcon = findViewById(R.id.countdownIcon);

        bluetoothIcon = findViewById(R.id.bluetoothIcon);
        bleSwitchIcon = findViewById(R.id.bleSwitchIcon);
        connectIcon = findViewById(R.id.connectIcon);
        gpsIcon = findViewById(R.id.gpsIcon);
        gsmIcon = findViewById(R.id.gsmIcon);
        voltageIcon = findViewById(R.id.voltageIcon);

        warnTimeText = findViewById(R.id.warnTimeText);

        connectText = findViewById(R.id.connectText);
        bleSwitchText = findViewById(R.id.bleSwitchText);
        connectStatusText = findViewById(R.id.connectStatusText);
        gpsText = findViewById(R.id.gpsText);
        gsmText = findViewById(R.id.gsmText);
        voltageText = findViewById(R.id.voltageText);
        sfLayout = findViewById(R.id.sfLayout);
        cfLayout = findViewById(R.id.cfLayout);
        qdLayout = findViewById(R.id.qdLayout);
        xcLayout = findViewById(R.id.xcLayout);

        sfLayout.setOnClickListener(this);
        cfLayout.setOnClickListener(this);
        qdLayout.setOnClickListener(this);
        xcLayout.setOnClickListener(this);

        deviceNameText = findViewById(R.id.deviceNameText);
        engineText = findViewById(R.id.engineText);
        // mainHandler is built here on the main thread so the delayed scan stop runs there.
        selectedDeviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
        mainHandler = new Handler();

        // 先检查手机是否支持BLE蓝牙设备
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter onCreate returns early, skipping the button listeners, the first
        // location request, the background and the timer.
        if (bluetoothAdapter == null) {
            ToastUtils.makeToast(getResources().getString(R.string.not_support_ble)).show();
            return;
        }
        // 打开手机的蓝牙设备
        findViewById(R.id.scan_devices_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断是否开启蓝牙，需要呼起对话框
                if (!bluetoothAdapter.isEnabled()) {
                    Log.i("Bluetooth", "onClick - BT not enabled yet");
                    // Request code 1 is the case onActivityResult logs; the actual change of
                    // adapter state arrives through the ACTION_STATE_CHANGED broadcast.
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 1);
                }
                // Repaints right away, before the user answers the enable dialog, so the icon
                // shows the state at the time of the click.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshUi();

                    }
                });

            }
        });

        // 发送指令
        findViewById(R.id.send_command_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否已连接设备
                if (connected) {
                    // 关闭设备蓝牙
                    if (btEnabled) {
                        // Asks the server to switch the tracker's Bluetooth to the opposite of
                        // btEnabled, and records the expected state in pendingBtState, which the
                        // action 5 reply then copies into btEnabled.
                        sendCommand("S81", "btclose741741");
                        pendingBtState = false;
                    } else { // 开启设备蓝牙
                        sendCommand("S81", "btopen741741");

                        pendingBtState = true;
                    }
                } else {
                    ToastUtils.makeToast(getResources().getString(R.string.no_device_connected)).show();
                }
            }
        });

        // 搜索设备
        findViewById(R.id.search_devices_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否已经找到设备

                if (deviceFound) {
                    // A found device only resyncs the pending state to the current one; no command
                    // is sent.
                    pendingBtState = btEnabled;
                }
                // 如果没找到设备显示提示

                else {
                    ToastUtils.makeToast(getResources().getString(R.string.no_device_found)).show();
                }
            }
        });

        // 查询车辆位置
        requestLocation();
        applyBackground();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUi();

            }
        });
        // 开始计时
        locationTimer = new LocationRefreshTimer(7000, 1000);
        locationTimer.start();

    }

    /**
     * 刷新界面
     */
    private void refreshUi() {
        // 刷新上图标
        // 设防状态
        if (scfStatus.equals("1")) {
            scfIcon.setBackgroundResource(R.drawable.car_safe);
            scfDotIcon.setBackgroundResource(R.drawable.home_lanya_dot_on);

        } else {
            scfIcon.setBackgroundResource(R.drawable.car_unsafe);
            scfDotIcon.setBackgroundResource(R.drawable.home_lanya_dot_off);
        }

        // 蓝牙是否开启
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothIcon.setBackgroundResource(R.drawable.home_lanya_bluetooth_off);
            deviceFound = false;
        } else {
            bluetoothIcon.setBackgroundResource(R.drawable.home_lanya_bluetooth_on);
        }
        // The connect text follows deviceFound while the connect icon below follows connected, so
        // a found device without tx shows as connected in text and off in the icon.
        if (deviceFound) {
            connectText.setText(getResources().getString(R.string.connected));
            connectText.setTextColor(getResources().getColor(R.color.gc));
        } else {
            connectText.setText(getResources().getString(R.string.not_connected));
            connectText.setTextColor(getResources().getColor(R.color.xhc));
        }

        // 刷新设备状态信息
        if (btEnabled) {
            bleSwitchText.setTextColor(getResources().getColor(R.color.gc));
            bleSwitchIcon.setBackgroundResource(R.drawable.home_lanya_btswitch_on);
        } else {
            bleSwitchText.setTextColor(getResources().getColor(R.color.xhc));
            bleSwitchIcon.setBackgroundResource(R.drawable.home_lanya_btswitch_off);
        }
        if (connected) {
            connectStatusText.setTextColor(getResources().getColor(R.color.gc));
            connectIcon.setBackgroundResource(R.drawable.home_lanya_on);
        } else {
            connectStatusText.setTextColor(getResources().getColor(R.color.xhc));
            connectIcon.setBackgroundResource(R.drawable.home_lanya_off);
        }

        // 刷新发动机状态和设备名称
        if (engineStatus.equals("1")) {
            engineIcon.setBackgroundResource(R.drawable.home_lanya_xunche);
            engineText.setText(getResources().getString(R.string.engine_on));
        } else {
            engineIcon.setBackgroundResource(R.drawable.home_lanya_xunche_off);
            engineText.setText(getResources().getString(R.string.engine_off));
        }
        deviceNameText.setText(deviceName);
        // 刷新gps信号、gsm信号、电压值
        if (gpsStatus.equals("1")) {
            gpsText.setTextColor(getResources().getColor(R.color.gc));
            gpsIcon.setBackgroundResource(R.drawable.home_lanya_gps_on);
        } else {
            gpsText.setTextColor(getResources().getColor(R.color.xhc));
            gpsIcon.setBackgroundResource(R.drawable.home_lanya_gps_off);
        }
        if (gsmLevel.equals("1")) {
            gsmText.setTextColor(getResources().getColor(R.color.gc));
            gsmIcon.setBackgroundResource(R.drawable.home_lanya_gsm_on);
        } else {
            gsmText.setTextColor(getResources().getColor(R.color.xhc));
            gsmIcon.setBackgroundResource(R.drawable.home_lanya_gsm_off);
        }
        // Voltage of 9 or more is drawn green: "12.3" is green and "8.5" is red; an empty string
        // keeps the text without changing its colour.
        voltageText.setText(voltage + " V");
        if (voltage != null && voltage.length() > 0) {
            if (Float.valueOf(voltage) >= 9) {
                voltageText.setTextColor(getResources().getColor(R.color.gc));
                voltageIcon.setBackgroundResource(R.drawable.home_lanya_voltage_on);
            } else {
                voltageText.setTextColor(getResources().getColor(R.color.xhc));
                voltageIcon.setBackgroundResource(R.drawable.home_lanya_voltage_off);
            }
        }
        // Time and message are joined with a space; both default to a single space until a reply
        // carries them.
        warnTimeText.setText(warnTime + " " + warnMessage);
    }

    /**
     * 注册蓝牙状态广播接收器
     */
    private void registerBluetoothReceiver() {
        // The receiver object is created once and reused by every onResume registration.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothStateBroadcastReceive();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");
        // Registered in onResume and removed in onPause, so state changes are only seen while the
        // screen is in front.
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * 扫描设备
     *
     * @param enable
     */
    private void setScanning(boolean enable) {
        // A scan starts only while no device is held; each start posts a stop 10000 ms later, so a
        // scan that finds nothing ends on its own after 10 s.
        if (enable && this.bleDevice == null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }, 10000);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * 反注册蓝牙广播接收器
     */
    private void unregisterBluetoothReceiver() {
        // Clearing the field after unregistering makes a second call do nothing.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    /**
     * 蓝牙状态广播接收器
     */
    public class BluetoothStateBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The device extra exists only for the ACL broadcasts; the adapter state broadcast has
            // none.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // EXTRA_STATE defaults to 0, which matches neither case below, so it is
                    // ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        // Forgets the device and marks the link down; the GATT objects are left to
                        // the connection callbacks.
                        case BluetoothAdapter.STATE_OFF:
                            bleDevice = null;
                            Toast.makeText(context, "蓝牙已关闭", Toast.LENGTH_SHORT).show();
                            connected = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshUi();
                                        }
                                    });
                                }
                            });

                            break;
                        // Restarting the scan when the adapter turns back on lets the tracker be
                        // found again without leaving the screen.
                        case BluetoothAdapter.STATE_ON:
                            setScanning(true);
                            break;
                    }
                    break;
                // Fires for any device that opens a link, not only the tracker; connected is still
                // true only if tx has already been discovered.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    deviceFound = true;
                    connected = txCharacteristic != null;
                    Toast.makeText(context, "蓝牙设备:" + device.getName() + "已链接", Toast.LENGTH_SHORT).show();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUi();
                        }
                    });

                    break;
                // Clears connected only; bleDevice and txCharacteristic are cleared by the GATT
                // disconnect callback.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    connected = false;
                    Toast.makeText(context, "蓝牙设备:" + device.getName() + "已断开", Toast.LENGTH_SHORT).show();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUi();
                        }
                    });
                    break;
            }
        }

    }// end 蓝牙设备接收器

    /******************************** Http请求回调 *******************************************/

    @Override
    public void onResponse(String url, int action, String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // The action codes match the HttpRequest constructors: 10 is the status request from
            // requestLocation and 5 is the command sent by sendCommand.
            if (action == 10) {

                // Fields change only when Code is 1, and each keeps its previous value when its
                // key is missing from the reply.
                if (obj.getInt("Code") == 1) {

                    if (obj.has("sn")) {
                        deviceSn = obj.getString("sn");
                    }
                    if (obj.has("dianya")) {
                        voltage = obj.getString("dianya");
                    }
                    if (obj.has("gsm")) {
                        gsmLevel = obj.getString("gsm");
                    }
                    if (obj.has("gps")) {
                        gpsStatus = obj.getString("gps");
                    }
                    if (obj.has("scf")) {
                        scfStatus = obj.getString("scf");
                    }
                    if (obj.has("fdj")) {
                        engineStatus = obj.getString("fdj");
                    }
                    if (obj.has("warnTxt")) {
                        warnMessage = obj.getString("warnTxt");
                    }
                    if (obj.has("warnTime")) {
                        warnTime = TimeUtils.formatTime(obj.getString("warnTime"));
                    }
                    // deviceName is built in three steps: the base name, a suffix for the movement
                    // state, then a safe or unsafe suffix; for example DeviceName "Car",
                    // CarNowStatus "Move" and scf "1" give "Car" + " " + cars_moving + " " + safe.
                    if (obj.has("DeviceName")) {
                        deviceName = obj.getString("DeviceName");
                    }
                    if (obj.has("CarNowStatus")) {
                        if (obj.getString("CarNowStatus").equals("Move")) {
                            deviceName += " " + getResources().getString(R.string.cars_moving);
                        } else if (obj.getString("CarNowStatus").equals("Stop")) {
                            deviceName += " " + getResources().getString(R.string.cars_stopped);
                        } else if (obj.getString("CarNowStatus").equals("Offline")) {
                            deviceName += " " + getResources().getString(R.string.devices_outline);
                        } else {
                            // Any CarNowStatus other than Move or Stop, including Offline, gets
                            // the same offline text.
                            deviceName += " " + getResources().getString(R.string.devices_outline);

                        }
                    }
                    // 判断设防状态
                    if (obj.has("scf")) {
                        scfStatus = obj.getString("scf");
                        if (scfStatus.equals("1")) {
                            deviceName += " " + getResources().getString(R.string.safe);
                        } else {
                            deviceName += " " + getResources().getString(R.string.unsafe);

                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUi();
                        }
                    });
                }
            } else if (action == 5) {
                // The pending Bluetooth state is applied whatever the reply says, and a status
                // request follows so the screen catches up with the command's effect.
                btEnabled = pendingBtState;
                requestLocation();
                if (obj.has("Message")) {
                    ToastUtils.makeToast(obj.getString("Message")).show();
                }
                if ("S71XUNCHE".equals(selectedCommand)) {
                    // Interrupting the earlier countdown first ensures only one thread drives
                    // countdownIcon at a time.
                    if (countdownThread != null) {
                        countdownThread.interrupt();
                    }
                    // Sends 29, 28, down to 0 one second apart; an interrupt during sleep ends the
                    // loop early.
                    countdownThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i = 30;
                            while (i > 0) {
                                i--;
                                try {
                                    countdownHandler.sendEmptyMessage(i);
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    });
                    countdownThread.start();
                }
            } else if (action == 15) {

                // Applies the pending state only when Code is 1 and rescans, since the tracker's
                // Bluetooth may now be advertising.
                if (obj.getInt("Code") == 1) {
                    btEnabled = pendingBtState;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUi();
                        }
                    });
                    setScanning(true);

                } else {
                    ToastUtils.makeToast(getResources().getString(R.string.send_failed)).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /******************************* 开启蓝牙回调 *******************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only logs the request code; the adapter change itself is handled by the state receiver.
        switch (requestCode) {
            case 1:
                Log.e("Bluetooth", "正在打开蓝牙");
                break;
            default:
                Log.e("Bluetooth", "wrong request code");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finishWithAnimation(R.anim.save, R.anim.down_in);
                break;
            case R.id.sfLayout:
                // While the engine status is "1" the command goes out at once; otherwise a
                // confirmation dialog comes first, and any earlier dialog is cancelled so they
                // don't stack.
                if (engineStatus.equals("1")) {
                    selectedCommand = "SF";
                    // When the BLE link is up the command is written to tx; otherwise the server
                    // command SF with an empty parameter is sent.
                    if (connected) {
                        sendRemoteCommand("remsf741741");
                    } else {
                        sendCommand("SF", "");
                    }
                } else {
                    if (this.confirmDialog != null) {
                        this.confirmDialog.cancel();
                    }
                    confirmDialog = new ConfirmDialog(activity, R.string.confirm_command);
                    confirmDialog.show();
                    confirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmDialog.cancel();
                            selectedCommand = "SF";
                            // The send happens only from the confirm button, after the dialog is
                            // closed and selectedCommand is set.
                            if (connected) {
                                sendRemoteCommand("remsf741741");
                            } else {
                                sendCommand("SF", "");
                            }
                        }
                    });
                }
                break;
            case R.id.cfLayout:
                if (engineStatus.equals("1")) {
                    selectedCommand = "CF";
                    if (connected) {
                        sendRemoteCommand("remcf741741");
                    } else {
                        sendCommand("CF", "");
                    }
                } else {
                    if (this.confirmDialog != null) {
                        this.confirmDialog.cancel();
                    }
                    confirmDialog = new ConfirmDialog(activity, R.string.confirm_command);
                    confirmDialog.show();
                    confirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmDialog.cancel();
                            selectedCommand = "CF";
                            if (connected) {
                                sendRemoteCommand("remcf741741");
                            } else {
                                sendCommand("CF", "");
                            }
                        }
                    });
                }
                break;
            case R.id.qdLayout:
                // Start and the S71XUNCHE command need no confirmation; selectedCommand is set
                // before sending so the reply or write handler can react to it.
                selectedCommand = "S71QD";
                if (connected) {
                    sendRemoteCommand("remqd741741");
                } else {
                    sendCommand("S71QD", "");
                }
                break;
            case R.id.xcLayout:
                selectedCommand = "S71XUNCHE";
                if (connected) {
                    sendRemoteCommand("remxc741741");
                } else {
                    sendCommand("S71XUNCHE", "");
                }
                break;
        }
    }

    /**
     * 通过蓝牙发送远程指令
     *
     * @param message
     */
    private boolean sendRemoteCommand(String message) {
        // The text is sent as its UTF-8 bytes, and the result is whether the write was queued.
        Log.i("Bluetooth", "Send:" + message);

        return writeTxCharacteristic(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 写入command，并更新界面
     *
     * @param data
     * @return
     */
    private boolean writeTxCharacteristic(byte[] data) {
        // setValue must come before writeCharacteristic, which sends whatever value the
        // characteristic holds. The returned status says the write was queued, not that it
        // arrived; the outcome comes later in onCharacteristicWrite.
        txCharacteristic.setValue(data);

        boolean status = gatt.writeCharacteristic(txCharacteristic);
        Log.i("Bluetooth", "write TXchar - status=" + status);
        // 根据发送结果更新界面
        updateCommandUi(status);
        return status;
    }

    /**
     * 发送指令后更新界面
     *
     * @param result
     */
    private void updateCommandUi(Boolean result) {
        // Runs only on the BLE path and updates the screen at once when the write is queued; the
        // next status reply repaints from server values through refreshUi and may undo it.
        if (result) {
            // 发送指令成功
            if (selectedCommand.equals("S71XUNCHE")) {
                if (countdownThread != null) {
                    countdownThread.interrupt();
                }
                countdownThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int i = 30;
                        while (i > 0) {
                            i--;
                            try {
                                countdownHandler.sendEmptyMessage(i);
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                });
                countdownThread.start();
            } else if (selectedCommand.equals("S71QD")) {
                // For S71QD the engine is drawn as off.
                engineIcon.setBackgroundResource(R.drawable.home_lanya_xunche_off);
                engineText.setText(getResources().getString(R.string.engine_off));
            } else if (selectedCommand.equals("CF")) {
                scfIcon.setBackgroundResource(R.drawable.car_unsafe);
                scfDotIcon.setBackgroundResource(R.drawable.home_lanya_dot_off);
            } else if (selectedCommand.equals("SF")) {
                scfIcon.setBackgroundResource(R.drawable.car_safe);
                scfDotIcon.setBackgroundResource(R.drawable.home_lanya_dot_on);
            }

        }
    }

    private void requestLocation() {
        // Action 10 routes the reply to the status branch of onResponse; the request carries the
        // stored login, device, map type and the current locale.
        HttpRequest req = new HttpRequest(activity, 10, false, "GetLocation");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
        map.put("password", AppPrefs.getInstance().getString("LoginPwd"));

        map.put("deviceId", selectedDeviceId);
        map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
        map.put("mapType", AppPrefs.getInstance().getString("MapType"));
        map.put("language", Locale.getDefault().toString());
        req.setListener(this);
        req.execute(map);
    }

    private void sendCommand(String commandType, String commandParam) {
        // Action 5 routes the reply to the command branch of onResponse, which also applies
        // pendingBtState.
        HttpRequest req = new HttpRequest(activity, 5, true, "SendCommand");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
        map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
        map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
        map.put("deviceId", selectedDeviceId);
        map.put("commandType", commandType);
        map.put("commandParam", commandParam);
        req.setListener(this);
        req.execute(map);
    }

    /**
     * 退出时断开蓝牙连接
     */
    @Override
    protected void onDestroy() {
        // Stops any scan and closes the link so the stack releases the connection when the screen
        // goes away.
        super.onDestroy();
        Log.i("Bluetooth", "onDestroy");
        bluetoothAdapter.stopLeScan(leScanCallback);
        if (gatt != null)
            closeGatt(gatt);
    }

    /**
     * The cache refresh is done while the connection object is still open; after close the gatt
     * object can't be used again, which is why callers set a new one on reconnect.
     */
    public void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            refreshGattCache(gatt);
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * 刷新Android蓝牙的缓存
     *
     * @param gatt
     * @return
     */
    public boolean refreshGattCache(BluetoothGatt gatt) {
        boolean isSuccess = false;
        if (gatt != null) {
            try {
                // refresh is not part of the public BluetoothGatt API, so it is looked up by
                // reflection; any failure is logged and reported as false.
                Method refreshMethod = gatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    isSuccess = (Boolean) refreshMethod.invoke(gatt);
                }
                return isSuccess;
            } catch (Exception e) {
                Log.i("Bluetooth", "刷新蓝牙缓存出现异常");
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBluetoothReceiver();
        // Cancelling the timer breaks the onFinish-restart chain, so no status polling happens
        // while paused.
        locationTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBluetoothReceiver();
        setScanning(true);
        // Calling onFinish directly requests the status at once and restarts the 7-second timer.
        locationTimer.onFinish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the scan here ends a scan started in onResume as soon as the screen is no
        // longer visible.
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * 计时器，定时提交查询车辆位置请求
     */
    class LocationRefreshTimer extends CountDownTimer {

        /**
         * Counts down millisInFuture in steps of countDownInterval; only onFinish does work.
         */
        public LocationRefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            DecimalFormat df = new DecimalFormat("00");

        }

        @Override
        public void onFinish() {
            requestLocation();
            // Restarting from onFinish makes the timer repeat until onPause cancels it.
            locationTimer.start();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves with the same animation as the back button instead of the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithAnimation(R.anim.save, R.anim.down_in);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
