package com.talbetix.em_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.talbetix.em_logger.ble.BluetoothServiceFP;
import com.talbetix.em_logger.model.FootPodSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothServiceFP service = Robolectric.setupService(BluetoothServiceFP.class);

    private PreferenceFragmentCompat open(FootPodSettings settings) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothServiceFP.class), service.onBind(null));
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("FPSettings", settings);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void opensWithBatteryAndVersion() {
        FootPodSettings settings = new FootPodSettings();
        settings.batteryLevel = 87;

        PreferenceFragmentCompat fragment = open(settings);

        assertEquals("87 %", fragment.findPreference(SettingsActivity.PREF_BATTERY).getSummary());
        assertEquals("1.0 (1)", fragment.findPreference(SettingsActivity.PREF_ABOUT_VERSION).getSummary());
    }
}
