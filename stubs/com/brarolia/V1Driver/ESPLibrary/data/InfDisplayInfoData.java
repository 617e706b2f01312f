// Stand-in for the radar detector's library: one frame of what the detector's display shows.
package com.brarolia.V1Driver.ESPLibrary.data;

/**
 * Built by whoever plays the detector (a test): the stand-in client makes up no frames.
 * bandArrow1 and bandArrow2 are two images of the band and arrow lights (bits as in BandArrowData;
 * the app reads the second only when the first shows no band or no arrow); signalStrength has one
 * bit per bar-graph LED (bit 0 = b0); bogeyCounter1 is the seven-segment image, its bit 0x80 the
 * decimal point.
 */
public class InfDisplayInfoData {
    public static class AuxData {
        private final boolean sysStatus;
        private final boolean soft;

        AuxData(boolean sysStatus, boolean soft) {
            this.sysStatus = sysStatus;
            this.soft = soft;
        }

        /** The detector reports itself working. */
        public boolean getSysStatus() {
            return sysStatus;
        }

        /** The detector is muted. */
        public boolean getSoft() {
            return soft;
        }
    }

    public static class Mode {
        private final boolean euroMode;
        private final boolean customSweeps;
        private final boolean allBogeysMode;
        private final boolean logicMode;
        private final boolean advLogicMode;

        public Mode(boolean euroMode, boolean customSweeps, boolean allBogeysMode, boolean logicMode, boolean advLogicMode) {
            this.euroMode = euroMode;
            this.customSweeps = customSweeps;
            this.allBogeysMode = allBogeysMode;
            this.logicMode = logicMode;
            this.advLogicMode = advLogicMode;
        }

        public boolean getEuroMode() {
            return euroMode;
        }

        public boolean getCustomSweeps() {
            return customSweeps;
        }

        public boolean getAllBogeysMode() {
            return allBogeysMode;
        }

        public boolean getLogicMode() {
            return logicMode;
        }

        public boolean getAdvLogicMode() {
            return advLogicMode;
        }
    }

    public static class SignalStrengthData {
        private final int leds;

        SignalStrengthData(int leds) {
            this.leds = leds;
        }

        private boolean on(int led) {
            return (leds & (1 << led)) != 0;
        }

        public boolean getB0() { return on(0); }
        public boolean getB1() { return on(1); }
        public boolean getB2() { return on(2); }
        public boolean getB3() { return on(3); }
        public boolean getB4() { return on(4); }
        public boolean getB5() { return on(5); }
        public boolean getB6() { return on(6); }
        public boolean getB7() { return on(7); }
    }

    public static class BogeyCounterData {
        private final int segments;

        BogeyCounterData(int segments) {
            this.segments = segments;
        }

        public boolean getDp() {
            return (segments & 0x80) != 0;
        }
    }

    private final BogeyCounterData bogeyCounterData1;
    private final SignalStrengthData signalStrengthData;
    private final BandArrowData bandAndArrowIndicator1;
    private final BandArrowData bandAndArrowIndicator2;
    private final AuxData auxData;
    private final boolean activeAlerts;
    private final Mode mode;

    public InfDisplayInfoData(int bogeyCounter1, int signalStrength, int bandArrow1, int bandArrow2,
                              boolean sysStatus, boolean soft, boolean activeAlerts, Mode mode) {
        this.bogeyCounterData1 = new BogeyCounterData(bogeyCounter1);
        this.signalStrengthData = new SignalStrengthData(signalStrength);
        this.bandAndArrowIndicator1 = new BandArrowData(bandArrow1);
        this.bandAndArrowIndicator2 = new BandArrowData(bandArrow2);
        this.auxData = new AuxData(sysStatus, soft);
        this.activeAlerts = activeAlerts;
        this.mode = mode;
    }

    public BogeyCounterData getBogeyCounterData1() {
        return bogeyCounterData1;
    }

    public SignalStrengthData getSignalStrengthData() {
        return signalStrengthData;
    }

    public BandArrowData getBandAndArrowIndicator1() {
        return bandAndArrowIndicator1;
    }

    public BandArrowData getBandAndArrowIndicator2() {
        return bandAndArrowIndicator2;
    }

    public AuxData getAuxData() {
        return auxData;
    }

    /** The detector has alerts in its table. */
    public boolean isActiveAlerts() {
        return activeAlerts;
    }

    /** The mode the frame shows; the argument is not used (the app passes null). */
    public Mode getMode(Object unused) {
        return mode;
    }
}
