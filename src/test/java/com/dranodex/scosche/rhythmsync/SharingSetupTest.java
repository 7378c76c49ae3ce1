/*
 * Tests the Configure Sharing screen under Robolectric: each service's row state, its login flow,
 * disconnecting by swipe, and Google Fit heart-rate recording. setUp starts a SharingServer and a
 * ScanActivity, and keeps the activity's private preferences, where the screen stores its tokens.
 * Tests seed or read tokens there, open the screen with navigate, and read the rows through
 * states(). logIn replays a login page's redirect and passes its result back to the activity.
 * waitFor polls for results that arrive asynchronously, and the server records requests so tests
 * can check what was sent.
 */
package com.dranodex.scosche.rhythmsync;

import static com.dranodex.scosche.rhythmsync.ScanActivityTest.connect;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.idle;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.fitness.ConfigClient;
import com.google.android.gms.fitness.HistoryClient;
import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.SharingServer;
import standin.StandInMonitor;

/** Configure Sharing: rows from stored tokens, each service's login, disconnecting, Google Fit. */
@RunWith(RobolectricTestRunner.class)
public class SharingSetupTest {

    /**
     * Started fresh for every test; tests read the requests it recorded and can make it hold a
     * Strava deauthorize reply.
     */
    private SharingServer server;
    private ScanActivity activity;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        server = SharingServer.start();
        activity = ScanActivityTest.start();
        // token() reads from this same preferences object, so values committed here are the ones
        // the sharing screen sees.
        pref = activity.getPreferences(Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Waits for the condition, letting the main looper run and its clock go on meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 400 rounds: 100 ms of looper clock each, about 40 s in all, plus 10 ms of
        // real sleep that gives work on other threads wall time to finish.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A last drain runs anything the final round posted; if the condition never held, the
        // assertion fails the test.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that have not been laid out, so
     * callers must use this rather than the bare view.
     */
    private RecyclerView rows() {
        RecyclerView rows = activity.findViewById(R.id.sharingApps_recycler_view);
        // The fixed 1080 by 2000 size must be tall enough for all five rows, or states() hits a
        // null holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 2000);
        return rows;
    }

    /**
     * Builds one "Name: ButtonText; " entry per row in adapter order, for example "Strava:
     * Connected; ".
     */
    private String states() {
        StringBuilder states = new StringBuilder();
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            states.append(((TextView) row.findViewById(R.id.appName)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.connect)).getText()).append("; ");
        }
        return states.toString();
    }

    /** Taps the row, plays the login page's redirect and hands its result to the activity. */
    private void logIn(int row, Class<? extends Activity> loginActivity, String redirect) {
        // The row must start its login with startActivityForResult, or the next line finds no
        // intent.
        rows().findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(loginActivity.getName(), login.intent.getComponent().getClassName());
        // Builds the login page from the exact intent the screen sent, so any extras the screen
        // set reach the page.
        Activity page = Robolectric.buildActivity(loginActivity, login.intent).setup().get();
        // Assumes the page's WebView is the first child of its content view.
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().length() > 0);
        // The page's WebViewClient must claim the redirect URL by returning true, and handling it
        // must finish the page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        assertTrue(page.isFinishing());
        // Hands the page's result code and data back as if the activity's request had returned.
        shadowOf(activity).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /**
     * "-1" is the default when no value is stored, and disconnecting also leaves "-1", so both
     * cases read the same.
     */
    private String token(int key) {
        return pref.getString(activity.getString(key), "-1");
    }

    @Test
    public void rowsShowConnectedFromTheStoredTokens() {
        // Only Google Fit, Strava and Cycling Analytics get a token, so the other two rows stay on
        // "Connect". The expected string also fixes the row order that the logIn indices depend
        // on: Google Fit 0, Strava 1, Todays Plan 2, Training Peaks 3, Cycling Analytics 4.
        pref.edit().putString(activity.getString(R.string.google_fit_token), "1")
                .putString(activity.getString(R.string.strava_token), "s")
                .putString(activity.getString(R.string.cycling_analytics_token), "c").commit();
        navigate(activity, R.id.nav_configuresharing);
        assertEquals("Google Fit: Connected; Strava: Connected; Todays Plan: Connect; Training Peaks: Connect; "
                + "Cycling Analytics: Connected; ", states());
    }

    @Test
    public void todaysPlanLoginExchangesTheCodeForAToken() throws Exception {
        navigate(activity, R.id.nav_configuresharing);
        // Row 2 is Todays Plan. The redirect carries code abc, and the stored value asserted below
        // is the token returned for that code.
        logIn(2, com.dranodex.scosche.rhythmsync.sharing.TodaysPlanLoginActivity.class, "http://localhost/callback?code=abc");
        waitFor(() -> states().contains("Todays Plan: Connected"));
        assertEquals("token-for-abc", token(R.string.todays_plan_token));
    }

    @Test
    public void trainingPeaksLoginKeepsTheRefreshToken() throws Exception {
        navigate(activity, R.id.nav_configuresharing);
        logIn(3, com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksLoginActivity.class, "http://localhost/callback?code=tp1");
        // Waits on the stored token rather than the row text; the refresh token is stored under
        // its own key.
        waitFor(() -> token(R.string.training_peaks_token).equals("token-for-tp1"));
        assertEquals("refresh-tp1", token(R.string.training_peaks_refresh_token));
    }

    @Test
    public void cyclingAnalyticsTakesTheTokenFromTheRedirect() throws Exception {
        navigate(activity, R.id.nav_configuresharing);
        // Here the token is in the URL fragment after '#' rather than a code to exchange, so it is
        // stored as given.
        logIn(4, com.dranodex.scosche.rhythmsync.sharing.CyclingAnalyticsLoginActivity.class,
                "https://www.cyclinganalytics.com/api/auth#access_token=ca-token&token_type=bearer");
        waitFor(() -> states().contains("Cycling Analytics: Connected"));
        assertEquals("ca-token", token(R.string.cycling_analytics_token));
    }

    @Test
    public void stravaLoginGoesThroughItsLibrary() throws Exception {
        navigate(activity, R.id.nav_configuresharing);
        // Row 1 opens the Strava library's own StravaLoginActivity; the redirect carries an empty
        // state, code st1 and a scope.
        logIn(1, StravaLoginActivity.class, "http://localhost/callback?state=&code=st1&scope=read");
        waitFor(() -> token(R.string.strava_token).equals("token-for-st1"));
    }

    @Test
    public void googleFitAsksForPermissionThroughGoogleSignIn() throws Exception {
        navigate(activity, R.id.nav_configuresharing);
        // Row 0 opens no web page: it asks for a result under GOOGLE_FIT_REQUEST_CODE, and
        // RESULT_OK makes the screen store "1".
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConfigureSharingFragment.GOOGLE_FIT_REQUEST_CODE, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("1", token(R.string.google_fit_token));
        assertTrue(states().startsWith("Google Fit: Connected"));
    }

    @Test
    public void swipingAConnectedRowDisconnectsIt() throws Exception {
        pref.edit().putString(activity.getString(R.string.todays_plan_token), "tp")
                .putString(activity.getString(R.string.google_fit_token), "1").commit();
        navigate(activity, R.id.nav_configuresharing);
        RecyclerView rows = rows();
        // ItemTouchHelper keeps its callback in the private field mCallback, so reflection is the
        // way to reach the swipe handler.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) field.get(rows.getItemDecorationAt(0));
        // Strava at position 1 has no token in this test, so zero movement flags mean rows that
        // are not connected cannot be swiped.
        assertEquals(0, swipe.getMovementFlags(rows, rows.findViewHolderForAdapterPosition(1)));

        // Position 2 is Todays Plan. Its logout request must carry the stored token "tp" as the
        // Authorization header, and the token then falls back to "-1".
        swipe.onSwiped(rows.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        waitFor(() -> server.requests("/rest/auth/logout").size() == 1);
        assertEquals("tp", server.requests("/rest/auth/logout").get(0).getHeader("Authorization"));
        assertEquals("-1", token(R.string.todays_plan_token));

        // disableCount is static and outlives a single test, so the check compares it against the
        // count before the swipe.
        int disabled = ConfigClient.disableCount;
        swipe.onSwiped(rows().findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(disabled + 1, ConfigClient.disableCount);
        // Disconnecting Google Fit stores "0" rather than clearing the key, and the row text
        // returns to "Connect".
        assertEquals("0", token(R.string.google_fit_token));
        assertTrue(states().startsWith("Google Fit: Connect;"));

        // Strava is deauthorized off the main thread; its token goes even if the user leaves first
        pref.edit().putString(activity.getString(R.string.strava_token), "s").commit();
        // Navigating again rebuilds the rows with Strava now connected, so the swipe callback is
        // fetched again below.
        navigate(activity, R.id.nav_configuresharing);
        CountDownLatch release = new CountDownLatch(1);
        server.holdStravaDeauthorizeUntil(release);
        swipe = (ItemTouchHelper.Callback) field.get(rows().getItemDecorationAt(0));
        swipe.onSwiped(rows().findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        // The deauthorize request has reached the server, which holds its reply until the latch is
        // released.
        waitFor(() -> server.requests("/api/v3/oauth/deauthorize").size() == 1);
        // Leaves the screen before the reply arrives; the token must still be cleared once release
        // lets the server answer.
        navigate(activity, R.id.nav_home);
        release.countDown();
        waitFor(() -> token(R.string.strava_token).equals("-1"));
    }

    @Test
    public void googleFitRecordsHeartRateWhileConnected() {
        // A Google Fit token of "1" is what lets readings from the connected monitor be recorded.
        pref.edit().putString(activity.getString(R.string.google_fit_token), "1").commit();
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);
        // INSERTED is static, so it is cleared after connecting to count only this test's inserts.
        HistoryClient.INSERTED.clear();
        monitor.sendHeartRate(120, true);
        monitor.sendHeartRate(125, true);
        idle();
        // Advances the looper 60 s, which flushes both readings as one insert whose data source is
        // named after the model.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, HistoryClient.INSERTED.size());
        assertEquals(2, HistoryClient.INSERTED.get(0).getDataPoints().size());
        assertEquals("Rhythm 24", HistoryClient.INSERTED.get(0).getDataSource().getStreamName());

        // A third reading arrives and the monitor is then disconnected; even after 120 s more, no
        // second insert appears.
        monitor.sendHeartRate(130, true);
        idle();
        activity.findViewById(R.id.disconnectButton).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(1, HistoryClient.INSERTED.size());
    }
}
