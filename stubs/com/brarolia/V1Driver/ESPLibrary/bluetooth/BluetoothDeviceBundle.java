// Stand-in for the radar detector's library: a device found by a scan, with its signal reading.
package com.brarolia.V1Driver.ESPLibrary.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceBundle {
    private final BluetoothDevice device;
    private final int rssi;

    /** rssi is in dBm; 0 means no reading. */
    public BluetoothDeviceBundle(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
