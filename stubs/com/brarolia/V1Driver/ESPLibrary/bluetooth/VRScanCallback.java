// Stand-in for the radar detector's library: what a scan reports back to the app.
package com.brarolia.V1Driver.ESPLibrary.bluetooth;

public interface VRScanCallback {
    void onDeviceFound(BluetoothDeviceBundle bluetoothDeviceBundle, ConnectionType connectionType);

    void onScanComplete(ConnectionType connectionType);

    /** errorCode uses the values of android.bluetooth.le.ScanCallback.SCAN_FAILED_*. */
    void onScanFailed(int errorCode);
}
