/*
 * Carries a numeric failure code for the Bluetooth steps and turns it into a readable message. The
 * constructor passes the code through createMessage, so getMessage yields text such as "Bluetooth
 * disabled (code 1)". getReason returns the raw code for callers that branch on it.
 */
package com.talbetix.em_logger.ble;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BleGattException extends Exception {
    /**
     * Codes run from 0 to 7 and must stay distinct, because reasonDescription switches on them and
     * the Reason annotation lists them.
     */
    public static final int BLUETOOTH_NOT_SUPPORTED = 0;
    public static final int BLUETOOTH_DISABLED = 1;
    public static final int BLUETOOTH_DEVICE_NOT_FOUND = 2;
    public static final int DEVICE_INFO_NOT_FOUND = 3;
    public static final int BATTERY_NOT_FOUND = 4;
    public static final int LOGGER_NOT_FOUND = 5;
    public static final int OAD_FAILED = 6;
    public static final int MTU_FAILED = 7;

    private final int reason;

    /**
     * Source-retained lint annotation that limits int parameters to the listed codes. Nothing
     * checks it at run time, so any other int reaching reasonDescription falls to the default
     * "Unknown error".
     */
    @IntDef({BLUETOOTH_NOT_SUPPORTED, BLUETOOTH_DISABLED, BLUETOOTH_DEVICE_NOT_FOUND, DEVICE_INFO_NOT_FOUND, BATTERY_NOT_FOUND, LOGGER_NOT_FOUND, OAD_FAILED, MTU_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Reason {
    }

    /**
     * Package-private, so only classes in the ble package can construct it.
     */
    BleGattException(@Reason int reason) {
        super(createMessage(reason));
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }

    private static String createMessage(@Reason int reason) {
        return reasonDescription(reason) + " (code " + reason + ")";
    }

    /**
     * Public and static so a caller can get the text for a code without an exception; for example,
     * 7 gives "Can't request MTU".
     */
    public static String reasonDescription(@Reason int reason) {
        switch (reason) {
            case BLUETOOTH_NOT_SUPPORTED:
                return "Bluetooth cannot start";
            case BLUETOOTH_DISABLED:
                return "Bluetooth disabled";
            case BLUETOOTH_DEVICE_NOT_FOUND:
                return "Bluetooth cannot can't get remote device";
            case DEVICE_INFO_NOT_FOUND:
                return "Can't find Device Info service";
            case BATTERY_NOT_FOUND:
                return "Can't find Battery characteristic";
            case LOGGER_NOT_FOUND:
                return "Can't find Logger Service";
            case OAD_FAILED:
                return "Can't find OAD Service";
            case MTU_FAILED:
                return "Can't request MTU";
            default:
                return "Unknown error";
        }
    }
}
