/*
 * Tests the Sync screen under Robolectric against a StandInMonitor holding three files that make
 * up two workouts. setUp connects the monitor and opens the screen. Helpers lay out the list,
 * flatten its adapter items into a readable string, find rows by type and confirm downloads. The
 * tests cover listing, sticky headers, empty and refreshed states, downloads and their failures,
 * swipe-erasing, exporting saved workouts, and merging multi-part workouts. records decodes a FIT
 * file with the Garmin SDK to count its record messages.
 */
package com.dranodex.scosche.rhythmsync;

import static com.dranodex.scosche.rhythmsync.ScanActivityTest.connect;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.idle;
import static com.dranodex.scosche.rhythmsync.ScanActivityTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.Sport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import standin.StandInMonitor;

/** The Sync screen with the stand-in monitor's workouts. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    // FIT seconds: a two-part workout (file number 7) and a later one-part workout (file number 8)
    private static final long START = 1_000_000_000L;

    /**
     * Both fields are set fresh in setUp for each test.
     */
    private ScanActivity activity;
    private StandInMonitor monitor;

    @Before
    public void setUp() throws Exception {
        activity = ScanActivityTest.start();
        monitor = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        // Each addFile gives a file number, a start time and the part's bytes. Workout 7 has a
        // running part with 4 readings and, 600 s later, a cycling part with 2; workout 8 is a
        // single swimming part starting an hour after START.
        monitor.addFile(7, (int) START, StandInMonitor.workoutPart(7, START, Sport.RUNNING, 100, 110, 120, 130));
        monitor.addFile(7, (int) START + 600, StandInMonitor.workoutPart(7, START + 600, Sport.CYCLING, 140, 150));
        monitor.addFile(8, (int) START + 3600, StandInMonitor.workoutPart(8, START + 3600, Sport.SWIMMING, 90, 95));
        connect(activity, monitor);
        navigate(activity, R.id.nav_sync);
    }

    private RecyclerView list() {
        return list(activity);
    }

    /**
     * Static so other test classes can use it; the 4000 px height keeps enough rows laid out for
     * findViewHolderForAdapterPosition to return them.
     */
    static RecyclerView list(ScanActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fitFileRecycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * With a connected Rhythm 24 holding one workout: downloads it on the Sync screen and taps it
     * under Saved Workouts, which opens its WorkoutDialog.
     */
    static Dialog openSavedWorkout(ScanActivity activity) {
        // With one workout, the list is the header at 0 and the workout at 1; after the download
        // it adds the "Saved Workouts" header at 2 and the saved item at 3.
        navigate(activity, R.id.nav_sync);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        list(activity).findViewHolderForAdapterPosition(3).itemView.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private List<FitFileContent.BaseFitFileInfo> items() {
        // The adapter's flat list mixes headers, monitor workouts and saved workouts in display
        // order.
        return ((FitFileRecyclerViewAdapter) list().getAdapter()).getFitFileItems();
    }

    /**
     * Gives, for example, "[Workouts on Monitor, workout 8 parts 1 size N, workout 7 parts 2 size
     * M]".
     */
    private String rows() {
        List<String> rows = new ArrayList<>();
        for (FitFileContent.BaseFitFileInfo item : items()) {
            if (item instanceof FitFileContent.Header) {
                rows.add(((FitFileContent.Header) item).text);
            } else if (item instanceof WorkoutDisplayFile) {
                WorkoutDisplayFile workout = (WorkoutDisplayFile) item;
                rows.add("workout " + workout.getMetaFileNumber() + " parts " + workout.getFiles().size() + " size " + workout.getMetaFileSize());
            } else {
                FitFileContent.SavedFitFileInfo saved = (FitFileContent.SavedFitFileInfo) item;
                rows.add("saved " + saved.fileNumber + " parts " + saved.filePaths.size() + " avgHR " + saved.avgHR);
            }
        }
        return rows.toString();
    }

    /**
     * Returns the first position holding the type, or fails with the current rows so a wrong
     * layout is easy to see.
     */
    private int position(Class<?> type) {
        for (int i = 0; i < items().size(); i++) {
            if (type.isInstance(items().get(i))) {
                return i;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + rows());
    }

    private void download(int fileNumber) {
        // Workouts are listed newest first, so 8 is the first workout row and 7 the next. Any
        // number other than 7 selects the first row.
        list().findViewHolderForAdapterPosition(position(WorkoutDisplayFile.class) + (fileNumber == 7 ? 1 : 0)).itemView.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsTheMonitorsWorkoutsGroupedNewestFirstUnderAStickyHeader() {
        // A workout's size is the sum of its parts' byte lengths; getFiles keeps addFile order, so
        // entries 0 and 1 are workout 7.
        int size7 = monitor.getFiles().get(0).bytes.length + monitor.getFiles().get(1).bytes.length;
        int size8 = monitor.getFiles().get(2).bytes.length;
        assertEquals("[Workouts on Monitor, workout 8 parts 1 size " + size8 + ", workout 7 parts 2 size " + size7 + "]", rows());
        RecyclerView list = list();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Decoration 0 is the swipe helper, so the sticky header decoration is at 1; item 2 is
        // workout 7, under the monitor header.
        HeaderItemDecoration sticky = (HeaderItemDecoration) list.getItemDecorationAt(1);
        assertEquals("Workouts on Monitor", ((TextView) sticky.getHeaderViewForItem(2, list)).getText().toString());

        download(8);
        int saved = position(FitFileContent.SavedFitFileInfo.class);
        // After a download, the saved item's sticky header must be the "Saved Workouts" one.
        assertEquals("Saved Workouts", ((TextView) sticky.getHeaderViewForItem(saved, list())).getText().toString());
    }

    @Test
    public void helpMenuShowsTheSyncTour() {
        shadowOf(activity).clickMenuItem(R.id.infoIcon);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tour view is the last child added to the content view, and it must focus the scan
        // button.
        FancyShowCaseView tour = (FancyShowCaseView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(activity.findViewById(R.id.scanMonitorButton), tour.getFocusView());
    }

    @Test
    public void emptyMonitorShowsTheEmptyStateAndScanRefreshes() throws Exception {
        // Leaves Sync and replaces the monitor with one holding no files, so the screen opens in
        // its empty state.
        navigate(activity, R.id.nav_home);
        StandInMonitor empty = StandInMonitor.of(StandInMonitor.Model.RHYTHM_24);
        activity.getBluetoothHelper().disconnectDevice();
        idle();
        connect(activity, empty);
        navigate(activity, R.id.nav_sync);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncImageLayout).getVisibility());

        // Adds a file only after the first listing, so seeing workout 9 shows that the scan button
        // queries the monitor again.
        empty.addFile(9, (int) START, StandInMonitor.workoutPart(9, START, Sport.RUNNING, 100, 101));
        activity.findViewById(R.id.scanMonitorButton).performClick();
        idle();
        assertTrue(rows(), rows().contains("workout 9 parts 1"));

        // the user leaves before a rescan's answers come in; they reach a screen no longer shown
        activity.findViewById(R.id.scanMonitorButton).performClick();
        // Navigates away before draining the looper, so the rescan's answers arrive after the
        // screen is gone.
        activity.onNavigationItemSelected(R.id.nav_home);
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        navigate(activity, R.id.nav_sync);
        assertTrue(rows(), rows().contains("workout 9 parts 1"));
    }

    @Test
    public void downloadSavesEveryPartAndListsOneMergedWorkout() {
        download(7);
        // One .fit file is saved per downloaded part.
        File[] saved = activity.getExternalFilesDir(null).listFiles(f -> f.getName().endsWith(".fit"));
        assertEquals(2, saved.length);
        // sessions of 4 s at 115 and 2 s at 145, weighted by duration: 124.99 truncated
        assertTrue(rows(), rows().endsWith("Saved Workouts, saved 7 parts 2 avgHR 124]"));
        WorkoutDisplayFile workout = (WorkoutDisplayFile) items().get(position(WorkoutDisplayFile.class) + 1);
        // Progress text counts the parts downloaded out of the total, as a percentage.
        assertEquals("2 of 2, 100%", workout.getDownloadText());
    }

    @Test
    public void failedDownloadShowsTheErrorAndSavesNothing() {
        // With every download failing, the error dialog's title must be the monitor-recording
        // label and no file may be saved.
        monitor.failDownloads(true);
        download(8);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.monitorRecording_label), shadowOf(error).getTitle().toString());
        assertEquals(0, activity.getExternalFilesDir(null).listFiles(f -> f.getName().endsWith(".fit")).length);

        // a failure on a later part: the next download still starts at its first part
        monitor.failDownloads(false);
        WorkoutDisplayFile twoParts = (WorkoutDisplayFile) items().get(position(WorkoutDisplayFile.class) + 1);
        // Fails only workout 7's second part, picked by its metaIndex, after the first part has
        // downloaded.
        monitor.failDownloadOf(twoParts.getFiles().get(1).metaIndex);
        download(7);
        // A new dialog, not the earlier error, shows that this failure was reported too.
        assertTrue(ShadowDialog.getLatestDialog() != error);
        download(8);
        // Workout 8 then saves as a single part, so no part left over from the failed download is
        // counted with it.
        assertTrue(rows(), rows().contains("saved 8 parts 1"));
    }

    @Test
    public void aDownloadedPartThatFailsTheIntegrityCheckIsDropped() throws Exception {
        byte[] corrupt = StandInMonitor.workoutPart(9, START + 7200, Sport.RUNNING, 100, 101);
        // Flips bits of the middle byte; at START+7200 this file is the newest, so it lands at
        // position 1.
        corrupt[corrupt.length / 2] ^= 0x55;
        monitor.addFile(9, (int) START + 7200, corrupt);
        activity.findViewById(R.id.scanMonitorButton).performClick();
        idle();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Nothing is saved and no saved row appears, so the corrupt part is dropped instead of
        // being listed.
        assertEquals(0, activity.getExternalFilesDir(null).listFiles(f -> f.getName().endsWith(".fit")).length);
        assertFalse(rows(), rows().contains("saved"));
    }

    @Test
    public void swipeDeletesEveryPartOnTheMonitorAndDropsAnEmptyHeader() throws Exception {
        RecyclerView list = list();
        // Decoration 0 is the ItemTouchHelper; its callback sits in the private field mCallback,
        // read by reflection.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(helper);

        // Position 2 is workout 7; confirming erases its parts' indices 2 and 1, in that order.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[2, 1]", monitor.erasedFiles.toString());

        // Position 1 is now workout 8, whose only part is index 3.
        swipe.onSwiped(list().findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[2, 1, 3]", monitor.erasedFiles.toString());
        // With no workouts left, the monitor header is dropped too and the empty-state layout is
        // shown.
        assertEquals("[]", rows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncImageLayout).getVisibility());
    }

    @Test
    public void savedWorkoutExportsFitAndCsvAndDeletes() throws Exception {
        download(7);
        int saved = position(FitFileContent.SavedFitFileInfo.class);
        FitFileContent.SavedFitFileInfo workout = (FitFileContent.SavedFitFileInfo) items().get(saved);

        list().findViewHolderForAdapterPosition(saved).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exportButton).performClick();
        // Export starts a chooser, so the share intent and its stream URI are in the chooser's
        // EXTRA_INTENT.
        Intent fit = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri fitUri = fit.getParcelableExtra(Intent.EXTRA_STREAM);
        // The exported file is the combined one, named from the file number and timeCreated.
        assertTrue(fitUri.toString(), fitUri.toString().endsWith("7_" + workout.timeCreated + "_combined.fit"));

        list().findViewHolderForAdapterPosition(saved).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exportCsvButton).performClick();
        Intent csv = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", csv.getType());
        // The CSV file is the first file in the external cache directory.
        File csvFile = activity.getExternalCacheDir().listFiles()[0];
        List<String> lines = Files.readAllLines(csvFile.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Date,Time,Duration,Average HR,Max HR,Peak HR,Steps,Zone 1 (BPM)"));
        // The duration 0:00:06 is the 4 s and 2 s parts. The zone counts follow from the readings:
        // 100 and 110 fall below 114, 120 and 130 in 114-132, 140 and 150 in 133-151, giving
        // 2,2,2,0,0.
        assertTrue(lines.get(1), lines.get(1).contains(",0:00:06,124,190,150,0,<114,114-132,133-151,152-170,>=171,2,2,2,0,0,12345"));

        list().findViewHolderForAdapterPosition(saved).itemView.performClick();
        // Deleting removes both the saved row and every saved .fit file.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteButton).performClick();
        idle();
        assertFalse(rows().contains("saved"));
        assertEquals(0, activity.getExternalFilesDir(null).listFiles(f -> f.getName().endsWith(".fit")).length);
    }

    private static int records(String fitFile) throws Exception {
        // A one-element array lets the listener lambda change the count.
        final int[] count = {0};
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        broadcaster.addListener((RecordMesgListener) record -> count[0]++);
        try (FileInputStream in = new FileInputStream(fitFile)) {
            // The broadcaster sends each decoded record message to the listener, which adds one to
            // the count.
            decode.read(in, broadcaster, broadcaster);
        }
        return count[0];
    }

    @Test
    public void multiPartWorkoutsMergeIntoOneSavedItemAndOneCombinedFileEach() throws Exception {
        // Adds a second part to workout 8 and a two-part workout 9, so all three workouts now have
        // two parts.
        monitor.addFile(8, (int) START + 3700, StandInMonitor.workoutPart(8, START + 3700, Sport.RUNNING, 91, 92, 93));
        monitor.addFile(9, (int) START + 7200, StandInMonitor.workoutPart(9, START + 7200, Sport.RUNNING, 80, 81));
        monitor.addFile(9, (int) START + 7300, StandInMonitor.workoutPart(9, START + 7300, Sport.RUNNING, 82));
        activity.findViewById(R.id.scanMonitorButton).performClick();
        idle();
        // Downloads 9, then 8, then 7, clicking each row with that file number and then confirming
        // the latest dialog once.
        for (int fileNumber : new int[]{9, 8, 7}) {
            for (int i = 0; i < items().size(); i++) {
                if (items().get(i) instanceof WorkoutDisplayFile && ((WorkoutDisplayFile) items().get(i)).getMetaFileNumber() == fileNumber) {
                    list().findViewHolderForAdapterPosition(i).itemView.performClick();
                }
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Saved workouts are listed newest first. For 8, the 2 s part near 92.5 and the 3 s part
        // at 92 weigh to about 92.2, truncated to 92.
        assertTrue(rows(), rows().endsWith("Saved Workouts, saved 9 parts 2 avgHR 80, saved 8 parts 2 avgHR 92, saved 7 parts 2 avgHR 124]"));
        // The counts are the readings across each workout's parts: 9 has 2+1, 8 has 2+3, 7 has
        // 4+2.
        int[] expectedRecords = {3, 5, 6};
        int row = position(FitFileContent.SavedFitFileInfo.class);
        for (int expected : expectedRecords) {
            FitFileContent.SavedFitFileInfo saved = (FitFileContent.SavedFitFileInfo) items().get(row++);
            // createCombinedFitFile must join every part's records into one file.
            assertEquals(expected, records(saved.createCombinedFitFile()));
        }
    }
}
