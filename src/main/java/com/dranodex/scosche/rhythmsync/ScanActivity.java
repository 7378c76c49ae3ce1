/*
 * Runs the app's main activity: it starts the Bluetooth scan once permissions allow, fills the
 * device list from scan callbacks and, on connection, swaps the list for a HeartRateFragment in
 * flContent. BluetoothHelper reports events through the listener methods, which move to the UI
 * thread before touching views, and fragment requests such as downloads or sport-mode changes are
 * passed back to the helper. The static pref is the store shared with the fragments and with csv.
 * A connected session drives a repeating Google Fit upload that disconnection stops, and
 * onActivityResult turns the sharing logins' results into stored tokens.
 */
package com.dranodex.scosche.rhythmsync;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.dranodex.scosche.rhythmsync.sharing.OAuthLoginActivity;
import com.dranodex.scosche.rhythmsync.sharing.TodaysPlanAPI;
import com.dranodex.scosche.rhythmsync.sharing.TodaysPlanLoginResponse;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksAPI;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksTokenResponse;
import com.sweetzpot.stravazpot.authenticaton.api.AppCredentials;
import com.sweetzpot.stravazpot.authenticaton.api.AuthenticationAPI;
import com.sweetzpot.stravazpot.authenticaton.api.StravaLogin;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The main screen: lists the monitors the scan finds, connects the tapped one and hosts every
 * other screen in flContent.
 */
public class ScanActivity extends AppCompatActivity implements BluetoothHelper.BluetoothHelperListener,
        HeartRateFragment.OnFragmentInteractionListener, SyncFragment.OnListFragmentInteractionListener,
        HelpFragment.OnListFragmentInteractionListener {

    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult checks it before any sharing
     * request code.
     */
    static final int REQUEST_ENABLE_BT = 1;
    /**
     * A list entry not seen again for more than 10 s is dropped by removeUnavailableDevice.
     */
    private static final long DEVICE_TIMEOUT_MS = 10000;
    /**
     * Collected heart-rate samples are uploaded once a minute.
     */
    private static final long GOOGLE_FIT_INSERT_MS = 60000;
    /**
     * Requested as one set: if any one is missing, all three are requested again.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * This activity's own preferences, the same store the fragments read with
     * getActivity().getPreferences(MODE_PRIVATE). Set before the BluetoothHelper is created.
     */
    static SharedPreferences pref;

    /**
     * The toolbar button that opens the navigation popup.
     */
    View imageButton;

    private BluetoothHelper bluetoothHelper;
    private ArrayAdapter<BluetoothContent.BluetoothItem> deviceAdapter;
    private ListView scanList;
    private HeartRateFragment heartRateFragment;
    private ConfigureSharingFragment configureSharingFragment;
    private SoftwareUpdateFragment softwareUpdateFragment;
    /**
     * Posts to the main looper, so the upload runnable runs on the UI thread, as the fragment it
     * reads expects.
     */
    private final Handler googleFitHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while an upload loop is scheduled; killInsertProcess clears it.
     */
    private Runnable googleFitInsert;

    /**
     * The sharing services' base URLs, unless the setting rhythmsync.server (a system property)
     * points them, and the connection log, at another server.
     */
    static String serviceUrl(String url) {
        // An unset or empty property returns url unchanged; a set one replaces every url passed in
        // with the same server.
        String server = System.getProperty("rhythmsync.server", "");
        return server.isEmpty() ? url : server;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // csv and updateTime read this static rather than an instance field.
        pref = getPreferences(MODE_PRIVATE);

        // The connection log goes to the override server when the property is set.
        SeqLogger.setup(serviceUrl(""));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageButton = findViewById(R.id.activity_scan_drawer);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNavigationMenu(v);
            }
        });

        scanList = findViewById(R.id.scanneddevices);
        // ITEMS is static, so entries from an earlier instance are cleared before the adapter
        // wraps the same list.
        BluetoothContent.ITEMS.clear();
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, BluetoothContent.ITEMS);
        scanList.setAdapter(deviceAdapter);
        scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes ITEMS directly because the adapter holds that very list.
                BluetoothContent.BluetoothItem item = BluetoothContent.ITEMS.get(position);
                BluetoothHelper.DeviceModel model = item.deviceModel;
                // The second argument is true only for the three DFU models.
                bluetoothHelper.connectDevice(item, model == BluetoothHelper.DeviceModel.RHYTHM_24_DFU
                        || model == BluetoothHelper.DeviceModel.RHYTHM_19_DFU
                        || model == BluetoothHelper.DeviceModel.RHYTHM_E_DFU);
            }
        });

        // Created before the permission check so the click handler and the callbacks have it even
        // while permissions are pending.
        bluetoothHelper = new BluetoothHelper(this, this);

        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Returns without scanning; onRequestPermissionsResult starts the scan once the
                // user answers.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan is tried whatever was granted; setupBluetooth's result decides whether it goes
        // ahead.
        startScan();
    }

    private void startScan() {
        // If Bluetooth has to be turned on first, a RESULT_OK for REQUEST_ENABLE_BT calls this
        // again.
        if (bluetoothHelper.setupBluetooth()) {
            bluetoothHelper.scanLeDevice(true);
        }
    }

    /**
     * Lets fragments such as MyDetailsFragment reach the helper to write to the monitor.
     */
    BluetoothHelper getBluetoothHelper() {
        return bluetoothHelper;
    }

    /**
     * Needs both the helper's connected item and the current device, and treats a DFU connection
     * as not connected.
     */
    private boolean isConnected() {
        return bluetoothHelper.getConnectedDevice() != null && BluetoothHelper.getCurrentConnectedDevice() != null
                && !bluetoothHelper.isDfuDevice();
    }

    private void showNavigationMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.activity_scan_drawer, popup.getMenu());
        boolean connected = isConnected();
        // Sync is offered only for a connected RHYTHM_24; update and disconnect appear for any
        // non-DFU connection.
        popup.getMenu().findItem(R.id.nav_sync).setVisible(connected
                && bluetoothHelper.getConnectedDevice().deviceModel == BluetoothHelper.DeviceModel.RHYTHM_24);
        popup.getMenu().findItem(R.id.nav_softwareupdate).setVisible(connected);
        popup.getMenu().findItem(R.id.nav_disconnect).setVisible(connected);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onNavigationItemSelected(item.getItemId());
            }
        });
        popup.show();
    }

    boolean onNavigationItemSelected(int id) {
        switch (id) {
            // Home goes back to the live heart-rate screen while connected, and to the scan list
            // otherwise.
            case R.id.nav_home:
                if (isConnected()) {
                    // The instance built in stateConnected is shown again, so the upload loop
                    // keeps reading the same fragment.
                    showFragment(heartRateFragment);
                } else {
                    showScanList();
                }
                return true;
            case R.id.nav_sync:
                showFragment(new SyncFragment());
                return true;
            case R.id.nav_mydetails:
                showFragment(new MyDetailsFragment());
                return true;
            case R.id.nav_configuresharing:
                navigateBackToConfigureSharing();
                return true;
            case R.id.nav_softwareupdate:
                // Kept in a field so the revision callbacks can refresh this screen.
                softwareUpdateFragment = new SoftwareUpdateFragment();
                showFragment(softwareUpdateFragment);
                return true;
            case R.id.nav_help:
                HelpFragment helpFragment = new HelpFragment();
                if (isConnected()) {
                    // Device name and serial number are passed only while connected; otherwise the
                    // help screen gets no arguments.
                    Bundle arguments = new Bundle();
                    arguments.putString("deviceName", BluetoothHelper.getCurrentConnectedDevice().getName());
                    arguments.putString("serialNumber", bluetoothHelper.getSerialNumber());
                    helpFragment.setArguments(arguments);
                }
                showFragment(helpFragment);
                return true;
            case R.id.nav_disconnect:
                // Disconnection is reported back through stateDisconnected.
                bluetoothHelper.disconnectDevice();
                return true;
            default:
                return false;
        }
    }

    private void showFragment(Fragment fragment) {
        scanList.setVisibility(View.GONE);
        // replace drops whatever screen was in flContent; the scan list is only hidden, so
        // showScanList can show it again with its entries.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
    }

    private void showScanList() {
        // Any screen in flContent is removed before the list is shown again.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        scanList.setVisibility(View.VISIBLE);
    }

    void navigateBackToConfigureSharing() {
        // A new instance each time; storeToken reaches it through this field to mark the service
        // that just logged in.
        configureSharingFragment = new ConfigureSharingFragment();
        showFragment(configureSharingFragment);
    }

    // BluetoothHelper.BluetoothHelperListener: these may come from Bluetooth's own threads.

    @Override
    public void bluetoothEnabled() {
        // The user's answer comes back in onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    public void bluetoothDeviceFound(final BluetoothDevice device, final BluetoothHelper.DeviceModel deviceModel) {
        // ITEMS and the adapter are changed only on the UI thread here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                for (BluetoothContent.BluetoothItem item : BluetoothContent.ITEMS) {
                    // Devices are matched by address: a known one only has its last-seen time
                    // refreshed, and the list is not redrawn.
                    if (item.device.getAddress().equals(device.getAddress())) {
                        item.updateTimeAdded(now);
                        return;
                    }
                }
                // A new entry is labelled with connect_label and the device name and stamped with
                // now before the adapter is told.
                BluetoothContent.ITEMS.add(new BluetoothContent.BluetoothItem(device,
                        getString(R.string.connect_label) + " " + device.getName(), deviceModel, now));
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void removeUnavailableDevice(boolean isScanning) {
        // While not scanning no new sightings arrive, so entries are kept rather than aged out.
        if (!isScanning) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean removed = false;
        for (Iterator<BluetoothContent.BluetoothItem> it = BluetoothContent.ITEMS.iterator(); it.hasNext(); ) {
            // Example: an entry last seen at 5000 ms is removed once now passes 15000 ms.
            if (now - it.next().getTimeAdded() > DEVICE_TIMEOUT_MS) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stateConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each connection gets a new HeartRateFragment with the device name and whether it
                // is the RHYTHM_24 model, and then starts the upload loop that reads it.
                BluetoothContent.BluetoothItem item = bluetoothHelper.getConnectedDevice();
                Bundle arguments = new Bundle();
                arguments.putString("deviceName", item.device.getName());
                arguments.putBoolean("isRhythm24", item.deviceModel == BluetoothHelper.DeviceModel.RHYTHM_24);
                heartRateFragment = new HeartRateFragment();
                heartRateFragment.setArguments(arguments);
                showFragment(heartRateFragment);
                startInsertProcess();
            }
        });
    }

    @Override
    public void stateDisconnected(final boolean showError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The upload loop and the heart-rate screen are dropped and the list comes back
                // before any error dialog.
                killInsertProcess();
                heartRateFragment = null;
                showScanList();
                if (showError) {
                    new AlertDialog.Builder(ScanActivity.this)
                            .setTitle(R.string.deviceDisconnected_label)
                            .setMessage(R.string.bluetoothIssue_label)
                            .setNeutralButton(R.string.cancel_label, null)
                            .show();
                }
                // The scanning flag is cleared before startScan so a new scan is begun after the
                // connection ends.
                bluetoothHelper.setScanning(false);
                startScan();
            }
        });
    }

    @Override
    public void updateTime() {
        // Runs on the calling thread and touches no views: it sends the current time and then the
        // details read through pref.
        bluetoothHelper.updateCurrentTime();
        bluetoothHelper.writeMyDetails(new MyDetails(pref, this));
    }

    @Override
    public void characteristicHeartRate(final String hr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An update is dropped while no heart-rate screen exists or its view is gone, as
                // when another screen fills flContent.
                if (heartRateFragment != null && heartRateFragment.getView() != null) {
                    heartRateFragment.updateHeartRate(hr);
                    // hr must be a decimal integer string, since it is also parsed for the zone.
                    heartRateFragment.updateZone(Integer.parseInt(hr));
                    heartRateFragment.hideZone(false);
                }
            }
        });
    }

    @Override
    public void monitorStateInvalid() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (heartRateFragment != null && heartRateFragment.getView() != null) {
                    // An invalid monitor state shows 0 and hides the zone.
                    heartRateFragment.updateHeartRate("0");
                    heartRateFragment.hideZone(true);
                }
            }
        });
    }

    @Override
    public void characteristicBattery(final int battery) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (heartRateFragment != null && heartRateFragment.getView() != null) {
                    heartRateFragment.updateBattery(battery);
                }
            }
        });
    }

    @Override
    public void characteristicSportMode(final int sportMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (heartRateFragment != null && heartRateFragment.getView() != null) {
                    heartRateFragment.setSportModeImageAndMenu(sportMode);
                }
            }
        });
    }

    @Override
    public void characteristicFirmwareRevision() {
        // Both revision callbacks only refresh the versions on the update screen, if it is open.
        showRevisions();
    }

    @Override
    public void characteristicSoftwareRevision() {
        showRevisions();
    }

    private void showRevisions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (softwareUpdateFragment != null && softwareUpdateFragment.getView() != null) {
                    softwareUpdateFragment.showVersions();
                }
            }
        });
    }

    @Override
    public void updateFirmware() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new update screen is opened with START_UPDATE set to true.
                softwareUpdateFragment = new SoftwareUpdateFragment();
                Bundle arguments = new Bundle();
                arguments.putBoolean(SoftwareUpdateFragment.START_UPDATE, true);
                softwareUpdateFragment.setArguments(arguments);
                showFragment(softwareUpdateFragment);
            }
        });
    }

    // HeartRateFragment.OnFragmentInteractionListener

    @Override
    public void onFragmentInteraction() {
        bluetoothHelper.disconnectDevice();
    }

    @Override
    public void onSportModeSelection(int sportMode) {
        // The sport mode chosen on the heart-rate screen is written straight to the monitor.
        bluetoothHelper.writeSportModeCharacteristic(sportMode);
    }

    // SyncFragment.OnListFragmentInteractionListener

    @Override
    public void onDownloadFile(WorkoutDisplayFile workoutFile) {
        bluetoothHelper.downloadFile(workoutFile);
    }

    @Override
    public void onDeleteFitFile(WorkoutDisplayFile workoutFile) {
        bluetoothHelper.deleteFitFile(workoutFile);
    }

    @Override
    public void onExportFile(FitFileContent.SavedFitFileInfo workoutFile) {
        // createCombinedFitFile gives the path of the file that is shared.
        share(new File(workoutFile.createCombinedFitFile()), "application/octet-stream");
    }

    @Override
    public void onExportCsvFile(FitFileContent.SavedFitFileInfo workoutFile) {
        // Named after the file number and creation time, e.g. workout_3_1000.csv, in the external
        // cache folder.
        File csv = new File(getExternalCacheDir(), "workout_" + workoutFile.fileNumber + "_" + workoutFile.timeCreated + ".csv");
        try (FileWriter writer = new FileWriter(csv)) {
            writer.write(csv(this, workoutFile));
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure shares nothing.
            return;
        }
        share(csv, "text/csv");
    }

    /**
     * The 18 labels line up one to one with the 18 values built in csv; a change to one list needs
     * the same change to the other.
     */
    private static final int[] CSV_LABELS = {R.string.csv_date_label, R.string.csv_time_label,
            R.string.csv_duration_label, R.string.csv_avg_hr_label, R.string.csv_max_hr_label,
            R.string.csv_actual_peak_hr_label, R.string.csv_number_steps_label, R.string.csv_zone1_label,
            R.string.csv_zone2_label, R.string.csv_zone3_label, R.string.csv_zone4_label, R.string.csv_zone5_label,
            R.string.csv_actual_zone1_label, R.string.csv_actual_zone2_label, R.string.csv_actual_zone3_label,
            R.string.csv_actual_zone4_label, R.string.csv_actual_zone5_label, R.string.csv_UDID_label};

    /**
     * A header row of the csv_* labels and one row of the workout's values. The zone limits are
     * the ones the saved workout's time in zone was counted with.
     */
    static String csv(Context context, FitFileContent.SavedFitFileInfo info) {
        StringBuilder csv = new StringBuilder();
        for (int label : CSV_LABELS) {
            // A comma goes before every label except the first.
            csv.append(csv.length() == 0 ? "" : ",").append(context.getString(label));
        }
        // FIT times count seconds from 31 Dec 1989 UTC
        Date created = new Date((info.timeCreated + 631065600L) * 1000);
        // Missing keys fall back to the fragment's defaults, giving limits of 114, 133, 152 and
        // 171.
        int z12 = pref.getInt(context.getString(R.string.zoneOneTwoBPM_key), MyDetailsFragment.DEFAULT_ZONE_ONE_TWO);
        int z23 = pref.getInt(context.getString(R.string.zoneTwoThreeBPM_key), MyDetailsFragment.DEFAULT_ZONE_TWO_THREE);
        int z34 = pref.getInt(context.getString(R.string.zoneThreeFourBPM_key), MyDetailsFragment.DEFAULT_ZONE_THREE_FOUR);
        int z45 = pref.getInt(context.getString(R.string.zoneFourFiveBPM_key), MyDetailsFragment.DEFAULT_ZONE_FOUR_FIVE);
        // Zone ranges are written inclusive, e.g. with the defaults <114, 114-132, 133-151,
        // 152-170 and >=171. Duration is in seconds shown as h:mm:ss, so 3725 gives 1:02:05. The
        // max HR column is the stored setting, and the actual peak comes from the workout.
        Object[] values = {new SimpleDateFormat("MM/dd/yyyy").format(created), new SimpleDateFormat("HH:mm").format(created),
                String.format(Locale.US, "%d:%02d:%02d", info.duration / 3600, info.duration % 3600 / 60, info.duration % 60),
                info.avgHR, pref.getInt(context.getString(R.string.maxHR_key), MyDetailsFragment.DEFAULT_MAX_HR), info.maxHR,
                info.steps, "<" + z12, z12 + "-" + (z23 - 1), z23 + "-" + (z34 - 1), z34 + "-" + (z45 - 1), ">=" + z45,
                info.timeInZoneOne, info.timeInZoneTwo, info.timeInZoneThree, info.timeInZoneFour, info.timeInZoneFive,
                info.serialNumber};
        csv.append("\n");
        // The same separator rule as the header row.
        for (int i = 0; i < values.length; i++) {
            csv.append(i == 0 ? "" : ",").append(values[i]);
        }
        return csv.append("\n").toString();
    }

    private void share(File file, String type) {
        // The authority is the package name plus .provider, which has to match the app's declared
        // FileProvider.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the chosen app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_label)));
    }

    // HelpFragment.OnListFragmentInteractionListener

    @Override
    public void onListFragmentInteraction(RecommendedAppContent.RecommendedApp item) {
    }

    // Google Fit: the heart-rate samples are inserted periodically while a monitor is connected.

    private void startInsertProcess() {
        // Any earlier loop is cancelled first, so only one is ever scheduled.
        killInsertProcess();
        // Runs only after the Google Fit login has stored "1" under google_fit_token.
        if (!"1".equals(pref.getString(getString(R.string.google_fit_token), "0"))) {
            return;
        }
        googleFitInsert = new Runnable() {
            @Override
            public void run() {
                // Each run uploads the collected samples and has the fragment start a new data
                // set; an empty set is skipped, but the loop goes on.
                if (heartRateFragment != null && !heartRateFragment.getDataPoints().isEmpty()) {
                    Fitness.getHistoryClient(ScanActivity.this, GoogleSignIn.getLastSignedInAccount(ScanActivity.this))
                            .insertData(heartRateFragment.getDataSet());
                    heartRateFragment.createDataSet();
                }
                // The runnable posts itself again, so it repeats until killInsertProcess removes
                // it.
                googleFitHandler.postDelayed(this, GOOGLE_FIT_INSERT_MS);
            }
        };
        googleFitHandler.postDelayed(googleFitInsert, GOOGLE_FIT_INSERT_MS);
    }

    void killInsertProcess() {
        if (googleFitInsert != null) {
            googleFitHandler.removeCallbacks(googleFitInsert);
            googleFitInsert = null;
        }
    }

    // Results of the Bluetooth request and of the sharing services' logins.

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The enable prompt is handled first: RESULT_OK restarts the scan, and any other answer
        // leaves it stopped.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                startScan();
            }
            return;
        }
        // A sharing login counts only when it succeeds and returns data.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case ConfigureSharingFragment.GOOGLE_FIT_REQUEST_CODE:
                // Google Fit stores the flag that startInsertProcess checks, so the upload loop
                // starts at once; each run skips while there is no heart-rate screen.
                storeToken(R.string.google_fit_token, "1", ConfigureSharingFragment.GOOGLE_FIT_INDEX);
                startInsertProcess();
                break;
            case ConfigureSharingFragment.CYCLING_ANALYTICS_REQUEST_CODE:
                storeToken(R.string.cycling_analytics_token, data.getStringExtra(OAuthLoginActivity.RESULT_TOKEN),
                        ConfigureSharingFragment.CYCLING_ANALYTICS_INDEX);
                break;
            case ConfigureSharingFragment.STRAVA_REQUEST_CODE:
                final String code = data.getStringExtra(StravaLogin.RESULT_CODE);
                // A separate thread keeps the blocking execute call off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String token = new AuthenticationAPI(StravaConfig.withToken("").build())
                                    .getTokenForApp(AppCredentials.with(0, "YOUR_STRAVA_CLIENT_SECRET"))
                                    .withCode(code).execute();
                            storeToken(R.string.strava_token, token, ConfigureSharingFragment.STRAVA_INDEX);
                        } catch (Exception e) {
                            // A failed exchange stores nothing.
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case ConfigureSharingFragment.TODAYS_PLAN_REQUEST_CODE:
                // enqueue runs the request in the background, and Retrofit delivers the callbacks
                // on Android's main thread.
                retrofit(TodaysPlanAPI.BASE_URL).create(TodaysPlanAPI.class)
                        .login(data.getStringExtra(OAuthLoginActivity.RESULT_CODE), "YOUR_TODAYS_PLAN_CLIENT_ID",
                                "YOUR_TODAYS_PLAN_CLIENT_SECRET", "authorization_code", "http://localhost/callback")
                        .enqueue(new Callback<TodaysPlanLoginResponse>() {
                            @Override
                            public void onResponse(Call<TodaysPlanLoginResponse> call, Response<TodaysPlanLoginResponse> response) {
                                // A successful response without a token stores nothing.
                                if (response.isSuccessful() && response.body().getToken() != null) {
                                    storeToken(R.string.todays_plan_token, response.body().getToken(), ConfigureSharingFragment.TODAYS_PLAN_INDEX);
                                }
                            }

                            @Override
                            public void onFailure(Call<TodaysPlanLoginResponse> call, Throwable t) {
                                t.printStackTrace();
                            }
                        });
                break;
            case ConfigureSharingFragment.TRAINING_PEAKS_REQUEST_CODE:
                retrofit(TrainingPeaksAPI.BASE_URL).create(TrainingPeaksAPI.class)
                        .getToken("YOUR_TRAINING_PEAKS_CLIENT_ID", data.getStringExtra(OAuthLoginActivity.RESULT_CODE),
                                "http://localhost/callback", "YOUR_TRAINING_PEAKS_CLIENT_SECRET", "authorization_code")
                        .enqueue(new Callback<TrainingPeaksTokenResponse>() {
                            @Override
                            public void onResponse(Call<TrainingPeaksTokenResponse> call, Response<TrainingPeaksTokenResponse> response) {
                                if (response.isSuccessful() && response.body().getAccessToken() != null) {
                                    // The refresh token is saved before storeToken marks the
                                    // service as connected.
                                    pref.edit().putString(getString(R.string.training_peaks_refresh_token),
                                            response.body().getRefreshToken()).commit();
                                    storeToken(R.string.training_peaks_token, response.body().getAccessToken(),
                                            ConfigureSharingFragment.TRAINING_PEAKS_INDEX);
                                }
                            }

                            @Override
                            public void onFailure(Call<TrainingPeaksTokenResponse> call, Throwable t) {
                                t.printStackTrace();
                            }
                        });
                break;
        }
    }

    /**
     * A new Retrofit each call, with Gson for the bodies; serviceUrl lets the override server
     * replace the service's base URL.
     */
    static Retrofit retrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(serviceUrl(baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private void storeToken(int key, String token, final int index) {
        // A missing token, as in a login result without one, leaves both the store and the screen
        // unchanged.
        if (token == null) {
            return;
        }
        pref.edit().putString(getString(key), token).commit();
        // May be called from the login thread, so the screen update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The sharing screen is updated only if it has been shown and has built its
                // adapter; the stored token is kept either way.
                if (configureSharingFragment != null && configureSharingFragment.adapter != null) {
                    configureSharingFragment.apps[index].setConnected(true);
                    configureSharingFragment.refreshData();
                }
            }
        });
    }
}
