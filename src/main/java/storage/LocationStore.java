/*
 * SQLiteOpenHelper on the application context, so App.onCreate must have run first. It keeps one
 * table, location, which onCreate makes the first time the file is opened. save opens the database
 * for writing, inserts one row and closes it again, so every save pays a full open.
 */
package storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yw.yuntrackxin.App;

import models.DeviceLocation;

/**
 * 定位信息的存储: every accepted location of a device, one row each, in the app's database.
 */
public class LocationStore extends SQLiteOpenHelper {

    public LocationStore() {
        // Version 1 is the only schema there is.
        super(App.getInstance(), "locations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id AUTOINCREMENT numbers rows in insert order and never reuses a number; the other
        // columns copy DeviceLocation's fields one for one.
        db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER,"
                + " device_name TEXT, device_utc_date TEXT, latitude REAL, longitude REAL, o_lat REAL,"
                + " o_lng REAL, course TEXT, speed TEXT, car_now_status TEXT, status TEXT,"
                + " car_stop_time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(DeviceLocation location) {
        SQLiteDatabase db = getWritableDatabase();
        // Values are bound as arguments, not spliced into the SQL, so quotes in a device name
        // can't break the statement.
        db.execSQL("INSERT INTO location (device_id, device_name, device_utc_date, latitude, longitude,"
                + " o_lat, o_lng, course, speed, car_now_status, status, car_stop_time)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
                location.getDeviceId(), location.getDeviceName(), location.getDeviceUtcDate(),
                location.getLatitude(), location.getLongitude(), location.getOLat(),
                location.getOLng(), location.getCourse(), location.getSpeed(),
                location.getCarNowStatus(), location.getStatus(), location.getCarStopTime() });
        close();
    }
}
