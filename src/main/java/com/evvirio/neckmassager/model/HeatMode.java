/*
 * Maps the heat level to and from its one-byte code; fromByte turns any value outside 1..3 into
 * NONE, and getData prefixes the code with 0xf4.
 */
package com.evvirio.neckmassager.model;

public enum HeatMode {
    NONE, LOW, MIDDLE, HIGH;
    public static HeatMode fromByte(byte hex) {
        switch (hex) {
            case 1:
                return LOW;
            case 2:
                return MIDDLE;
            case 3:
                return HIGH;
            default:
                return NONE;
        }
    }

    public byte getByte() {
        // The ordinal is the code, so the constant order must stay in step with fromByte's cases.
        return (byte) this.ordinal();
    }

    public byte[] getData() {
        return new byte[]{(byte)0xf4, getByte()};
    }
}
