/*
 * Tests the monitor software-update screen and the automatic update of a monitor found in DFU
 * mode, under Robolectric. Each test starts a ScanActivity and connects a StandInMonitor through
 * ScanActivityTest's helpers. startedDfu checks that DfuService was the next service started and
 * returns its intent. progress sends the local broadcasts that DfuBaseService uses for progress,
 * so the screen can be driven without a real transfer.
 */
package com.dranodex.scosche.rhythmsync;

import static com.dranodex.scosche.rhythmsync.ScanActivityTest.connect;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.idle;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.StandInMonitor;

/** Software update of a connected monitor, and of one found in DFU mode, through Nordic DFU. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {

    private ScanActivity activity;

    @Before
    public void setUp() {
        activity = ScanActivityTest.start();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent startedDfu() {
        // Reads from the application's shadow, since the service is started with the application
        // context rather than the activity.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    /**
     * The broadcast names the device address, which ties the progress to the connected monitor.
     */
    private void progress(String address, int percent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, percent).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address));
        idle();
    }

    @Test
    public void olderMonitorIsUpdatedWithTheBundledPackage() {
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);
        navigate(activity, R.id.nav_softwareupdate);
        // A default Rhythm 24 reports firmware 1.00 and software 4.10, below the bundled 4.16.
        assertEquals("1.00", text(R.id.firmwareVersion));
        assertEquals("4.10", text(R.id.softwareVersion));
        assertEquals("New version available: 4.16", text(R.id.newVersionAvailable));

        activity.findViewById(R.id.updateButton).performClick();
        Intent dfu = startedDfu();
        assertEquals(monitor.device.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // 0 is the default if the extra is missing, so the assertion fails unless the bundled v416
        // package resource is passed.
        assertEquals(R.raw.scosche_application_app_boot_pkg_v416, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        progress(monitor.device.getAddress(), 42);
        assertEquals("Update 42%", text(R.id.statusText));
        // The completed value replaces the screen in flContent with SoftwareUpdateStatusFragment.
        progress(monitor.device.getAddress(), DfuBaseService.PROGRESS_COMPLETED);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SoftwareUpdateStatusFragment);
    }

    @Test
    public void versionsCompareByNumberNotByText() {
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        // Compared as text, "4.9" sorts above "4.16"; compared by number, 9 is below 16, so an
        // update to 4.16 is still offered.
        monitor.softwareRevision = "4.9";
        connect(activity, monitor);
        navigate(activity, R.id.nav_softwareupdate);
        assertEquals("New version available: 4.16", text(R.id.newVersionAvailable));

        // Disconnecting and draining the looper before connecting the next monitor keeps the two
        // connections apart.
        activity.getBluetoothHelper().disconnectDevice();
        idle();
        StandInMonitor current = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        current.softwareRevision = "4.16";
        connect(activity, current);
        navigate(activity, R.id.nav_softwareupdate);
        // An equal version shows an empty label and disables the update button.
        assertEquals("", text(R.id.newVersionAvailable));
        assertFalse(activity.findViewById(R.id.updateButton).isEnabled());

        // a Rhythm+ reports no software revision: none is kept from the Rhythm 24 before it
        activity.getBluetoothHelper().disconnectDevice();
        idle();
        StandInMonitor plus = StandInMonitor.of(StandInMonitor.Model.RHYTHM_PLUS);
        plus.firmwareRevision = "3.15";
        connect(activity, plus);
        navigate(activity, R.id.nav_softwareupdate);
        assertEquals("3.15", text(R.id.firmwareVersion));
        assertEquals("", text(R.id.softwareVersion));
    }

    @Test
    public void monitorInDfuModeIsUpdatedWhenConnected() {
        StandInMonitor dfuMode = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24_DFU);
        // Only connecting is needed: the DFU service starts without opening the update screen,
        // using the same bundled package.
        connect(activity, dfuMode);
        Intent dfu = startedDfu();
        assertEquals(dfuMode.device.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.scosche_application_app_boot_pkg_v416, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        assertEquals(activity.getString(R.string.startingFirmwareUpdate_label), text(R.id.statusText));
    }

    @Test
    public void notificationBringsTheAppForward() {
        // Opening NotificationActivity must start SplashActivity and finish itself.
        NotificationActivity opened = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
    }
}
