/*
 * Checks the message format: a known reason, or "Unknown error" for an unlisted code, followed by
 * the code in parentheses.
 */
package com.talbetix.em_logger.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BleGattExceptionTest {

    @Test
    public void messageNamesReasonAndCode() {
        assertEquals("Bluetooth disabled (code 1)", new BleGattException(BleGattException.BLUETOOTH_DISABLED).getMessage());
        assertEquals("Unknown error (code 42)", new BleGattException(42).getMessage());
    }
}
