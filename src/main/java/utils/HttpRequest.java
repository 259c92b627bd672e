/*
 * Each request holds its fixed type, URL and listener; execute can be called with the form
 * parameters, once or many times. The form is built and sent on a new thread, and the reply goes
 * back through a Handler on the main looper. The listener therefore runs on the main thread, and
 * only when the post succeeded. A progress dialog, if asked for, covers the time in between.
 */
package utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yw.yuntrackxin.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

/**
 * One call of the tracking server: the parameters are posted as a form to the server's method
 * off the main thread, and the reply text is handed to the listener on the main thread.
 */
public class HttpRequest {

    public interface HttpListener {
        /**
         * url is the full address and type the value given to the constructor, so one listener can
         * serve many requests.
         */
        void onResponse(String url, int type, String data);
    }

    private final Context context;

    /**
     * Handed back with the reply, so that one listener can tell its requests apart.
     */
    private final int type;

    private final boolean showProgress;

    private final String url;

    private HttpListener listener;

    public HttpRequest(Context context, int type, boolean showProgress, String method) {
        this.context = context;
        this.type = type;
        this.showProgress = showProgress;
        // Plain concatenation; no separator is added between server_url and method.
        this.url = context.getString(R.string.server_url) + method;
    }

    public void setListener(HttpListener listener) {
        this.listener = listener;
    }

    public void execute(final Map<String, Object> parameters) {
        // Shown at once on the calling thread, and dismissed on the main thread whether or not the
        // reply came.
        final ProgressDialog progress = showProgress ? ProgressDialog.show(context, null,
                context.getString(R.string.loading)) : null;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread, since network work is not allowed on the main thread.
                final String data = post(parameters);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the listener runs, so the listener may open dialogs of
                        // its own.
                        if (progress != null)
                            progress.dismiss();
                        // No reply, no call: the next request asks again.
                        if (data != null)
                            listener.onResponse(url, type, data);
                    }
                });
            }
        }).start();
    }

    private String post(Map<String, Object> parameters) {
        try {
            StringBuilder form = new StringBuilder();
            // Example: {a=1, b="x y"} gives "a=1&b=x+y", in the map's own iteration order; values
            // go through String.valueOf, so a null value is sent as the text "null".
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // The \A delimiter makes the whole body one token; an empty body gives "", which is
            // still delivered.
            Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String data = reply.hasNext() ? reply.next() : "";
            reply.close();
            return data;
        } catch (IOException e) {
            Log.w("HttpRequest", url, e);
            return null;
        }
    }
}
