/*
 * Runs as a locally bound Android service that owns one Bluetooth LE GATT connection to a logger
 * device and turns its callbacks into broadcast Intents. A client binds through LocalBinder, calls
 * initialize and then connect. The connection callback starts service discovery, and once
 * ACTION_GATT_SERVICES_DISCOVERED arrives the client calls initScanQueue, initConnectQueue,
 * writeSetup or calibrate to run a sequence of steps. Those steps sit in mGattQueue and are posted
 * one at a time to a Handler. Each read, write or descriptor-write callback clears mBusy and posts
 * the next step, so queued requests run one after another. Results, notifications and failure
 * markers go out as broadcasts keyed by the constants below.
 */
package com.talbetix.em_logger.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class BluetoothServiceFP extends Service {

    /**
     * Intent actions sent with sendBroadcast; a receiver only gets them by registering these exact
     * strings.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.talbetix.em_logger.action.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.talbetix.em_logger.action.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.talbetix.em_logger.action.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_FAILED =
            "com.talbetix.em_logger.action.ACTION_GATT_SERVICES_FAILED";
    /**
     * Carries the marker of a queue step that could not start (4 or 5 in the queues below) as an
     * int extra stored under this same string as its key.
     */
    public final static String ACTION_GATT_OPERATION_FAILED =
            "com.talbetix.em_logger.action.ACTION_GATT_OPERATION_FAILED";

    public final static String FW_GATT_DISCOVERED_SUCCESS =
            "com.talbetix.em_logger.action.FW_GATT_DISCOVERED_SUCCESS";
    /**
     * Sent for notifications from either OAD characteristic, with the UUID string, the raw value
     * and a status of 0 in the OAD extras.
     */
    public final static String ACTION_DATA_NOTIFY =
            "com.talbetix.em_logger.action.ACTION_DATA_NOTIFY";
    public final static String ACTION_DEVICE_INFO =
            "com.talbetix.em_logger.action.ACTION_DEVICE_INFO";
    /**
     * Also used as the key of the int RSSI extra in onReadRemoteRssi.
     */
    public final static String ACTION_RSSI_AVAILABLE =
            "com.talbetix.em_logger.action.ACTION_RSSI_AVAILABLE";
    public final static String ACTION_BATTERY_LEVEL =
            "com.talbetix.em_logger.action.ACTION_BATTERY_LEVEL";
    public final static String ACTION_ACC_FREQUENCY =
            "com.talbetix.em_logger.action.ACTION_ACC_FREQUENCY";
    public final static String ACTION_ACC_RANGE =
            "com.talbetix.em_logger.action.ACTION_ACC_RANGE";
    public final static String ACTION_ACC_ENABLE =
            "com.talbetix.em_logger.action.ACTION_ACC_ENABLE";
    public final static String ACTION_ACC_ENABLE_DID_READ =
            "com.talbetix.em_logger.action.ACTION_ACC_ENABLE_DID_READ";
    public final static String ACTION_SENSOR_SETUP =
            "com.talbetix.em_logger.action.ACTION_SENSOR_SETUP";
    /**
     * Filled only by the fallback branch of broadcastUpdate, for characteristics no branch there
     * names; EXTRA_HEX_DATA carries the same bytes as spaced hex.
     */
    public final static String EXTRA_DATA =
            "com.talbetix.em_logger.action.EXTRA_DATA";
    public final static String EXTRA_HEX_DATA =
            "com.talbetix.em_logger.action.EXTRA_HEX_DATA";
    /**
     * Used both as the action of a logger-data notification and as the key of its byte-array
     * extra; TEMPERATURE_DATA_AVAILABLE follows the same pattern.
     */
    public final static String LOGGER_DATA_AVAILABLE =
            "com.talbetix.em_logger.action.LOGGER_DATA_AVAILABLE";
    public final static String TEMPERATURE_DATA_AVAILABLE =
            "com.talbetix.em_logger.action.TEMPERATURE_DATA_AVAILABLE";
    /**
     * An extra key, not an action: the battery bytes ride on an ACTION_BATTERY_LEVEL intent under
     * this key.
     */
    public final static String BATTERY_LEVEL =
            "com.talbetix.em_logger.action.BATTERY_LEVEL";
    public final static String ACTION_NO_BATTERY =
            "com.talbetix.em_logger.action.ACTION_NO_BATTERY";
    /**
     * Extra keys of the ACTION_DEVICE_INFO broadcast built by mUpdateDeviceInfo, each holding one
     * string.
     */
    public static final String MANUFACTURE_NAME =
            "com.talbetix.em_logger.action.MANUFACTURE_NAME";
    public static final String SERIAL_NUMBER =
            "com.talbetix.em_logger.action.SERIAL_NUMBER";
    public static final String FIRMWARE_REV =
            "com.talbetix.em_logger.action.FIRMWARE_REV";
    public static final String HARDWARE_REV =
            "com.talbetix.em_logger.action.HARDWARE_REV";
    public static final String MODEL =
            "com.talbetix.em_logger.action.MODEL";
    public static final String ONLY_ACC_RANGE =
            "com.talbetix.em_logger.action.ONLY_ACC_RANGE";

    //------------------- OAD --------------------//
    public final static String EXTRA_OAD_UUID =
            "com.talbetix.em_logger.action.EXTRA_OAD_UUID";
    public final static String EXTRA_OAD_DATA =
            "com.talbetix.em_logger.action.EXTRA_OAD_DATA";
    public final static String EXTRA_OAD_STATUS =
            "com.talbetix.em_logger.action.EXTRA_OAD_STATUS";
    //------------------ /OAD --------------------//

    private static final String INIT_DEVICE_INFO = "n.a.";

    /**
     * Values of mConnectionState; isConnected counts only STATE_CONNECTED as connected.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    //UUID
    public final static UUID UUID_OAD_IDENTIFY =
            UUID.fromString(BleGatt.OAD_IDENTIFY);
    /**
     * Parsed once when the class loads and compared with equals against each callback's
     * characteristic UUID to choose which branch handles it.
     */
    public final static UUID UUID_OAD_BLOCK =
            UUID.fromString(BleGatt.OAD_BLOCK);
    public final static UUID UUID_BATTERY_LEVEL =
            UUID.fromString(BleGatt.BATTERY_LEVEL);
    public final static UUID UUID_LOGGER_DATA =
            UUID.fromString(BleGatt.LOGGER_DATA);
    public final static UUID UUID_LOGGER_TEMPERATURE =
            UUID.fromString(BleGatt.LOGGER_TEMPERATURE);
    public final static UUID UUID_ACC_FREQ =
            UUID.fromString(BleGatt.LOGGER_FREQ);
    public final static UUID UUID_ACC_RANGE =
            UUID.fromString(BleGatt.LOGGER_RANGE);
    public final static UUID UUID_ACC_ENABLE =
            UUID.fromString(BleGatt.LOGGER_ENABLER);
    public final static UUID UUID_MANUFACTURE_NAME =
            UUID.fromString(BleGatt.MANUFACTURE_NAME);
    public final static UUID UUID_SERIAL_NUMBER =
            UUID.fromString(BleGatt.SERIAL_NUMBER);
    public final static UUID UUID_FIRMWARE_REVISION =
            UUID.fromString(BleGatt.FIRMWARE_REV);
    public final static UUID UUID_HARDWARE_REVISION =
            UUID.fromString(BleGatt.HARDWARE_REV);
    public final static UUID UUID_MODEL =
            UUID.fromString(BleGatt.MODEL);
    public final static UUID UUID_SENSOR_SETUP =
            UUID.fromString(BleGatt.SETUP_SETUP);

    private static final String TAG = "BluetoothServiceFP";
    /**
     * Single-byte payload the connect queue writes to the enabler characteristic when enableSensor
     * is true.
     */
    private static final byte[] ENABLE = new byte[]{0x01};

    private BluetoothManager mBluetoothManager;
    /**
     * Set by initialize; connect refuses to run while it is null, and checkGatt turns every
     * request away.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current GATT client, set by connect and nulled by close; nearly every method returns
     * early or false while it is null, so calls made before connect do nothing.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * CONNECTING after connect, CONNECTED or DISCONNECTED after the connection callback, and
     * DISCONNECTED again after close.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private int acc_range;

    private String mBluetoothDeviceAddress;
    //device info
    private String deviceManufactureName = "";
    /**
     * Device information cached by the read callback; setupReadDeviceInfoQueue resets all five to
     * "n.a." before reading.
     */
    private String deviceSerialNumber = "";
    private String deviceFirmwareRevision = "";
    private String deviceHardwareRevision = "";
    private String deviceModel = "";

    /**
     * Pending steps, each a Runnable that normally starts one GATT request. Only
     * executeGattOperation takes from it, one step per call, so the step's GATT callback or the
     * step itself must call executeGattOperation again for the sequence to go on. writeSetup and
     * calibrate replace it; the setup methods append to it.
     */
    private Queue<Runnable> mGattQueue = new LinkedList<>();
    /**
     * Runs the queue steps and the delays. Built with the no-argument constructor, so it uses the
     * looper of the thread that constructs the service.
     */
    private Handler handler = new Handler();

    /**
     * True from the moment a request is handed to the stack until its callback arrives or
     * requestStarted sees it refused; checkGatt turns away any new request meanwhile. Volatile
     * because both GATT callbacks and queue steps change it.
     */
    private volatile boolean mBusy = false;

    /**
     * Set by calibrate just before it reads its answer from the setup characteristic, and cleared
     * by the next read callback. That answer is not the sensor's setup, so it is not broadcast as
     * ACTION_SENSOR_SETUP.
     */
    private volatile boolean mCalibrationRead = false;

    /**
     * Passed to connectGatt in connect and receives every result of mBluetoothGatt. Read, write
     * and descriptor-write results clear mBusy and advance the queue; connection, discovery and
     * descriptor-read results only clear mBusy.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Cleared on any connection change so a request left pending by a lost link does not
            // block the next one.
            mBusy = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = STATE_CONNECTED;
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                    if (mBluetoothGatt != null) {
                        // Discovery is started here rather than by clients; its result arrives in
                        // onServicesDiscovered, and every service lookup in the queue steps
                        // depends on it.
                        mBluetoothGatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionState = STATE_DISCONNECTED;
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            } else {
                // Any non-success status closes the client whatever newState says; close sets
                // DISCONNECTED before the broadcast, and a new connect is needed afterwards.
                close();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mBusy = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "GATT discover success" + status);
                // Clients start their queues after this broadcast, once the services the steps
                // look up are known.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.e(TAG, "GATT discover failed" + status);
                Log.w(TAG, "onServicesDiscovered received: " + status);
                broadcastUpdate(ACTION_GATT_SERVICES_FAILED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Cleared first so the next queued step, posted at the end of this callback, is not
            // refused by checkGatt.
            mBusy = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful read updates state; a failed one still falls through to clear
                // the calibration flag and advance the queue, so a sequence goes on past a failed
                // read.
                if (UUID_BATTERY_LEVEL.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_BATTERY_LEVEL, characteristic);
                } else if (UUID_ACC_FREQ.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_ACC_FREQUENCY, characteristic);
                } else if (UUID_ACC_RANGE.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_ACC_RANGE,characteristic);
                } else if (UUID_MANUFACTURE_NAME.equals(characteristic.getUuid())) {
                    // The five device-information reads are cached, not broadcast;
                    // mUpdateDeviceInfo sends them together after the last one.
                    deviceManufactureName = characteristic.getStringValue(0);
                } else if (UUID_SERIAL_NUMBER.equals(characteristic.getUuid())) {
                    deviceSerialNumber = characteristic.getStringValue(0);
                } else if (UUID_FIRMWARE_REVISION.equals(characteristic.getUuid())) {
                    deviceFirmwareRevision = characteristic.getStringValue(0);
                } else if (UUID_HARDWARE_REVISION.equals(characteristic.getUuid())) {
                    deviceHardwareRevision = characteristic.getStringValue(0);
                } else if (UUID_MODEL.equals(characteristic.getUuid())) {
                    deviceModel = characteristic.getStringValue(0);
                } else if (UUID_SENSOR_SETUP.equals(characteristic.getUuid()) && !mCalibrationRead) {
                    broadcastUpdate(ACTION_SENSOR_SETUP,characteristic);
                }
            }
            // Cleared on every read callback, successful or not, so only the read right after
            // calibrate sets it is kept out of the broadcast.
            mCalibrationRead = false;
            Log.d(TAG, "Did read " + characteristic.getUuid().toString() + " : " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed " + status));
            // Advances the queue; the next step is posted to the handler, not run inside this
            // callback.
            executeGattOperation();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBusy = false;
            // The next step is only posted here, so the read-backs issued below start before it
            // runs.
            executeGattOperation();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // After a frequency or range write the value is read back directly, outside the
                // queue, and broadcast from onCharacteristicRead.
                if (UUID_ACC_FREQ.equals(characteristic.getUuid())) {
                    readAccFrequency();
                } else if (UUID_ACC_RANGE.equals(characteristic.getUuid())) {
                    readAccRange();
                } else if (UUID_ACC_ENABLE.equals(characteristic.getUuid())) {
                    // An enable write is reported at once with the characteristic's value, stored
                    // by broadcastUpdate under the ACTION_ACC_ENABLE_DID_READ key.
                    broadcastUpdate(ACTION_ACC_ENABLE,characteristic);
                }
            }
            Log.d(TAG, "Did write " + characteristic.getUuid().toString() + " : " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed " + status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not replies to queued requests, so they leave the busy flag as it
            // is: a request still pending keeps new ones waiting.
            if (UUID_OAD_IDENTIFY.equals(characteristic.getUuid())) {
                final Intent dataIntent = new Intent(ACTION_DATA_NOTIFY);
                dataIntent.putExtra(EXTRA_OAD_UUID, characteristic.getUuid().toString());
                dataIntent.putExtra(EXTRA_OAD_DATA, characteristic.getValue());
                dataIntent.putExtra(EXTRA_OAD_STATUS, 0);
                sendBroadcast(dataIntent);
            } else if (UUID_OAD_BLOCK.equals(characteristic.getUuid())) {
                final Intent dataIntent = new Intent(ACTION_DATA_NOTIFY);
                dataIntent.putExtra(EXTRA_OAD_UUID, characteristic.getUuid().toString());
                dataIntent.putExtra(EXTRA_OAD_DATA, characteristic.getValue());
                dataIntent.putExtra(EXTRA_OAD_STATUS, 0);
                sendBroadcast(dataIntent);
            } else if (UUID_LOGGER_DATA.equals(characteristic.getUuid())) {
                // Every logger-data notification also requests an RSSI reading; this call does not
                // go through checkGatt or mBusy, and its result arrives in onReadRemoteRssi.
                broadcastUpdate(LOGGER_DATA_AVAILABLE, characteristic);
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.readRemoteRssi();
                }
            } else if ( UUID_LOGGER_TEMPERATURE.equals(characteristic.getUuid())) {
                broadcastUpdate(TEMPERATURE_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // This callback does not advance the queue, so a queued descriptor read would have to
            // post the next step itself.
            mBusy = false;
            Log.i(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mBusy = false;
            // The CCC descriptor writes started by setCharacteristicNotification land here, which
            // lets the notification steps of the connect queue move on.
            executeGattOperation();
            Log.i(TAG, "onDescriptorWrite");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed readings are dropped without a broadcast; the extra reuses the action string
            // as its key.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final Intent intent = new Intent(ACTION_RSSI_AVAILABLE);
                intent.putExtra(ACTION_RSSI_AVAILABLE, rssi);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Hands the service object to clients through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind runs when all clients have unbound, so the GATT client is closed then and a
        // client that binds again must connect again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must run before connect, which checks mBluetoothAdapter. The manager is looked up only once,
     * while the adapter is fetched again on each call; false means no Bluetooth manager or adapter
     * was found.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through the Bluetooth manager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Unlike the read and write helpers it starts no request and logs nothing; calibrate's last
     * step uses it to fetch the value left by the read just before it.
     */
    @Nullable
    private BluetoothGattCharacteristic getCharacteristic(@NonNull String serviceUuid, @NonNull String characteristicUuid) {
        if (mBluetoothGatt == null) return null;

        UUID service_uuid = UUID.fromString(serviceUuid);
        BluetoothGattService service = mBluetoothGatt.getService(service_uuid);
        if (service == null) {
            return null;
        }
        UUID uuid_characteristic = UUID.fromString(characteristicUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid_characteristic);
        if (characteristic == null) {
            return null;
        }
        return characteristic;
    }

    /**
     * Resolves both UUID strings on the current client and forwards to the public read;
     * UUID.fromString throws IllegalArgumentException for a malformed string. false covers no
     * client, a missing service or characteristic, and every refusal of the public overload.
     */
    private boolean readCharacteristic(@NonNull String serviceUuid, @NonNull String characteristicUuid) {
        if (mBluetoothGatt == null) return false;

        UUID service_uuid = UUID.fromString(serviceUuid);
        BluetoothGattService service = mBluetoothGatt.getService(service_uuid);
        if (service == null) {
            Log.e(TAG, "Service Not Found: " + serviceUuid);
            return false;
        }
        UUID uuid_characteristic = UUID.fromString(characteristicUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid_characteristic);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic Not Found: " + characteristicUuid);
            return false;
        }
        return readCharacteristic(characteristic);
    }

    /**
     * Same lookup as the read helper, ending in the private byte-array write; the connect, setup
     * and calibrate queues write through it.
     */
    private boolean writeCharacteristic(@NonNull String serviceUuid, @NonNull String characteristicUuid, @NonNull byte[] value) {
        if (mBluetoothGatt == null) return false;

        UUID service_uuid = UUID.fromString(serviceUuid);
        BluetoothGattService service = mBluetoothGatt.getService(service_uuid);
        if (service == null) {
            Log.e(TAG, "Service Not Found: " + serviceUuid);
            return false;
        }
        UUID uuid_characteristic = UUID.fromString(characteristicUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid_characteristic);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic Not Found: " + characteristicUuid);
            return false;
        }
        return writeCharacteristic(characteristic, value);
    }

    /**
     * Returns true without a descriptor write when the notification is already on. In that case
     * setCharacteristicNotification advances the queue itself.
     */
    private boolean notifyCharacteristic(@NonNull String serviceUuid, @NonNull String characteristicUuid, boolean enable) {
        if (mBluetoothGatt == null) return false;

        UUID service_uuid = UUID.fromString(serviceUuid);
        BluetoothGattService service = mBluetoothGatt.getService(service_uuid);
        if (service == null) {
            Log.e(TAG, "Service Not Found: " + serviceUuid);
            return false;
        }

        UUID uuid_characteristic = UUID.fromString(characteristicUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid_characteristic);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic Not Found: " + characteristicUuid);
            return false;
        }

        return setCharacteristicNotification(characteristic, enable);
    }

    /**
     * autoConnect is false: one direct attempt, reported through onConnectionStateChange. The
     * state stays CONNECTING until that callback arrives. An earlier GATT client is closed first.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Closing first leaves a single open client; mBluetoothGatt is replaced by the new one on
        // the next line.
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;

        return true;
    }

    /**
     * Only asks the stack to disconnect; the result arrives in onConnectionStateChange, and the
     * client stays open until close is called. false only when initialize or connect has not run.
     */
    public boolean disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        mBluetoothGatt.disconnect();
        return true;
    }

    /**
     * A repeated call returns at once because mBluetoothGatt is already null. The queue and the
     * busy flag are left as they are.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    /**
     * Appends the device-information reads, then the connect steps without sensor enabling, and
     * starts the first one. The queue is appended to, so steps already pending run first; both
     * setup methods add nothing while mBluetoothGatt is null.
     */
    public void initScanQueue() {
        setupReadDeviceInfoQueue();
        setupConnectQueue(false);
        executeGattOperation();
    }

    /**
     * Same as initScanQueue without the device-information reads; enableSensor adds a write of
     * ENABLE before the final setup read.
     */
    public void initConnectQueue(boolean enableSensor) {
        setupConnectQueue(enableSensor);
        executeGattOperation();
    }

    /**
     * Returns false and drops the request when disconnected, busy or refused by the stack. Nothing
     * retries it.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "Try to read " + characteristic.getUuid().toString());
        // The marker passed to checkGatt only shows in its busy log line; markers 1 to 5 tell the
        // entry points apart, with 4 shared by both writes that take no single number.
        if (!checkGatt(1)) {
            return false;
        }

        Log.d(TAG, "Start to read " + characteristic.getUuid().toString());
        // Raised before the request so the flag is already up when its callback clears it;
        // requestStarted lowers it again if the stack refuses.
        mBusy = true;
        return requestStarted(mBluetoothGatt.readCharacteristic(characteristic));
    }

    /**
     * Sends exactly one byte; enableAcc and setAccRange use it. The log shows the signed value and
     * its hex, so a byte of -1 prints as "-1 (FF)".
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte data) {
        if (!checkGatt(2)) {
            return false;
        }

        byte[] value = new byte[1];
        value[0] = data;
        characteristic.setValue(value);
        mBusy = true;
        Log.i(TAG, "Write byte: " + data + String.format(Locale.ENGLISH, " (%02X)", value[0]));
        return requestStarted(mBluetoothGatt.writeCharacteristic(characteristic));
    }

    /**
     * Sends the low 16 bits little-endian, low byte first: 1000 (0x03E8) goes out as E8 03 and -1
     * as FF FF, while bits above 16 are dropped, so 65536 goes out as 00 00. setAccFrequency uses
     * it.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, int data) {
        if (!checkGatt(3)) {
            return false;
        }

        byte[] value = new byte[2];
        value[0] = (byte) (data & 0xFF);
        value[1] = (byte) (data >> 8 & 0xff);
        characteristic.setValue(value);
        mBusy = true;
        Log.d(TAG, "Write characteristic "+characteristic.getUuid().toString() + " : "+data + String.format(Locale.ENGLISH, " (%02X:%02X)", value[0], value[1]));
        return requestStarted(mBluetoothGatt.writeCharacteristic(characteristic));
    }

    /**
     * Writes whatever value the caller already set on the characteristic.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!checkGatt(4)) {
            return false;
        }

        mBusy = true;
        return requestStarted(mBluetoothGatt.writeCharacteristic(characteristic));
    }

    /**
     * Used by the string-based write helper: the given bytes are set on the characteristic object
     * and then written.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
        if (mBluetoothGatt == null) return false;

        if (!checkGatt(4)) {
            return false;
        }

        mBusy = true;
        characteristic.setValue(value);
        return requestStarted(mBluetoothGatt.writeCharacteristic(characteristic));
    }

    /**
     * Registers local delivery and writes the client characteristic configuration descriptor so
     * the device starts or stops sending; enabling always writes the notification value, never the
     * indication value. false when unconnected, busy, the descriptor is missing or the stack
     * refuses the write.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        if (!checkGatt(5)) {
            return false;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleGatt.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            return false;
        }

        byte[] value = descriptor.getValue();

        // The arrays are compared by reference with ==, not by content, so only a descriptor value
        // that is one of those exact platform arrays counts as already enabled.
        if (enabled && ((value == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || (value == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))) {
            Log.w(TAG, "Already enabled!");
            // No onDescriptorWrite follows, so the next queued step is posted here.
            executeGattOperation();
            return true;
        }

        // Registers or unregisters the characteristic for onCharacteristicChanged before the
        // descriptor write reaches the device.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        mBusy = true;
        // The descriptor write's result arrives in onDescriptorWrite, which advances the queue.
        return requestStarted(mBluetoothGatt.writeDescriptor(descriptor));
    }

    /**
     * A request that the stack refuses gets no callback, so the busy flag is cleared here.
     */
    private boolean requestStarted(boolean started) {
        if (!started) mBusy = false;
        return started;
    }


    /**
     * Turns logger-data notifications on or off outside the queue; a missing service or
     * characteristic is only logged, and the result of the descriptor write is discarded. Its
     * onDescriptorWrite still posts the next queued step if any remain.
     */
    public void enableNotifyDataLogger(boolean enable) {
        if (mBluetoothGatt == null) return;

        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService footPodService = mBluetoothGatt.getService(uuid_fp_logger_service);
        if (footPodService == null) {
            Log.e(TAG, "Logger Service Not Found/Notify!");
            return;
        }

        UUID uuid_data = UUID.fromString(BleGatt.LOGGER_DATA);
        BluetoothGattCharacteristic characteristic = footPodService.getCharacteristic(uuid_data);
        if (null == characteristic) {
            Log.e(TAG, "Characteristic Not Found!!!");
            return;
        }


        Log.i(TAG, "Set notify from onServicesDiscovered()");
        setCharacteristicNotification(characteristic, enable);
    }

    /**
     * True once discovery has found the logger service on the connected device; starts no request.
     */
    public boolean isFootPodLoggerServices(){
        if (mBluetoothGatt == null) return false;
        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService logger_service = mBluetoothGatt.getService(uuid_fp_logger_service);
        if (logger_service == null) {
            Log.e(TAG, "FootPodLogger Service Not Found!!!");
            return false;
        }
        return true;

    }

    /**
     * Reads the battery level outside the queue; the value arrives as ACTION_BATTERY_LEVEL, and
     * its read callback also posts the next queued step if any remain.
     */
    public boolean readBatteryLevel() {
        if (mBluetoothGatt == null) return false;

        UUID service_uuid = UUID.fromString(BleGatt.BATTERY_SERVICE);
        BluetoothGattService service = mBluetoothGatt.getService(service_uuid);
        if (service == null) {
            Log.e(TAG, "Battery Service Not Found!");
            return false;
        }

        UUID uuid_characteristic = UUID.fromString(BleGatt.BATTERY_LEVEL);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid_characteristic);
        if (characteristic == null) {
            Log.e(TAG, "Battery Level Characteristic Not Found!!!");
            return false;
        }

        return readCharacteristic(characteristic);
    }

    /**
     * Also called from onCharacteristicWrite after a frequency write; the value is broadcast as
     * ACTION_ACC_FREQUENCY from the read callback.
     */
    public boolean readAccFrequency() {
        if (mBluetoothGatt == null) return false;

        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService logger_service = mBluetoothGatt.getService(uuid_fp_logger_service);

        if (logger_service == null) {
            Log.e(TAG, "LOGGER_SERVICE Service Not Found!");
            return false;
        }



        UUID uuid_freq = UUID.fromString(BleGatt.LOGGER_FREQ);
        BluetoothGattCharacteristic characteristic = logger_service.getCharacteristic(uuid_freq);
        if (characteristic == null) {
            Log.e(TAG, "LOGGER_FREQ Characteristic Not Found!!!");
            return false;
        }

        return readCharacteristic(characteristic);
    }


    /**
     * Also called from onCharacteristicWrite after a range write; the value is broadcast as
     * ACTION_ACC_RANGE from the read callback.
     */
    public boolean readAccRange() {
        if (mBluetoothGatt == null) return false;

        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService logger_service = mBluetoothGatt.getService(uuid_fp_logger_service);

        if (logger_service == null) {
            Log.e(TAG, "LOGGER_SERVICE Service Not Found!");
            return false;
        }

        UUID uuid_range = UUID.fromString(BleGatt.LOGGER_RANGE);
        BluetoothGattCharacteristic characteristic = logger_service.getCharacteristic(uuid_range);
        if (characteristic == null) {
            Log.e(TAG, "LOGGER_RANGE Characteristic Not Found!!!");
            return false;
        }

        return readCharacteristic(characteristic);
    }


    /**
     * Reflects the last connection callback, connect or close; CONNECTING counts as not connected.
     */
    public boolean isConnected() {
        return getConnectionState() == STATE_CONNECTED;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Looks up the five device-information characteristics and queues a read for each one found,
     * then mUpdateDeviceInfo. If the service is missing nothing is queued and the fields keep
     * their old values.
     */
    private void setupReadDeviceInfoQueue() {
        if (mBluetoothGatt == null) return;

        UUID uuid_device_service = UUID.fromString(BleGatt.DEVICE_INFO_SERVICE);
        BluetoothGattService deviceService = mBluetoothGatt.getService(uuid_device_service);
        if (deviceService == null) return;

        UUID uuid_manufacture_name = UUID.fromString(BleGatt.MANUFACTURE_NAME);
        BluetoothGattCharacteristic manufacture_name = deviceService.getCharacteristic(uuid_manufacture_name);
        UUID uuid_serial_number = UUID.fromString(BleGatt.SERIAL_NUMBER);
        BluetoothGattCharacteristic serial_number = deviceService.getCharacteristic(uuid_serial_number);
        UUID uuid_firmware = UUID.fromString(BleGatt.FIRMWARE_REV);
        BluetoothGattCharacteristic firmware_revision = deviceService.getCharacteristic(uuid_firmware);
        UUID uuid_hardware = UUID.fromString(BleGatt.HARDWARE_REV);
        BluetoothGattCharacteristic hardware_revision = deviceService.getCharacteristic(uuid_hardware);
        UUID uuid_model = UUID.fromString(BleGatt.MODEL);
        BluetoothGattCharacteristic model = deviceService.getCharacteristic(uuid_model);

        // Reset before the reads so a characteristic that is absent, or whose read fails, reports
        // "n.a." instead of a value read earlier.
        deviceManufactureName = INIT_DEVICE_INFO;
        deviceSerialNumber = INIT_DEVICE_INFO;
        deviceFirmwareRevision = INIT_DEVICE_INFO;
        deviceHardwareRevision = INIT_DEVICE_INFO;
        deviceModel = INIT_DEVICE_INFO;

        if (mGattQueue == null) mGattQueue = new LinkedList<>();

        // Each step starts one read, whose callback stores the string and posts the next step.
        if(manufacture_name!=null)mGattQueue.add(() -> readCharacteristic(manufacture_name));
        if(serial_number!=null)mGattQueue.add(() -> readCharacteristic(serial_number));
        if(firmware_revision!=null)mGattQueue.add(() -> readCharacteristic(firmware_revision));
        if(hardware_revision!=null)mGattQueue.add(() -> readCharacteristic(hardware_revision));
        if(model!=null)mGattQueue.add(() -> readCharacteristic(model));
        // Queued last whenever the service exists, even if no characteristic was found, so a
        // broadcast follows with whatever the fields hold.
        mGattQueue.add(mUpdateDeviceInfo);
    }

    /**
     * Not a GATT request, so it posts the next step itself at the end; without that the connect
     * steps that initScanQueue queues behind it would not start.
     */
    private final Runnable mUpdateDeviceInfo = () -> {
        final Intent intent = new Intent(ACTION_DEVICE_INFO);
        intent.putExtra(MANUFACTURE_NAME, deviceManufactureName);
        intent.putExtra(SERIAL_NUMBER, deviceSerialNumber);
        intent.putExtra(FIRMWARE_REV, deviceFirmwareRevision);
        intent.putExtra(HARDWARE_REV, deviceHardwareRevision);
        intent.putExtra(MODEL, deviceModel);
        sendBroadcast(intent);

        executeGattOperation();
    };

    /**
     * Appends, in order, the battery read, frequency read, range read, notifications on logger
     * data and temperature, the optional enable write and the setup read. A step that cannot start
     * broadcasts its marker (4 for the battery read, 5 for the rest) and the queue moves on, so
     * one missing characteristic does not stop the others.
     */
    private void setupConnectQueue(boolean enableSensor) {
        if (mBluetoothGatt == null) return;

        if (mGattQueue == null) mGattQueue = new LinkedList<>();

        mGattQueue.add(() -> {
            if (!readCharacteristic(BleGatt.BATTERY_SERVICE, BleGatt.BATTERY_LEVEL))
                failedProcessGattOperation(4);
        });
        mGattQueue.add(() -> {
            if (!readCharacteristic(BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_FREQ))
                failedProcessGattOperation(5);
        });
        mGattQueue.add(() -> {
            if (!readCharacteristic(BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_RANGE))
                failedProcessGattOperation(5);
        });
        mGattQueue.add(() -> {
            if (!notifyCharacteristic(BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_DATA, true))
                failedProcessGattOperation(5);
        });
        // On a device without the temperature characteristic this step reports marker 5 and the
        // setup read still follows.
        mGattQueue.add(() -> {
            if (!notifyCharacteristic(BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_TEMPERATURE, true))
                failedProcessGattOperation(5);
        });

        if (enableSensor)
            mGattQueue.add(() -> {
                if (!writeCharacteristic(BleGatt.LOGGER_SERVICE, BleGatt.LOGGER_ENABLER, ENABLE))
                    failedProcessGattOperation(5);
            });
        // Last step: its result is broadcast as ACTION_SENSOR_SETUP from the read callback.
        mGattQueue.add(() -> {
            if (!readCharacteristic(BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP))
                failedProcessGattOperation(5);
        });
    }

    /**
     * Replaces the queue, discarding pending steps, with a write of the given bytes to the setup
     * characteristic and a read-back broadcast as ACTION_SENSOR_SETUP. A step that cannot start
     * broadcasts marker 5 and the next one runs anyway.
     */
    public void writeSetup(@NonNull byte[] value) {
        if (mBluetoothGatt == null) return;
        mGattQueue = new LinkedList<>();
        mGattQueue.add(() -> {
            if (!writeCharacteristic(BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP, value))
                failedProcessGattOperation(5);
        });
        mGattQueue.add(() -> {
            if (!readCharacteristic(BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP))
                failedProcessGattOperation(5);
        });
        executeGattOperation();
    }

    /**
     * Called by calibrate's final step, on the handler's thread, with the setup characteristic's
     * value.
     */
    public interface OnCompleteListener {
        void onComplete(byte[] result);
    }

    /**
     * Replaces the queue, discarding pending steps. The listener is only called when the answer
     * was read and the final step finds the setup characteristic. Otherwise marker 5 is broadcast.
     */
    public void calibrate(double temperature, @NonNull OnCompleteListener onCompleteListener) {
        if (mBluetoothGatt == null) return;
        mGattQueue = new LinkedList<>();
        // Test mode is switched on first with the byte 01, and 100 ms pass before the calibration
        // value is written.
        mGattQueue.add(() -> {
            if (!writeCharacteristic(BleGatt.SETUP_SERVICE, BleGatt.SETUP_TEST_MODE, new byte[]{1}))
                failedProcessGattOperation(5);
        });
        mGattQueue.add(() -> delayMs(100));
        mGattQueue.add(() -> {
            // Tenths of a degree, truncated toward zero. For example, 1.5 gives 15, and the
            // payload is 0F 00 00 00 00 00 AA 12. 1.25 gives 12, and -1.5 gives F1 FF. Values
            // beyond 16 bits wrap.
            int cal = (int) (temperature * 10);
            if (!writeCharacteristic(BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP, new byte[]{(byte) (cal & 0xFF), (byte) (cal >> 8 & 0xff), 0, 0, 0, 0, (byte) 0xAA, (byte) 0x12}))
                failedProcessGattOperation(5);
        });
        // Waits 10 s after the calibration write before reading the answer back.
        mGattQueue.add(() -> delayMs(10000));
        mGattQueue.add(() -> {
            mCalibrationRead = true;
            if (!readCharacteristic(BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP)) {
                // The last step would hand on the value cached before the read, so it is dropped.
                mGattQueue.clear();
                failedProcessGattOperation(5);
            }
        });
        mGattQueue.add(() -> {
            // Runs only after the read callback posts it, so getValue returns the bytes that read
            // delivered.
            BluetoothGattCharacteristic characteristic = getCharacteristic(BleGatt.SETUP_SERVICE, BleGatt.SETUP_SETUP);
            if (null != characteristic) {
                onCompleteListener.onComplete(characteristic.getValue());
            } else {
                failedProcessGattOperation(5);
            }
        });

        executeGattOperation();
    }

    /**
     * Posts the next step after the delay, leaving the handler's thread free meanwhile. No GATT
     * callback follows a delay, so it advances the queue itself.
     */
    private void delayMs(long mls) {
        handler.postDelayed(this::executeGattOperation, mls);
    }

    /**
     * Takes the head step and posts it rather than running it, so callers, GATT callbacks
     * included, return before the step starts. An empty queue ends the sequence; initScanQueue,
     * initConnectQueue, writeSetup and calibrate each call this to start a new one.
     */
    private void executeGattOperation() {
        if (mGattQueue == null) return;
        if (mGattQueue.isEmpty()) return;
        handler.post(mGattQueue.remove());
    }

    /**
     * Used by queue steps that could not start a request: reports the marker, then posts the next
     * step, since no callback will.
     */
    private void failedProcessGattOperation(int code) {
        broadcastUpdate(code);
        executeGattOperation();
    }

    /**
     * Used for connection and discovery results; it also clears mBusy, which the callbacks calling
     * it have already done.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        mBusy = false;
        sendBroadcast(intent);
        Log.d(TAG, "Send broadcast " + action);
    }

    /**
     * Failure report for a queue step; the int marker tells receivers which step failed, 4 for the
     * battery read and 5 for the others.
     */
    private void broadcastUpdate(int marker) {
        final Intent intent = new Intent(ACTION_GATT_OPERATION_FAILED);
        intent.putExtra(ACTION_GATT_OPERATION_FAILED, marker);
        sendBroadcast(intent);
    }

    /**
     * Copies the characteristic's current bytes into the intent under a key chosen by its UUID,
     * which is not always the action: an ACTION_ACC_ENABLE intent carries its bytes under
     * ACTION_ACC_ENABLE_DID_READ. A null or empty value sends the intent without the extra.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (UUID_LOGGER_DATA.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(LOGGER_DATA_AVAILABLE, data);
            } else {
                Log.e(TAG, "Data not available");
            }
        }else if (UUID_LOGGER_TEMPERATURE.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(TEMPERATURE_DATA_AVAILABLE, data);
            } else {
                Log.e(TAG, "Data not available");
            }
        } else if (UUID_BATTERY_LEVEL.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(BATTERY_LEVEL, data);
            }
        } else if (UUID_ACC_FREQ.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(ACTION_ACC_FREQUENCY, data);
            }
        } else if (UUID_ACC_RANGE.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(ACTION_ACC_RANGE, data);
            }
        } else if (UUID_ACC_ENABLE.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(ACTION_ACC_ENABLE_DID_READ, data);
            }
        } else if (UUID_SENSOR_SETUP.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(ACTION_SENSOR_SETUP, data);
            }
        }

        else {
            // For all other characteristics, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Each byte becomes two hex digits and a space, so {0x41, 0x0A} gives "41 0A " in
                // EXTRA_HEX_DATA and "A" plus a newline in EXTRA_DATA, decoded with the platform
                // default charset.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data));
                intent.putExtra(EXTRA_HEX_DATA, stringBuilder.toString());
            }
        }
        // The busy flag is left as it is: the read and write callbacks clear it before calling
        // this, and a notification is no reply to a pending request.
        sendBroadcast(intent);
    }

    /**
     * Gate for every read, write and notification method: false when initialize or connect has not
     * run, or while a request is still in flight.
     */
    private boolean checkGatt(int marker) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        if (mBusy) {
            Log.w(TAG, "LeService busy, marker = " + marker);
            return false;
        }

        return true;
    }
    /**
     * Checks only the discovered services for the temperature characteristic; starts no request.
     */
    public boolean isTemperatureSupported() {
        if (mBluetoothGatt == null) return false;

        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService logger_service = mBluetoothGatt.getService(uuid_fp_logger_service);

        if(logger_service == null) return false;

        UUID uuid_temperature = UUID.fromString(BleGatt.LOGGER_TEMPERATURE);
        BluetoothGattCharacteristic characteristic = logger_service.getCharacteristic(uuid_temperature);

        return characteristic != null;
    }
    /**
     * True when the setup service exists, without checking its characteristics; writeSetup and
     * calibrate still report marker 5 if one is missing.
     */
    public boolean isSetupSupported() {
        if (mBluetoothGatt == null) return false;

        UUID uuid_service = UUID.fromString(BleGatt.SETUP_SERVICE);
        BluetoothGattService setupService = mBluetoothGatt.getService(uuid_service);

        return setupService != null;
    }


    /**
     * Writes the value as two little-endian bytes outside the queue; the write's result is
     * discarded, and a successful write triggers a read-back of the frequency in
     * onCharacteristicWrite.
     */
    public void setAccFrequency(int data) {
        if (mBluetoothGatt == null) return;

        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService footPodService = mBluetoothGatt.getService(uuid_fp_logger_service);
        if (footPodService == null) {
            Log.e(TAG, "Logger Service Not Found/Notify!");
            return;
        }

        UUID uuid_freq = UUID.fromString(BleGatt.LOGGER_FREQ);
        BluetoothGattCharacteristic characteristic = footPodService.getCharacteristic(uuid_freq);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic Not Found!!!");
            return;
        }
        writeCharacteristic(characteristic, data);
    }

    /**
     * Only the low byte of data is sent, so 3 goes out as 03 and 258 as 02; a successful write
     * triggers a read-back of the range.
     */
    public void setAccRange(int data) {
        if (mBluetoothGatt == null) return;

        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService footPodService = mBluetoothGatt.getService(uuid_fp_logger_service);
        if (footPodService == null) {
            Log.e(TAG, "Logger Service Not Found/Notify!");
            return;
        }

        UUID uuid_range = UUID.fromString(BleGatt.LOGGER_RANGE);
        BluetoothGattCharacteristic characteristic = footPodService.getCharacteristic(uuid_range);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic Not Found!!!");
            return;
        }
        writeCharacteristic(characteristic, (byte) (data & 0xFF));
    }

    /**
     * Writes 01 or 00 to the enabler characteristic; its write callback broadcasts
     * ACTION_ACC_ENABLE. false when the service or characteristic is missing or the write cannot
     * start.
     */
    public boolean enableAcc(boolean enable) {
        if (mBluetoothGatt == null) return false;

        UUID uuid_fp_logger_service = UUID.fromString(BleGatt.LOGGER_SERVICE);
        BluetoothGattService footPodService = mBluetoothGatt.getService(uuid_fp_logger_service);
        if (footPodService == null) {
            Log.e(TAG, "Logger Service Not Found/Notify!");
            return false;
        }

        UUID uuid_enable = UUID.fromString(BleGatt.LOGGER_ENABLER);
        BluetoothGattCharacteristic characteristic = footPodService.getCharacteristic(uuid_enable);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic Not Found!!!");
            return false;
        }
        if (enable) {
            return writeCharacteristic(characteristic, (byte) 0x01);
        } else {
            return writeCharacteristic(characteristic, (byte) 0x00);
        }
    }


    /**
     * Returned from onBind; getService gives a bound client direct access to this service
     * instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothServiceFP getService() {
            return BluetoothServiceFP.this;
        }
    }
}
