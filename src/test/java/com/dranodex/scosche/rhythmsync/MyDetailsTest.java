/*
 * Exercises the My Details screen on a connected RHYTHM_24. Each setup connects the monitor and
 * opens the screen through the menu. The tests then pick spinner values, read the
 * SharedPreferences where the values were stored, and decode the zone and user-details arrays the
 * monitor recorded. They also cover the restore button and a weight saved under the wrong
 * preference type.
 */
package com.dranodex.scosche.rhythmsync;

import static com.dranodex.scosche.rhythmsync.ScanActivityTest.connect;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.idle;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;

import standin.StandInMonitor;

/** The My Details screen, the details it stores and what the monitor receives. */
@RunWith(RobolectricTestRunner.class)
public class MyDetailsTest {

    private ScanActivity activity;
    private SharedPreferences pref;
    private StandInMonitor monitor;

    @Before
    public void setUp() {
        activity = ScanActivityTest.start();
        pref = activity.getPreferences(Context.MODE_PRIVATE);
        monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        connect(activity, monitor);
        navigate(activity, R.id.nav_mydetails);
    }

    /**
     * Calls the spinner's listener directly instead of simulating a touch, passing a null view and
     * the position as the id. It then idles so the stored value and the writes to the monitor have
     * finished before the caller checks them.
     */
    private void choose(int spinnerId, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    /**
     * Gives the most recent zone array the monitor recorded; with none recorded, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private String lastZones() {
        return Arrays.toString(monitor.zonesWritten.get(monitor.zonesWritten.size() - 1));
    }

    @Test
    public void changesAreStoredAndSentToTheMonitorWithTheZones() {
        // Positions are offset from the spinner's first value: the max-rate spinner begins at 100
        // bpm, so position 100 means 200 bpm, as the stored 200 confirms.
        choose(R.id.maxHeartRateSpinner, 200 - 100);
        assertEquals(200, pref.getInt(activity.getString(R.string.maxHR_key), 0));
        // 60, 70, 80 and 90 % of 200, as unsigned bytes
        assertEquals("[120, -116, -96, -76]", lastZones());

        // Position 1 of the selector is the custom mode, which makes the custom-limit spinners
        // visible.
        choose(R.id.zoneConfigurationSelector, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customHeartZoneLayout).getVisibility());
        // The zone one/two spinner begins at 50 bpm, so position 50 sets the lower limit of zone 2
        // to 100; the other three bytes read as 133, 152 and 171 unsigned.
        choose(R.id.zoneOneTwoCustomSpinner, 100 - 50);
        assertEquals("[100, -123, -104, -85]", lastZones());

        navigate(activity, R.id.nav_home);
        // 105 lies between the new limit of 100 and the next one of 133, so the home screen must
        // show zone 2.
        monitor.sendHeartRate(105, true);
        idle();
        assertEquals("2\nZone", ((TextView) activity.findViewById(R.id.zoneLabel)).getText().toString());
    }

    @Test
    public void restoreGoesBackToTheDefaults() {
        choose(R.id.zoneConfigurationSelector, 1);
        // A sharing token is stored first to show that restoring leaves service authorization in
        // place.
        pref.edit().putString(activity.getString(R.string.strava_token), "token").commit();
        activity.findViewById(R.id.restoreUserDetails).performClick();
        idle();
        assertFalse(pref.contains(activity.getString(R.string.heartRateZoneCustom_key)));
        assertEquals("token", pref.getString(activity.getString(R.string.strava_token), null));
        assertEquals(View.GONE, activity.findViewById(R.id.customHeartZoneLayout).getVisibility());
        // This is the array written on a fresh connection, 114, 133, 152 and 171 read unsigned, so
        // restoring also resends the default zones.
        assertEquals("[114, -123, -104, -85]", lastZones());
    }

    @Test
    public void detailsAreSentAsGenderAgeInMonthsWeightHeightAndRestingRate() {
        // A birth year 40 years back in the current month makes the age exactly 40 × 12 = 480
        // months.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 40;
        pref.edit().putInt(activity.getString(R.string.gender_key), 1)
                .putInt(activity.getString(R.string.birthday_year_key), year)
                .putInt(activity.getString(R.string.birthday_month_key), Calendar.getInstance().get(Calendar.MONTH))
                .putFloat(activity.getString(R.string.weight_key), 68.4f)
                .putInt(activity.getString(R.string.height_key), 170)
                .putInt(activity.getString(R.string.restingHR_key), 55).commit();
        // Choosing a max rate sends the user details, so the last recorded write carries the
        // values committed above.
        choose(R.id.maxHeartRateSpinner, 180 - 100);
        // The fields are packed in this order: gender as one byte, age in months as a
        // little-endian short, and weight in tenths of a kilogram as a short (68.4 → 684). Height
        // follows as an unsigned byte, then resting rate as a byte.
        ByteBuffer details = ByteBuffer.wrap(monitor.userDetailsWritten.get(monitor.userDetailsWritten.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, details.get());
        assertEquals(40 * 12, details.getShort());
        assertEquals(684, details.getShort());
        // 170 is -86 as a signed byte, hence the mask with 0xFF.
        assertEquals(170, details.get() & 0xFF);
        assertEquals(55, details.get());
    }

    @Test
    public void aWeightStoredUnderAnotherTypeIsDropped() {
        // The weight is put as an int, unlike the float stored in the test above.
        pref.edit().putInt(activity.getString(R.string.weight_key), 80).commit();
        MyDetails details = new MyDetails(pref, activity);
        assertEquals(MyDetailsFragment.DEFAULT_WEIGHT, details.getWeight(), 0f);
        // Reading the mistyped value removes its key, so a second MyDetails finds nothing stored
        // and falls back to the default as well.
        assertFalse(pref.contains(activity.getString(R.string.weight_key)));
        assertEquals(MyDetailsFragment.DEFAULT_WEIGHT, new MyDetails(pref, activity).getWeight(), 0f);
    }
}
