/*
 * Checks the settings and sensor-setup models. Parceling must keep their fields, and the
 * plot-range lookup, accelerometer-range lookup and byte parsing must follow fixed tables.
 * roundTrip writes an object into a Parcel and rebuilds it through its CREATOR, so a field missed
 * on either side shows up as a changed value.
 */
package com.talbetix.em_logger.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsModelsTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without this, createFromParcel would read from past the written
        // data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void footPodSettingsParcelKeepsEveryField() {
        FootPodSettings settings = new FootPodSettings();
        settings.acc_frequency = 52.5f;
        settings.acc_range = 8;
        settings.deleteDevice = 1;
        settings.batteryLevel = 64;
        settings.screen = 0;
        settings.safeDownload = 1;
        settings.connection = 1;
        settings.deviceManufactureName = "M";
        settings.deviceSerialNumber = "S";
        settings.deviceFirmwareRevision = "F";
        settings.deviceHardwareRevision = "H";
        settings.deviceName = "N";
        settings.fileLogPath = "P";
        settings.setPlotRange(4);
        // Plot range and mode go through setters, so the copy is checked through the matching
        // getters.
        settings.setMode(FootPodSettings.MODE_BOTH);

        FootPodSettings copy = roundTrip(settings, FootPodSettings.CREATOR);

        assertEquals(52.5f, copy.acc_frequency, 0);
        assertArrayEquals(new int[]{8, 1, 64, 0, 1, 1, 4, FootPodSettings.MODE_BOTH},
                new int[]{copy.acc_range, copy.deleteDevice, copy.batteryLevel, copy.screen, copy.safeDownload,
                        copy.connection, copy.getPlotRange(), copy.getMode()});
        assertArrayEquals(new String[]{"M", "S", "F", "H", "N", "P"},
                new String[]{copy.deviceManufactureName, copy.deviceSerialNumber, copy.deviceFirmwareRevision,
                        copy.deviceHardwareRevision, copy.deviceName, copy.fileLogPath});
    }

    @Test
    public void plotRangeAndRangeCoefficientRules() {
        FootPodSettings settings = new FootPodSettings();
        // Indexes 0-4 map to 1, 2, 4, 8 and 16, with the step half the value but at least 1; the
        // out-of-range index 5 falls back to value 4 and step 1.
        int[] values = {1, 2, 4, 8, 16, 4};
        int[] steps = {1, 1, 2, 4, 8, 1};
        for (int range = 0; range < 6; range++) {
            settings.setPlotRange(range);
            assertEquals(values[range], settings.getPlotRangeValue());
            assertEquals(steps[range], settings.getPlotRangeStep());
        }

        // The coefficient is 16384 divided by the range in g, so 8 g gives 2048; the unsupported
        // range 3 gets 8192, the same as 2 g.
        int[] accRanges = {2, 4, 8, 16, 3};
        float[] coefficients = {8192, 4096, 2048, 1024, 8192};
        for (int i = 0; i < accRanges.length; i++) {
            settings.acc_range = accRanges[i];
            assertEquals(coefficients[i], settings.getRangeCoefficient(), 0);
        }
    }

    @Test
    public void sensorSetupReadsBytesOrFallsBack() {
        // Byte 1 is read as sensitivity 7, and byte 2, which is 3, as deactivation time 30, ten
        // times the byte; getBytes returns the same content.
        byte[] bytes = {0, 7, 3, 0, 0, 0, 0, 0};
        SensorSetup setup = new SensorSetup(bytes);
        assertEquals(7, setup.getSensitivity());
        assertEquals(30, setup.getDeactivationTime());
        assertArrayEquals(bytes, setup.getBytes());

        SensorSetup copy = roundTrip(setup, SensorSetup.CREATOR);
        assertEquals(7, copy.getSensitivity());
        assertEquals(30, copy.getDeactivationTime());

        // A null array, an array that is too short, and a leading byte of 1 instead of 0 all give
        // the defaults of sensitivity 5 and deactivation time 20.
        for (byte[] bad : new byte[][]{null, {0, 7, 3}, {1, 7, 3, 0, 0, 0, 0, 0}}) {
            SensorSetup fallback = new SensorSetup(bad);
            assertEquals(5, fallback.getSensitivity());
            assertEquals(20, fallback.getDeactivationTime());
        }
    }
}
