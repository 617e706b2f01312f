// Stand-in for the radar detector's library: one entry of an alert table, decoded from its 7 bytes.
package com.brarolia.V1Driver.ESPLibrary.data;

/**
 * Layout (as Alert.alertData() and the laser display path write it): byte 0 unused here,
 * bytes 1-2 frequency in MHz (unsigned, high byte first), byte 3 front strength, byte 4 rear
 * strength (unsigned 0..255), byte 5 band and arrow bits (see BandArrowData), byte 6 unused.
 */
public class AlertData {
    /** Ordinals match the app's direction enum: front, side, rear, none. */
    public enum Orientation {
        FRONT,
        SIDE,
        REAR,
        NONE
    }

    private int frequency;
    private double frontSignalStrength;
    private double rearSignalStrength;
    private BandArrowData bandArrowData = new BandArrowData(0);
    private Orientation orientation = Orientation.NONE;

    public AlertData() {
    }

    public void buildFromData(byte[] data) {
        frequency = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        frontSignalStrength = data[3] & 0xFF;
        rearSignalStrength = data[4] & 0xFF;
        bandArrowData = new BandArrowData(data[5]);
        // with several arrows lit the last of front, side, rear wins
        orientation = Orientation.NONE;
        if (bandArrowData.getFront()) orientation = Orientation.FRONT;
        if (bandArrowData.getSide()) orientation = Orientation.SIDE;
        if (bandArrowData.getRear()) orientation = Orientation.REAR;
    }

    public int getFrequency() {
        return frequency;
    }

    public double getFrontSignalStrength() {
        return frontSignalStrength;
    }

    public double getRearSignalStrength() {
        return rearSignalStrength;
    }

    public BandArrowData getBandArrowData() {
        return bandArrowData;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Lit LEDs of the 8-LED bar graph for the strength seen from the given side: 0..255 maps
     * to 1..8 in steps of 32. A side (or no) arrow takes the stronger of front and rear.
     */
    public double getNumBarGraphLED(Orientation from) {
        double strength;
        if (from == Orientation.FRONT) strength = frontSignalStrength;
        else if (from == Orientation.REAR) strength = rearSignalStrength;
        else strength = Math.max(frontSignalStrength, rearSignalStrength);
        return 1 + (int) strength / 32;
    }
}
