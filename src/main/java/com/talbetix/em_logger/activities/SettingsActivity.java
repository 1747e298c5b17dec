/*
 * Hosts the settings screen for a foot-pod sensor, whose fragment keeps a FootPodSettings copy and
 * a SensorSetup. Both are seeded from the launching intent and pushed back out as SETTINGS
 * broadcasts whenever a preference changes. The fragment binds to BluetoothServiceFP, and
 * device-side values (sensitivity, deactivation time, calibration) go only to that bound service,
 * while sensor setup bytes arrive through an ACTION_SENSOR_SETUP broadcast. The remembered
 * peripheral is read from and cleared in app-private SharedPreferences as Gson JSON. Calibration
 * runs as a chain of dialogs: confirm, enter a temperature, range check, service call, then the
 * result dialog and a connection reset.
 */
package com.talbetix.em_logger.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talbetix.em_logger.R;
import com.talbetix.em_logger.ble.BluetoothServiceFP;
import com.talbetix.em_logger.model.FootPodPeripheral;
import com.talbetix.em_logger.model.FootPodSettings;
import com.talbetix.em_logger.model.SensorSetup;
import com.talbetix.em_logger.util.Conversion;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Thin host activity whose content is replaced by SettingsFragment; the up arrow just finishes it.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Action of the broadcast carrying the current FootPodSettings under the "FPSettings" extra;
     * also used by updateSettings when mode is forced to 0.
     */
    public static final String SETTINGS = "com.talbetix.em_logger.action.SETTINGS";

    /**
     * Keys must match the preference keys in R.xml.preference, since every findPreference call and
     * the switch in onSharedPreferenceChanged look preferences up by these strings.
     */
    public static final String PREF_SCREEN = "pref_screen";
    public static final String PREF_MODE = "pref_mode";
    public static final String PREF_RANGE = "pref_plot";
    public static final String PREF_DEACTIVATION = "pref_deactivation";
    public static final String PREF_SENSITIVITY = "pref_sensitivity";
    public static final String PREF_CALIBRATION = "pref_calibration";
    public static final String PREF_FP_INFO = "pref_fp_info";
    public static final String PREF_FP_FORGET = "pref_fp_forget";
    public static final String PREF_BATTERY = "pref_battery";

    public static final String PREF_ABOUT_MANUFACTURE = "pref_manufacture";
    public static final String PREF_ABOUT_VERSION = "pref_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Replacing android.R.id.content makes the fragment the whole window body, so no layout
        // file is needed.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar home item is handled here; all other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Links preference edits to the sensor: a local preference change updates fpSettings or
     * mSetup, writes the setup to the device and broadcasts fpSettings.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Starts at defaults and is replaced from the intent extras in onCreatePreferences;
         * updateSettings indexes list entries with its mode and plot range, so those must be valid
         * entry positions.
         */
        private FootPodSettings fpSettings = new FootPodSettings();

        /**
         * Last known device setup; null until the intent supplies it or an ACTION_SENSOR_SETUP
         * broadcast arrives, and reset to null after a calibration result.
         */
        @Nullable
        private SensorSetup mSetup;
        /**
         * Set only between onServiceConnected and onServiceDisconnected; every caller checks it
         * for null before use.
         */
        @Nullable
        private BluetoothServiceFP mBluetoothLeService;
        private ServiceConnection mServiceConnection;

        /**
         * Only ACTION_SENSOR_SETUP is subscribed to, so mGattUpdateReceiver never sees any other
         * action.
         */
        private static IntentFilter makeGattUpdateIntentFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothServiceFP.ACTION_SENSOR_SETUP);

            return intentFilter;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The connection object is kept in a field because onDestroy needs the same instance
            // to unbind.
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    mBluetoothLeService = ((BluetoothServiceFP.LocalBinder) service).getService();

                    // Service-side state decides the setup rows' text as soon as the binding
                    // exists, before any setup broadcast has arrived.
                    enableSensorSetup(mBluetoothLeService.isSetupSupported());
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    mBluetoothLeService = null;
                }
            };

            // Binding and receiver registration happen here and are undone in onDestroy, so both
            // stay paired with the fragment's lifetime rather than with resume and pause.
            if (getActivity() != null) {
                Intent gattServiceIntent = new Intent(getActivity(), BluetoothServiceFP.class);
                getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }
        }

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            // Preferences must be inflated before any findPreference call below, or those calls
            // return null.
            addPreferencesFromResource(R.xml.preference);

            if (getActivity() != null && getActivity().getIntent().getExtras() != null) {
                // fpSettings and mSetup come only from the launching intent. Without extras,
                // fpSettings keeps its defaults and the settings views are not filled in.
                fpSettings = getActivity().getIntent().getExtras().getParcelable("FPSettings");

                mSetup = getActivity().getIntent().getExtras().getParcelable(SensorSetup.KEY);

                setupSettings();
                updateSettings();
            }

            // Unlike the sensor-info listener, this click handler is set even when the intent
            // carries no extras.
            findPreference(PREF_CALIBRATION).setOnPreferenceClickListener(preference -> {
                return handleClickCalibration();
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registered only while resumed, so the programmatic setChecked and setValueIndex
            // calls made from onCreatePreferences do not fire broadcasts or device writes.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Changes saved while paused are therefore not forwarded to fpSettings or the sensor.
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (getActivity() != null) {
                // Reverses the two registrations made in onCreate, using the same receiver and
                // connection instances.
                getActivity().unregisterReceiver(mGattUpdateReceiver);
                getActivity().unbindService(mServiceConnection);
            }
        }

        /**
         * Runs for every key in the shared preferences file; keys outside the switch still fall
         * through to the broadcast, so any change republishes fpSettings.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Intent intent = new Intent(SETTINGS);

            switch (key) {
                case PREF_SCREEN:
                    // Stored as an int flag: checked maps to 1, unchecked to 0, matching the
                    // screen == 1 check in updateSettings.
                    if (((CheckBoxPreference) findPreference(PREF_SCREEN)).isChecked()) {
                        fpSettings.screen = 1;
                    } else {
                        fpSettings.screen = 0;
                    }

                    break;
                case PREF_MODE:
                    ListPreference preferenceMode = (ListPreference) findPreference(PREF_MODE);
                    // List values are stored as strings, so the selected value is parsed as an
                    // int; the summary then shows the human-readable entry that matches it.
                    fpSettings.setMode(Integer.parseInt(preferenceMode.getValue()));
                    preferenceMode.setSummary(preferenceMode.getEntry());

                    break;
                case PREF_RANGE:
                    ListPreference preferenceRange = (ListPreference) findPreference(PREF_RANGE);
                    fpSettings.setPlotRange(Integer.parseInt(preferenceRange.getValue()));
                    preferenceRange.setSummary(preferenceRange.getEntry());

                    break;
                // Sensitivity and deactivation describe the device rather than fpSettings; they go
                // through mSetup to the sensor, and the SETTINGS broadcast below still carries
                // fpSettings unchanged.
                case PREF_SENSITIVITY:
                    ListPreference preferenceSensitivity = (ListPreference) findPreference(PREF_SENSITIVITY);
                    String sensitivityValue = preferenceSensitivity.getValue();

                    // A non-numeric value or any failure in building or writing the setup is
                    // swallowed, so nothing is written and no error is shown.
                    try {
                        // With no setup received yet, a SensorSetup is built from null bytes so
                        // the single changed field can still be sent.
                        if (mSetup == null) {
                            mSetup = new SensorSetup(null);
                        }

                        mSetup.setSensitivity(Integer.parseInt(sensitivityValue));

                        handleWriteSetup(mSetup);
                    } catch (Exception ignore) {}

                    break;
                case PREF_DEACTIVATION:
                    ListPreference preferenceSleep = (ListPreference) findPreference(PREF_DEACTIVATION);
                    String deactivationValue = preferenceSleep.getValue();

                    try {
                        if (mSetup == null) {
                            mSetup = new SensorSetup(null);
                        }

                        mSetup.setDeactivationTime(Integer.parseInt(deactivationValue));

                        handleWriteSetup(mSetup);
                    } catch (Exception ignore) {}

                    break;
            }

            // The broadcast is sent after every handled or unhandled key, even when a sensor write
            // was skipped or failed.
            Bundle bundle = new Bundle();
            bundle.putParcelable("FPSettings", fpSettings);
            intent.putExtras(bundle);

            if (getActivity() != null) {
                getActivity().sendBroadcast(intent);
            }
        }

        /**
         * Fills the About rows and wires the sensor-info click; called only when the intent has
         * extras.
         */
        private void setupSettings() {
            String version;

            try {
                if (getActivity() == null) {
                    version = "n.a.";
                } else {
                    PackageInfo pInfo = getActivity()
                            .getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(),
                                    0);

                    // Produces "versionName (versionCode)", for example "1.4 (14)".
                    version = String.format(Locale.ENGLISH,
                            "%s (%d)",
                            pInfo.versionName,
                            pInfo.versionCode);
                }
            } catch (Exception e) {
                // Any failure while reading package info falls back to the same "n.a." shown when
                // there is no activity.
                version = "n.a.";
            }

            findPreference(PREF_ABOUT_VERSION).setSummary(version);
            findPreference(PREF_ABOUT_MANUFACTURE).setSummary(getString(R.string.company_about));

            findPreference(PREF_FP_INFO).setOnPreferenceClickListener(preference -> {
                return showSensorInfo();
            });
        }

        /**
         * Called from onServiceConnected with the service's support flag; a disconnected sensor
         * takes priority over lack of support in the summaries.
         */
        private void enableSensorSetup(boolean supported) {
            if (mBluetoothLeService == null) return;

            Preference preferenceCalibration = findPreference(PREF_CALIBRATION);

            Preference preferenceSensitivity = findPreference(PREF_SENSITIVITY);
            Preference preferenceDeactivation = findPreference(PREF_DEACTIVATION);

            // These two branches change summaries only; the rows keep whatever enabled state they
            // already had.
            if (mBluetoothLeService.isConnected() == false) {
                preferenceCalibration.setSummary("Not connected");

                preferenceSensitivity.setSummary("Not connected");
                preferenceDeactivation.setSummary("Not connected");
            } else
            if (supported == false) {
                preferenceCalibration.setSummary("Not supported");

                preferenceSensitivity.setSummary("Not supported");
                preferenceDeactivation.setSummary("Not supported");
            } else {
                // Connected and supported: the rows reflect mSetup, which may still be null and
                // then show "Not connected".
                updateSetup(mSetup);
            }
        }

        /**
         * Passing null disables both rows; a non-null setup enables them and selects list values
         * matching its numbers.
         */
        private void updateSetup(@Nullable SensorSetup setup) {
            ListPreference preferenceSensitivity = (ListPreference) findPreference(PREF_SENSITIVITY);
            ListPreference preferenceDeactivation = (ListPreference) findPreference(PREF_DEACTIVATION);

            if (setup != null) {
                preferenceSensitivity.setEnabled(true);
                preferenceDeactivation.setEnabled(true);

                // Values are formatted as plain integers so they match the string values of the
                // list entries, for example sensitivity 3 becomes "3".
                String sensitivityValue = String.format(Locale.ENGLISH, "%d", setup.getSensitivity());
                String deactivationValue = String.format(Locale.ENGLISH, "%d", setup.getDeactivationTime());
                // When this stores a value different from the saved one while the listener is
                // registered, onSharedPreferenceChanged runs and sends the setup back through
                // handleWriteSetup.
                preferenceSensitivity.setValue(sensitivityValue);
                preferenceDeactivation.setValue(deactivationValue);

                CharSequence sensitivityTitle = preferenceSensitivity.getEntry();
                CharSequence deactivationTitle = preferenceDeactivation.getEntry();
                // When a device value matches no list entry, getEntry returns null and the summary
                // falls back to "n.a." for sensitivity or the raw value, such as "120 sec", for
                // deactivation.
                preferenceSensitivity.setSummary(sensitivityTitle != null ? sensitivityTitle.toString() : "n.a.");
                preferenceDeactivation.setSummary(deactivationTitle != null ? deactivationTitle.toString() : deactivationValue + " sec");
            } else {
                preferenceSensitivity.setEnabled(false);
                preferenceDeactivation.setEnabled(false);

                preferenceSensitivity.setSummary("Not connected");
                preferenceDeactivation.setSummary("Not connected");
            }
        }

        /**
         * Syncs every peripheral-dependent row with the stored peripheral and with fpSettings;
         * also re-run after forgetting a device or after calibration.
         */
        private void updateSettings() {
            FootPodPeripheral peripheral = restorePeripheral();

            Preference preferenceFpInfo = findPreference(PREF_FP_INFO);
            Preference preferenceFpForget = findPreference(PREF_FP_FORGET);
            ListPreference preferenceMode = (ListPreference) findPreference(PREF_MODE);
            Preference preferenceBattery = findPreference(PREF_BATTERY);
            Preference preferenceCalibration = findPreference(PREF_CALIBRATION);

            // No remembered peripheral: device rows are disabled, while screen, range and battery
            // below are still filled from fpSettings.
            if (peripheral == null) {
                preferenceMode.setEnabled(false);
                preferenceFpForget.setEnabled(false);
                preferenceBattery.setEnabled(false);
                preferenceCalibration.setEnabled(false);
                preferenceFpInfo.setEnabled(false);
            } else {
                preferenceFpForget.setEnabled(true);
                preferenceFpInfo.setEnabled(true);

                // Mode and calibration are allowed only when the peripheral reports temperature
                // support.
                preferenceMode.setEnabled(peripheral.isTempSupport());
                preferenceCalibration.setEnabled(peripheral.isTempSupport());
                // Without temperature support the mode is forced to index 0 and announced at once,
                // since the change listener is not involved here.
                if (peripheral.isTempSupport() == false) {
                    fpSettings.setMode(0);

                    Intent intent = new Intent(SETTINGS);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("FPSettings", fpSettings);
                    intent.putExtras(bundle);

                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                }

                // Shows the device as "name (address)" on the forget row.
                preferenceFpForget.setSummary(String.format(Locale.ENGLISH, "%s (%s)",
                        peripheral.getName(),
                        peripheral.getAddress()));

                preferenceFpForget.setOnPreferenceClickListener(preference -> {
                            // Confirming broadcasts a close-connection action, clears the stored
                            // peripheral, then rebuilds the rows; updateSettings then sees a null
                            // peripheral and disables them.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("FORGET")
                                    .setMessage("Are you sure you want to forget device?")
                                    .setPositiveButton("OK", (dialog, which) -> {
                                        if (getActivity() != null) {
                                            getActivity().sendBroadcast(new Intent("com.talbetix.em_logger.action.ACTION_CLOSE_CONNECTION"));
                                        }

                                        removePeripheral();

                                        updateSettings();

                                        updateSetup(null);
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();

                            // Returning false leaves the click unconsumed, so the default
                            // preference click handling still runs.
                            return false;
                        });
            }

            // Screen, mode, range and battery are set for both branches above.
            CheckBoxPreference preferenceScreen = (CheckBoxPreference) findPreference(PREF_SCREEN);
            preferenceScreen.setChecked(fpSettings.screen == 1);

            // Mode and range values are used directly as entry indexes; for example mode 1 selects
            // the second entry and writes its value.
            preferenceMode.setSummary(preferenceMode.getEntries()[fpSettings.getMode()]);
            preferenceMode.setValueIndex(fpSettings.getMode());

            ListPreference preferenceRange = (ListPreference) findPreference(PREF_RANGE);
            preferenceRange.setSummary(preferenceRange.getEntries()[fpSettings.getPlotRange()]);
            preferenceRange.setValueIndex(fpSettings.getPlotRange());

            preferenceBattery.setSummary(fpSettings.batteryLevel + " %");
        }

        /**
         * Returns false without a peripheral or activity, so the click is left unhandled and no
         * dialog opens.
         */
        private boolean showSensorInfo() {
            FootPodPeripheral peripheral = restorePeripheral();

            if (getActivity() == null || peripheral == null) return false;

            // Each field is separated by a blank line; null fields are formatted by String.format
            // as "null".
            String message = String.format(Locale.ENGLISH,
                    "Name: %s\r\n\r\nAddress: %s\r\n\r\nModel: %s\r\n\r\nSerial: %s\r\n\r\nFirmware: %s\r\n\r\nHardware: %s\r\n\r\nManufacture: %s",
                            peripheral.getName(),
                            peripheral.getAddress(),
                            peripheral.getModel(),
                            peripheral.getSerial(),
                            peripheral.getFirmware(),
                            peripheral.getHardware(),
                            peripheral.getManufacture());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Sensor Info");
            builder.setMessage(message);
            builder.setPositiveButton("OK", null);

            final AlertDialog dialog = builder.show();

            // The message view exists only after show(), which is why centering happens after the
            // dialog is displayed.
            TextView alertTextView = dialog.findViewById(android.R.id.message);
            alertTextView.setGravity(Gravity.CENTER);

            return true;
        }

        /**
         * Clears the remembered device by overwriting the "peripheral" key rather than removing
         * it.
         */
        private void removePeripheral() {
            if (getActivity() == null) return;

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            Gson gson = new Gson();
            // Gson serializes null as the text "null", and restorePeripheral parses that text back
            // to null, so the device counts as forgotten.
            String json = gson.toJson(null);

            editor.putString("peripheral", json);
            editor.apply();
        }

        /**
         * Returns null when there is no activity, when the key is absent, or when the stored JSON
         * is "null".
         */
        @Nullable
        private FootPodPeripheral restorePeripheral() {
            if (getActivity() == null) return null;

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

            // The file is named after the app name string, so readers and writers of the
            // peripheral must use the same resource.
            String json = sharedPreferences.getString("peripheral", null);
            if (json == null) return null;

            Gson gson = new Gson();

            // A malformed stored string makes Gson throw here, and callers do not catch it.
            return gson.fromJson(json, FootPodPeripheral.class);
        }

        /**
         * The write is dropped silently while the service is unbound; no retry or queue exists.
         */
        private void handleWriteSetup(SensorSetup setup) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.writeSetup(setup.getBytes());
            }
        }

        /**
         * Receives raw setup bytes from the service and replaces mSetup with them.
         */
        private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                byte[] setup;

                // The byte array travels under an extra whose key equals the action name itself.
                if (BluetoothServiceFP.ACTION_SENSOR_SETUP.equals(action)) {
                    setup = intent.getByteArrayExtra(BluetoothServiceFP.ACTION_SENSOR_SETUP);
                    handleReadSetup(setup);
                }
            }
        };

        /**
         * A fresh SensorSetup is created from each received array rather than merging into the old
         * one.
         */
        private void handleReadSetup(byte[] setup) {
            mSetup = new SensorSetup(setup);
            updateSetup(mSetup);
        }

        /**
         * Entry point of calibration; with no activity or no service it returns true, consuming
         * the click without any dialog.
         */
        private boolean handleClickCalibration() {
            if (getActivity() == null || mBluetoothLeService == null) {
                return true;
            }

            if (mBluetoothLeService.isConnected()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Calibration")
                        .setMessage("Are you sure you want to calibrate sensor?")
                        .setPositiveButton("Calibrate", (dialog, which) -> {
                            showCalibrationWindow();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Not connected")
                        .setMessage("The sensor is not connected.")
                        .setNegativeButton("OK", null)
                        .show();
            }

            return true;
        }

        /**
         * Hides the soft keyboard opened for the temperature field, using the window token of the
         * given view.
         */
        private void hideKeyboard(View view) {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Opens the temperature entry dialog; reached from the confirmation dialog and again from
         * each error dialog, so the user can retry.
         */
        private void showCalibrationWindow() {
            if (getActivity() == null) return;

            EditText input = new EditText(getActivity());
            input.setHint(getString(R.string.enter_temperature));
            // The keyboard allows digits, a decimal point and a minus sign, since temperatures may
            // be negative.
            input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);

            new AlertDialog.Builder(getActivity())
                    .setTitle("Calibration")
                    .setView(input)
                    .setPositiveButton("OK", (dialog, which) -> {
                            hideKeyboard(input);

                            handleCalibrationValue(input.getText().toString());
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
        }

        /**
         * Parses the entered text; blank or non-numeric text lands in the catch branch, and both
         * error paths reopen the entry dialog when OK is tapped.
         */
        private void handleCalibrationValue(String value) {
            try {
                double temp = Double.parseDouble(value);
                // Bounds are inclusive: -20 and 50 are accepted, while 50.1 shows the threshold
                // error.
                if (temp >= -20f && temp <= 50f) {
                    calibrate(temp);
                } else {
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Calibration failed")
                                .setMessage("Wrong temperature thresholds (-20\u00B0C to +50\u00B0C). Enter correct value.")
                                .setNegativeButton("OK", (dialog, which) -> showCalibrationWindow())
                                .show();
                    }
                }
            } catch (Exception e) {
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Calibration failed")
                            .setMessage("Can't parse temperature. Enter correct value.")
                            .setNegativeButton("OK", (dialog, which) -> showCalibrationWindow())
                            .show();
                }
            }
        }

        /**
         * Decodes the service's calibration reply; a short reply, a null reply, or one whose byte
         * 6 is not 0xBB is shown as a failure with its hex dump.
         */
        private void handleCalibrationResponse(byte[] response) {
            // The length check comes first so bytes 6, 2 and 3 are only read from a reply of at
            // least 8 bytes.
            if (response == null || response.length < 8 || (response[6] & 0xFF) != 0xBB) {
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Failed")
                            .setMessage("Response: " + Conversion.hexString(response))
                            .setNegativeButton("OK", null)
                            .show();
                }

                return;
            }

            // Little-endian signed 16-bit values; the low byte is unsigned
            double temp = ((response[1] << 8) | (response[0] & 0xFF)) / 10.0;
            // Offset bytes 0x00 then 0x80 give (-128 << 8) | 0 = -32768, masked to 0x8000, which
            // marks the offset as not saved.
            boolean calibrationFailed = (((response[3] << 8) | (response[2] & 0xFF)) & 0xFFFF) == 0x8000;
            // Scaled by tenths like the temperature; for example bytes 0x0F, 0x00 give 15, an
            // offset of 1.5.
            double offset = ((response[3] << 8) | (response[2] & 0xFF)) / 10.0;

            String tempStr = String.format(Locale.ENGLISH, "Measured temperature: %.1f\u00B0\u0421", temp);
            String offsetStr = calibrationFailed
                    ? "Offset: not saved"
                    : String.format(Locale.ENGLISH, "Temperature offset: %.1f\u00B0\u0421", offset);

            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Success")
                        .setMessage(tempStr + "\n\n" + offsetStr)
                        .setNegativeButton("OK", null)
                        .show();
            }

            // After any well-formed reply the connection is closed and the setup state is reset,
            // even when the offset was not saved.
            if (getActivity() != null) {
                getActivity().sendBroadcast(new Intent("com.talbetix.em_logger.action.ACTION_CLOSE_CONNECTION"));
            }

            // Clearing mSetup makes later setup edits start from a null-built SensorSetup until
            // new setup bytes arrive.
            mSetup = null;
            updateSettings();
            updateSetup(null);
        }

        /**
         * Sends the validated temperature to the service and shows a progress dialog until the
         * callback returns the reply.
         */
        private void calibrate(double temperature) {
            if (mBluetoothLeService == null) return;

            if (mBluetoothLeService.isConnected()) {
                final AlertDialog dialog =
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Calibrating\u2026")
                                .setNegativeButton("Cancel", null)
                                .create();

                // The callback dismisses the progress dialog and hands the raw reply to
                // handleCalibrationResponse; tapping Cancel only closes the dialog and does not
                // stop the service call.
                mBluetoothLeService.calibrate(temperature, response -> {
                    dialog.dismiss();
                    handleCalibrationResponse(response);
                });

                dialog.show();
            } else {
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Not connected")
                            .setMessage("The sensor is not connected.")
                            .setNegativeButton("OK", null)
                            .show();
                }
            }
        }
    }
}
