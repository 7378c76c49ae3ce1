/*
 * Runs ScanActivity under Robolectric with StandInMonitor devices and checks three rules: the
 * model each scan-list item gets from an advertisement, the zone a heart rate falls into under
 * custom limits, and when a RHYTHM_PLUS heart rate is shown given its signal quality and contact
 * bits. Each test starts its own activity through ScanActivityTest's helpers. After each monitor
 * event, idle() must run so the main-looper callbacks reach the views before the assertions.
 */
package com.dranodex.scosche.rhythmsync;

import static com.dranodex.scosche.rhythmsync.ScanActivityTest.connect;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.idle;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInMonitor;

/** The rules the main screen rests on: models by advertised name, zone limits, skin contact. */
@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {

    @Test
    public void modelIsTakenFromTheAdvertisedNameAndServices() {
        ScanActivity activity = ScanActivityTest.start();
        // Every Model value advertises once before a single idle(), so the list is built from all
        // the advertisements together; the assertion fixes both the model names and their order in
        // BluetoothContent.ITEMS.
        for (StandInMonitor.Model model : StandInMonitor.Model.values()) {
            StandInMonitor.of(model).advertise();
        }
        idle();
        List<String> models = new ArrayList<>();
        for (BluetoothContent.BluetoothItem item : BluetoothContent.ITEMS) {
            models.add(item.deviceModel.name());
        }
        assertEquals("[RHYTHM_24, RHYTHM_19, OT_BEAT, RHYTHM_E, RHYTHM_24_DFU, RHYTHM_19_DFU, RHYTHM_E_DFU]", models.toString());
    }

    @Test
    public void customZoneLowerLimitsAreInclusive() {
        ScanActivity activity = ScanActivityTest.start();
        // The custom flag and the four limits are committed before connect(), so the zones written
        // on connecting are these. commit() is used rather than apply() so the write has finished
        // before the activity reads it.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putInt(activity.getString(R.string.heartRateZoneCustom_key), 1)
                .putInt(activity.getString(R.string.zoneOneTwoBPM_key), 100)
                .putInt(activity.getString(R.string.zoneTwoThreeBPM_key), 120)
                .putInt(activity.getString(R.string.zoneThreeFourBPM_key), 140)
                .putInt(activity.getString(R.string.zoneFourFiveBPM_key), 160).commit();
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);
        // 140 and 160 do not fit a signed byte: 140 - 256 = -116 and 160 - 256 = -96.
        assertEquals("[100, 120, -116, -96]", java.util.Arrays.toString(monitor.zonesWritten.get(0)));

        // Each rate tests one side of a limit: 99 stays in zone 1 while 100 is zone 2, 139 is
        // still zone 3 while 140 is zone 4, and 160 is zone 5. A rate equal to a limit therefore
        // belongs to the zone above it.
        int[] rates = {99, 100, 139, 140, 160};
        String[] zones = {"1", "2", "3", "4", "5"};
        for (int i = 0; i < rates.length; i++) {
            monitor.sendHeartRate(rates[i], true);
            idle();
            assertEquals(zones[i] + "\nZone", ((TextView) activity.findViewById(R.id.zoneLabel)).getText().toString());
        }
    }

    @Test
    public void rhythmPlusShowsHeartRateOnlyWithGoodSkinContact() {
        ScanActivity activity = ScanActivityTest.start();
        StandInMonitor monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_PLUS);
        connect(activity, monitor);
        TextView heartRate = activity.findViewById(R.id.heartRate);

        // With contact reported, a quality of 3 still hides the rate, while the quality of 20 sent
        // below lets it show.
        monitor.sendSignalQuality(3, true);
        monitor.sendHeartRate(120, true);
        idle();
        assertEquals("???", heartRate.getText().toString());

        monitor.sendSignalQuality(20, true);
        monitor.sendHeartRate(121, true);
        idle();
        assertEquals("121", heartRate.getText().toString());

        // the heart-rate contact bits still win: contact supported but not detected
        monitor.sendHeartRate(122, false);
        idle();
        assertEquals("???", heartRate.getText().toString());

        // a new connection turns the signal notifications on again, so a poor signal is not kept
        monitor.sendSignalQuality(3, true);
        activity.findViewById(R.id.disconnectButton).performClick();
        idle();
        connect(activity, monitor);
        monitor.sendSignalQuality(20, true);
        monitor.sendHeartRate(123, true);
        idle();
        assertEquals("123", ((TextView) activity.findViewById(R.id.heartRate)).getText().toString());
    }
}
