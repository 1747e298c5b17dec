/*
 * Holds the sensor and app settings that travel between Android components as a Parcelable:
 * accelerometer frequency and range, several flag bytes, device information strings, the log path,
 * a plot range index and a data mode. writeToParcel and CREATOR must write and read the fields in
 * the same order and with the same types, because a Parcel carries no field names. The plot range
 * is stored as an index and mapped to a scale and step on demand. The accelerometer range is
 * mapped to a counts-per-g divisor.
 */
package com.talbetix.em_logger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FootPodSettings implements Parcelable {
    /**
     * The KEEP pair and the CONNECTED pair share the values 0 and 1, so a byte field alone does
     * not show which pair set it.
     */
    public static final byte KEEP_OFF = 0;
    public static final byte KEEP_ON = 1;
    public static final byte CONNECTED = 1;
    public static final byte DISCONNECTED = 0;
    /**
     * Values meant for setMode. Nothing here checks that a mode passed in is one of them.
     */
    public static final int MODE_XYZ = 0;
    public static final int MODE_TEMPERATURE = 1;
    public static final int MODE_BOTH = 2;

    public static final Creator<FootPodSettings> CREATOR = new Creator<FootPodSettings>() {
        @Override
        public FootPodSettings createFromParcel(Parcel source) {
            // Each read overwrites a field of a freshly defaulted object, in exactly the order
            // writeToParcel wrote them. plotRange and mode go through their setters because they
            // are private.
            FootPodSettings settings = new FootPodSettings();
            settings.acc_frequency = source.readFloat();
            settings.acc_range = source.readInt();
            settings.deleteDevice = source.readByte();
            settings.batteryLevel = source.readByte();
            settings.screen = source.readByte();
            settings.safeDownload = source.readByte();
            settings.connection = source.readByte();
            settings.deviceManufactureName = source.readString();
            settings.deviceSerialNumber = source.readString();
            settings.deviceFirmwareRevision = source.readString();
            settings.deviceHardwareRevision = source.readString();
            settings.deviceName = source.readString();
            settings.fileLogPath = source.readString();
            settings.setPlotRange(source.readInt());
            settings.setMode(source.readInt());
            return settings;
        }

        @Override
        public FootPodSettings[] newArray(int size) {
            return new FootPodSettings[size];
        }
    };

    /**
     * Starts as 0, which is MODE_XYZ.
     */
    private int mode;

    /**
     * Defaults are 100 Hz and 16 g; getRangeCoefficient turns the 16 into 1024 counts per g.
     */
    public float acc_frequency = 100.0f;
    public int acc_range = 16;
    public byte deleteDevice = KEEP_OFF;
    public byte batteryLevel = DISCONNECTED;
    public byte screen = KEEP_ON;
    public byte safeDownload = KEEP_OFF;
    public byte connection = DISCONNECTED;
    public String deviceManufactureName = "";
    public String deviceSerialNumber = "";
    public String deviceFirmwareRevision = "";
    public String deviceHardwareRevision = "";
    public String deviceName = "";
    public String fileLogPath = "";
    /**
     * Index into the plot scale table. The default 2 maps to a value of 4 in getPlotRangeValue and
     * a step of 2 in getPlotRangeStep.
     */
    private int plotRange = 2;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(acc_frequency);
        dest.writeInt(acc_range);
        dest.writeByte(deleteDevice);
        dest.writeByte(batteryLevel);
        dest.writeByte(screen);
        dest.writeByte(safeDownload);
        dest.writeByte(connection);
        dest.writeString(deviceManufactureName);
        dest.writeString(deviceSerialNumber);
        dest.writeString(deviceFirmwareRevision);
        dest.writeString(deviceHardwareRevision);
        dest.writeString(deviceName);
        dest.writeString(fileLogPath);
        // Uses the getters so the written values are the same ones CREATOR passes back to the
        // setters.
        dest.writeInt(getPlotRange());
        dest.writeInt(getMode());
    }

    public int getPlotRange() {
        return plotRange;
    }

    /**
     * The value doubles with each index: 0 to 4 give 1, 2, 4, 8 and 16. Any other index falls back
     * to 4, the value of the default index 2.
     */
    public int getPlotRangeValue() {
        switch (plotRange) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            case 4:
                return 16;
        }
        return 4;
    }

    /**
     * For indexes 2 to 4 this is half of getPlotRangeValue (index 4 gives 8 against 16). Indexes
     * 0, 1 and any unknown index give 1.
     */
    public int getPlotRangeStep() {
        switch (plotRange) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
        }
        return 1;
    }

    /**
     * Accepts any int. An out-of-range index is stored as given, and only the two lookups fall
     * back.
     */
    public void setPlotRange(int range) {
        plotRange = range;
    }

    // Raw accelerometer counts per g for the configured range.
    public float getRangeCoefficient() {
        // A 4 g range gives 4096, 8 g gives 2048 and 16 g gives 1024; every other value gives
        // 8192. For example, a raw reading of 2048 at range 8 is 1 g.
        switch (acc_range) {
            case 4: {
                return 4096.0f;
            }
            case 8: {
                return 2048.0f;
            }
            case 16: {
                return 1024.0f;
            }
            default: {
                return 8192.0f;
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
