package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the car's Bluetooth module, which can't be had here. On Robolectric's Bluetooth
 * shadows it answers the app's scans with a device named by the last 7 characters of the car's SN,
 * and each GATT connection the app asks for with service fff0 (fff1 notify with its 2902 switch,
 * fff2 write), coming up connected. The connection keeps what the app last wrote to fff2.
 */
public class CarModule {

    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    private final Set<BluetoothGatt> answered = new HashSet<BluetoothGatt>();

    public CarModule(String sn) {
        shadowOf(device).setName(sn.substring(sn.length() - 7));
    }

    /**
     * Answers the scans running now and the connections asked for since the last call.
     */
    public void answer() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            scan.onLeScan(device, -60, new byte[0]);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (!answered.add(gatt))
                continue;
            BluetoothGattService service = new BluetoothGattService(uuid("fff0"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("fff1"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(device.getAddress());
        }
    }

    /**
     * Drops the link of the app's latest connection with a timeout, as when the car goes out of range.
     */
    public void drop() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(null);
        shadow.notifyDisconnection(device.getAddress());
        shadow.setGattCallback(callback);
        callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * @return what the app last wrote to fff2, or null for nothing
     */
    public String written() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty())
            return null;
        ShadowBluetoothGatt shadow = Shadow.extract(gatts.get(gatts.size() - 1));
        byte[] bytes = shadow.getLatestWrittenBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
