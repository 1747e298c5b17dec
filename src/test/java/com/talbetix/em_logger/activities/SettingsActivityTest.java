/*
 * Robolectric tests for the settings screen, run against one real BluetoothServiceFP per test
 * whose binder is handed to the activity's bind request, with a GATT sensor simulated by
 * TestSensor. A test typically stores a peripheral as JSON in shared preferences and opens the
 * activity with optional settings and setup extras. It then sets preferences or clicks through
 * dialogs and checks summaries, enabled states, SETTINGS broadcasts and the bytes written to the
 * sensor. Main-looper tasks run only when a test calls idle, runOneTask or idleFor, so the order
 * of connecting, opening the screen and starting a queue decides which broadcasts the screen sees.
 */
package com.talbetix.em_logger.activities;

import static com.talbetix.em_logger.ble.TestSensor.broadcasts;
import static com.talbetix.em_logger.ble.TestSensor.characteristic;
import static com.talbetix.em_logger.ble.TestSensor.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.google.gson.Gson;
import com.talbetix.em_logger.R;
import com.talbetix.em_logger.ble.BleGatt;
import com.talbetix.em_logger.ble.BluetoothServiceFP;
import com.talbetix.em_logger.ble.TestSensor;
import com.talbetix.em_logger.model.FootPodPeripheral;
import com.talbetix.em_logger.model.FootPodSettings;
import com.talbetix.em_logger.model.SensorSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Preferences that depend on a known peripheral. The tests expect all of them enabled when one
     * is stored, and all disabled when none is stored or after it is forgotten.
     */
    private static final String[] DEVICE_ITEMS = {SettingsActivity.PREF_MODE, SettingsActivity.PREF_FP_FORGET,
            SettingsActivity.PREF_BATTERY, SettingsActivity.PREF_CALIBRATION, SettingsActivity.PREF_FP_INFO};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created per test instance. open registers its binder, so the activity works with the same
     * service that TestSensor.connect attaches to the simulated sensor.
     */
    private final BluetoothServiceFP service = Robolectric.setupService(BluetoothServiceFP.class);
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    /** Opens the screen; null settings open it without extras. */
    private void open(FootPodSettings settings, SensorSetup setup) {
        // Without this registration the shadow application would deliver no binder for the
        // activity's bind request.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothServiceFP.class), service.onBind(null));
        Intent intent = new Intent(app, SettingsActivity.class);
        // The two extras are added only together. Null settings leave the intent bare, which the
        // end of screenModeAndRangeChangesAreBroadcast uses to check that the screen still works
        // without extras.
        if (settings != null) intent.putExtra("FPSettings", settings).putExtra("setup", setup);
        // setup() takes the activity through create, start and resume, so the preference fragment
        // exists before it is looked up.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
        // The preference fragment is expected in the content container, and every pref lookup goes
        // through this field.
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Runs posted work, such as the service binding, so the screen reflects the service state
        // before the test asserts.
        idle();
    }

    /**
     * Saves the peripheral as Gson JSON under "peripheral" in the preferences named after the app.
     * commit writes synchronously, so this must run before open for the screen to see the
     * peripheral.
     */
    private FootPodPeripheral store(boolean tempSupport) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestSensor.ADDRESS);
        // The name set here appears in the forget summary as "Pod (address)" and in the info
        // dialog.
        shadowOf(device).setName("Pod");
        FootPodPeripheral peripheral = new FootPodPeripheral(device);
        peripheral.setTempSupport(tempSupport);
        peripheral.setModel("FP-2");
        peripheral.setSerial("SN-42");
        peripheral.setFirmware("1.2");
        peripheral.setHardware("B");
        peripheral.setManufacture("Talbetix");
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("peripheral", new Gson().toJson(peripheral)).commit();
        return peripheral;
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private String summary(String key) {
        return String.valueOf(pref(key).getSummary());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void press(int button) {
        // idle after the click lets whatever the button posts (a new dialog, a broadcast) run
        // before the caller asserts.
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Returns the FPSettings of the newest SETTINGS broadcast. With no broadcast the index is -1
     * and get throws, so call it only after a change was expected to be sent.
     */
    private static FootPodSettings lastSettings() {
        return broadcasts(SettingsActivity.SETTINGS).get(broadcasts(SettingsActivity.SETTINGS).size() - 1)
                .getParcelableExtra("FPSettings");
    }

    @Test
    public void opensWithSummariesAndStoredPeripheral() {
        store(true);
        FootPodSettings settings = new FootPodSettings();
        // Battery 87 is shown as "87 %" and plot range 3 as "±8 g". Range 4 gives "±16 g" further
        // down.
        settings.batteryLevel = 87;
        settings.screen = 0;
        settings.setMode(FootPodSettings.MODE_TEMPERATURE);
        settings.setPlotRange(3);

        open(settings, null);

        assertEquals("87 %", summary(SettingsActivity.PREF_BATTERY));
        assertEquals("1.0 (1)", summary(SettingsActivity.PREF_ABOUT_VERSION));
        assertEquals("Talbetix", summary(SettingsActivity.PREF_ABOUT_MANUFACTURE));
        assertEquals("Temperature", summary(SettingsActivity.PREF_MODE));
        assertEquals("±8 g", summary(SettingsActivity.PREF_RANGE));
        assertFalse(((CheckBoxPreference) pref(SettingsActivity.PREF_SCREEN)).isChecked());
        assertEquals("Pod (" + TestSensor.ADDRESS + ")", summary(SettingsActivity.PREF_FP_FORGET));
        for (String key : DEVICE_ITEMS) assertTrue(key, pref(key).isEnabled());
        // The stored peripheral supports temperature, so nothing needs correcting and opening
        // sends no SETTINGS broadcast.
        assertTrue(broadcasts(SettingsActivity.SETTINGS).isEmpty());
    }

    @Test
    public void withoutPeripheralDeviceItemsAreDisabled() {
        // No store call is made here: with no peripheral saved, every device item is disabled.
        open(new FootPodSettings(), null);

        for (String key : DEVICE_ITEMS) assertFalse(key, pref(key).isEnabled());
    }

    @Test
    public void peripheralWithoutTemperatureForcesModeZero() {
        // The stored peripheral lacks temperature support. The requested MODE_BOTH is replaced by
        // MODE_XYZ, broadcast, and the mode list is locked.
        store(false);
        FootPodSettings settings = new FootPodSettings();
        settings.setMode(FootPodSettings.MODE_BOTH);

        open(settings, null);

        assertEquals(FootPodSettings.MODE_XYZ, lastSettings().getMode());
        assertEquals("Accelerometer", summary(SettingsActivity.PREF_MODE));
        assertFalse(pref(SettingsActivity.PREF_MODE).isEnabled());
    }

    @Test
    public void screenModeAndRangeChangesAreBroadcast() {
        store(true);
        open(new FootPodSettings(), null);

        ((CheckBoxPreference) pref(SettingsActivity.PREF_SCREEN)).setChecked(false);
        assertEquals(0, lastSettings().screen);
        ((ListPreference) pref(SettingsActivity.PREF_MODE)).setValue("2");
        assertEquals(FootPodSettings.MODE_BOTH, lastSettings().getMode());
        assertEquals("Accelerometer and temperature", summary(SettingsActivity.PREF_MODE));
        ((ListPreference) pref(SettingsActivity.PREF_RANGE)).setValue("4");
        assertEquals(4, lastSettings().getPlotRange());
        assertEquals("±16 g", summary(SettingsActivity.PREF_RANGE));
        // Tears the first activity down before a second one is opened without extras.
        controller.pause().stop().destroy();

        // Without extras the screen still broadcasts a change, with screen 1 for a checked box.
        open(null, null);
        ((CheckBoxPreference) pref(SettingsActivity.PREF_SCREEN)).setChecked(true);
        assertEquals(1, lastSettings().screen);
    }

    @Test
    public void sensorSetupIsWrittenAndReadBack() {
        BluetoothGatt gatt = TestSensor.connect(service, TestSensor.sensor());
        // Byte 1 is shown as sensitivity 9, and byte 2's value 12 as "2 min". The list value 30 is
        // later written as 3 and shown as "30 sec", which fits a count of ten-second steps.
        characteristic(gatt, BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP).setValue(new byte[]{0, 9, 12, 0, 0, 0, 0, 0});
        open(new FootPodSettings(), null);
        // The connect queue starts after open, so the screen is already listening when the setup
        // broadcast arrives.
        service.initConnectQueue(false);
        idle();
        assertEquals("9", summary(SettingsActivity.PREF_SENSITIVITY));
        assertEquals("2 min", summary(SettingsActivity.PREF_DEACTIVATION));

        ((ListPreference) pref(SettingsActivity.PREF_SENSITIVITY)).setValue("7");
        idle();
        // Changing sensitivity rewrites all eight bytes, replacing only byte 1.
        assertArrayEquals(new byte[]{0, 7, 12, 0, 0, 0, 0, 0}, shadowOf(gatt).getLatestWrittenBytes());
        ((ListPreference) pref(SettingsActivity.PREF_DEACTIVATION)).setValue("30");
        idle();
        // The new deactivation lands in byte 2, while byte 1 keeps the 7 written before.
        assertArrayEquals(new byte[]{0, 7, 3, 0, 0, 0, 0, 0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("7", summary(SettingsActivity.PREF_SENSITIVITY));
        assertEquals("30 sec", summary(SettingsActivity.PREF_DEACTIVATION));
    }

    @Test
    public void sensorSetupNotConnectedOrNotSupported() {
        // Without any connection, the setup and calibration items read "Not connected".
        open(new FootPodSettings(), new SensorSetup(null));
        assertEquals("Not connected", summary(SettingsActivity.PREF_SENSITIVITY));
        assertEquals("Not connected", summary(SettingsActivity.PREF_CALIBRATION));
        // finish ends the first screen before a second one is opened on the connected service.
        activity.finish();

        // Only the logger service is offered, so the service is connected but has no setup
        // service, and the items read "Not supported".
        TestSensor.connect(service, TestSensor.sensor()[0]);
        open(new FootPodSettings(), new SensorSetup(null));
        assertEquals("Not supported", summary(SettingsActivity.PREF_SENSITIVITY));
        assertEquals("Not supported", summary(SettingsActivity.PREF_DEACTIVATION));
    }

    @Test
    public void sensorInfoDialogListsPeripheral() {
        store(true);
        open(new FootPodSettings(), null);

        pref(SettingsActivity.PREF_FP_INFO).performClick();

        // Fields are separated by two CRLF pairs and appear in this order.
        assertEquals("Name: Pod\r\n\r\nAddress: " + TestSensor.ADDRESS + "\r\n\r\nModel: FP-2\r\n\r\nSerial: SN-42"
                + "\r\n\r\nFirmware: 1.2\r\n\r\nHardware: B\r\n\r\nManufacture: Talbetix", message());
    }

    @Test
    public void forgetClosesConnectionAndDisablesDeviceItems() {
        store(true);
        open(new FootPodSettings(), null);

        pref(SettingsActivity.PREF_FP_FORGET).performClick();
        // Confirming forget sends one close-connection broadcast and clears the stored peripheral,
        // so whatever is saved deserializes to null.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, broadcasts("com.talbetix.em_logger.action.ACTION_CLOSE_CONNECTION").size());
        String json = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getString("peripheral", null);
        assertNull(new Gson().fromJson(json, FootPodPeripheral.class));
        for (String key : DEVICE_ITEMS) assertFalse(key, pref(key).isEnabled());
    }

    /** Clicks calibration, confirms, types the value and presses OK, without running the queue. */
    private void calibrate(String value) {
        // Clicking calibration first asks for confirmation. Only after that does the input dialog
        // with an EditText appear.
        pref(SettingsActivity.PREF_CALIBRATION).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) shadowOf(dialog()).getView()).setText(value);
        // No idle follows the OK click, so the calibration queue tasks stay queued for
        // runToPayload to step through.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the calibration queue up to the payload write and checks that the screen still waits. */
    private void runToPayload(BluetoothGatt gatt, byte[] payload) {
        BluetoothGattCharacteristic setup = characteristic(gatt, BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP);
        // Steps the looper one task at a time until the setup characteristic holds the payload.
        // The limit of 50 keeps the loop finite if it never does, and the assertions below then
        // fail.
        for (int i = 0; i < 50 && !Arrays.equals(payload, setup.getValue()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Test mode is switched on with the single byte 1 before the payload is written.
        assertArrayEquals(new byte[]{1}, characteristic(gatt, BleGatt.SETUP_SERVICE, BleGatt.SETUP_TEST_MODE).getValue());
        assertArrayEquals(payload, shadowOf(gatt).getLatestWrittenBytes());
        // The 10 s delayed step is not due yet, so after idle the dialog still shows that
        // calibration is running.
        idle();
        assertEquals("Calibrating\u2026", String.valueOf(shadowOf(dialog()).getTitle()));
    }

    /** The sensor answers, and the rest of the queue runs after the 10 s delay. */
    private void answer(BluetoothGatt gatt, byte[] reply) {
        // The reply is placed in the setup characteristic, which the delayed step reads.
        characteristic(gatt, BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP).setValue(reply);
        // Moves the clock past the 10 s delay so that the delayed read and the result handling
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void calibrationSucceedsOrShowsFailedReply() {
        store(true);
        BluetoothGatt gatt = TestSensor.connect(service, TestSensor.sensor());
        // Sensitivity 8 and deactivation 12 ("2 min") must come through the failed calibration
        // unchanged.
        byte[] setup = {0, 8, 12, 0, 0, 0, 0, 0};
        characteristic(gatt, BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP).setValue(setup);
        open(new FootPodSettings(), new SensorSetup(setup));
        // Byte 0 is the typed temperature in tenths: "21.5" gives 215. The last two bytes are
        // fixed as the test expects them.
        byte[] payload = {(byte) 215, 0, 0, 0, 0, 0, (byte) 0xAA, 0x12};

        calibrate("21.5");
        runToPayload(gatt, payload);
        // A reply that doesn't match the expected answer gives a "Failed" dialog that shows the
        // reply as spaced hex bytes, and the setup summaries stay as they were.
        answer(gatt, new byte[]{1, 2, 3});
        assertEquals("Failed", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals("Response: 01 02 03", message());
        assertArrayEquals(payload, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("8", summary(SettingsActivity.PREF_SENSITIVITY));
        assertEquals("2 min", summary(SettingsActivity.PREF_DEACTIVATION));

        calibrate("21.5");
        runToPayload(gatt, payload);
        // Byte 2 of this reply, 15, is shown as an offset of 1.5, again in tenths, next to the
        // measured 21.5.
        answer(gatt, new byte[]{(byte) 215, 0, 15, 0, 0, 0, (byte) 0xBB, 0});
        assertEquals("Success", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals("Measured temperature: 21.5\u00B0\u0421\n\nTemperature offset: 1.5\u00B0\u0421", message());
        // After success the screen asks for the connection to close and shows the setup items as
        // not connected.
        assertEquals(1, broadcasts("com.talbetix.em_logger.action.ACTION_CLOSE_CONNECTION").size());
        assertArrayEquals(payload, shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(pref(SettingsActivity.PREF_SENSITIVITY).isEnabled());
        assertFalse(pref(SettingsActivity.PREF_DEACTIVATION).isEnabled());
        assertEquals("Not connected", summary(SettingsActivity.PREF_SENSITIVITY));

        // The answer can't be read while the battery read is still pending: no result is shown.
        characteristic(gatt, BleGatt.BATTERY_SERVICE, BleGatt.BATTERY_LEVEL).setValue((byte[]) null);
        calibrate("21.5");
        runToPayload(gatt, payload);
        // The battery read is started while its characteristic has no value, so the shadow never
        // answers it.
        assertTrue(service.readBatteryLevel());
        answer(gatt, new byte[]{(byte) 215, 0, 15, 0, 0, 0, (byte) 0xBB, 0});
        // No result dialog appears, and exactly one operation-failed broadcast is sent.
        assertEquals("Calibrating\u2026", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals(1, broadcasts(BluetoothServiceFP.ACTION_GATT_OPERATION_FAILED).size());
    }

    @Test
    public void calibrationRejectsBadInputAndAsksAgain() {
        store(true);
        TestSensor.connect(service, TestSensor.sensor());
        open(new FootPodSettings(), null);

        // Text that isn't a number gives a parse-error message, and Cancel returns to the input
        // dialog.
        calibrate("abc");
        idle();
        assertEquals("Can't parse temperature. Enter correct value.", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) shadowOf(dialog()).getView()).setText("50.5");
        // 50.5 parses but gives the thresholds message, and Cancel again leads back to an EditText
        // input.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().startsWith("Wrong temperature thresholds"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(dialog()).getView() instanceof EditText);
    }

    @Test
    public void calibrationWithoutSensorSaysNotConnected() {
        store(true);
        open(new FootPodSettings(), null);

        // No sensor is connected, so the click shows a "Not connected" dialog instead of the
        // confirmation.
        pref(SettingsActivity.PREF_CALIBRATION).performClick();

        assertEquals("Not connected", String.valueOf(shadowOf(dialog()).getTitle()));
    }

    @Test
    public void upButtonFinishes() {
        open(new FootPodSettings(), null);

        // The home (up) menu item is handled and ends the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
