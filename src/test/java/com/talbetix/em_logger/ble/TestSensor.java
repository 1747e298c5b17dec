/*
 * Builds a simulated sensor on Robolectric's Bluetooth shadows and provides helpers shared by the
 * service and settings tests. service creates characteristics that can be read, written and
 * notified, each with a client configuration descriptor. sensor bundles the logger, battery and
 * setup services, and connect joins a BluetoothServiceFP to a GATT that offers the given services.
 * The remaining helpers look up characteristics, run pending main-looper tasks and collect
 * broadcasts by action.
 */
package com.talbetix.em_logger.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The sensor as the tests see it: services with the UUIDs of BleGatt on Robolectric's GATT shadow.
 */
public final class TestSensor {
    /**
     * The one address used for every connection. Tests also expect it in summaries and dialogs.
     */
    public static final String ADDRESS = "00:11:22:33:AA:BB";

    public static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            // Read, write and notify are all allowed, so a test can use any characteristic in any
            // of these ways.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // A read of a characteristic without a value gets no answer from the shadow.
            characteristic.setValue(new byte[1]);
            // Enabling notifications writes to this descriptor, and tests read it to check that
            // they are on.
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleGatt.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static BluetoothGattService setupService() {
        return service(BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP, BleGatt.SETUP_TEST_MODE);
    }

    /** Logger, battery and setup services, without device info. */
    public static BluetoothGattService[] sensor() {
        return new BluetoothGattService[]{
                service(BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_DATA, BleGatt.LOGGER_TEMPERATURE, BleGatt.LOGGER_FREQ,
                        BleGatt.LOGGER_RANGE, BleGatt.LOGGER_ENABLER),
                service(BleGatt.BATTERY_SERVICE, BleGatt.BATTERY_LEVEL),
                setupService()};
    }

    /** Connects the service to a sensor holding these services, and discovers them. */
    public static BluetoothGatt connect(BluetoothServiceFP service, BluetoothGattService... services) {
        // initialize runs on every call, so a test need not call it first.
        service.initialize();
        service.connect(ADDRESS);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // The shadow keeps every GATT opened for the device, and the last one is the one this
        // connect made.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Services must be added before notifyConnection so that the discovery it triggers finds
        // them.
        for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    public static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String service, String characteristic) {
        // Throws a NullPointerException if the service is absent on this GATT.
        return gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic));
    }

    public static void idle() {
        // Runs main-looper tasks that are due now without moving the clock, so delayed tasks need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Scans every broadcast sent since the test began, in sending order, so an action sent
        // twice appears twice.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found.add(i);
        }
        return found;
    }
}
