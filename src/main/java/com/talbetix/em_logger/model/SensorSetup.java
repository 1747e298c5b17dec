/*
 * Holds a sensor's sensitivity and deactivation time, decoding both from an 8-byte block and
 * encoding them back into one, and can be passed between Android components as a Parcelable.
 */
package com.talbetix.em_logger.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SensorSetup implements Parcelable {
    public static final String KEY = "setup";

    private int sensitivity;
    private int deactivationTime;

    public SensorSetup(@Nullable byte[] data) {
        // Falls back to sensitivity 5 and deactivation time 20 when the block is missing, shorter
        // than 8 bytes, or its first byte is not 0.
        if (data == null || data.length < 8 || data[0] != 0) {
            sensitivity = 5;
            deactivationTime = 20;
        } else {
            sensitivity = data[1] & 0xFF;
            // The third byte counts tens, so a byte of 3 gives a deactivation time of 30.
            deactivationTime = (data[2] & 0xFF) * 10;
        }
    }

    @NonNull
    public byte[] getBytes() {
        // Integer division drops remainders, so 25 encodes as 2 and decodes as 20; casting to byte
        // keeps only the low 8 bits of each value.
        return new byte[]{ 0, (byte) sensitivity,(byte) (deactivationTime / 10), 0, 0, 0, 0, 0 };
    }

    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * Set sensitivity
     * @param sensitivity sensitivity
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Deactivation time
     *
     * @return deactivation time
     */
    public int getDeactivationTime() {
        return deactivationTime;
    }

    /**
     * Set deactivation time
     *
     * @param deactivationTime deactivation time
     */
    public void setDeactivationTime(int deactivationTime) {
        this.deactivationTime = deactivationTime;
    }

    // Parcelable implementation
    public final static Parcelable.Creator<SensorSetup> CREATOR = new Parcelable.Creator<SensorSetup>() {
        public SensorSetup createFromParcel(Parcel in) {
            // Starts from the defaults, then overwrites both fields in the same order
            // writeToParcel writes them.
            SensorSetup setup = new SensorSetup(null);
            setup.sensitivity = in.readInt();
            setup.deactivationTime = in.readInt();
            return setup;
        }

        public SensorSetup[] newArray(int size) {
            return new SensorSetup[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sensitivity);
        dest.writeInt(deactivationTime);
    }
}
