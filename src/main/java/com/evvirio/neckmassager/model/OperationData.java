/*
 * Keeps the four session settings and turns each into a two-byte command: a fixed leading byte
 * followed by the value.
 */
package com.evvirio.neckmassager.model;

/***
 * Save data of current operation state
 */
public class OperationData {
    private int mTime;
    private int mStrength;
    private MassageMode mMode;
    private HeatMode mHeat;

    // getter and setter

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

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

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public OperationData(int strength, MassageMode mode, HeatMode heat, int time) {
        mStrength = strength;
        mMode = mode;
        mHeat = heat;
        mTime = time;
    }

    /**
     * Yields the same bytes as MassageMode.getData for the stored mode, and getHeatData likewise
     * matches HeatMode.getData.
     */
    public byte[] getModeData() {
        return new byte[]{(byte)0xf2, mMode.getByte()};
    }

    public byte[] getHeatData() {
        return new byte[]{(byte)0xf4, mHeat.getByte()};
    }

    /**
     * The int is cast to a byte, keeping only its low eight bits, so 300 becomes 44; getTimeData
     * truncates the same way.
     */
    public byte[] getStrengthData() {
        return new byte[]{(byte) 0xf3, (byte) mStrength};
    }

    public byte[] getTimeData() {
        return new byte[]{(byte) 0xf7, (byte) mTime};
    }
}
