package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the tracking server, which can't be had here: a small HTTP server on this machine
 * that answers the app's form posts to GetLocation, GetAddress and SendCommand with JSON, from the
 * account in account.txt beside it. Each device keeps its state as the calls change it: GetLocation
 * moves it one point on along its route, SendCommand arms, disarms, starts it and switches its
 * Bluetooth.
 */
public class TrackingServer {

    private static final String[] STATUS = { "dianya", "gsm", "gps", "scf", "fdj", "warnTxt",
            "warnTime" };

    /**
     * The methods called so far, in order.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    private String loginName, password;

    private final Map<String, Device> devices = new HashMap<String, Device>();

    private final List<String[]> places = new ArrayList<String[]>();

    private static class Device {
        String[] row;
        final Map<String, Object> status = new LinkedHashMap<String, Object>();
        final List<String[]> route = new ArrayList<String[]>();
        int at = -1;
        String stopTime = "";
        boolean bluetooth = true;
    }

    public TrackingServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/standin/account.txt"))) {
            String[] row = line.split("\t");
            if (row[0].equals("account")) {
                loginName = row[1];
                password = row[2];
            } else if (row[0].equals("device")) {
                Device device = new Device();
                device.row = row;
                for (int i = 0; i < STATUS.length; i++)
                    device.status.put(STATUS[i], row[4 + i]);
                devices.put(row[1], device);
            } else if (row[0].equals("point")) {
                devices.get(row[1]).route.add(row);
            } else if (row[0].equals("place")) {
                places.add(row);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        String method = exchange.getRequestURI().getPath().substring(1);
        byte[] reply = json(answer(method, form)).getBytes(StandardCharsets.UTF_8);
        calls.add(method);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized Map<String, Object> answer(String method, Map<String, String> form) {
        if (!loginName.equals(form.get("loginName")) || !password.equals(form.get("password")))
            return reply(0, "Wrong login name or password");
        if (method.equals("GetAddress"))
            return address(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lng")));
        Device device = devices.get(form.get("deviceId"));
        if (device == null)
            return reply(0, "Unknown device");
        if (method.equals("GetLocation"))
            return location(device);
        if (method.equals("SendCommand"))
            return command(device, form.get("commandType"), form.get("commandParam"));
        return reply(0, "Unknown method " + method);
    }

    private Map<String, Object> location(Device device) {
        device.at = Math.min(device.at + 1, device.route.size() - 1);
        String[] point = device.route.get(device.at);
        String now = utc(new Date());
        if (!point[5].equals("Stop"))
            device.stopTime = "";
        else if (device.stopTime.isEmpty())
            device.stopTime = now;
        double lat = Double.parseDouble(point[2]), lng = Double.parseDouble(point[3]);
        Map<String, Object> reply = reply(1, null);
        reply.put("DeviceID", Integer.parseInt(device.row[1]));
        reply.put("DeviceName", device.row[2]);
        reply.put("DeviceUtcDate", now);
        reply.put("Latitude", lat);
        reply.put("Longitude", lng);
        reply.put("OLat", lat);
        reply.put("OLng", lng);
        reply.put("Course", point[4]);
        reply.put("Speed", point[6]);
        reply.put("CarNowStatus", point[5]);
        reply.put("Status", "1".equals(device.status.get("fdj")) ? "ACC on" : "ACC off");
        reply.put("CarStopTime", device.stopTime);
        reply.put("sn", device.row[3]);
        reply.putAll(device.status);
        return reply;
    }

    private Map<String, Object> command(Device device, String type, String param) {
        switch (type) {
        case "SF":
            device.status.put("scf", "1");
            return reply(1, "Armed");
        case "CF":
            device.status.put("scf", "0");
            return reply(1, "Disarmed");
        case "S71QD":
            device.status.put("fdj", "1");
            return reply(1, "Engine started");
        case "S71XUNCHE":
            return reply(1, "Horn and lights on: the car is calling");
        case "S81":
            if (!param.equals("btopen741741") && !param.equals("btclose741741"))
                return reply(0, "Unknown parameter " + param);
            device.bluetooth = param.equals("btopen741741");
            return reply(1, device.bluetooth ? "Device Bluetooth on" : "Device Bluetooth off");
        default:
            return reply(0, "Unknown command " + type);
        }
    }

    /**
     * The nearest named place within 3 km.
     */
    private Map<String, Object> address(double lat, double lng) {
        String[] nearest = null;
        double nearestKm = 3;
        for (String[] place : places) {
            double km = distanceKm(lat, lng, Double.parseDouble(place[1]), Double.parseDouble(place[2]));
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        if (nearest == null)
            return reply(0, "No named place near");
        Map<String, Object> reply = reply(1, null);
        reply.put("Address", nearest[3]);
        return reply;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, Object> reply(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("Code", code);
        if (message != null)
            reply.put("Message", message);
        return reply;
    }

    private static String utc(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private static String json(Map<String, Object> fields) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (out.length() > 1)
                out.append(',');
            out.append(quote(field.getKey())).append(':');
            out.append(field.getValue() instanceof Number ? field.getValue() : quote(field.getValue()));
        }
        return out.append('}').toString();
    }

    private static String quote(Object text) {
        return '"' + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
