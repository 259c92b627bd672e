/*
 * Mutable bean for one location reply: each field has a plain getter and setter with no checks.
 * Numbers are 0 and texts null until set. LocationStore.save reads all twelve getters into one
 * row, in the same order as its table's columns.
 */
package models;

/**
 * A device's position and state from the server's GetLocation reply.
 */
public class DeviceLocation {

    /**
     * An int here, while DeviceMessage keeps its device id as text; the entry code parses one from
     * the other.
     */
    private int deviceId;

    private String deviceName;

    /**
     * The device's time of the fix, as the server's UTC time text.
     */
    private String deviceUtcDate;

    /**
     * The map-fitted position, as opposed to oLat and oLng.
     */
    private double latitude;

    private double longitude;

    /**
     * The position as the device sent it, before the server fitted it to the map.
     */
    private double oLat;

    private double oLng;

    /**
     * One of the eight compass names, e.g. "northeast".
     */
    private String course;

    /**
     * Kept as text, just as received, and stored in a TEXT column.
     */
    private String speed;

    /**
     * Move, Stop or Offline.
     */
    private String carNowStatus;

    private String status;

    /**
     * Text as received; nothing here parses it.
     */
    private String carStopTime;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceUtcDate() {
        return deviceUtcDate;
    }

    public void setDeviceUtcDate(String deviceUtcDate) {
        this.deviceUtcDate = deviceUtcDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getOLat() {
        return oLat;
    }

    public void setOLat(double oLat) {
        this.oLat = oLat;
    }

    public double getOLng() {
        return oLng;
    }

    public void setOLng(double oLng) {
        this.oLng = oLng;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCarStopTime() {
        return carStopTime;
    }

    public void setCarStopTime(String carStopTime) {
        this.carStopTime = carStopTime;
    }
}
