/*
 * Posts a form-encoded request to the config server and turns the reply into one callback. The
 * constructor seeds the form with the request id and the app's package, and addParam and
 * addJsonParam append more fields. execute reads the server address, captures the query and queues
 * the HTTP call. deliver then sends a failure to onError and a success to onSuccess. For id 0 it
 * first stores the returned config and any push keys in preferences.
 */
package com.ads.manager.facebook.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ads.manager.AdsConfig;
import com.common.core.listener.ApiCallback;
import com.common.core.model.JsonData;
import com.common.core.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request to the config server. It is sent off the main thread, in the order the requests
 * were made, and its answer is handed to the callback on the main thread.
 * The server's address is the "api_url" setting.
 */
public class ApiRequest {
    /**
     * Static and single-threaded, so a slow server holds up every later request from any instance,
     * because each waits for the one before it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final ApiCallback listener;
    private final int id;
    private final Context context;
    /**
     * Uri.Builder percent-encodes each key and value, so a value such as JSON text from
     * addJsonParam travels as one form field.
     */
    private final Uri.Builder form = new Uri.Builder();

    public ApiRequest(ApiCallback listener, int id, Context context) {
        this.listener = listener;
        this.id = id;
        this.context = context;
        form.appendQueryParameter("id", String.valueOf(id));
        form.appendQueryParameter("package", context.getPackageName());
    }

    public void addParam(String key, String value) {
        form.appendQueryParameter(key, value);
    }

    public void addJsonParam(String key, JsonData value) {
        form.appendQueryParameter(key, value.toString());
    }

    public void execute() {
        // Read when the request runs, not when it is built, so a changed api_url also applies to
        // requests created earlier; with nothing saved the request goes to localhost port 8080.
        final String url = PreferenceHelper.getStringOrDefault("api_url", context, "http://localhost:8080/");
        // The query is captured here on the calling thread, so parameters added after execute are
        // not sent.
        final String query = form.build().getEncodedQuery();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            JSONObject answer = null;
            String error;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // A non-200 status reads the error stream so its JSON message can be reported;
                // getErrorStream may be null when there is no body, and that case becomes an
                // IOException naming the status.
                InputStream in = status == HttpURLConnection.HTTP_OK
                        ? connection.getInputStream() : connection.getErrorStream();
                if (in == null) {
                    throw new IOException("HTTP " + status);
                }
                // The \A delimiter matches only the start of input, so next() returns the whole
                // body; an empty body becomes "", which JSONObject rejects with a JSONException.
                Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(body.hasNext() ? body.next() : "");
                // The message falls back to the status text, e.g. "HTTP 500" for a failing reply
                // without a message field; on a 200 this text goes unused, because deliver reads
                // the message from the answer.
                error = json.optString("message", "HTTP " + status);
                answer = status == HttpURLConnection.HTTP_OK ? json : null;
                connection.disconnect();
            } catch (IOException | JSONException e) {
                error = e.toString();
            }
            // Copied into final locals because the lambda below cannot capture the reassigned
            // answer and error.
            final JSONObject result = answer;
            final String message = error;
            // Posting to the main looper puts deliver, and with it the config save and the
            // callback, on the main thread.
            mainThread.post(() -> deliver(result, message));
        });
    }

    private void deliver(JSONObject answer, String error) {
        // A null answer stands for any failure: a transport error, a parse error or a non-200
        // status, with error holding the text.
        if (answer == null) {
            listener.onError(id, error);
            return;
        }
        Object data = answer.opt("data");
        // Only request id 0 saves a config, and it saves the whole data object before the listener
        // runs, so the listener already reads the new config; data that is not an object, e.g. an
        // array, is passed on without being saved.
        if (id == 0 && data instanceof JSONObject) {
            JSONObject config = (JSONObject) data;
            AdsConfig.saveAdsConfig(context, config.toString());
            // Each push key is saved only when present, so a config without it keeps the value
            // saved earlier.
            for (String key : new String[]{"push_id", "push_auth"}) {
                if (config.has(key)) {
                    PreferenceHelper.saveString(key, config.optString(key), context);
                }
            }
        }
        // data is null when the answer has no data field, and the message is "" when it has none.
        listener.onSuccess(id, data, answer.optString("message"));
    }
}
