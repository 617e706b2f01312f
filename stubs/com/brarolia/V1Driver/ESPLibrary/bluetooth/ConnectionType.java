// Stand-in for the radar detector's library: the two kinds of Bluetooth link the app can ask for.
package com.brarolia.V1Driver.ESPLibrary.bluetooth;

public enum ConnectionType {
    V1Connection,
    V1Connection_LE
}
