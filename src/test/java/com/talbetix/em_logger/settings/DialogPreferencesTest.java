/*
 * Drives the app's dialog preferences inside a bare PreferenceActivity under Robolectric, opening
 * each dialog by clicking its preference and reading the AlertDialog shown. The info preference is
 * checked for copying peripheral fields into the layout's text views. The forget preference is
 * checked for the values it reports to its change listener as OK and Cancel are pressed.
 */
package com.talbetix.em_logger.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.talbetix.em_logger.R;
import com.talbetix.em_logger.model.FootPodPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogPreferencesTest {
    /** An android.preference screen, as an app using the library has. */
    public static class Host extends PreferenceActivity {
    }

    private final Host host = Robolectric.setupActivity(Host.class);

    /**
     * Builds a fresh screen on each call so the same preference can be reopened after its dialog
     * closes; performClick shows the dialog, which getDialog then returns.
     */
    private AlertDialog open(DialogPreference preference) {
        PreferenceScreen screen = host.getPreferenceManager().createPreferenceScreen(host);
        screen.addPreference(preference);
        host.setPreferenceScreen(screen);
        preference.performClick(screen);
        return (AlertDialog) preference.getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs work that the click posted to the main looper, so listener calls have happened
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceInfoDialogShowsPeripheral() {
        // The peripheral wraps a remote device for a fixed address from the default adapter; its
        // four info fields are set before setData.
        FootPodPeripheral peripheral = new FootPodPeripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"));
        peripheral.setManufacture("Talbetix");
        peripheral.setSerial("SN-42");
        peripheral.setFirmware("1.2");
        peripheral.setHardware("B");
        DeviceInfoPreference preference = new DeviceInfoPreference(host);
        preference.setData(peripheral);

        AlertDialog dialog = open(preference);

        assertEquals("Talbetix", ((TextView) dialog.findViewById(R.id.info_manufacture)).getText().toString());
        assertEquals("SN-42", ((TextView) dialog.findViewById(R.id.info_serial)).getText().toString());
        assertEquals("1.2", ((TextView) dialog.findViewById(R.id.info_firmware)).getText().toString());
        assertEquals("B", ((TextView) dialog.findViewById(R.id.info_hardware)).getText().toString());
    }

    @Test
    public void forgetDialogCountsOkPressesUntilCancel() {
        ForgetDevicePreference preference = new ForgetDevicePreference(host);
        preference.setDialogMessage("Forget the sensor?");
        List<Object> values = new ArrayList<>();
        // The lambda returns the result of add, which is true, so each reported change is
        // accepted.
        preference.setOnPreferenceChangeListener((p, value) -> values.add(value));

        AlertDialog dialog = open(preference);
        assertEquals("Forget the sensor?", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        press(open(preference), DialogInterface.BUTTON_POSITIVE);
        press(open(preference), DialogInterface.BUTTON_NEGATIVE);
        press(open(preference), DialogInterface.BUTTON_POSITIVE);

        // Each OK press reports a running count, 1 and then 2; Cancel reports 0, and the next OK
        // reports 1 again.
        assertEquals(Arrays.asList(1, 2, 0, 1), values);
    }
}
