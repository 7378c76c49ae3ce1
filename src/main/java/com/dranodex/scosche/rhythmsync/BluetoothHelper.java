package com.dranodex.scosche.rhythmsync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.Factory;
import com.garmin.fit.Field;
import com.garmin.fit.FieldBase;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileCreatorMesgListener;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Gender;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SportMesgListener;
import com.garmin.fit.UserProfileMesg;
import com.garmin.fit.UserProfileMesgListener;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothHelper {
    /**
     * Opcodes go out as the third byte of a file-info request built by createFitFileInfoRequest.
     * The monitor echoes the opcode at the same offset of its notifications, and
     * onCharacteristicChanged routes them by it.
     */
    private static final byte OPCODE_READ_INFO = 0x00;
    private static final byte OPCODE_ERASE_FILE = 0x01;
    private static final byte OPCODE_DOWNLOAD_INFO = 0x02;


    /**
     * Static, so getCurrentConnectedDevice can report it without an instance. It is set on every
     * GATT connect and cleared only on a final disconnect that is not retried.
     */
    private static BluetoothDevice currentConnectedDevice;
    /**
     * Gates heart-rate display for models other than RHYTHM_24 and RHYTHM_E. It is updated from
     * signal-quality notifications and starts false, so those models report monitorStateInvalid
     * until a good-signal notification arrives.
     */
    private boolean isSignalGood = false;
    /**
     * Counts READ_INFO notifications in the current listing. It is reset to 0 once it equals the
     * directory's file count, so the next listing starts from scratch.
     */
    int numFilesAdded = 0;

    private BluetoothGatt bluetoothGatt;
    /**
     * Set by writeFitFileDescriptor so that the next descriptor-write completion sends the first
     * file-info request. onDescriptorWrite clears it right after that.
     */
    private boolean readingFileDirectories = false;
    /**
     * Last value passed to scanLeDevice; onScanFailed restarts scanning only while this is true.
     */
    private boolean enableScan;
    /**
     * Set by every scan result and cleared by scanLeDevice and the retry check. A 3-second window
     * with no result leaves it false, and that triggers a scan restart.
     */
    private boolean scanStarted;
    /**
     * Guards startScan so a scan that is already running is not started twice. The retry paths
     * clear it first to force a fresh start.
     */
    private boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothHelperListener listener;
    /**
     * Item passed to connectDevice. Its deviceModel picks the setup chain and the reading rules in
     * the GATT callbacks, and its device is reused for reconnects and for saved file names.
     */
    private BluetoothContent.BluetoothItem connectedDevice;

    /**
     * Reconnect attempts made after a disconnect with status 133 since the last connectDevice;
     * capped at 3.
     */
    private int connectionRetryCount;
    private SharedPreferences sharedPref;

    /**
     * When true, a connection skips service discovery and hands off to listener.updateFirmware,
     * and disconnects are never retried.
     */
    private boolean isDfuDevice;

    /**
     * Each handler/runnable pair is created on the first enabled scan and reused. Pending
     * callbacks are removed before a new runnable is posted, so only one loop of each kind runs.
     * new Handler() binds to the calling thread's looper, so scanLeDevice(true) must be called
     * from a looper thread.
     */
    private Handler retryHandler;
    private Runnable retryRunnable;
    private Handler deviceRemovalHandler;
    private Runnable deviceRemovalRunnable;
    /**
     * Progress flags of the post-discovery setup chain in onDescriptorWrite; each one marks a
     * request already issued. onServicesDiscovered resets them all, so the chain restarts on every
     * discovery.
     */
    private boolean sportModeNotificationSet;
    private boolean userDetailsNotificationSet, serialNumberSet, heartRateSet, signalQualitySet;
    /**
     * Set by writeMyDetails so the next write-completion callback sends the heart-rate zones;
     * cleared once they are sent.
     */
    private boolean mSendHeartRateZones = false;
    /**
     * Device information strings filled by the read chain in onCharacteristicRead. connectDevice
     * clears the two revisions but not the serial number.
     */
    private String firmwareRevision;
    private String softwareRevision;
    private String serialNumber;
    /**
     * Directory parsed from the last directory read; its file count drives the READ_INFO listing
     * and decides when the listing is complete.
     */
    private FitFileDirectory directory;
    /**
     * Current file of a download batch; saveFile takes its metaDateInt for the file name.
     */
    private FitFileContent.FitFileInfo downloadFile;
    private FitFileContent.FitFileInfo deleteFile;
    /**
     * Workout being downloaded, passed back unchanged to updateDownloadProgress.
     */
    private WorkoutDisplayFile workoutDisplayFile;
    /**
     * Child files of the workout being downloaded or deleted, walked in order by the index fields
     * below.
     */
    private List<FitFileContent.FitFileInfo> files;
    private List<FitFileContent.FitFileInfo> filesToDelete;

    // this is the buffer to put the file data into
    private ByteBuffer fileBuffer;

    /**
     * Copied from MyDetails in writeMyDetails. When false, write5HRZone derives the zone bounds
     * from maxHR and ignores the custom bounds.
     */
    private boolean customHeartRateZones = false;
    private int customZoneOneTwo;
    private int customZoneTwoThree;
    private int customZoneThreeFour;
    private int customZoneFourFive;
    /**
     * Set only by writeMyDetails, so it is 0 until then, and derived zone bounds would then all be
     * 0.
     */
    private int maxHR;

    // BLE CHARACTERISTICS
    private static final UUID RHYTHM_PLUS_HEARTRATE_SERVICE_UUID = UUID.fromString("00001625-1212-EFDE-1625-785FEABCD123");
    /**
     * Notifications on this characteristic feed isSignalGood. It is subscribed only in the branch
     * for models other than RHYTHM_24 and RHYTHM_E.
     */
    private static final UUID SIGNAL_QUALITY_CHARACTERISTIC_UUID = UUID.fromString("00001627-0000-1000-8000-00805f9b34fb");

    private static final UUID TEST_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID TEST_CHAR_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it
     * makes the device send notifications; setCharacteristicNotification alone only enables local
     * delivery.
     */
    private static final UUID CLIENT_CHAR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE_MEASUREMENT_CHAR_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_CHAR_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * The sport mode, my-details and 5-zone characteristics share one service UUID and differ only
     * in their characteristic UUIDs.
     */
    private static final UUID SPORTMODE_SERVICE_UUID = UUID.fromString("FCE61000-7802-4392-B6B7-96B18DEAAD22");
    private static final UUID SPORTMODE_CHAR_UUID = UUID.fromString("FCE61001-7802-4392-B6B7-96B18DEAAD22");

    private static final UUID MY_DETAILS_SERVICE_UUID = UUID.fromString("FCE61000-7802-4392-B6B7-96B18DEAAD22");
    private static final UUID MY_DETAILS_CHAR_UUID = UUID.fromString("FCE61002-7802-4392-B6B7-96B18DEAAD22");

    private static final UUID RHYTHM24_5_ZONE_SERVICE_UUID = UUID.fromString("FCE61000-7802-4392-B6B7-96B18DEAAD22");
    private static final UUID RHYTHM24_5_ZONE_CHAR_UUID = UUID.fromString("FCE61003-7802-4392-B6B7-96B18DEAAD22");

    /**
     * Read in sequence by the onCharacteristicRead chain: serial number first, then firmware
     * revision, then software revision.
     */
    private static final UUID SERIAL_NUMBER_CHAR_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION_CHAR_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID SOFTWARE_REVISION_CHAR_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * Used only as a scan filter, so devices advertising this service appear alongside heart-rate
     * monitors.
     */
    private static final UUID SECURE_DFU_SERVICE_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");


    /**
     * File service: the directory characteristic is read once per sync, and the info
     * characteristic carries requests, metadata notifications and download chunks.
     */
    private static final UUID RHYTHM24_FITFILE_SERVICE_UUID = UUID.fromString("FCE62000-7802-4392-B6B7-96B18DEAAD22");
    private static final UUID RHYTHM24_FIT_DIRECTORY_CHAR_UUID = UUID.fromString("FCE62001-7802-4392-B6B7-96B18DEAAD22");
    private static final UUID RHYTHM24_FITFILE_INFO_CHAR_UUID = UUID.fromString("FCE62002-7802-4392-B6B7-96B18DEAAD22");

    private static final UUID CURRENT_TIME_SERVICE_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    private static final UUID CURRENT_TIME_CHAR_UUID = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    /**
     * Batch positions for downloads and deletes. Each index must be 0 when a batch starts, because
     * downloadFile and deleteFitFile begin at the current index instead of resetting it.
     */
    private boolean downloadInProgress = false;
    private int sizeOfChildDownloads = 0;
    private int indexCurrentlyDownloading = 0;
    private int sizeOfChildrenToDelete = 0;
    private int indexCurrentlyDeleting = 0;

    /**
     * Static because the static nested Listener reads preference keys through it. Every
     * constructor call overwrites it, so the context of the last-constructed helper is the one
     * used.
     */
    private static Context context;
    private Timer timer;
    private TimerTask task;
    private BluetoothHelperFitFileListener fitFileListener;

    /**
     * Copies ScanActivity.pref as it is at construction; a later change to that static is not seen
     * by this instance.
     */
    public BluetoothHelper(BluetoothHelperListener listener, Context context) {
        this.listener = listener;
        BluetoothHelper.context = context;
        sharedPref = ScanActivity.pref;
    }

    /**
     * Starts a new connection: resets the retry count and revision strings, stops scanning, then
     * opens an LE GATT connection with autoConnect false. The outcome arrives in
     * mGattCallback.onConnectionStateChange. Exceptions from either step are printed and
     * swallowed, so if connectGatt throws, bluetoothGatt keeps its previous value.
     */
    public void connectDevice(BluetoothContent.BluetoothItem item, boolean isDfuDevice) {
        connectionRetryCount = 0;
        firmwareRevision = null;
        softwareRevision = null;
        connectedDevice = item;
        this.isDfuDevice = isDfuDevice;

        try {
            // Stopping the scan also cancels the 3-second retry check, which would otherwise
            // restart scanning during the connection.
            scanLeDevice(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            bluetoothGatt = connectedDevice.device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only requests a disconnect; the GATT is closed later in the STATE_DISCONNECTED callback.
     * Requires connectDevice to have run first.
     */
    public void disconnectDevice() {
        bluetoothGatt.disconnect();
    }

    /**
     * With enable false, stops scanning and the retry watchdog. With true, starts a filtered
     * low-latency scan if none is running, rearms a 3-second watchdog that restarts a silent scan,
     * and starts a once-a-second loop that asks the listener to prune devices that are no longer
     * seen.
     */
    public void scanLeDevice(final boolean enable) {
        System.out.println("scanLeDevice called with enable= "+enable+ ", mScanning= "+mScanning);
        Log.d("spinner_item","testing");
        enableScan = enable;

        // Android passes a result that matches any filter in the list, so both heart-rate monitors
        // and DFU-service devices come through.
        List<ScanFilter> filters = new ArrayList<>();
        // Define scan settings and scan mode
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Scan filters for DFU devices and all devices using HRS (heart rate monitors)
        ScanFilter heartRateServiceScanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(HEART_RATE_SERVICE_UUID.toString()))
                .build();
        ScanFilter dfuServiceScanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SECURE_DFU_SERVICE_UUID.toString()))
                .build();

        // Adding filters
        filters.add(heartRateServiceScanFilter);
        filters.add(dfuServiceScanFilter);

        if (!enable) {
            mScanning = false;
            try {
                // Cancels the pending retry check before stopping, so it cannot restart the scan.
                // The device-removal loop stays posted and keeps running, now reporting mScanning
                // as false.
                retryHandler.removeCallbacks(retryRunnable);
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Cleared so the watchdog below counts only results that arrive after this call.
            scanStarted = false;

            if (!mScanning) {
                mScanning = true;

                try {
                    // getBluetoothLeScanner returns null while Bluetooth is off. In that case no
                    // scan starts but mScanning stays true, and the watchdog forces a new attempt
                    // after 3 seconds if no result has arrived.
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null)
                        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // In case the BLE scan fails, retry the scan after 3 seconds
            if (retryHandler != null) {
                retryHandler.removeCallbacks(retryRunnable);
            } else {
                retryHandler = new Handler();
            }

            // Watchdog: every 3 seconds it checks whether any result arrived since the previous
            // check. If none did, it forces a fresh startScan; if one did, it clears the flag and
            // checks again. Example: results at 1 s and 2.5 s keep it looping, while silence from
            // 3 s to 6 s makes the 6 s check restart the scan.
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!scanStarted) {
                        mScanning = false;
                        // The restart calls scanLeDevice(true), which replaces this runnable with
                        // a new one and posts it, so the watchdog continues.
                        scanLeDevice(true);
                    } else {
                        scanStarted = false;
                        retryHandler.postDelayed(this, 3000);
                    }
                }
            };

            retryHandler.postDelayed(retryRunnable, 3000);

            // Remove any unavailable devices
            if (deviceRemovalHandler != null) {
                deviceRemovalHandler.removeCallbacks(deviceRemovalRunnable);
            } else {
                deviceRemovalHandler = new Handler();
            }
            // Runs at once and then every second, telling the listener whether scanning is active.
            // It keeps reposting itself until a later enabled scan removes it and posts a
            // replacement.
            deviceRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    listener.removeUnavailableDevice(mScanning);
                    deviceRemovalHandler.postDelayed(this, 1000);

                }
            };

            deviceRemovalHandler.post(deviceRemovalRunnable);
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Any result, supported model or not, counts as proof to the watchdog that the scan is
            // live.
            scanStarted = true;
            // Only the models listed below are reported; a null model, meaning an unknown or
            // unnamed device, is dropped.
            DeviceModel deviceModel = getDeviceModel(result.getDevice().getName(), result.getScanRecord().getServiceUuids());
            if (deviceModel == DeviceModel.RHYTHM_24 ||
                    deviceModel == DeviceModel.RHYTHM_19 ||
                    deviceModel == DeviceModel.OT_BEAT ||
                    deviceModel == DeviceModel.RHYTHM_24_DFU ||
                    deviceModel == DeviceModel.RHYTHM_19_DFU ||
                    deviceModel == DeviceModel.RHYTHM_E ||
                    deviceModel == DeviceModel.RHYTHM_E_DFU) {
                listener.bluetoothDeviceFound(result.getDevice(), deviceModel);
            }
        }

        // Matches the advertised name case-insensitively against fixed prefixes in order, and the
        // first match wins. The first two checks also require the device information service among
        // the advertised UUIDs. So a name exactly equal to the RHYTHM_19 prefix reaches the
        // RHYTHM_19_DFU check only when it does not advertise that service.
        private DeviceModel getDeviceModel(String deviceName, List<ParcelUuid> uuids) {
            // devices without an advertised name are not supported models
            if (deviceName == null) {
                return null;
            }
            if (deviceName.toUpperCase().startsWith("Otbeat Flex".toUpperCase()) && uuids.contains(ParcelUuid.fromString(DEVICE_INFO_SERVICE_UUID.toString()))) {
                return DeviceModel.OT_BEAT;
            } else if (deviceName.toUpperCase().startsWith("Rhythm+".toUpperCase()) && uuids.contains(ParcelUuid.fromString(DEVICE_INFO_SERVICE_UUID.toString()))) {
                return DeviceModel.RHYTHM_19;
            } else if(deviceName.toUpperCase().startsWith("Rhythm 24".toUpperCase())) {
                return DeviceModel.RHYTHM_24;
            } else if (deviceName.toUpperCase().startsWith("Scosche_DFU".toUpperCase())) {
                return DeviceModel.RHYTHM_24_DFU;
            } else if (deviceName.toUpperCase().equals("Rhythm+".toUpperCase())) {
                return DeviceModel.RHYTHM_19_DFU;
            }else if(deviceName.toUpperCase().startsWith("R+2.0")){
                return DeviceModel.RHYTHM_E;
            } else if (deviceName.toUpperCase().startsWith("DfuTarg".toUpperCase())) {
                return DeviceModel.RHYTHM_E_DFU;
            }
            return null;
        }

        // Only logged. The settings above set no report delay, so results arrive one at a time
        // through onScanResult.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        // Stops the scanner and, while scanning is still wanted, retries after 2 seconds unless a
        // result has arrived in the meantime.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode + " - enableScan: " + enableScan + ", scanStarted: " + scanStarted);
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);

            if (enableScan) {
                Handler screenTimeoutHandler = new Handler();
                screenTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!scanStarted) {
                            mScanning = false;
                            scanLeDevice(true);
                        }
                    }
                }, 2000);
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Countdown for battery reads. At 0 it triggers a read and reloads 10, so the battery is
        // read on the first heart-rate notification and every 11th one after it. It lives in the
        // shared callback, so it is not reset between connections.
        int count = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            System.out.println("newState: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                currentConnectedDevice = gatt.getDevice();

                // Seq logging - Bluetooth connection event
                try {
                    BluetoothDevice device = gatt.getDevice();
                    String deviceName = device.getName() != null ? device.getName() : "Unknown";

                    JsonObject properties = new JsonObject();
                    properties.addProperty("DeviceName", deviceName);
                    properties.addProperty("DeviceAddress", device.getAddress());
                    properties.addProperty("ConnectionStatus", status);
                    properties.addProperty("IsDfuDevice", isDfuDevice);
                    properties.addProperty("EventType", "BluetoothConnected");

                    SeqLogger.getInstance().logInfo("Bluetooth device connected", properties);
                } catch (IllegalStateException e) {
                    // SeqLogger not initialized yet - skip logging
                    android.util.Log.d("BluetoothHelper", "SeqLogger not initialized, skipping log");
                } catch (Exception e) {
                    // Log any other errors
                    android.util.Log.e("BluetoothHelper", "Error logging Bluetooth connection to Seq", e);
                }

                // Service discovery starts the setup chain. A DFU connection skips it and is
                // handed to the listener for firmware update.
                if (!isDfuDevice) {
                    gatt.discoverServices();
                    listener.stateConnected();
                } else {
                    listener.updateFirmware();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                System.out.println("DISCONNECTED!!!");
                // Retries up to 3 times when a normal, non-DFU connection drops with status 133.
                // Example: three such disconnects in a row trigger three reconnects; the fourth
                // sees connectionRetryCount 3 and reports stateDisconnected(true).
                if (status == 133 && connectionRetryCount < 3 && !isDfuDevice) {
                    connectionRetryCount++;
                    // The old GATT is closed before reconnecting so that its client slot is
                    // released.
                    gatt.close();
                    // reconnects without connectDevice, which would reset the retry count
                    bluetoothGatt = connectedDevice.device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    currentConnectedDevice = null;
                    gatt.close();
                    // showError is true once the retries are used up, whatever the final status
                    // was.
                    listener.stateDisconnected(connectionRetryCount >= 3);
                }
            }
        }

        // On success, resets the setup flags and enables heart-rate notifications by writing the
        // configuration descriptor. The completion of that write lands in onDescriptorWrite, which
        // continues the model-specific chain. On any other status nothing further is set up.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sportModeNotificationSet = false;
                userDetailsNotificationSet = false;
                serialNumberSet = false;
                heartRateSet = false;
                signalQualitySet = false;
                BluetoothGattService s = gatt.getService(HEART_RATE_SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = s.getCharacteristic(HEART_RATE_MEASUREMENT_CHAR_UUID);
                gatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);

                // Listener hook for time sync; the write itself is done in this file by
                // updateCurrentTime.
                listener.updateTime();
            }
        }


        // Advances the setup chain by one step per completed descriptor write; each model branch
        // issues at most one descriptor write or read, and the next step waits for its completion.
        // RHYTHM_24 runs sport mode notify, user details notify, then serial read. RHYTHM_E runs
        // the serial read only. Other models run signal-quality notify, then serial read. The
        // serial read's completion continues in onCharacteristicRead.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor
                descriptor, int status) {
            System.out.println("onDescriptorWrite: " + sportModeNotificationSet);

            if (connectedDevice.deviceModel == DeviceModel.RHYTHM_24) {
                if (!sportModeNotificationSet) {
                    BluetoothGattService sportModeService = gatt.getService(SPORTMODE_SERVICE_UUID);
                    BluetoothGattCharacteristic sportModeCharacteristic = sportModeService.getCharacteristic(SPORTMODE_CHAR_UUID);
                    gatt.setCharacteristicNotification(sportModeCharacteristic, true);

                    BluetoothGattDescriptor desc = sportModeCharacteristic.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(desc);
                    sportModeNotificationSet = true;
                } else if (!userDetailsNotificationSet) {
                    BluetoothGattService detailsService = gatt.getService(MY_DETAILS_SERVICE_UUID);
                    BluetoothGattCharacteristic detailsCharacteristic = detailsService.getCharacteristic(MY_DETAILS_CHAR_UUID);
                    gatt.setCharacteristicNotification(detailsCharacteristic, true);

                    BluetoothGattDescriptor desc = detailsCharacteristic.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(desc);
                    userDetailsNotificationSet = true;
                } else if (!serialNumberSet) {
                    BluetoothGattService infoService = gatt.getService(DEVICE_INFO_SERVICE_UUID);
                    BluetoothGattCharacteristic serialNumberCharacteristic = infoService.getCharacteristic(SERIAL_NUMBER_CHAR_UUID);

                    gatt.readCharacteristic(serialNumberCharacteristic);
                    serialNumberSet = true;
                }

                // Only RHYTHM_24 connections reach this check. It is set only after the directory
                // was read, so it runs when the file-info descriptor write completes and asks for
                // info on file 0. With 0 files no request goes out, because onCharacteristicRead
                // already handled that case.
                if (readingFileDirectories) {
                    BluetoothGattService fitFileService = gatt.getService(RHYTHM24_FITFILE_SERVICE_UUID);
                    BluetoothGattCharacteristic fitFileInfoChar = fitFileService.getCharacteristic(RHYTHM24_FITFILE_INFO_CHAR_UUID);

                    if (directory.getNumberOfFiles() > 0) {
                        fitFileInfoChar.setValue(createFitFileInfoRequest((short) 0, OPCODE_READ_INFO));
                        gatt.writeCharacteristic(fitFileInfoChar);
                    }
                    readingFileDirectories = false;
                }

            } else if (connectedDevice.deviceModel == DeviceModel.RHYTHM_E) {
                if (!serialNumberSet) {
                    BluetoothGattService infoService = gatt.getService(DEVICE_INFO_SERVICE_UUID);
                    BluetoothGattCharacteristic serialNumberCharacteristic = infoService.getCharacteristic(SERIAL_NUMBER_CHAR_UUID);
                    gatt.readCharacteristic(serialNumberCharacteristic);
                    serialNumberSet = true;
                }

            } else { // Otbeat & R+

                if (!signalQualitySet) {
                    BluetoothGattService f = gatt.getService(RHYTHM_PLUS_HEARTRATE_SERVICE_UUID);
                    BluetoothGattCharacteristic c = f.getCharacteristic(SIGNAL_QUALITY_CHARACTERISTIC_UUID);
                    gatt.setCharacteristicNotification(c, true);

                    BluetoothGattDescriptor desc = c.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(desc);
                    signalQualitySet = true;
                } else if (!serialNumberSet) {
                    BluetoothGattService infoService = gatt.getService(DEVICE_INFO_SERVICE_UUID);
                    BluetoothGattCharacteristic serialNumberCharacteristic = infoService.getCharacteristic(SERIAL_NUMBER_CHAR_UUID);
                    gatt.readCharacteristic(serialNumberCharacteristic);
                    serialNumberSet = true;
                }
            }

            // Runs once per discovery, on the first descriptor-write completion, for every model,
            // after the model branch has issued its own request. Its completion arrives in
            // onCharacteristicWrite.
            if (!heartRateSet) {
                BluetoothGattService s = gatt.getService(HEART_RATE_SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = s.getCharacteristic(HEART_RATE_MEASUREMENT_CHAR_UUID);
                characteristic.setValue(new byte[]{0x01, 0x01});
                gatt.writeCharacteristic(characteristic);
                heartRateSet = true;
            }
        }

        // Continues the info read chain: serial number, then firmware revision, then software
        // revision. RHYTHM_19 skips the software read and reports after the firmware read. Battery
        // and FIT directory reads are handled here too.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BATTERY_CHAR_UUID.equals(characteristic.getUuid())) {
                    // Battery level is one unsigned byte at offset 0, so the listener gets a value
                    // from 0 to 255.
                    listener.characteristicBattery(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                } else if (SERIAL_NUMBER_CHAR_UUID.equals(characteristic.getUuid())) {
                    // Stored before reading firmware so that getSerialNumber is already valid when
                    // the revision callbacks reach the listener.
                    serialNumber = characteristic.getStringValue(0);
                    BluetoothGattService infoService = gatt.getService(DEVICE_INFO_SERVICE_UUID);

                    BluetoothGattCharacteristic firmwareRevisionCharacteristic = infoService.getCharacteristic(FIRMWARE_REVISION_CHAR_UUID);
                    System.out.println("***inside read for SERIAL_NUMBER_CHAR_UUID");
                    gatt.readCharacteristic(firmwareRevisionCharacteristic);
                } else if (FIRMWARE_REVISION_CHAR_UUID.equals(characteristic.getUuid())) {
                    firmwareRevision = characteristic.getStringValue(0);

                    if(connectedDevice.deviceModel  ==  DeviceModel.RHYTHM_19){
                        listener.characteristicFirmwareRevision();
                    }
                    else{
                        BluetoothGattService infoService = gatt.getService(DEVICE_INFO_SERVICE_UUID);
                        BluetoothGattCharacteristic softwareRevisionCharacteristic = infoService.getCharacteristic(SOFTWARE_REVISION_CHAR_UUID);
                        gatt.readCharacteristic(softwareRevisionCharacteristic);
                    }
                } else if (SOFTWARE_REVISION_CHAR_UUID.equals(characteristic.getUuid())) {
                    softwareRevision = characteristic.getStringValue(0);
                    listener.characteristicSoftwareRevision();
                } else if (RHYTHM24_FIT_DIRECTORY_CHAR_UUID.equals(characteristic.getUuid())) {
                    // the directory characteristic holds the directory information
                   byte[] directoryBytes = characteristic.getValue();
                    directory = new FitFileDirectory(directoryBytes);
                    // Check if there are files saved on monitor.
                    if (directory.getNumberOfFiles() == 0) {
                        // With no files on the monitor, the list shows only files already saved in
                        // the app's external files directory. checkToShowEmptySyncScreen runs
                        // whether or not any were found.
                        String destination = context.getExternalFilesDir(null).toString();
                        int size = new File(destination).listFiles().length;
                        if (size > 0) {
                            fitFileListener.addHeader(context.getString(R.string.savedWorkouts_label));
                            getSavedFiles();
                        }
                        fitFileListener.checkToShowEmptySyncScreen();
                    }
                    // once we have the directory, enable notifications on the file info characteristic
                    writeFitFileDescriptor();
                }
            } else {
                // A directory read that fails with status 129 still lists the saved files; failed
                // reads of any other characteristic are ignored.
                if (RHYTHM24_FIT_DIRECTORY_CHAR_UUID.equals(characteristic.getUuid())) {
                    if (status == 129) {
                        // Check if there are files saved on monitor.
                        String destination = context.getExternalFilesDir(null).toString();
                        int size = new File(destination).listFiles().length;
                        if (size > 0) {
                            fitFileListener.addHeader(context.getString(R.string.savedWorkouts_label));
                            getSavedFiles();
                        }
                    }
                }
            }
        }

        // Fires for every completed write, whatever the characteristic or status. The first write
        // completion after writeMyDetails sends the zones, since the details write must finish
        // before another GATT request can start.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {

            if (mSendHeartRateZones) {
                write5HRZone();
                mSendHeartRateZones = false;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            if (HEART_RATE_MEASUREMENT_CHAR_UUID.equals(characteristic.getUuid())) {

                byte[] data = characteristic.getValue();

                if (count == 0) {
                    BluetoothGattService f = gatt.getService(BATTERY_SERVICE_UUID);
                    BluetoothGattCharacteristic c = f.getCharacteristic(BATTERY_CHAR_UUID);
                    gatt.readCharacteristic(c);
                    count = 10;
                } else {
                    count--;
                }

                // Bits 1 and 2 of the heart-rate flags byte hold the sensor-contact status, and
                // the value 2 is treated as no contact. Example: flags 0x06 give 3 and pass, while
                // flags 0x04 give 2 and report monitorStateInvalid.
                int contact = (data[0] >> 1) & 3;

                if (contact != 2 && (isSignalGood || connectedDevice.deviceModel == DeviceModel.RHYTHM_24 ||
                        connectedDevice.deviceModel == DeviceModel.RHYTHM_E)) {
                    // Reads the heart rate as one unsigned byte at offset 1, so 0x48 gives 72.
                    // This layout holds when bit 0 of the flags is clear.
                    listener.characteristicHeartRate(String.valueOf(data[1] & 0xFF));
                } else {
                    listener.monitorStateInvalid();
                }
            } else if (SPORTMODE_CHAR_UUID.equals(characteristic.getUuid()) && connectedDevice.deviceModel == DeviceModel.RHYTHM_24) {
                byte[] data = characteristic.getValue();

                listener.characteristicSportMode(data[0] & 0xFF);
            } else if (MY_DETAILS_CHAR_UUID.equals(characteristic.getUuid()) && connectedDevice.deviceModel == DeviceModel.RHYTHM_24) {
                characteristic.getValue();

            } else if (SIGNAL_QUALITY_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && connectedDevice.deviceModel != DeviceModel.RHYTHM_24) {
                byte[] data = characteristic.getValue();
                int contact = (data[0] >> 1) & 0x7F;
                boolean on = (data[0] & 1) == 0x01;

                if (contact <= 5 && on) {
                    isSignalGood = false;
                } else {
                    isSignalGood = true;
                }
            } else if (RHYTHM24_FITFILE_INFO_CHAR_UUID.equals(characteristic.getUuid())) {
                // Each file-info notification starts with a 4-byte little-endian header: file
                // number (short), opcode, status. A READ_INFO notification adds a 16-byte metadata
                // record, and download chunks carry data after the header.
                ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.getShort(); // file number of the notification
                byte opcode = bb.get();
                // Each erase acknowledgment removes the now-unused header and sends the next erase
                // of the batch. Example with 2 files: the ack for index 0 sends index 1, and the
                // ack for index 1 moves the index to 2, which deleteNextFile resets to 0.
                if (OPCODE_ERASE_FILE == opcode) {
                    // after deleting a file, the monitor sends another RHYTHM24_FITFILE_INFO_CHAR_UUID notification
                    // so we can remove the unused header from syncfragment
                    fitFileListener.removeUnusedHeader();
                    if (indexCurrentlyDeleting < sizeOfChildrenToDelete) {
                        deleteNextFile();
                    }
                }
                byte status = bb.get();
                if (characteristic.getValue().length == 4) {
                    System.out.println("status: " + status);
                }
                // Fields are read in the order of the 16-byte metadata record, so the order of
                // these reads must not change.
                if (opcode == OPCODE_READ_INFO) {
                    System.out.println("****OPCODE_READ_INFO");
                    short metaIndex = bb.getShort();
                    byte metaType = bb.get();
                    byte metaSubType = bb.get();
                    short metaFileNumber = bb.getShort();
                    byte userFlags = bb.get();
                    byte metaFilePerm = bb.get();
                    int metaFileSize = bb.getInt();
                    int metaDateInt = bb.getInt();

                    FitFileContent.FitFileInfo info = new FitFileContent.FitFileInfo(metaIndex, metaType, metaSubType, metaFileNumber, userFlags, metaFilePerm, metaFileSize, metaDateInt);

                    System.out.println("number of files: " + directory.getNumberOfFiles() + " - Current file: " + metaIndex);
                    // The monitor header is added only before the first item of a listing.
                    if (numFilesAdded == 0) {
                        fitFileListener.addHeader("Workouts on Monitor");
                    }
                    numFilesAdded++;
                    fitFileListener.addFitFileItem(info, directory.getNumberOfFiles(), numFilesAdded);

                    System.out.println("numFilesAdded: " + numFilesAdded);
                    // When the last expected item arrives, saved files are appended under their
                    // own header and the counter resets. Example: a directory of 3 files adds
                    // items with filesReceived 1, 2 and 3, then the saved section.
                    if (directory.getNumberOfFiles() == numFilesAdded) {
                        String destination = context.getExternalFilesDir(null).toString();
                        int size = new File(destination).listFiles().length;
                        if (size > 0) {
                            fitFileListener.addHeader("Saved Workouts");
                            getSavedFiles();
                        }
                        numFilesAdded = 0;
                    }
                    fitFileListener.checkToShowEmptySyncScreen();
                } else if (opcode == OPCODE_DOWNLOAD_INFO) {
                    // A download acknowledgment turns on chunk handling. This notification and the
                    // ones after it are then checked by their status byte.
                    downloadInProgress = true;
                }
                if (downloadInProgress) {
                    if (status == 0x03) {
                        // Status 0x03 notifications carry file data after the 4-byte header,
                        // appended at the buffer's position. Progress is bytes received over file
                        // size: 250 of 1000 bytes gives 25.
                        fileBuffer.put(characteristic.getValue(), 4, characteristic.getValue().length - 4);
                        int progress = (100 * fileBuffer.position()) / (fileBuffer.limit());
                        fitFileListener.updateDownloadProgress(progress, workoutDisplayFile, indexCurrentlyDownloading, sizeOfChildDownloads);
                    } else if (status == 0x04) {
                        fitFileListener.setFileDownloadInProgress(false);
                        if (sizeOfChildDownloads == 1) {
                            // this is a single file workout
                            saveFile(fileBuffer.array(), true);
                        } else if (indexCurrentlyDownloading < sizeOfChildDownloads) {
                            // this is a combined file workout
                            if (indexCurrentlyDownloading == (sizeOfChildDownloads -1)) {
                                //this is the last child file to download - so it should include a refresh of the view
                                saveFile(fileBuffer.array(), true);

                            } else {
                                saveFile(fileBuffer.array(), false);
                            }
                            downloadNextFile();
                        }
                    } else if (status == 0x02) {
                        // Status 0x02 aborts the batch and puts the index back to 0, so the next
                        // downloadFile starts from the first child.
                        indexCurrentlyDownloading = 0;
                        fitFileListener.setFileDownloadInProgress(false);
                        fitFileListener.showDownloadError();

                    }
                }
            }
        }

    };

    /**
     * Writes four zone boundaries as single bytes: the custom values, or 60, 70, 80 and 90 percent
     * of maxHR rounded half up. Example: maxHR 190 gives 114, 133, 152 and 171. Java bytes are
     * signed but keep the same bit pattern, so values up to 255 go out unchanged. Nothing is
     * written if the service or characteristic is missing, and the write result is only printed.
     */
    public void write5HRZone() {
        BluetoothGattService f = bluetoothGatt.getService(RHYTHM24_5_ZONE_SERVICE_UUID);
        if (f != null) {
            BluetoothGattCharacteristic h = f.getCharacteristic(RHYTHM24_5_ZONE_CHAR_UUID);

            if (h != null) {

                byte[] bytes = new byte[4];
                if (customHeartRateZones) {
                    bytes[0] = (byte) customZoneOneTwo;
                    bytes[1] = (byte) customZoneTwoThree;
                    bytes[2] = (byte) customZoneThreeFour;
                    bytes[3] = (byte) customZoneFourFive;
                } else {
                    bytes[0] = (byte) ((maxHR * .6) + 0.5);
                    bytes[1] = (byte) ((maxHR * .7) + 0.5);
                    bytes[2] = (byte) ((maxHR * .8) + 0.5);
                    bytes[3] = (byte) ((maxHR * .9) + 0.5);
                }

                System.out.println("5 HR Zone Bytes:" + bytes[0] + ":" + bytes[1] + ":" + bytes[2] + ":" + bytes[3]);
                h.setValue(bytes);
                boolean status = bluetoothGatt.writeCharacteristic(h);
                System.out.println("status is: " + status);

            }
        }
    }

    /**
     * Sends the user profile as a 7-byte little-endian record: gender flag, age (short), weight
     * times 10 (short), height, resting heart rate. It stores the zone settings and maxHR that
     * write5HRZone uses, and sets mSendHeartRateZones so the zones follow once this write
     * completes. Returns false without writing if the service or characteristic is missing;
     * otherwise returns the result of writeCharacteristic.
     */
    public boolean writeMyDetails(MyDetails details) {


        BluetoothGattService f = bluetoothGatt.getService(MY_DETAILS_SERVICE_UUID);
        if (f == null) {
            return false;
        }


        BluetoothGattCharacteristic c = f.getCharacteristic(MY_DETAILS_CHAR_UUID);

        if (c == null) {
            return false;
        }

        // Custom bounds are copied only when enabled; otherwise the old values stay in the fields
        // but are ignored.
        customHeartRateZones = details.getIsCustomHeartRateZones();

        if (customHeartRateZones) {
            customZoneOneTwo = details.getCustomZoneOneTwo();
            customZoneTwoThree = details.getCustomZoneTwoThree();
            customZoneThreeFour = details.getCustomZoneThreeFour();
            customZoneFourFive = details.getCustomZoneFourFive();
        }

        int gender = details.getGender();
        int birthMonth = details.getBirthMonth();
        int birthDay = details.getBirthDay();
        int birthYear = details.getBirthYear();

        Calendar now = new GregorianCalendar();
        now.setTime(new Date());
        Calendar birthDate = new GregorianCalendar(birthYear, birthMonth, birthDay);
        // Age is counted in months: the year difference times 12 plus the month difference,
        // ignoring the day. Example: a birth month index of 5 two years back and a current month
        // index of 3 give 2 * 12 + 3 - 5 = 22.
        int age = (now.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - birthDate.get(Calendar.MONTH);


        int height = details.getHeight();
        float weight = details.getWeight();
        int restingHR = details.getRestingHR();
        maxHR = details.getMaxHR();

        byte[] bytes = new byte[7];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Only gender 1 sends 1; every other value sends 0.
        if (gender == 1) {
            buffer.put((byte) 1);
        } else {
            buffer.put((byte) 0);
        }

        buffer.putShort((short) age);
        // Weight goes out in tenths, so 72.5 becomes 725. The float-to-short cast drops any
        // further fraction, so 72.56 also becomes 725.
        buffer.putShort((short) (weight * 10));
        // Height and resting heart rate take one byte each, so values above 255 wrap around.
        buffer.put((byte) height);
        buffer.put((byte) restingHR);

        System.out.println("User Bytes:" + bytes[0] + ":" + bytes[1] + ":" + bytes[2] + ":" + bytes[3] + ":" + bytes[4] + ":" + bytes[5] + ":" + bytes[6]);

        c.setValue(bytes);
        boolean status = bluetoothGatt.writeCharacteristic(c);
        System.out.println("status is: " + status);
        mSendHeartRateZones = true;
        return status;
    }

    /**
     * Rebuilds the saved-workout list from the app's external files directory. It deletes files
     * that fail the FIT checks, decodes the rest, and groups files that belong to the same
     * workout. Each group is then merged and handed to the listener. The listener's saved items
     * are cleared first, so repeated calls do not duplicate entries.
     */
    private void getSavedFiles() {

        String destination = context.getExternalFilesDir(null).toString();
        File downloadedFitFilePath = new File(destination);
        File[] downloadedFitFiles = downloadedFitFilePath.listFiles();
        fitFileListener.clearSavedItems();

        List<CombinedDownloadedFitFile> combinedFiles = new ArrayList<>();

        for (int i = 0; i < downloadedFitFiles.length; i++) {
            File file = downloadedFitFiles[i];
            System.out.println("file " + i + " is: " + file);
            boolean valid = checkFileIntegrity(file);
            if (valid) {
                FitFileContent.SavedFitFileInfo decodedFile = decodeFile(file);
                System.out.println("****Decoded file: " + decodedFile);
                if (decodedFile != null) {
                    boolean added = false;
                    // || short-circuits, so once one group has accepted the file, isPartOfWorkout
                    // is not called on the later groups.
                    for (CombinedDownloadedFitFile combined : combinedFiles) {
                        added = added || combined.isPartOfWorkout(decodedFile);
                    }
                    // A file that no group accepts starts a new group, tagged with its FIT file
                    // number.
                    if (!added) {
                        CombinedDownloadedFitFile combinedFile = new CombinedDownloadedFitFile(decodedFile, destination);
                        combinedFile.setFileNumber(decodedFile.fileNumber);
                        combinedFiles.add(combinedFile);
                    }
                }
            } else {
                // file is not a valid FIT FIle, so delete it and dont create a workout item.
                System.out.println("deleting file: " + file.getName());
                // Invalid files are removed from disk here, so they never reach decodeFile on
                // later refreshes.
                file.delete();
            }
        }

        // the combinedFiles are each workouts - ready to be merged into one file per workout
        for (CombinedDownloadedFitFile combined : combinedFiles) {
            // Each group becomes a single merged file before it is shown; sortAndAddSavedFiles
            // then puts all of them into the view at once.
            FitFileContent.SavedFitFileInfo combinedFile = combined.mergeFitFiles();
            System.out.println("about to create the combined file");
            combinedFile.createCombinedFitFile();
            fitFileListener.addSavedFileItem(combinedFile);
        }
        // and finally add the items to the view
        fitFileListener.sortAndAddSavedFiles();
    }

    /**
     * Makes two passes over the file, each with a fresh stream because the first check consumes
     * its stream: an integrity check, then a FIT header check. An open failure, a RuntimeException
     * or a close failure all yield false. A return inside finally replaces any earlier result of
     * the same try.
     */
    private boolean checkFileIntegrity(File file) {
        // Create a new decoding object
        Decode decode = new Decode();
        // This is a global switch in the library and is turned off before every check.
        Fit.debug = false;

        FileInputStream fitFileInputStream = null;
        try {
            fitFileInputStream = new FileInputStream(file);
        } catch (IOException e) {
            return false;
        }

        // First, use the decode class to check file integrity avoiding a
        // RuntimeException breaking our loop
        try {
            if (!decode.checkFileIntegrity(fitFileInputStream)) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                fitFileInputStream.close();
            } catch (IOException e) {
                return false;
            }
        }

        // Reset the InputStream
        try {
            fitFileInputStream = new FileInputStream(file);
        } catch (IOException e) {
            return false;
        }
        try {

            if (decode.isFileFit(fitFileInputStream)) {
                System.out.println("integrity good!");
                return true;
            } else {
                return false;
            }

        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                fitFileInputStream.close();
            } catch (IOException e) {
                return false;
            }
        }

    }

    /**
     * Decodes one FIT file through a MesgBroadcaster into a fresh Listener and turns the collected
     * totals into a SavedFitFileInfo with this file as its only path. Returns null when decoding
     * fails for any reason other than an invalid data size.
     */
    private FitFileContent.SavedFitFileInfo decodeFile(File fitFile) {
        Decode decode = new Decode();
        MesgBroadcaster mesgBroadcaster = new MesgBroadcaster(decode);
        Listener listener = new Listener();
        FileInputStream fitFileInputStream;

        try {
            fitFileInputStream = new FileInputStream(fitFile);
        } catch (IOException e) {
            throw new RuntimeException("Error opening file [1]");
        }

        mesgBroadcaster.addListener((FileIdMesgListener) listener);
        mesgBroadcaster.addListener((FileCreatorMesgListener) listener);
        mesgBroadcaster.addListener((UserProfileMesgListener) listener);
        mesgBroadcaster.addListener((SportMesgListener) listener);
        mesgBroadcaster.addListener((RecordMesgListener) listener);
        mesgBroadcaster.addListener((SessionMesgListener) listener);
        mesgBroadcaster.addListener((ActivityMesgListener) listener);

        try {
            decode.read(fitFileInputStream, mesgBroadcaster, mesgBroadcaster);
        } catch (FitRuntimeException e) {
            // On an invalid data size error, the decoder moves to the next file and reads again
            // from the stream's current position. An exception from that second read is not caught
            // here.
            if (decode.getInvalidFileDataSize()) {
                decode.nextFile();
                decode.read(fitFileInputStream, mesgBroadcaster, mesgBroadcaster);
            } else {
                System.err.print("Exception decoding file: ");
                System.err.println(e.getMessage());

                try {
                    fitFileInputStream.close();
                } catch (IOException f) {
                    throw new RuntimeException(f);
                }

                return null;
            }
        }

        System.out.println("file number: " + listener.fileNumber);
        System.out.println("sport: " + listener.sports);
        System.out.println("timeCreated: " + listener.timeCreated.getTimestamp());

        try {
            fitFileInputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        System.out.println("Decoded FIT file.");
        Long duration = 0L;
        // Duration runs from the first to the last record timestamp, in the units getTimestamp
        // returns; for example 1000 and 1600 give 600. With no records it stays 0.
        if (listener.recordCount > 0) {
            // now we get the time spanning the entire workout from the records
            Long startTime = listener.recordTimestamps.get(0);
            Long endTime = listener.recordTimestamps.get(listener.recordTimestamps.size() - 1);
            duration = endTime - startTime;
        }

        int avgHR = 0;
        // Integer division over records above 10 bpm: 70, 80 and 91 give 241 / 3 = 80. With no
        // such records the average stays 0.
        if (listener.heartRateRecordCount > 0) {
            avgHR = listener.totalHR / listener.heartRateRecordCount;
        }
        Double cadence;
        Double stridelength;
        Double goalsteps = 0.0;
        // The step estimate is duration / 60 times mean cadence times 1.95. Example: duration 600
        // and cadence records of 80 and 90 give 600 / 60 * 1.95 * 85 = 1657.5, passed on as 1657.
        // With no cadence records it stays 0.
        if (listener.stepCount > 0) {
            cadence = listener.steps / listener.stepCount;
            stridelength = 1.95;
            goalsteps = duration / 60.0 * stridelength * cadence;

        }
        List<String> filepathlist = new ArrayList<>();
        filepathlist.add(fitFile.getAbsolutePath());

        System.out.println("filenum: " + listener.fileNumber);
        System.out.println("avgHR: " + avgHR);
        System.out.println("maxHR: " + listener.maxHR);
        System.out.println("sports2: " + listener.sports);
        System.out.println("timecreated: " + listener.timeCreated.getTimestamp());
        System.out.println("filepath: " + filepathlist);
        System.out.println("zoneone: " + listener.timeInZoneOne);
        System.out.println("zonetwo: " + listener.timeInZoneTwo);
        System.out.println("zonethree: " + listener.timeInZoneThree);
        System.out.println("zonefour: " + listener.timeInZoneFour);
        System.out.println("zonefive: " + listener.timeInZoneFive);
        System.out.println("steps: " + goalsteps.intValue());
        System.out.println("serialnum: " + listener.serialNumber);
        System.out.println("recordcount: " + listener.recordCount);
        System.out.println("duration: " + duration);
        System.out.println("dir: " + context.getExternalFilesDir(null).toString());

        return new FitFileContent.SavedFitFileInfo(listener.fileNumber, avgHR, listener.maxHR,
                listener.sports, listener.timeCreated.getTimestamp(), filepathlist, listener.timeInZoneOne,
                listener.timeInZoneTwo, listener.timeInZoneThree, listener.timeInZoneFour, listener.timeInZoneFive,
                goalsteps.intValue(), listener.serialNumber, listener.recordCount, listener.totalElapsedTime, context.getExternalFilesDir(null).toString());

    }


    /**
     * Collects the fields decodeFile needs while the decoder streams messages; it needs one
     * instance per file because its counters only grow. Zone thresholds are read from
     * ScanActivity.pref at construction through the static context, so both must be set before any
     * decode. Messages other than file id, sport, record and session are only printed.
     */
    private static class Listener implements FileIdMesgListener, FileCreatorMesgListener, UserProfileMesgListener, SportMesgListener, RecordMesgListener, SessionMesgListener, ActivityMesgListener {
        int maxHR, timeInZoneOne, timeInZoneTwo, timeInZoneThree, timeInZoneFour, timeInZoneFive, totalHR, heartRateRecordCount, fileNumber, recordCount;
        long serialNumber;
        double steps, stepCount;
        int totalElapsedTime;
        DateTime timeCreated;
        SharedPreferences p = ScanActivity.pref;
        int restingHR = p.getInt(context.getString(R.string.restingHR_key), MyDetailsFragment.DEFAULT_RESTING_HR);
        int zoneOneTwoBPM = p.getInt(context.getString(R.string.zoneOneTwoBPM_key), MyDetailsFragment.DEFAULT_ZONE_ONE_TWO);
        int zoneTwoThreeBPM = p.getInt(context.getString(R.string.zoneTwoThreeBPM_key), MyDetailsFragment.DEFAULT_ZONE_TWO_THREE);
        int zoneThreeFourBPM = p.getInt(context.getString(R.string.zoneThreeFourBPM_key), MyDetailsFragment.DEFAULT_ZONE_THREE_FOUR);
        int zoneFourFiveBPM = p.getInt(context.getString(R.string.zoneFourFiveBPM_key), MyDetailsFragment.DEFAULT_ZONE_FOUR_FIVE);

        List<Sport> sports = new ArrayList<Sport>();


        List<Long> recordTimestamps = new ArrayList<>();

        /**
         * Keeps the serial number, creation time and file number; the other fields are only
         * printed.
         */
        public void onMesg(FileIdMesg mesg) {
            System.out.println("File ID:");

            if (mesg.getSerialNumber() != null) {
                System.out.print("   Serial Number: ");
                System.out.println(mesg.getSerialNumber());
                serialNumber = mesg.getSerialNumber();
            }

            if (mesg.getTimeCreated() != null) {
                System.out.print("   Time Created: ");
                System.out.println(mesg.getTimeCreated());
                timeCreated = mesg.getTimeCreated();
            }

            if (mesg.getManufacturer() != null) {
                System.out.print("   Manufacturer: ");
                System.out.println(mesg.getManufacturer());
            }

            if (mesg.getProduct() != null) {
                System.out.print("   Product: ");
                System.out.println(mesg.getProduct());
            }

            if (mesg.getNumber() != null) {
                System.out.print("   Number: ");
                System.out.println(mesg.getNumber());
                fileNumber = mesg.getNumber();

            }

            if (mesg.getType() != null) {
                System.out.print("   Type: ");
                System.out.println(mesg.getType().getValue());
            }
        }

        public void onMesg(FileCreatorMesg mesg) {
            if (mesg.getSoftwareVersion() != null) {
                System.out.print("   Software Version: ");
                System.out.println(mesg.getSoftwareVersion());
            }

            if (mesg.getHardwareVersion() != null) {
                System.out.print("   Hardware Version: ");
                System.out.println(mesg.getHardwareVersion());
            }

        }

        public void onMesg(UserProfileMesg mesg) {

            System.out.println("User profile:");

            if (mesg.getMessageIndex() != null) {
                System.out.print("   Message Index: ");
                System.out.println(mesg.getMessageIndex());
            }

            if (mesg.getWeight() != null) {
                System.out.print("   Weight [kg]: ");
                System.out.println(mesg.getWeight());
            }

            if (mesg.getGender() != null) {
                if (mesg.getGender() == Gender.MALE) {
                    System.out.println("   Gender: Male");
                } else if (mesg.getGender() == Gender.FEMALE) {
                    System.out.println("   Gender: Female");
                }
            }

            if (mesg.getAge() != null) {
                System.out.print("   Age [years]: ");
                System.out.println(mesg.getAge());
            }

            if (mesg.getHeight() != null) {
                System.out.print("   Height: ");
                System.out.println(mesg.getHeight());
            }
        }

        /**
         * Every sport message with a sport adds one entry, so repeated sports appear more than
         * once in the list.
         */
        public void onMesg(SportMesg mesg) {

            if (mesg.getSport() != null) {
                System.out.print("   Sport: ");
                System.out.println(mesg.getSport() + " - " + mesg.getSport().getValue());
                sports.add(mesg.getSport());
            }

        }

        /**
         * Every record adds its timestamp and one to the record count, so the first and last
         * timestamps bound the duration. Records with a heart rate count toward exactly one zone.
         * Each record is expected to carry a timestamp.
         */
        public void onMesg(RecordMesg mesg) {

            recordTimestamps.add(mesg.getTimestamp().getTimestamp());
            recordCount++;

            if (mesg.getHeartRate() != null) {
                // Readings of 10 or below are left out of the average but still counted in a zone.
                if (mesg.getHeartRate().shortValue() > 10) {
                    heartRateRecordCount++;
                    totalHR += mesg.getHeartRate().shortValue();
                }
                // Each bound belongs to the higher zone. Example with bounds 120, 140, 160 and
                // 180: 119 is zone one, 120 zone two, 150 zone three, 180 zone five.
                if (mesg.getHeartRate() < zoneOneTwoBPM) {
                    timeInZoneOne++;
                } else if (mesg.getHeartRate() >= zoneOneTwoBPM && mesg.getHeartRate() < zoneTwoThreeBPM) {
                    timeInZoneTwo++;
                } else if (mesg.getHeartRate() >= zoneTwoThreeBPM && mesg.getHeartRate() < zoneThreeFourBPM) {
                    timeInZoneThree++;
                } else if (mesg.getHeartRate() >= zoneThreeFourBPM && mesg.getHeartRate() < zoneFourFiveBPM) {
                    timeInZoneFour++;
                } else if (mesg.getHeartRate() >= zoneFourFiveBPM) {
                    timeInZoneFive++;
                }
            }
            // Cadence values are summed with a separate count so decodeFile can take their mean.
            if (mesg.getCadence() != null) {
                steps += mesg.getCadence();
                stepCount += 1.0;
            }

            printValues(mesg, RecordMesg.HeartRateFieldNum);
            printValues(mesg, RecordMesg.CadenceFieldNum);
            printValues(mesg, RecordMesg.DistanceFieldNum);
            printValues(mesg, RecordMesg.SpeedFieldNum);
            printDeveloperData(mesg);
        }

        /**
         * Sums elapsed time over all sessions, each cut to a whole number by intValue. Keeps the
         * max heart rate of the last session that reports one.
         */
        public void onMesg(SessionMesg mesg) {
            if (mesg.getTimestamp() != null) {
                System.out.print("   Timestamp: ");
                System.out.println(mesg.getTimestamp());
            }

            if (mesg.getStartTime() != null) {
                System.out.print("   Start time: ");
                System.out.println(mesg.getStartTime());
            }

            if (mesg.getTotalElapsedTime() != null) {
                System.out.print("   Total Elapsed time: ");
                System.out.println(mesg.getTotalElapsedTime());
                totalElapsedTime += mesg.getTotalElapsedTime().intValue();
            }

            if (mesg.getTotalCalories() != null) {
                System.out.print("   Total Calories: ");
                System.out.println(mesg.getTotalCalories());
            }

            if (mesg.getEvent() != null) {
                System.out.print("   Event: ");
                System.out.println(mesg.getEvent());
            }

            if (mesg.getEventType() != null) {
                System.out.print("   Event Type: ");
                System.out.println(mesg.getEventType());
            }

            if (mesg.getSport() != null) {
                System.out.print("   Sport: ");
                System.out.println(mesg.getSport());
            }

            if (mesg.getAvgHeartRate() != null) {
                System.out.print("   Average Heart Rate: ");
                System.out.println(mesg.getAvgHeartRate());
            }

            if (mesg.getMaxHeartRate() != null) {
                System.out.print("   Max Heart Rate: ");
                System.out.println(mesg.getMaxHeartRate());
                maxHR = mesg.getMaxHeartRate();
            }
        }

        public void onMesg(ActivityMesg mesg) {

            if (mesg.getTimestamp() != null) {
                System.out.print("   Timestamp: ");
                System.out.println(mesg.getTimestamp());
            }

            if (mesg.getTotalTimerTime() != null) {
                System.out.print("   Total Timer Time: ");
                System.out.println(mesg.getTotalTimerTime());
            }

            if (mesg.getNumSessions() != null) {
                System.out.print("   Num Sessions: ");
                System.out.println(mesg.getNumSessions());
            }

            if (mesg.getEvent() != null) {
                System.out.print("   Event: ");
                System.out.println(mesg.getEvent());
            }

            if (mesg.getEventType() != null) {
                System.out.print("   Event Type: ");
                System.out.println(mesg.getEventType());
            }
        }

        /**
         * Prints each developer field as name [units]: v0,v1,... and skips fields with no values.
         * Undefined fields print their values without a name.
         */
        private void printDeveloperData(Mesg mesg) {
            for (DeveloperField field : mesg.getDeveloperFields()) {
                int numValues = field.getNumValues();

                if (numValues < 1) {
                    continue;
                }

                if (field.isDefined()) {
                    System.out.print("   " + field.getName());
                    if (field.getUnits() != null) {
                        System.out.print(" [" + field.getUnits() + "]");
                    }
                    System.out.print(": ");
                }

                System.out.print(field.getValue(0));
                for (int j = 1; j < field.getNumValues(); j++) {
                    System.out.print("," + field.getValue(j));
                }

                System.out.println();
            }
        }

        private void printValues(Mesg mesg, int fieldNum) {
            boolean validFieldFound = false;

            Iterable<FieldBase> fields = mesg.getOverrideField((short) fieldNum);
            Field field = Factory.createField(mesg.getNum(), fieldNum);

            if (field != null) {
                for (FieldBase field2 : fields) {
                    if (!validFieldFound) {
                        validFieldFound = true;
                    }
                }
            }

        }
    }
    /**
     * Writes the downloaded bytes to <device name>-<metaDateInt>.fit in the external files
     * directory, overwriting any file of the same name. Example: device name A and date value 1000
     * give A-1000.fit. The result is deleted if it fails the FIT checks, and the saved list is
     * refreshed through getSavedFiles only when isLast.
     */
    private void saveFile(byte[] fitFile, boolean isLast) {
        System.out.println("save file...");
        String fileName = connectedDevice.device.getName() + "-" + downloadFile.metaDateInt + ".fit";
        File downloadDir = context.getExternalFilesDir(null);
        String path = downloadDir + "/" + fileName;
        File f = new File(path);

        // The name is built from the advertised device name, so a name whose canonical path leaves
        // the directory, for example one containing ../, is refused. The refresh still runs for
        // the last file so the list stays complete.
        if (!isInsideDirectory(downloadDir, f)) {
            System.out.println("invalid file name: " + fileName);
            if (isLast) {
                getSavedFiles();
            }
            return;
        }

        // The saved header is added before the first file lands in an empty directory.
        if (downloadDir.listFiles().length == 0) {
            fitFileListener.addHeader(context.getString(R.string.savedWorkouts_label));
        }
        try {
            System.out.println("external dir : " + context.getExternalFilesDir(null));

            // try-with-resources closes the stream; write errors are only printed, and the
            // integrity check below decides whether the file stays.
            try (FileOutputStream outputStream = new FileOutputStream(path)) {
                outputStream.write(fitFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean valid = checkFileIntegrity(f);
        if (!valid) {
            System.out.println("deleting file: " + f);
            f.delete();
        }
        if (isLast) {
            getSavedFiles();
        }

    }

    /**
     * True only when the file's canonical parent is exactly the directory, so both ../ escapes and
     * nested subpaths fail. An IOException during canonicalization returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Entry point of a file sync. The read completes in onCharacteristicRead, which parses the
     * directory and then enables file-info notifications.
     */
    void readFitDirectoryCharacteristic() {
        // read the characteristic to get the directory information
        BluetoothGattService fitFileService = bluetoothGatt.getService(RHYTHM24_FITFILE_SERVICE_UUID);
        BluetoothGattCharacteristic fitFileDirectoryChar = fitFileService.getCharacteristic(RHYTHM24_FIT_DIRECTORY_CHAR_UUID);
        bluetoothGatt.readCharacteristic(fitFileDirectoryChar);
    }

    /**
     * Sets readingFileDirectories before enabling notifications so that onDescriptorWrite knows
     * the completion belongs to the listing step.
     */
    private void writeFitFileDescriptor() {
        System.out.println("writeFitFileDescriptor");
        readingFileDirectories = true;
        BluetoothGattService fitFileService = bluetoothGatt.getService(RHYTHM24_FITFILE_SERVICE_UUID);
        BluetoothGattCharacteristic fitFileInfoChar = fitFileService.getCharacteristic(RHYTHM24_FITFILE_INFO_CHAR_UUID);
        bluetoothGatt.setCharacteristicNotification(fitFileInfoChar, true);

        BluetoothGattDescriptor desc = fitFileInfoChar.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(desc);
    }

    /**
     * Builds a 3-byte little-endian request: file number, then opcode. Example: file 5 with
     * OPCODE_DOWNLOAD_INFO gives 05 00 02.
     */
    private byte[] createFitFileInfoRequest(short fileNumberRequested, byte infoRequested) {
        byte[] bytes = new byte[3];
        ByteBuffer fileInfoRequest = ByteBuffer.wrap(bytes);
        fileInfoRequest.order(ByteOrder.LITTLE_ENDIAN);
        fileInfoRequest.putShort(fileNumberRequested); // which file are we processing
        fileInfoRequest.put(infoRequested); // which information type are we requesting
        return bytes;
    }

    /**
     * Starts a download of every child file of the workout, beginning at
     * indexCurrentlyDownloading, which is 0 after a finished or failed batch. The later children
     * are requested from the completion handling in onCharacteristicChanged.
     */
    void downloadFile(WorkoutDisplayFile workoutFile) {
        this.workoutDisplayFile = workoutFile;
        files = workoutDisplayFile.getFiles();
        sizeOfChildDownloads = files.size();
        downloadFile = files.get(indexCurrentlyDownloading);
        writeFitFileCharacteristic(files.get(indexCurrentlyDownloading), OPCODE_DOWNLOAD_INFO);

    }

    /**
     * Moves to the next child. After the last one, the index returns to 0 so the next batch starts
     * at the first child.
     */
    void downloadNextFile() {
        indexCurrentlyDownloading++;
        System.out.println("indexCurrentlyDownloading: " + indexCurrentlyDownloading + " - " + files.size());
        if (indexCurrentlyDownloading < files.size()) {
            downloadFile = files.get(indexCurrentlyDownloading);
            writeFitFileCharacteristic(files.get(indexCurrentlyDownloading), OPCODE_DOWNLOAD_INFO);
        } else {
            indexCurrentlyDownloading = 0;
            System.out.println("****done downloading");
        }
    }

    /**
     * Starts erasing the workout's child files at indexCurrentlyDeleting. Each erase
     * acknowledgment in onCharacteristicChanged sends the next one.
     */
    void deleteFitFile(WorkoutDisplayFile workoutDisplayFile) {
        filesToDelete = workoutDisplayFile.getFiles();
        sizeOfChildrenToDelete = workoutDisplayFile.getFiles().size();
        deleteFile = filesToDelete.get(indexCurrentlyDeleting);
        writeFitFileCharacteristic(deleteFile, OPCODE_ERASE_FILE);
    }

    /**
     * Moves to the next file to erase. After the last one, the index returns to 0 for the next
     * batch.
     */
    private void deleteNextFile() {
        indexCurrentlyDeleting++;
        if (indexCurrentlyDeleting < filesToDelete.size()) {
            deleteFile = filesToDelete.get(indexCurrentlyDeleting);
            writeFitFileCharacteristic(filesToDelete.get(indexCurrentlyDeleting), OPCODE_ERASE_FILE);
        } else {
            indexCurrentlyDeleting = 0;
        }
    }

    /**
     * Allocates a new fileBuffer of the file's metaFileSize on every request, erase included, so
     * download chunks always land in a buffer sized for that file. The request identifies the file
     * by metaIndex.
     */
    private void writeFitFileCharacteristic(FitFileContent.FitFileInfo file, byte opCode) {
        BluetoothGattService fitFileService = bluetoothGatt.getService(RHYTHM24_FITFILE_SERVICE_UUID);
        BluetoothGattCharacteristic fitFileInfoChar = fitFileService.getCharacteristic(RHYTHM24_FITFILE_INFO_CHAR_UUID);
        int sizeOfFile = file.metaFileSize;

        // Create the buffer that will hold the downloaded FIT file
        fileBuffer = ByteBuffer.wrap(new byte[sizeOfFile]);
        fitFileInfoChar.setValue(createFitFileInfoRequest((short) file.metaIndex, opCode));
        bluetoothGatt.writeCharacteristic(fitFileInfoChar);
    }

    /**
     * Writes the current UTC time in the 10-byte Current Time format. The fields are: year (short,
     * little-endian), month 1 to 12, day, hour, minute, second, weekday with Monday as 1, fraction
     * of a second in 1/256 units, and a final adjust byte. Returns false if the service or
     * characteristic is missing.
     */
    public boolean updateCurrentTime() {
        BluetoothGattService f = bluetoothGatt.getService(CURRENT_TIME_SERVICE_UUID);
        if (f == null) return false;

        BluetoothGattCharacteristic c = f.getCharacteristic(CURRENT_TIME_CHAR_UUID);
        if (c == null) return false;

        byte[] bytes = new byte[10];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "UTC"));

        cal.setTimeInMillis(System.currentTimeMillis());

        buffer.putShort((short) cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so 1 is added.
        buffer.put((byte) (cal.get(Calendar.MONTH) + 1));
        buffer.put((byte) cal.get(Calendar.DAY_OF_MONTH));
        buffer.put((byte) cal.get(Calendar.HOUR_OF_DAY));
        buffer.put((byte) cal.get(Calendar.MINUTE));
        buffer.put((byte) cal.get(Calendar.SECOND));
        // Maps Calendar's Sunday=1 to Saturday=7 onto Monday=1 to Sunday=7. Sunday (1) gives 6 % 7
        // + 1 = 7, Monday (2) gives 1, and Saturday (7) gives 6.
        buffer.put((byte) ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
        int val = cal.get(Calendar.MILLISECOND);
        // Milliseconds scaled to 256ths: 500 ms gives 128, and 999 ms gives 255.
        buffer.put((byte) (val * 256 / 1000));
        buffer.put((byte) 2);

        c.setValue(bytes);
        return bluetoothGatt.writeCharacteristic(c);
    }

    /**
     * Must run before scanLeDevice, isBluetoothEnabled or any scan callback uses
     * mBluetoothAdapter. The adapter is stored either way; when Bluetooth is off, it notifies the
     * listener and returns false.
     */
    boolean setupBluetooth() {
        mBluetoothAdapter = getBluetoothAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            listener.bluetoothEnabled();
            return false;
        }

        return true;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    static BluetoothDevice getCurrentConnectedDevice() {
        return currentConnectedDevice;
    }

    public BluetoothContent.BluetoothItem getConnectedDevice() { return connectedDevice; }

    /**
     * Lets the caller clear the flag so that the next scanLeDevice(true) issues a fresh startScan.
     */
    void setScanning(boolean scanning) {
        this.mScanning = scanning;
    }

    boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    public boolean isDfuDevice() {
        return isDfuDevice;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    String getSoftwareRevision() {
        return softwareRevision;
    }

    String getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * Sends the mode as one byte, so values above 255 wrap. Returns false when there is no
     * connection or the characteristic is missing; otherwise returns whether the write was
     * started.
     */
    boolean writeSportModeCharacteristic(int sportMode) {

        if (bluetoothGatt == null) return false;

        BluetoothGattService sportModeService = bluetoothGatt.getService(SPORTMODE_SERVICE_UUID);
        if (sportModeService == null) return false;

        BluetoothGattCharacteristic sportModeCharacteristic = sportModeService.getCharacteristic(SPORTMODE_CHAR_UUID);
        if (sportModeCharacteristic == null) return false;

        sportModeCharacteristic.setValue(new byte[]{(byte) sportMode});
        boolean status = bluetoothGatt.writeCharacteristic(sportModeCharacteristic);
        System.out.println("status is: " + status);
        return status;
    }

    /**
     * Must be set before any file sync or saved-file refresh, since those paths call
     * fitFileListener without a null check.
     */
    void setListener(BluetoothHelperFitFileListener listener) {
        fitFileListener = listener;
    }

    /**
     * Same as disconnectDevice: it only requests the disconnect, and the GATT is closed in the
     * disconnect callback.
     */
    public void disconnectConnection() {
        bluetoothGatt.disconnect();
    }

    /**
     * Receives scan, connection, device-info and live-reading events, all called from the scan and
     * GATT callbacks or from the handlers in this class.
     */
    public interface BluetoothHelperListener {
        void characteristicBattery(int battery);

        void characteristicFirmwareRevision();

        void characteristicSoftwareRevision();

        void bluetoothDeviceFound(BluetoothDevice device, DeviceModel deviceModel);

        void bluetoothEnabled();

        void removeUnavailableDevice(boolean isScanning);

        void stateConnected();

        void stateDisconnected(boolean showError);

        void characteristicHeartRate(String hr);

        void characteristicSportMode(int sportMode);

        void monitorStateInvalid();

        void updateTime();

        void updateFirmware();
    }

    /**
     * Receives the sync list updates. Headers and items arrive in listing order, and saved items
     * are cleared, added and then sorted in that order.
     */
    public interface BluetoothHelperFitFileListener {
        void addHeader(String text);

        void addFitFileItem(FitFileContent.FitFileInfo fileInfo, int totalFiles, int filesReceived);

        void removeUnusedHeader();

        void updateDownloadProgress(int progress, WorkoutDisplayFile workoutFile, int currentDownloadIndex, int sizeOfChildDownloads);

        void setFileDownloadInProgress(boolean inProgress);

        void showDownloadError();

        void addSavedFileItem(FitFileContent.SavedFitFileInfo fileInfo);

        void sortAndAddSavedFiles();

        void checkToShowEmptySyncScreen();

        void clearSavedItems();
    }

    /**
     * connectedDevice.deviceModel selects the setup chain: RHYTHM_24 and RHYTHM_E have their own
     * branches, and every other value uses the signal-quality branch.
     */
    public static enum DeviceModel {
        RHYTHM_24,
        RHYTHM_19,
        OT_BEAT,
        RHYTHM_24_DFU,
        RHYTHM_19_DFU,
        RHYTHM_E,
        RHYTHM_E_DFU
    }
}
