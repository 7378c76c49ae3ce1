// Stand-in for the sharing services' servers (Todays Plan, Training Peaks, Cycling Analytics,
// Strava) and the Seq log server, which can't be had here: okhttp's MockWebServer on loopback
// answers the endpoints the app's Retrofit interfaces and the Strava stand-in name, from what it is
// sent, and keeps every request so a run can check it. start() points the app at it through the
// app's server setting, the system property rhythmsync.server.
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class SharingServer extends Dispatcher {

    /** Every request received, oldest first. */
    public final List<RecordedRequest> received = new CopyOnWriteArrayList<>();

    private final MockWebServer server = new MockWebServer();
    private volatile boolean refuseTokenOnce;
    private volatile boolean failUploads;
    private volatile CountDownLatch stravaDeauthorizeRelease;
    private int uploads;

    public static SharingServer start() throws IOException {
        SharingServer sharing = new SharingServer();
        sharing.server.setDispatcher(sharing);
        sharing.server.start();
        System.setProperty("rhythmsync.server", "http://" + sharing.server.getHostName() + ":" + sharing.server.getPort());
        return sharing;
    }

    public void stop() throws IOException {
        System.clearProperty("rhythmsync.server");
        server.shutdown();
    }

    /** The next Training Peaks upload is refused as with an expired token. */
    public void refuseTokenOnce() {
        refuseTokenOnce = true;
    }

    /** Every upload is refused with a server error. */
    public void failUploads() {
        failUploads = true;
    }

    /** Strava's deauthorize is answered only once release is counted down. */
    public void holdStravaDeauthorizeUntil(CountDownLatch release) {
        stravaDeauthorizeRelease = release;
    }

    /** The requests received for a path, oldest first. */
    public List<RecordedRequest> requests(String path) {
        List<RecordedRequest> matching = new CopyOnWriteArrayList<>();
        for (RecordedRequest request : received) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                matching.add(request);
            }
        }
        return matching;
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String formField(RecordedRequest request, String name) {
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().clone().readUtf8());
        return form.queryParameter(name);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        String path = request.getRequestUrl().encodedPath();
        JsonObject body = new JsonObject();
        if (path.equals("/api/v3/oauth/deauthorize") && stravaDeauthorizeRelease != null) {
            try {
                stravaDeauthorizeRelease.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        switch (path) {
            case "/rest/oauth/access_token":
            case "/api/v3/oauth/token":
                body.addProperty("access_token", "token-for-" + formField(request, "code"));
                return json(body);
            case "/oauth/token":
                String grant = formField(request, "grant_type");
                String from = "refresh_token".equals(grant) ? formField(request, "refresh_token") : formField(request, "code");
                body.addProperty("access_token", "token-for-" + from);
                body.addProperty("refresh_token", "refresh-" + from);
                return json(body);
            case "/rest/auth/logout":
                return json("true");
            case "/oauth/deauthorize":
            case "/api/v3/oauth/deauthorize":
            case "/api/events/raw":
                return new MockResponse().setResponseCode(200);
        }
        if (failUploads) {
            return new MockResponse().setResponseCode(500);
        }
        switch (path) {
            case "/rest/files/upload":
                body.addProperty("id", ++uploads);
                body.addProperty("status", "received");
                return json(body);
            case "/api/v3/uploads":
                body.addProperty("id", ++uploads);
                return json(body);
            case "/v1/file":
                if (refuseTokenOnce) {
                    refuseTokenOnce = false;
                    return new MockResponse().setResponseCode(401);
                }
                return json("[{\"athleteId\": \"" + request.getHeader("Authorization").substring("Bearer ".length()) + "\"}]");
            case "/api/me/upload":
                body.addProperty("user_id", 1);
                body.addProperty("upload_id", ++uploads);
                body.addProperty("status", "processing");
                return json(body);
        }
        if (path.startsWith("/api/user/")) {
            // an upload is processing when first asked about, then done
            String[] parts = path.split("/");
            body.addProperty("user_id", Long.parseLong(parts[3]));
            body.addProperty("upload_id", Long.parseLong(parts[5]));
            body.addProperty("status", requests(path).size() < 2 ? "processing" : "done");
            return json(body);
        }
        return new MockResponse().setResponseCode(404);
    }
}
