/*
 * Serializable bean for one alarm, so it can travel whole in an intent extra and be read back by
 * the screen that gets it. Every field has a plain getter and setter with no checks.
 */
package models;

import java.io.Serializable;

/**
 * An alarm message of a device, handed to the map screen as intent extra "MsgModel".
 */
public class DeviceMessage implements Serializable {

    /**
     * Fixed, so the serialized form doesn't rest on a UID computed from the class's members.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Text here, while DeviceLocation keeps its id as an int; the entry code writes both from the
     * same value.
     */
    private String deviceID;

    private String deviceName;

    /**
     * Degrees, the alarm's position, which the entry code also puts in the "lat" and "lng" extras.
     */
    private double lat;

    private double lng;

    /**
     * The alarm code: 1 to 7, 9 and 29 have their own labels.
     */
    private int notificationType;

    /**
     * Free text; the entry code defaults it to an empty string.
     */
    private String message;

    /**
     * The device's time of the alarm, as the server's UTC time text.
     */
    private String deviceUTCTime;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDeviceUTCTime() {
        return deviceUTCTime;
    }

    public void setDeviceUTCTime(String deviceUTCTime) {
        this.deviceUTCTime = deviceUTCTime;
    }
}
