// Stand-in for the radar detector's library: the units on the link that can be asked for a version.
package com.brarolia.V1Driver.ESPLibrary.constants;

public enum Devices {
    /** The Bluetooth adapter plugged into the detector. */
    V1CONNECT
}
