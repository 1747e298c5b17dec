/*
 * Robolectric tests for BluetoothServiceFP against the GATT shadow. TestSensor.connect attaches a
 * chosen set of services, and the test fills characteristic values, runs a queue or calls a
 * control method. It then inspects broadcast intents, written bytes and notification descriptors.
 * The scan queue and the connect queue advance through the main looper with idle, so each asserted
 * broadcast order is the order in which the queued reads and writes complete. Missing or
 * unreadable characteristics show that a failed step is reported by broadcast and the queue goes
 * on.
 */
package com.talbetix.em_logger.ble;

import static com.talbetix.em_logger.ble.TestSensor.broadcasts;
import static com.talbetix.em_logger.ble.TestSensor.characteristic;
import static com.talbetix.em_logger.ble.TestSensor.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceFPTest {
    /**
     * Setup bytes preloaded on the sensor. Setup broadcasts must carry them back unchanged.
     */
    private static final byte[] SETUP = {0, 7, 3, 0, 0, 0, 0, 0};

    private final BluetoothServiceFP service = Robolectric.setupService(BluetoothServiceFP.class);

    private BluetoothGatt connectWithValues(BluetoothGattService... services) {
        BluetoothGatt gatt = TestSensor.connect(service, services);
        // The battery value is set only when the battery service exists, because characteristic
        // fails on an absent service. The logger and setup services are assumed present.
        if (gatt.getService(UUID.fromString(BleGatt.BATTERY_SERVICE)) != null)
            characteristic(gatt, BleGatt.BATTERY_SERVICE, BleGatt.BATTERY_LEVEL).setValue(new byte[]{80});
        // 0xE8 + 3 × 256 = 1000, low byte first. These are the same bytes that
        // setAccFrequency(1000) writes in controlCallsWriteAndReadBack.
        characteristic(gatt, BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_FREQ).setValue(new byte[]{(byte) 0xE8, 3});
        characteristic(gatt, BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_RANGE).setValue(new byte[]{16});
        characteristic(gatt, BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP).setValue(SETUP);
        return gatt;
    }

    /**
     * Keeps broadcasts in sending order and drops actions that weren't asked for. A list
     * comparison on the result therefore checks both the order and the absence of any other wanted
     * action.
     */
    private static List<String> actions(String... wanted) {
        List<String> found = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Arrays.asList(wanted).contains(i.getAction())) found.add(i.getAction());
        }
        return found;
    }

    /**
     * True when the logger characteristic's client configuration descriptor holds the
     * enable-notification value.
     */
    private static boolean notifying(BluetoothGatt gatt, String uuid) {
        BluetoothGattDescriptor cccd = characteristic(gatt, BleGatt.LOGGER_SERVICE, uuid)
                .getDescriptor(UUID.fromString(BleGatt.CLIENT_CHARACTERISTIC_CONFIG));
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
    }

    @Test
    public void connectsDiscoversAndCloses() {
        // connect calls initialize again later. Here only its result is checked.
        assertTrue(service.initialize());
        BluetoothGatt gatt = TestSensor.connect(service, TestSensor.sensor());

        assertEquals(1, broadcasts(BluetoothServiceFP.ACTION_GATT_CONNECTED).size());
        assertEquals(1, broadcasts(BluetoothServiceFP.ACTION_GATT_SERVICES_DISCOVERED).size());
        assertTrue(service.isConnected());
        assertTrue(service.isFootPodLoggerServices());
        assertTrue(service.isTemperatureSupported());
        assertTrue(service.isSetupSupported());

        // disconnect reports success, the disconnected broadcast follows, and isConnected turns
        // false.
        assertTrue(service.disconnect());
        assertEquals(1, broadcasts(BluetoothServiceFP.ACTION_GATT_DISCONNECTED).size());
        assertFalse(service.isConnected());

        // Connecting again closes the earlier GATT. Unbinding closes the current one, after which
        // the logger-services check fails.
        BluetoothGatt again = TestSensor.connect(service, TestSensor.sensor());
        assertTrue(shadowOf(gatt).isClosed());
        service.onUnbind(new Intent());
        assertTrue(shadowOf(again).isClosed());
        assertFalse(service.isFootPodLoggerServices());
    }

    @Test
    public void checksAnswerFalseForMissingServices() {
        // Only the logger service is offered, holding only its data characteristic. The logger
        // check passes, while the temperature and setup checks fail.
        TestSensor.connect(service, TestSensor.service(BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_DATA));

        assertTrue(service.isFootPodLoggerServices());
        assertFalse(service.isTemperatureSupported());
        assertFalse(service.isSetupSupported());
    }

    @Test
    public void scanQueueReadsInfoThenConnectSteps() {
        List<BluetoothGattService> services = new ArrayList<>(Arrays.asList(TestSensor.sensor()));
        // Device info is added without a model characteristic, so the model extra falls back to
        // "n.a.".
        services.add(TestSensor.service(BleGatt.DEVICE_INFO_SERVICE,
                BleGatt.MANUFACTURE_NAME, BleGatt.SERIAL_NUMBER, BleGatt.FIRMWARE_REV, BleGatt.HARDWARE_REV));
        BluetoothGatt gatt = connectWithValues(services.toArray(new BluetoothGattService[0]));
        characteristic(gatt, BleGatt.DEVICE_INFO_SERVICE, BleGatt.MANUFACTURE_NAME).setValue("Talbetix");
        characteristic(gatt, BleGatt.DEVICE_INFO_SERVICE, BleGatt.SERIAL_NUMBER).setValue("SN-42");
        characteristic(gatt, BleGatt.DEVICE_INFO_SERVICE, BleGatt.FIRMWARE_REV).setValue("1.2");
        characteristic(gatt, BleGatt.DEVICE_INFO_SERVICE, BleGatt.HARDWARE_REV).setValue("B");

        // The scan queue's broadcasts must arrive in the order listed below. ACC_ENABLE is among
        // the actions looked for but is absent from the expected list, so this queue must not
        // enable the accelerometer.
        service.initScanQueue();
        idle();

        assertEquals(Arrays.asList(BluetoothServiceFP.ACTION_DEVICE_INFO, BluetoothServiceFP.ACTION_BATTERY_LEVEL,
                        BluetoothServiceFP.ACTION_ACC_FREQUENCY, BluetoothServiceFP.ACTION_ACC_RANGE,
                        BluetoothServiceFP.ACTION_SENSOR_SETUP),
                actions(BluetoothServiceFP.ACTION_DEVICE_INFO, BluetoothServiceFP.ACTION_BATTERY_LEVEL,
                        BluetoothServiceFP.ACTION_ACC_FREQUENCY, BluetoothServiceFP.ACTION_ACC_RANGE,
                        BluetoothServiceFP.ACTION_SENSOR_SETUP, BluetoothServiceFP.ACTION_ACC_ENABLE));
        Intent info = broadcasts(BluetoothServiceFP.ACTION_DEVICE_INFO).get(0);
        assertEquals("Talbetix", info.getStringExtra(BluetoothServiceFP.MANUFACTURE_NAME));
        assertEquals("SN-42", info.getStringExtra(BluetoothServiceFP.SERIAL_NUMBER));
        assertEquals("1.2", info.getStringExtra(BluetoothServiceFP.FIRMWARE_REV));
        assertEquals("B", info.getStringExtra(BluetoothServiceFP.HARDWARE_REV));
        assertEquals("n.a.", info.getStringExtra(BluetoothServiceFP.MODEL));
        assertArrayEquals(new byte[]{80}, broadcasts(BluetoothServiceFP.ACTION_BATTERY_LEVEL).get(0)
                .getByteArrayExtra(BluetoothServiceFP.BATTERY_LEVEL));
        assertArrayEquals(new byte[]{(byte) 0xE8, 3}, broadcasts(BluetoothServiceFP.ACTION_ACC_FREQUENCY).get(0)
                .getByteArrayExtra(BluetoothServiceFP.ACTION_ACC_FREQUENCY));
        assertArrayEquals(new byte[]{16}, broadcasts(BluetoothServiceFP.ACTION_ACC_RANGE).get(0)
                .getByteArrayExtra(BluetoothServiceFP.ACTION_ACC_RANGE));
        // The scan queue also turns on notifications for both data and temperature.
        assertTrue(notifying(gatt, BleGatt.LOGGER_DATA));
        assertTrue(notifying(gatt, BleGatt.LOGGER_TEMPERATURE));
        assertArrayEquals(SETUP, broadcasts(BluetoothServiceFP.ACTION_SENSOR_SETUP).get(0)
                .getByteArrayExtra(BluetoothServiceFP.ACTION_SENSOR_SETUP));
    }

    @Test
    public void missingOrRefusedBatteryReportsMarkerAndQueueGoesOn() {
        BluetoothGattService[] sensor = TestSensor.sensor();
        // Only the logger and setup services are offered: there is no battery service.
        connectWithValues(sensor[0], sensor[2]);

        service.initScanQueue();
        idle();

        List<Intent> failed = broadcasts(BluetoothServiceFP.ACTION_GATT_OPERATION_FAILED);
        assertEquals(1, failed.size());
        // The single failure broadcast carries 4 as its extra, and the setup read after it still
        // happens.
        assertEquals(4, failed.get(0).getIntExtra(BluetoothServiceFP.ACTION_GATT_OPERATION_FAILED, 0));
        assertEquals(1, broadcasts(BluetoothServiceFP.ACTION_SENSOR_SETUP).size());

        // A battery level that can't be read: the stack refuses the request.
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString(BleGatt.BATTERY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // With no properties or permissions set, the read fails at once. The connect queue still
        // reaches the setup read, which brings both counts to 2.
        battery.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleGatt.BATTERY_LEVEL), 0, 0));
        connectWithValues(TestSensor.sensor()[0], battery, TestSensor.setupService());
        service.initConnectQueue(false);
        idle();

        assertEquals(2, broadcasts(BluetoothServiceFP.ACTION_GATT_OPERATION_FAILED).size());
        assertEquals(2, broadcasts(BluetoothServiceFP.ACTION_SENSOR_SETUP).size());
    }

    @Test
    public void connectQueueAfterScanQueueEnablesAccAndReadsSetup() {
        BluetoothGatt gatt = connectWithValues(TestSensor.sensor());
        service.initScanQueue();
        idle();

        // With true, the connect queue writes 1 to the enabler and broadcasts ACC_ENABLE. It then
        // reads setup again, giving a second setup broadcast.
        service.initConnectQueue(true);
        idle();

        assertEquals(1, broadcasts(BluetoothServiceFP.ACTION_ACC_ENABLE).size());
        assertArrayEquals(new byte[]{1}, characteristic(gatt, BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_ENABLER).getValue());
        assertEquals(2, broadcasts(BluetoothServiceFP.ACTION_SENSOR_SETUP).size());
    }

    @Test
    public void notificationsAreBroadcast() {
        BluetoothGatt gatt = TestSensor.connect(service, TestSensor.sensor());
        // This RSSI from the shadow appears in an RSSI broadcast once the notifications below are
        // delivered.
        shadowOf(gatt).setRssi(-61);
        byte[] packet = new byte[20];
        // Twenty bytes with a marker in byte 0, so the broadcast payload can be compared byte for
        // byte.
        packet[0] = 9;

        BluetoothGattCharacteristic data = characteristic(gatt, BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_DATA);
        data.setValue(packet);
        // Notifications are delivered by calling the service's registered callback directly.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        BluetoothGattCharacteristic temperature = characteristic(gatt, BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_TEMPERATURE);
        temperature.setValue(new byte[]{(byte) 0x6B, 1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, temperature);

        assertArrayEquals(packet, broadcasts(BluetoothServiceFP.LOGGER_DATA_AVAILABLE).get(0)
                .getByteArrayExtra(BluetoothServiceFP.LOGGER_DATA_AVAILABLE));
        assertEquals(-61, broadcasts(BluetoothServiceFP.ACTION_RSSI_AVAILABLE).get(0)
                .getIntExtra(BluetoothServiceFP.ACTION_RSSI_AVAILABLE, 0));
        assertArrayEquals(new byte[]{(byte) 0x6B, 1}, broadcasts(BluetoothServiceFP.TEMPERATURE_DATA_AVAILABLE).get(0)
                .getByteArrayExtra(BluetoothServiceFP.TEMPERATURE_DATA_AVAILABLE));

        // A read the sensor has not answered yet stays pending through a notification.
        characteristic(gatt, BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_FREQ).setValue((byte[]) null);
        // The read returns true but stays open. A notification still gets through while it waits,
        // and a second read is turned down with false.
        assertTrue(service.readAccFrequency());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        assertEquals(2, broadcasts(BluetoothServiceFP.LOGGER_DATA_AVAILABLE).size());
        assertFalse(service.readAccRange());

        for (String uuid : new String[]{BleGatt.OAD_IDENTIFY, BleGatt.OAD_BLOCK}) {
            // These OAD characteristics belong to no service. Each still yields a DATA_NOTIFY
            // broadcast carrying its UUID, its value and status 0.
            BluetoothGattCharacteristic oad = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
            oad.setValue(new byte[]{1, 2});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, oad);
        }
        List<Intent> oad = broadcasts(BluetoothServiceFP.ACTION_DATA_NOTIFY);
        assertEquals(2, oad.size());
        assertEquals(BleGatt.OAD_BLOCK, oad.get(1).getStringExtra(BluetoothServiceFP.EXTRA_OAD_UUID));
        assertArrayEquals(new byte[]{1, 2}, oad.get(1).getByteArrayExtra(BluetoothServiceFP.EXTRA_OAD_DATA));
        assertEquals(0, oad.get(1).getIntExtra(BluetoothServiceFP.EXTRA_OAD_STATUS, -1));
    }

    @Test
    public void controlCallsWriteAndReadBack() {
        BluetoothGatt gatt = connectWithValues(TestSensor.sensor());

        // 1000 goes out as two bytes, low byte first.
        service.setAccFrequency(1000);
        assertArrayEquals(new byte[]{(byte) 0xE8, 3}, shadowOf(gatt).getLatestWrittenBytes());
        // Only the low byte of the range is written: 0x110 becomes 0x10.
        service.setAccRange(0x110);
        assertArrayEquals(new byte[]{0x10}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(service.readAccFrequency());
        assertTrue(service.readAccRange());
        // Two frequency broadcasts are counted after one write and one read, and the second range
        // broadcast carries the written 0x10.
        assertEquals(2, broadcasts(BluetoothServiceFP.ACTION_ACC_FREQUENCY).size());
        assertArrayEquals(new byte[]{0x10}, broadcasts(BluetoothServiceFP.ACTION_ACC_RANGE).get(1)
                .getByteArrayExtra(BluetoothServiceFP.ACTION_ACC_RANGE));

        assertTrue(service.enableAcc(true));
        assertTrue(service.enableAcc(false));
        List<Intent> enable = broadcasts(BluetoothServiceFP.ACTION_ACC_ENABLE);
        // Each enable call broadcasts the byte it wrote: 1 for true, 0 for false.
        assertArrayEquals(new byte[]{1}, enable.get(0).getByteArrayExtra(BluetoothServiceFP.ACTION_ACC_ENABLE_DID_READ));
        assertArrayEquals(new byte[]{0}, enable.get(1).getByteArrayExtra(BluetoothServiceFP.ACTION_ACC_ENABLE_DID_READ));

        // Reads back 80, the value that connectWithValues stored.
        assertTrue(service.readBatteryLevel());
        assertArrayEquals(new byte[]{80}, broadcasts(BluetoothServiceFP.ACTION_BATTERY_LEVEL).get(0)
                .getByteArrayExtra(BluetoothServiceFP.BATTERY_LEVEL));

        service.enableNotifyDataLogger(true);
        assertTrue(notifying(gatt, BleGatt.LOGGER_DATA));

        byte[] setup = {0, 3, 6, 0, 0, 0, 0, 0};
        // writeSetup needs idle before its write and its setup broadcast show up, unlike the
        // direct control calls above.
        service.writeSetup(setup);
        idle();
        assertArrayEquals(setup, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(setup, broadcasts(BluetoothServiceFP.ACTION_SENSOR_SETUP).get(0)
                .getByteArrayExtra(BluetoothServiceFP.ACTION_SENSOR_SETUP));
    }
}
