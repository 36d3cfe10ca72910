package com.qualeno.core.entity;

/**
 * Singleton holder for firmware channel names. Every name starts with the LCM family prefix, so a
 * prefix check matches all of them.
 */
public final class FirmwareChannels {

    public static String LCM_FAMILY_PREFIX = "LCM";

    public static String LCM1 = "LCMV4";

    public static String LCM2 = "LCM2";

    public static String LCM2_HK = "LCM2_2";

    public static String LCM3 = "LCM3";

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final FirmwareChannels INSTANCE = new FirmwareChannels();

    private FirmwareChannels() {
    }

    public final String getLCM_FAMILY_PREFIX() {
        return LCM_FAMILY_PREFIX;
    }

    public final String getLCM1() {
        return LCM1;
    }

    public final String getLCM2() {
        return LCM2;
    }

    public final String getLCM2_HK() {
        return LCM2_HK;
    }

    public final String getLCM3() {
        return LCM3;
    }
}
