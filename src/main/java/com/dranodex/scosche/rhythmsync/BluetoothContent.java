/*
 * Keeps one static list of device entries that any code in the app can read and fill. Each entry
 * pairs a Bluetooth device with its display text, a model value and the time it was added.
 */
package com.dranodex.scosche.rhythmsync;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Bluetooth devices shown in the device list.
 */
public class BluetoothContent {

    /**
     * The listed Bluetooth items.
     */
    public static final List<BluetoothItem> ITEMS = new ArrayList<BluetoothItem>();

    /**
     * One list entry. The device and its display text are fixed when the entry is built; the added
     * time and the model can change later.
     */
    public static class BluetoothItem {
        public final BluetoothDevice device;
        public final String connect;
        public long timeAdded;
        public BluetoothHelper.DeviceModel deviceModel;

        public BluetoothItem(BluetoothDevice device, String connect, BluetoothHelper.DeviceModel deviceModel, long timeAdded) {
            this.device = device;
            this.connect = connect;
            this.deviceModel = deviceModel;
            this.timeAdded = timeAdded;
        }

        public long getTimeAdded(){
            return timeAdded;
        }

        /**
         * Overwrites the stored time in place and does not reorder ITEMS.
         */
        public void updateTimeAdded(long addTime){
            this.timeAdded = addTime;
        }

        /**
         * Any view that shows entries through toString displays this text.
         */
        @Override
        public String toString() {
            return connect;
        }
    }
}
