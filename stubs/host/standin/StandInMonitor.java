// Stand-in for the heart-rate monitor, a device that is not rebuilt here: under Robolectric it
// advertises to the app's Bluetooth LE scan under a model's name, accepts the app's GATT connection
// and answers the reads, writes and notifications BluetoothHelper uses, as the model it plays. It
// keeps what the app writes (user details, zones, current time, sport mode) and serves workouts as
// FIT files it makes with the FIT SDK. Its GATT answers come through Gatt, a Robolectric shadow of
// BluetoothGatt named in src/test/resources/robolectric.properties, on the main looper.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.Gender;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.UserProfileMesg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Plays a heart-rate monitor under Robolectric. The device shadow's interceptor hands each new
 * GATT client to connect, which maps it to this monitor in CONNECTIONS, and the Gatt shadow uses
 * that map to send the app's reads and writes to onRead and onWrite. Every answer and notification
 * is posted to the main looper, so the app sees it only once the run lets that looper run. A
 * notification reaches the app only after it has written the enable value to that characteristic's
 * client configuration in the current connection, because connect clears that set.
 */
public class StandInMonitor {

    public static final UUID HEART_RATE_SERVICE = uuid16(0x180D);
    public static final UUID HEART_RATE_MEASUREMENT = uuid16(0x2A37);
    public static final UUID BATTERY_SERVICE = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    public static final UUID DEVICE_INFO_SERVICE = uuid16(0x180A);
    public static final UUID SERIAL_NUMBER = uuid16(0x2A25);
    public static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    public static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
    public static final UUID CURRENT_TIME_SERVICE = uuid16(0x1805);
    public static final UUID CURRENT_TIME = uuid16(0x2A2B);
    public static final UUID SECURE_DFU_SERVICE = uuid16(0xFE59);
    public static final UUID CLIENT_CONFIG = uuid16(0x2902);
    public static final UUID SETTINGS_SERVICE = UUID.fromString("FCE61000-7802-4392-B6B7-96B18DEAAD22");
    public static final UUID SPORT_MODE = UUID.fromString("FCE61001-7802-4392-B6B7-96B18DEAAD22");
    public static final UUID USER_DETAILS = UUID.fromString("FCE61002-7802-4392-B6B7-96B18DEAAD22");
    public static final UUID FIVE_ZONES = UUID.fromString("FCE61003-7802-4392-B6B7-96B18DEAAD22");
    public static final UUID FIT_SERVICE = UUID.fromString("FCE62000-7802-4392-B6B7-96B18DEAAD22");
    public static final UUID FIT_DIRECTORY = UUID.fromString("FCE62001-7802-4392-B6B7-96B18DEAAD22");
    public static final UUID FIT_FILE_INFO = UUID.fromString("FCE62002-7802-4392-B6B7-96B18DEAAD22");
    public static final UUID SIGNAL_SERVICE = UUID.fromString("00001625-1212-EFDE-1625-785FEABCD123");
    public static final UUID SIGNAL_QUALITY = uuid16(0x1627);

    private static final byte OPCODE_READ_INFO = 0x00;
    private static final byte OPCODE_ERASE_FILE = 0x01;
    private static final byte OPCODE_DOWNLOAD = 0x02;
    private static final int DATA_PER_NOTIFICATION = 16;

    private static final Map<BluetoothGatt, StandInMonitor> CONNECTIONS = new HashMap<>();
    private static int nextAddress = 1;

    /** A model as the monitor plays it: the name it advertises and the services it has. */
    public enum Model {
        RHYTHM_24("Rhythm 24", HEART_RATE_SERVICE),
        RHYTHM_PLUS("Rhythm+ 2", DEVICE_INFO_SERVICE),
        OTBEAT_FLEX("Otbeat Flex", DEVICE_INFO_SERVICE),
        RHYTHM_E("R+2.0", HEART_RATE_SERVICE),
        RHYTHM_24_DFU("Scosche_DFU", SECURE_DFU_SERVICE),
        RHYTHM_PLUS_DFU("Rhythm+", SECURE_DFU_SERVICE),
        RHYTHM_E_DFU("DfuTarg", SECURE_DFU_SERVICE);

        final String advertisedName;
        final UUID advertisedService;

        Model(String advertisedName, UUID advertisedService) {
            this.advertisedName = advertisedName;
            this.advertisedService = advertisedService;
        }
    }

    /** One file on the monitor: its directory entry and its bytes. */
    public static class StoredFile {
        public final int index;
        public final int fileNumber;
        public final int date;
        public final byte[] bytes;

        StoredFile(int index, int fileNumber, int date, byte[] bytes) {
            this.index = index;
            this.fileNumber = fileNumber;
            this.date = date;
            this.bytes = bytes;
        }
    }

    public final Model model;
    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<Integer, StoredFile> files = new LinkedHashMap<>();
    private BluetoothGatt gatt;
    private boolean inRange = true;
    private boolean failDownloads;
    private final Set<Integer> failingParts = new HashSet<>();
    /** The characteristics whose notifications the app has turned on in this connection. */
    private final Set<UUID> notifying = new HashSet<>();

    public String serialNumber = "SN12345";
    public String firmwareRevision = "1.00";
    public String softwareRevision = "4.10";
    public int batteryLevel = 87;

    /** What the app wrote, newest last. */
    public final List<byte[]> userDetailsWritten = new ArrayList<>();
    public final List<byte[]> zonesWritten = new ArrayList<>();
    public final List<byte[]> currentTimeWritten = new ArrayList<>();
    public final List<Integer> sportModesWritten = new ArrayList<>();
    public final List<Integer> erasedFiles = new ArrayList<>();
    /** Every GATT client the app opened to this monitor, oldest first. */
    public final List<BluetoothGatt> clients = new ArrayList<>();

    private StandInMonitor(Model model, String name) {
        this.model = model;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", nextAddress++));
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                connect(newGatt);
            }
        });
        buildServices();
    }

    /** A monitor of this model, under its model's name. */
    public static StandInMonitor of(Model model) {
        return new StandInMonitor(model, model.advertisedName);
    }

    /** Bluetooth on, the scan and connect permissions granted: what the app needs to scan. */
    public static void switchBluetoothOn(boolean on) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(on);
    }

    private static UUID uuid16(int uuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid));
    }

    private void buildServices() {
        if (model.advertisedService == SECURE_DFU_SERVICE) {
            services.add(new BluetoothGattService(SECURE_DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            return;
        }
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        addService(HEART_RATE_SERVICE, new UUID[]{HEART_RATE_MEASUREMENT}, notify | write);
        addService(BATTERY_SERVICE, new UUID[]{BATTERY_LEVEL}, read);
        addService(DEVICE_INFO_SERVICE, new UUID[]{SERIAL_NUMBER, FIRMWARE_REVISION, SOFTWARE_REVISION}, read);
        addService(CURRENT_TIME_SERVICE, new UUID[]{CURRENT_TIME}, read | write);
        if (model == Model.RHYTHM_24) {
            addService(SETTINGS_SERVICE, new UUID[]{SPORT_MODE, USER_DETAILS, FIVE_ZONES}, notify | read | write);
            addService(FIT_SERVICE, new UUID[]{FIT_DIRECTORY, FIT_FILE_INFO}, notify | read | write);
        } else if (model == Model.RHYTHM_PLUS || model == Model.OTBEAT_FLEX) {
            addService(SIGNAL_SERVICE, new UUID[]{SIGNAL_QUALITY}, notify);
        }
    }

    private void addService(UUID uuid, UUID[] characteristics, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    // advertising

    /** Sends one advertisement to every scan running now, as the app's scan would see it. */
    public void advertise() {
        // Every advertisement carries the fixed signal strength of -60 whatever the distance,
        // where a real scan reports a varying value.
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, System.nanoTime());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        for (final ScanCallback callback : new ArrayList<>(shadowScanner.getScanCallbacks())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        int service = (int) (model.advertisedService.getMostSignificantBits() >>> 32) & 0xFFFF;
        out.write(new byte[]{3, 0x03, (byte) service, (byte) (service >> 8)}, 0, 4);
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    // connection

    private void connect(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        final BluetoothGattCallback callback = shadowGatt.getGattCallback();
        clients.add(newGatt);
        if (!inRange) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The failure is reported with status 133 on the next turn of the looper,
                    // where Android reports a failed direct connection only after its connection
                    // timeout.
                    callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            return;
        }
        gatt = newGatt;
        notifying.clear();
        CONNECTIONS.put(newGatt, this);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** The monitor goes out of range: the link drops, and later connection attempts fail. */
    public void goOutOfRange() {
        inRange = false;
        if (gatt != null) {
            final BluetoothGatt lost = gatt;
            gatt = null;
            CONNECTIONS.remove(lost);
            post(new Runnable() {
                @Override
                public void run() {
                    callback(lost).onConnectionStateChange(lost, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void notifyApp(UUID uuid, byte[] value) {
        if (gatt == null || !notifying.contains(uuid)) {
            return;
        }
        final BluetoothGatt current = gatt;
        final BluetoothGattCharacteristic characteristic = characteristic(uuid);
        final byte[] copy = value.clone();
        post(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(copy);
                callback(current).onCharacteristicChanged(current, characteristic);
            }
        });
    }

    // what a run makes the monitor send

    /** A heart-rate measurement; without skin contact the sensor-contact bits say so. */
    public void sendHeartRate(int bpm, boolean skinContact) {
        // bits 1-2: contact supported (2) and detected (1)
        int flags = skinContact ? 0x06 : 0x04;
        notifyApp(HEART_RATE_MEASUREMENT, new byte[]{(byte) flags, (byte) bpm});
    }

    /** Signal quality of a Rhythm+ or Otbeat: bit 0 is on-skin, bits 1-7 the quality. */
    public void sendSignalQuality(int quality, boolean onSkin) {
        notifyApp(SIGNAL_QUALITY, new byte[]{(byte) ((quality << 1) | (onSkin ? 1 : 0))});
    }

    /** A sport mode chosen on the monitor itself. */
    public void sendSportMode(int sportMode) {
        notifyApp(SPORT_MODE, new byte[]{(byte) sportMode});
    }

    /** Files are stored under the next index; all parts of one workout share its file number. */
    public StoredFile addFile(int fileNumber, int date, byte[] bytes) {
        StoredFile file = new StoredFile(files.size() + erasedFiles.size() + 1, fileNumber, date, bytes);
        files.put(file.index, file);
        return file;
    }

    public List<StoredFile> getFiles() {
        return new ArrayList<>(files.values());
    }

    /**
     * A workout part as the monitor records it, made with the FIT SDK: file id (with the file
     * number that all parts of one workout share), creator, user profile, sport, one record a
     * second with the given heart rates, a session and an activity. start is in FIT seconds.
     */
    public static byte[] workoutPart(int fileNumber, long start, Sport sport, int... heartRates) throws IOException {
        File file = File.createTempFile("part", ".fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setManufacturer(Manufacturer.DEVELOPMENT);
        id.setProduct(24);
        id.setSerialNumber(12345L);
        id.setTimeCreated(new DateTime(start));
        id.setNumber(fileNumber);
        encoder.write(id);
        FileCreatorMesg creator = new FileCreatorMesg();
        creator.setSoftwareVersion(410);
        encoder.write(creator);
        UserProfileMesg user = new UserProfileMesg();
        user.setGender(Gender.MALE);
        user.setWeight(75f);
        encoder.write(user);
        SportMesg sportMesg = new SportMesg();
        sportMesg.setSport(sport);
        encoder.write(sportMesg);
        int total = 0;
        int max = 0;
        for (int i = 0; i < heartRates.length; i++) {
            RecordMesg record = new RecordMesg();
            record.setTimestamp(new DateTime(start + i));
            record.setHeartRate((short) heartRates[i]);
            encoder.write(record);
            total += heartRates[i];
            max = Math.max(max, heartRates[i]);
        }
        SessionMesg session = new SessionMesg();
        session.setTimestamp(new DateTime(start + heartRates.length - 1));
        session.setStartTime(new DateTime(start));
        session.setTotalElapsedTime((float) heartRates.length);
        session.setTotalCalories(heartRates.length / 10);
        session.setAvgHeartRate((short) (total / heartRates.length));
        session.setMaxHeartRate((short) max);
        session.setEvent(Event.SESSION);
        session.setEventType(EventType.STOP);
        session.setSport(sport);
        encoder.write(session);
        ActivityMesg activity = new ActivityMesg();
        activity.setTimestamp(new DateTime(start + heartRates.length - 1));
        activity.setTotalTimerTime((float) heartRates.length);
        activity.setNumSessions(1);
        activity.setEvent(Event.ACTIVITY);
        activity.setEventType(EventType.STOP);
        encoder.write(activity);
        encoder.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /** Later downloads end with the error status. */
    public void failDownloads(boolean fail) {
        failDownloads = fail;
    }

    /** Later downloads of the part stored at this index end with the error status. */
    public void failDownloadOf(int index) {
        failingParts.add(index);
    }

    // GATT requests from the app

    private void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (USER_DETAILS.equals(uuid)) {
            userDetailsWritten.add(value);
        } else if (FIVE_ZONES.equals(uuid)) {
            zonesWritten.add(value);
        } else if (CURRENT_TIME.equals(uuid)) {
            currentTimeWritten.add(value);
        } else if (SPORT_MODE.equals(uuid)) {
            sportModesWritten.add(value[0] & 0xFF);
            notifyApp(SPORT_MODE, value);
        } else if (FIT_FILE_INFO.equals(uuid)) {
            ByteBuffer request = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            int index = request.getShort();
            byte opcode = request.get();
            if (opcode == OPCODE_READ_INFO) {
                for (StoredFile file : files.values()) {
                    notifyApp(FIT_FILE_INFO, fileInfo(file));
                }
            } else if (opcode == OPCODE_DOWNLOAD) {
                download(index);
            } else if (opcode == OPCODE_ERASE_FILE) {
                files.remove(index);
                erasedFiles.add(index);
                notifyApp(FIT_FILE_INFO, status(index, OPCODE_ERASE_FILE, 0));
            }
        }
    }

    private static byte[] status(int index, byte opcode, int status) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) index).put(opcode).put((byte) status).array();
    }

    private static byte[] fileInfo(StoredFile file) {
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) file.index).put(OPCODE_READ_INFO).put((byte) 0)
                .putShort((short) file.index).put((byte) 128).put((byte) 4).putShort((short) file.fileNumber)
                .put((byte) 0).put((byte) 0).putInt(file.bytes.length).putInt(file.date).array();
    }

    /** The file's bytes in data notifications (status 3), then status 4; status 2 when failing. */
    private void download(int index) {
        StoredFile file = files.get(index);
        if (file == null || failDownloads || failingParts.contains(index)) {
            notifyApp(FIT_FILE_INFO, status(index, OPCODE_DOWNLOAD, 2));
            return;
        }
        for (int offset = 0; offset < file.bytes.length; offset += DATA_PER_NOTIFICATION) {
            int length = Math.min(DATA_PER_NOTIFICATION, file.bytes.length - offset);
            ByteBuffer data = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
            data.putShort((short) index).put(OPCODE_DOWNLOAD).put((byte) 3).put(file.bytes, offset, length);
            notifyApp(FIT_FILE_INFO, data.array());
        }
        notifyApp(FIT_FILE_INFO, status(index, OPCODE_DOWNLOAD, 4));
    }

    private byte[] onRead(UUID uuid) {
        if (BATTERY_LEVEL.equals(uuid)) {
            return new byte[]{(byte) batteryLevel};
        } else if (SERIAL_NUMBER.equals(uuid)) {
            return serialNumber.getBytes(StandardCharsets.UTF_8);
        } else if (FIRMWARE_REVISION.equals(uuid)) {
            return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (SOFTWARE_REVISION.equals(uuid)) {
            return softwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (FIT_DIRECTORY.equals(uuid)) {
            // version, reserved, format, 5 reserved, system time, date, number of files
            return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 0).put((byte) 4)
                    .put(new byte[5]).putInt(0).putInt(0).putShort((short) files.size()).array();
        }
        // Any other characteristic, Current Time among them, reads as zero bytes with success,
        // while the standard Current Time characteristic holds ten bytes.
        return new byte[0];
    }

    /**
     * The monitor's side of BluetoothGatt: a gatt connected to a StandInMonitor asks it, and its
     * answers come back as callbacks on the main looper, as Android's come on Bluetooth's thread.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {

        @RealObject
        private BluetoothGatt realGatt;

        private StandInMonitor monitor() {
            return CONNECTIONS.get(realGatt);
        }

        @Override
        @Implementation
        protected boolean discoverServices() {
            final StandInMonitor monitor = monitor();
            if (monitor == null) {
                return super.discoverServices();
            }
            monitor.post(new Runnable() {
                @Override
                public void run() {
                    getGattCallback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected List<BluetoothGattService> getServices() {
            StandInMonitor monitor = monitor();
            return monitor == null ? super.getServices() : monitor.services;
        }

        @Override
        @Implementation
        protected BluetoothGattService getService(UUID uuid) {
            StandInMonitor monitor = monitor();
            if (monitor == null) {
                return super.getService(uuid);
            }
            for (BluetoothGattService service : monitor.services) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }

        @Override
        @Implementation
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // Once this gatt is mapped to a monitor, this returns true for any characteristic and
            // ignores enable; only writeDescriptor changes what the monitor notifies.
            return monitor() != null || super.setCharacteristicNotification(characteristic, enable);
        }

        @Override
        @Implementation
        protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
            StandInMonitor monitor = monitor();
            if (monitor == null) {
                return super.writeDescriptor(descriptor);
            }
            // Only the enable value is acted on, so writing the disable value leaves the
            // characteristic in notifying, while a standard peripheral stops notifying once its
            // client configuration is written with zeros.
            if (java.util.Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                monitor.notifying.add(descriptor.getCharacteristic().getUuid());
            }
            monitor.post(new Runnable() {
                @Override
                public void run() {
                    getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
            StandInMonitor monitor = monitor();
            if (monitor == null) {
                return super.writeCharacteristic(characteristic);
            }
            // The write is taken at once with no check for a request still pending, so this
            // returns true where Android returns false while another GATT operation is
            // outstanding; the same holds for the descriptor writes and reads here.
            monitor.onWrite(characteristic, characteristic.getValue().clone());
            monitor.post(new Runnable() {
                @Override
                public void run() {
                    getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
            final StandInMonitor monitor = monitor();
            if (monitor == null) {
                return super.readCharacteristic(characteristic);
            }
            monitor.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(monitor.onRead(characteristic.getUuid()));
                    getGattCallback().onCharacteristicRead(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected void disconnect() {
            final StandInMonitor monitor = CONNECTIONS.remove(realGatt);
            if (monitor == null) {
                super.disconnect();
                return;
            }
            monitor.gatt = null;
            monitor.post(new Runnable() {
                @Override
                public void run() {
                    getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }
}
