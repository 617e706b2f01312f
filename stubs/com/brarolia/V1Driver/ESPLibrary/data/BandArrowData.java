// Stand-in for the radar detector's library: the band and arrow lights, decoded from one byte.
package com.brarolia.V1Driver.ESPLibrary.data;

/**
 * Bits as the app writes them (Alert.alertData): laser 0x01, Ka 0x02, K 0x04, X 0x08, Ku 0x10,
 * front 0x20, side 0x40, rear 0x80.
 */
public class BandArrowData {
    private static final int LASER = 0x01;
    private static final int KA = 0x02;
    private static final int K = 0x04;
    private static final int X = 0x08;
    private static final int KU = 0x10;
    private static final int FRONT = 0x20;
    private static final int SIDE = 0x40;
    private static final int REAR = 0x80;

    private final int bits;

    public BandArrowData(int bits) {
        this.bits = bits & 0xFF;
    }

    private boolean on(int bit) {
        return (bits & bit) != 0;
    }

    public boolean getLaser() {
        return on(LASER);
    }

    public boolean getKaBand() {
        return on(KA);
    }

    public boolean getKBand() {
        return on(K);
    }

    public boolean getXBand() {
        return on(X);
    }

    public boolean getKuBand() {
        return on(KU);
    }

    public boolean getFront() {
        return on(FRONT);
    }

    public boolean getSide() {
        return on(SIDE);
    }

    public boolean getRear() {
        return on(REAR);
    }
}
