/*
 * Checks that pressing a device item's button passes the pressed action constant to its registered
 * listener unchanged.
 */
package com.talbetix.em_logger.item;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceItemTest {

    @Test
    public void pressButtonCallsListener() {
        DeviceItem item = new DeviceItem("Pod", "00:11:22:33:AA:BB", true);
        // One-element array so the lambda can record the action; -1 means the listener never ran.
        int[] action = {-1};
        item.setDeviceListener(a -> action[0] = a);

        item.pressButton(DeviceItem.FOOTPOD);

        assertEquals(DeviceItem.FOOTPOD, action[0]);
    }
}
