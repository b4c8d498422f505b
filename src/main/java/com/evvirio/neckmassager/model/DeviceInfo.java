/*
 * Holds one snapshot of the massager's reported state: mode, heat, strength, battery, charging and
 * several on/off flags. It is built either from explicit values or by decoding a status byte array
 * in which bytes past index 5 are optional.
 */
package com.evvirio.neckmassager.model;

public class DeviceInfo {
    public static final String TAG = "DeviceInfo";

    private MassageMode mMode;
    private HeatMode mHeat;
    private int mStrength;
    private int mBattery;
    private boolean mCharging;
    private boolean mLocking;
    private boolean mRefresh;
    private int mTime;
    private boolean mOnTouch;

    public MassageMode getMode() {
        return mMode;
    }

    public void setMode(MassageMode mode) {
        mMode = mode;
    }

    public HeatMode getHeat() {
        return mHeat;
    }

    public void setHeat(HeatMode heat) {
        mHeat = heat;
    }

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }

    public boolean isCharging() {
        return mCharging;
    }

    public void setCharging(boolean charging) {
        mCharging = charging;
    }

    public boolean isLockMode() {
        return mLocking;
    }

    public void setLocking(boolean locking) {
        mLocking = locking;
    }

    public boolean isRefreshMode() {
        return mRefresh;
    }

    public void setRefresh(boolean refresh) {
        mRefresh = refresh;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public boolean isOnTouch() {
        return mOnTouch;
    }

    public void setOnTouch(boolean enable) {
        mOnTouch = enable;
    }

    /**
     * Leaves refresh false, time 0 and touch false, the field defaults.
     */
    public DeviceInfo(MassageMode mode, HeatMode heat, int strength, int battery, boolean charging, boolean locking) {
        mMode = mode;
        mHeat = heat;
        mStrength = strength;
        mBattery = battery;
        mCharging = charging;
        mLocking = locking;
    }

    /**
     * Decodes by fixed index: 1 battery, 2 charging, 3 mode, 4 strength, 5 heat, then optional 6
     * locking, 7 refresh, 8 time and 9 touch; index 0 is not read. Fewer than six bytes throw
     * ArrayIndexOutOfBoundsException, and numbers are signed Java bytes in -128..127.
     */
    public DeviceInfo(byte[] update) {
        mMode = MassageMode.fromByte(update[3]);
        mHeat = HeatMode.fromByte(update[5]);
        mStrength = update[4];
        mBattery = update[1];
        mCharging = update[2] == 1;
        // Each optional byte is checked against the length first; a missing locking or refresh
        // byte means false and a missing time byte means 0.
        mLocking = update.length > 6 &&  update[6] == 1;
        mRefresh = update.length > 7 && update[7] == 1;
        mTime = update.length > 8 ? update[8] : 0;
        // Touch defaults the other way: a 9-byte update gives true, and only a tenth byte other
        // than 1 gives false.
        mOnTouch = update.length<10  || update[9] == 1;
    }

    @Override
    public String toString() {
        return String.format(
                "<DeviceInfo@%d mode=%s, heat=%s, strength=%d, " +
                        "device_icon=%d, changing=%b, locking=%b, " +
                        "refresh=%b, time=%d, touched=%b>",

                hashCode(),
                mMode, mHeat, mStrength, mBattery, mCharging, mLocking,
                mRefresh, mTime, mOnTouch);
    }
}
