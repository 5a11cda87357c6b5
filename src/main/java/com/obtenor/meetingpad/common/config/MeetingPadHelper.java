package com.obtenor.meetingpad.common.config;

/**
 * The brand the file browsers name their app folder after.
 */
public final class MeetingPadHelper {
    private static String brand = "";

    private MeetingPadHelper() {
    }

    public static void setBrand(String brand) {
        MeetingPadHelper.brand = brand == null ? "" : brand;
    }

    public static String getBrand() {
        return brand;
    }
}
