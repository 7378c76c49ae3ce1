/*
 * Tests sharing a workout saved from a connected RHYTHM_24 against a local SharingServer that
 * records each request and can refuse a token once or fail the uploads. Each test stores tokens
 * for the services it authorizes, opens the saved workout through SyncTest and presses share. It
 * then waits on the share dialog's rows until every upload has ended, and checks the row states
 * and the requests the server received. One test checks the event logged when the monitor
 * connects.
 */
package com.dranodex.scosche.rhythmsync;

import static com.dranodex.scosche.rhythmsync.ScanActivityTest.connect;
import static com.dranodex.scosche.rhythmsync.SharingSetupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.garmin.fit.Sport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.RecordedRequest;
import standin.SharingServer;
import standin.StandInMonitor;

/** Sharing a saved workout with the authorized services, and the connection log. */
@RunWith(RobolectricTestRunner.class)
public class ShareWorkoutTest {

    private SharingServer server;
    private ScanActivity activity;
    private SharedPreferences pref;
    private StandInMonitor monitor;

    @Before
    public void setUp() throws Exception {
        // The server starts before the activity and the connection, so the event logged on
        // connecting is already among its requests.
        server = SharingServer.start();
        activity = ScanActivityTest.start();
        pref = activity.getPreferences(Context.MODE_PRIVATE);
        monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        // The file is added before connect(), so it is on the monitor by the time the app connects
        // and syncs.
        monitor.addFile(7, 1_000_000_000, StandInMonitor.workoutPart(7, 1_000_000_000L, Sport.RUNNING, 100, 110, 120));
        connect(activity, monitor);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped after each test, so no test sees another test's requests.
        server.stop();
    }

    /**
     * A token stored under a service's key is what authorizes it; key is a string resource id.
     */
    private void authorize(int key, String token) {
        pref.edit().putString(activity.getString(key), token).commit();
    }

    /** Shares the saved workout: the rows of the share dialog, once every upload has ended. */
    private ListView share() throws InterruptedException {
        SyncTest.openSavedWorkout(activity).findViewById(R.id.shareButton).performClick();
        final ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.connectedAppsListView);
        assertNotNull(rows);
        // The wait ends only when every row has a nonzero progress. A row whose progress is still
        // null or 0 has not ended, so waitFor keeps waiting for it.
        waitFor(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Integer progress = ((ShareWorkoutApp) rows.getAdapter().getItem(i)).getProgress();
                if (progress == null || progress == 0) {
                    return false;
                }
            }
            return true;
        });
        return rows;
    }

    private static String state(ListView rows, int row) {
        // Builds the row view afresh from the adapter. A visible doneText means done; otherwise a
        // visible progress bar means uploading; with neither visible the row counts as failed.
        View view = rows.getAdapter().getView(row, null, rows);
        return view.findViewById(R.id.doneText).getVisibility() == View.VISIBLE ? "done"
                : view.findViewById(R.id.uploadProgressBar).getVisibility() == View.VISIBLE ? "uploading" : "failed";
    }

    @Test
    public void uploadsTheWorkoutToEveryAuthorizedService() throws Exception {
        authorize(R.string.todays_plan_token, "tp");
        authorize(R.string.cycling_analytics_token, "ca");
        authorize(R.string.strava_token, "st");
        ListView rows = share();
        // Three authorized services give three rows, and each must have finished its upload.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("done", state(rows, 0));
        assertEquals("done", state(rows, 1));
        assertEquals("done", state(rows, 2));

        // The Today's Plan upload sends its token as a bearer header, and the uploaded body names
        // a .FIT file.
        RecordedRequest todaysPlan = server.requests("/rest/files/upload").get(0);
        assertEquals("Bearer tp", todaysPlan.getHeader("Authorization"));
        assertTrue(todaysPlan.getBody().readUtf8().contains(".FIT"));
        // Exactly one upload request reaches the /api/v3/uploads path.
        assertEquals(1, server.requests("/api/v3/uploads").size());
        // Cycling Analytics' upload is processing until its status is asked twice
        assertEquals(2, server.received.stream().filter(r -> r.getPath().startsWith("/api/user/1/upload/")).count());
    }

    @Test
    public void noAuthorizedServiceOffersToConfigureSharing() {
        Dialog workout = SyncTest.openSavedWorkout(activity);
        workout.findViewById(R.id.shareButton).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        error.findViewById(R.id.configureSharingButton).performClick();
        ScanActivityTest.idle();
        assertFalse(error.isShowing());
        assertFalse(workout.isShowing());
        assertNotNull(activity.findViewById(R.id.sharingApps_recycler_view));
    }

    @Test
    public void aRefusedTrainingPeaksTokenIsRefreshedAndTheUploadTriedAgain() throws Exception {
        authorize(R.string.training_peaks_token, "old");
        authorize(R.string.training_peaks_refresh_token, "r1");
        // The server refuses the first use of a token. The app must then refresh with r1, store
        // the server's new token and send the file a second time.
        server.refuseTokenOnce();
        ListView rows = share();
        assertEquals("done", state(rows, 0));
        // token-for-r1 is the token the server returns for the refresh token r1, and it replaces
        // old in the preferences.
        assertEquals("token-for-r1", pref.getString(activity.getString(R.string.training_peaks_token), ""));
        assertEquals("Bearer token-for-r1", server.requests("/v1/file").get(1).getHeader("Authorization"));
    }

    @Test
    public void aFailedUploadHidesItsSpinner() throws Exception {
        authorize(R.string.todays_plan_token, "tp");
        // With every upload failing, the only row ends with neither doneText nor the progress bar
        // visible.
        server.failUploads();
        assertEquals("failed", state(share(), 0));
    }

    @Test
    public void connectingLogsTheConnectionToTheLogServer() throws Exception {
        // Exactly one event is expected from the single connection, so a second one would keep
        // waitFor waiting.
        waitFor(() -> server.requests("/api/events/raw").size() == 1);
        // The body is a JSON event whose @mt field holds the message, with DeviceName and
        // EventType as properties.
        JsonObject event = JsonParser.parseString(server.requests("/api/events/raw").get(0).getBody().readUtf8()).getAsJsonObject();
        assertEquals("Bluetooth device connected", event.get("@mt").getAsString());
        assertEquals("Rhythm 24", event.get("DeviceName").getAsString());
        assertEquals("BluetoothConnected", event.get("EventType").getAsString());
    }
}
