// Stand-in for the radar detector's library: the detector's user settings, one value each.
package com.brarolia.V1Driver.ESPLibrary.data;

/**
 * Each setting is a plain int: 0 is off and any other value on, except kMuteTimer, which is in
 * seconds. A new object has every setting 0. The ...AsBoolean getters read the same values, so a
 * copy made through the setters answers them alike.
 */
public class UserSettings {
    private int xBand;
    private int kBand;
    private int kaBand;
    private int laser;
    private int bargraph;
    private int kaFalseGuard;
    private int featureBGKMuting;
    private int muteVolume;
    private int postmuteBogeyLockVolume;
    private int kMuteTimer;
    private int kInitialUnmute4Lights;
    private int kPersistentUnmute6Lights;
    private int kRearMute;
    private int kuBand;
    private int pop;
    private int euro;
    private int euroXBand;
    private int filter;
    private int forceLegacy;

    public int getXBand() {
        return xBand;
    }

    public void setXBand(int value) {
        xBand = value;
    }

    public int getKBand() {
        return kBand;
    }

    public void setKBand(int value) {
        kBand = value;
    }

    public int getKaBand() {
        return kaBand;
    }

    public void setKaBand(int value) {
        kaBand = value;
    }

    public int getLaser() {
        return laser;
    }

    public void setLaser(int value) {
        laser = value;
    }

    public int getBargraph() {
        return bargraph;
    }

    public void setBargraph(int value) {
        bargraph = value;
    }

    public int getKaFalseGuard() {
        return kaFalseGuard;
    }

    public void setKaFalseGuard(int value) {
        kaFalseGuard = value;
    }

    public int getFeatureBGKMuting() {
        return featureBGKMuting;
    }

    public void setFeatureBGKMuting(int value) {
        featureBGKMuting = value;
    }

    public int getMuteVolume() {
        return muteVolume;
    }

    public void setMuteVolume(int value) {
        muteVolume = value;
    }

    public int getPostmuteBogeyLockVolume() {
        return postmuteBogeyLockVolume;
    }

    public void setPostmuteBogeyLockVolume(int value) {
        postmuteBogeyLockVolume = value;
    }

    public int getKMuteTimer() {
        return kMuteTimer;
    }

    public void setKMuteTimer(int value) {
        kMuteTimer = value;
    }

    public int getKInitialUnmute4Lights() {
        return kInitialUnmute4Lights;
    }

    public void setKInitialUnmute4Lights(int value) {
        kInitialUnmute4Lights = value;
    }

    public int getKPersistentUnmute6Lights() {
        return kPersistentUnmute6Lights;
    }

    public void setKPersistentUnmute6Lights(int value) {
        kPersistentUnmute6Lights = value;
    }

    public int getKRearMute() {
        return kRearMute;
    }

    public void setKRearMute(int value) {
        kRearMute = value;
    }

    public int getKuBand() {
        return kuBand;
    }

    public void setKuBand(int value) {
        kuBand = value;
    }

    public int getPop() {
        return pop;
    }

    public void setPop(int value) {
        pop = value;
    }

    public int getEuro() {
        return euro;
    }

    public void setEuro(int value) {
        euro = value;
    }

    public int getEuroXBand() {
        return euroXBand;
    }

    public void setEuroXBand(int value) {
        euroXBand = value;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }

    public int getForceLegacy() {
        return forceLegacy;
    }

    public void setForceLegacy(int value) {
        forceLegacy = value;
    }

    public boolean getFeatureBGKMutingAsBoolean() {
        return featureBGKMuting != 0;
    }

    public boolean getKInitialUnmute4LightsAsBoolean() {
        return kInitialUnmute4Lights != 0;
    }

    public boolean getForceLegacyAsBoolean() {
        return forceLegacy != 0;
    }

    public boolean getPostMuteBogeyLockVolumeAsBoolean() {
        return postmuteBogeyLockVolume != 0;
    }

    public boolean getEuroAsBoolean() {
        return euro != 0;
    }

    public boolean getFilterAsBoolean() {
        return filter != 0;
    }

    public boolean getKBandAsBoolean() {
        return kBand != 0;
    }

    public boolean getKRearMuteAsBoolean() {
        return kRearMute != 0;
    }
}
