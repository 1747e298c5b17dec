package com.talbetix.em_logger.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Formatting helpers for the logs and dialogs.
 */
public class Conversion {

    /**
     * Each byte as two upper-case hex digits, separated by spaces: {0x01, 0xAB} gives "01 AB".
     * Null gives an empty string.
     */
    @NonNull
    public static String hexString(@Nullable byte[] data) {
        if (data == null) return "";

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.ENGLISH, "%02X", b));
        }
        return sb.toString();
    }

    /**
     * Hours:minutes:seconds, each at least two digits: 125 gives "00:02:05".
     */
    @NonNull
    public static String secondsToTimeFormat(int seconds) {
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
