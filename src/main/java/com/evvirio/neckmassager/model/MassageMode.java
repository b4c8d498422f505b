/*
 * Maps the massage mode to and from its one-byte code, and builds the two-byte command that
 * prefixes that code with 0xf2.
 */
package com.evvirio.neckmassager.model;

public enum MassageMode {
    CUSTOM, KNOCK, GUA_SHA, ACUPUNCTURE, MASSAGE, PHYSICAL_THERAPY, STOP;

    /**
     * Codes 0..6 map in declaration order; any other value falls back to CUSTOM, the same as code
     * 0.
     */
    public static MassageMode fromByte(byte hex) {
        switch(hex) {
            case 0:
                return CUSTOM;
            case 1:
                return KNOCK;
            case 2:
                return GUA_SHA;
            case 3:
                return ACUPUNCTURE;
            case 4:
                return MASSAGE;
            case 5:
                return PHYSICAL_THERAPY;
            case 6:
                return STOP;
            default:
                return CUSTOM;
        }
    }

    /**
     * Because the codes equal the ordinals, fromByte(getByte()) returns the same constant for
     * every mode; reordering the constants breaks that.
     */
    public byte getByte() {
        return (byte) this.ordinal();
    }

    public byte[] getData() {
        return new byte[]{(byte)0xf2, getByte()};
    }
}
