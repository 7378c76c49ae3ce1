/*
 * Tests ScanActivity under Robolectric with StandInMonitor devices, and provides static helpers
 * the other test classes reuse. start() grants permissions and launches the activity, idle()
 * drains the main looper, connect() taps an advertised monitor in the scan list, and navigate()
 * picks an item from the app's popup menu. The tests cover the scan list, the Bluetooth-off
 * request, live heart rate and zones, disconnecting and a lost link, sport mode, the help tour,
 * the menu screens and the help screen. Clicks and monitor events queue work on the main looper,
 * so each is followed by idle() before any view is checked.
 */
package com.dranodex.scosche.rhythmsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import me.toptas.fancyshowcase.FancyShowCaseView;
import standin.StandInMonitor;

/**
 * The main screen with the stand-in monitor: scan, connect, live heart rate, disconnect, sport
 * mode, tours and navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Grants location and both Bluetooth permissions and switches Bluetooth on before the activity
     * is built, so its creation already sees them. setup() then takes the activity through create,
     * start and resume until it is visible.
     */
    static ScanActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StandInMonitor.switchBluetoothOn(true);
        return Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper that are due at the current clock time; delayed
     * tasks wait until the clock is moved, as idleFor does below.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The monitor advertises and the user taps it in the list. */
    static void connect(ScanActivity activity, StandInMonitor monitor) {
        // After the advertisement is processed, the loop clicks every row whose address matches
        // this monitor. If no row matches, nothing is clicked and no error is raised here, so a
        // later assertion is what fails.
        monitor.advertise();
        idle();
        ListView list = activity.findViewById(R.id.scanneddevices);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BluetoothContent.BluetoothItem) list.getAdapter().getItem(i)).device.getAddress().equals(monitor.device.getAddress())) {
                // The click passes a null view and uses the row index as both position and id.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * Opens the popup menu through the activity's imageButton, then hands the chosen item to the
     * latest popup's click listener, as tapping it would.
     */
    static void navigate(ScanActivity activity, int item) {
        activity.imageButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    private ScanActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsSupportedMonitorsAndDropsUnseenOnes() {
        // Both monitors advertise once; afterwards only seen keeps advertising, each second for
        // twelve seconds, after which gone must have left the list.
        StandInMonitor seen = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        StandInMonitor gone = StandInMonitor.of(StandInMonitor.Model.RHYTHM_PLUS);
        seen.advertise();
        gone.advertise();
        idle();
        ListView list = activity.findViewById(R.id.scanneddevices);
        assertEquals(2, list.getAdapter().getCount());
        // A row's text is "Connect" followed by the model's display name.
        assertEquals("Connect Rhythm 24", list.getAdapter().getItem(0).toString());

        for (int second = 0; second < 12; second++) {
            // idleFor moves the looper clock forward a second and runs the tasks that fall due,
            // which idle() alone would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seen.advertise();
            idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Connect Rhythm 24", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // Bluetooth is switched off before a second activity is built; the one from setUp was
        // created with it on.
        StandInMonitor.switchBluetoothOn(false);
        ScanActivity off = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The activity must ask for ACTION_REQUEST_ENABLE as the next activity it starts.
        Intent request = shadowOf(off).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void connectShowsLiveHeartRateAndWritesClockDetailsAndZones() {
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);

        // A single connection writes the clock once, the user details once and the default zones
        // 114, 133, 152 and 171 (read unsigned).
        assertEquals("Disconnect: Rhythm 24", text(R.id.disconnectButton));
        assertEquals(1, monitor.currentTimeWritten.size());
        assertEquals(1, monitor.userDetailsWritten.size());
        assertEquals("[114, -123, -104, -85]", java.util.Arrays.toString(monitor.zonesWritten.get(0)));

        // 140 lies between the limits 133 and 152, hence zone 3.
        monitor.sendHeartRate(140, true);
        idle();
        assertEquals("140", text(R.id.heartRate));
        assertEquals("3\nZone", text(R.id.zoneLabel));
        assertEquals("87%", text(R.id.percent));

        // With contact reported as lost, the rate shows "???" and the zone label is hidden, not
        // just left at its last value.
        monitor.sendHeartRate(0, false);
        idle();
        assertEquals("???", text(R.id.heartRate));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoneLabel).getVisibility());
    }

    @Test
    public void disconnectButtonAndLostConnectionReturnToTheScanList() {
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);
        // A disconnect the user asks for returns to the scan list without any dialog; the lost
        // link further down must raise one titled deviceDisconnected_label.
        activity.findViewById(R.id.disconnectButton).performClick();
        idle();
        assertFalse(monitor.isConnected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanneddevices).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        connect(activity, monitor);
        assertTrue(monitor.isConnected());
        // goOutOfRange ends the link from the monitor's side, unlike the button above.
        monitor.goOutOfRange();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanneddevices).getVisibility());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.deviceDisconnected_label), shadowOf(error).getTitle().toString());
        // the lost link was retried, and each client was closed before the next one opened
        assertEquals(5, monitor.clients.size());
        for (android.bluetooth.BluetoothGatt client : monitor.clients) {
            assertTrue(shadowOf(client).isClosed());
        }
    }

    @Test
    public void sportModeIsWrittenAndShownAsTheMonitorReportsIt() {
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);
        // A RHYTHM_24 gets the sport-mode button as soon as it connects.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sportModeMenuButton).getVisibility());

        activity.findViewById(R.id.sportModeMenuButton).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // MODE (a header), Heart Rate, Running, Cycling
        findList(menu.getContentView()).performItemClick(null, 3, 3);
        idle();
        // Choosing Cycling writes the single mode value 2, and the label follows the choice
        // without waiting for the monitor.
        assertEquals("[2]", monitor.sportModesWritten.toString());
        assertEquals("Cycling", text(R.id.sportModeLabel));

        // Mode 5 reported by the monitor shows Swimming, so the label follows the monitor's
        // reports as well as the user's choice.
        monitor.sendSportMode(5);
        idle();
        assertEquals("Swimming", text(R.id.sportModeLabel));
    }

    @Test
    public void otherModelsHaveNoSportModeButton() {
        connect(activity, StandInMonitor.of(StandInMonitor.Model.RHYTHM_E));
        // RHYTHM_E hides the button as INVISIBLE rather than GONE, so the button still takes its
        // place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sportModeMenuButton).getVisibility());
    }

    @Test
    public void helpMenuShowsTheHeartRateTourOneViewAfterAnother() {
        connect(activity, StandInMonitor.of(StandInMonitor.Model.RHYTHM_24));
        // The info item starts the tour. Each FancyShowCaseView is added as the last child of the
        // content view, and clicking one brings up the next one in that place.
        shadowOf(activity).clickMenuItem(R.id.infoIcon);
        ViewGroup content = activity.findViewById(android.R.id.content);

        // The tour has four steps: the sport-mode button, a step titled HEART RATE ZONE, a third
        // step that is not inspected, and the menu button.
        FancyShowCaseView first = (FancyShowCaseView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(activity.findViewById(R.id.sportModeMenuButton), first.getFocusView());
        first.performClick();
        FancyShowCaseView second = (FancyShowCaseView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("HEART RATE ZONE", second.getTitle());
        second.performClick();
        FancyShowCaseView third = (FancyShowCaseView) content.getChildAt(content.getChildCount() - 1);
        third.performClick();
        FancyShowCaseView last = (FancyShowCaseView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(activity.imageButton, last.getFocusView());
        last.performClick();
        // Once the last step is clicked, the content view's last child is no longer a showcase, so
        // the tour has ended.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof FancyShowCaseView);
    }

    @Test
    public void menuOpensEachScreen() {
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);
        // Each menu item is checked by a view only its screen contains. nav_home must bring back
        // the connected main screen, and nav_disconnect must drop the link and show the scan list.
        navigate(activity, R.id.nav_mydetails);
        assertNotNull(activity.findViewById(R.id.genderSelector));
        navigate(activity, R.id.nav_configuresharing);
        assertNotNull(activity.findViewById(R.id.sharingApps_recycler_view));
        navigate(activity, R.id.nav_sync);
        assertNotNull(activity.findViewById(R.id.fitFileRecycler));
        navigate(activity, R.id.nav_softwareupdate);
        assertNotNull(activity.findViewById(R.id.updateButton));
        navigate(activity, R.id.nav_help);
        assertNotNull(activity.findViewById(R.id.contactUsLayout));
        navigate(activity, R.id.nav_home);
        assertEquals("Disconnect: Rhythm 24", text(R.id.disconnectButton));
        navigate(activity, R.id.nav_disconnect);
        assertFalse(monitor.isConnected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanneddevices).getVisibility());
    }

    @Test
    public void helpOpensLinksUserGuideAndContactWithTheMonitorsDetails() {
        connect(activity, StandInMonitor.of(StandInMonitor.Model.RHYTHM_24));
        navigate(activity, R.id.nav_help);

        // The privacy and additional-information rows each start a view of their link, read back
        // as the next started activity.
        activity.findViewById(R.id.privacyPolicyLayout).performClick();
        assertEquals("https://www.company.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.addlInfoLayout).performClick();
        assertEquals("https://www.company.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // The user guide opens in a popup window that holds the PDF view rather than starting
        // another activity.
        activity.findViewById(R.id.userGuideLayout).performClick();
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        assertNotNull(guide.getContentView().findViewById(R.id.pdfview));

        // The contact dialog offers a dial intent and an email intent; the email one is started
        // wrapped, with the mail intent kept in EXTRA_INTENT.
        activity.findViewById(R.id.contactUsLayout).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        contact.findViewById(R.id.phoneSupportButton).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        contact.findViewById(R.id.emailSupportButton).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Uri.decode turns the percent escapes back into text, so the body can be searched for the
        // connected monitor's name and serial.
        String body = android.net.Uri.decode(email.getDataString());
        assertTrue(body, body.contains("Name: Rhythm 24") && body.contains("Serial: SN12345"));
    }

    /**
     * Searches depth first, checking the view itself before its children in order, and returns the
     * first ListView found, or null when there is none; the popup's content view only wraps the
     * list.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
