/*
 * Holds one listed Bluetooth device (name, address and a status flag) and relays button presses to
 * an optional listener. pressButton forwards its action code to the registered DeviceListener and
 * does nothing until setDeviceListener has supplied one.
 */
package com.talbetix.em_logger.item;

public class DeviceItem {
    public static final int FOOTPOD = 0x0;

    private String mName;
    private String mAddress;
    private boolean mStatus = false;

    /**
     * Receives the action code that was passed to pressButton, unchanged.
     */
    public interface DeviceListener {
        void onDeviceCallback(int action);
    }

    private DeviceListener deviceListener;

    public DeviceItem(String name, String address, boolean status) {
        mName = name;
        mAddress = address;
        mStatus = status;
    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and passing null stops
     * forwarding.
     */
    public void setDeviceListener(DeviceListener listener) {
        deviceListener = listener;
    }

    public void pressButton(int action) {
        if (deviceListener != null) deviceListener.onDeviceCallback(action);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public boolean getStatus() {
        return mStatus;
    }

    public void setStatus(boolean status) {
        mStatus = status;
    }
}
