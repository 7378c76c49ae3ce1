package com.dranodex.scosche.rhythmsync;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends log events to a Seq server as compact JSON (CLEF), one request per event, without
 * blocking the caller. getInstance() throws IllegalStateException until setup() names a server.
 */
public class SeqLogger {

    private static final MediaType CLEF = MediaType.parse("application/vnd.serilog.clef");
    private static SeqLogger instance;

    private final String serverUrl;
    private final OkHttpClient client = new OkHttpClient();

    private SeqLogger(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** Logs go to serverUrl from now on; with no server (null or empty) logging is not set up. */
    public static void setup(String serverUrl) {
        instance = serverUrl == null || serverUrl.isEmpty() ? null : new SeqLogger(serverUrl);
    }

    public static SeqLogger getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SeqLogger is not set up");
        }
        return instance;
    }

    public void logInfo(String message, JsonObject properties) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject event = properties.deepCopy();
        event.addProperty("@t", iso.format(new Date()));
        event.addProperty("@l", "Information");
        event.addProperty("@mt", message);
        Request request = new Request.Builder()
                .url(serverUrl + "/api/events/raw?clef")
                .post(RequestBody.create(CLEF, event.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("SeqLogger", "Could not send a log event", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
