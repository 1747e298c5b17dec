/*
 * Shows a read-only dialog, with only an OK button, listing the manufacturer, serial, firmware and
 * hardware of the peripheral passed to setData.
 */
package com.talbetix.em_logger.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talbetix.em_logger.R;
import com.talbetix.em_logger.model.FootPodPeripheral;

public class DeviceInfoPreference extends DialogPreference {
    private FootPodPeripheral peripheral;

    public DeviceInfoPreference(Context context) {
        this(context, null);
    }

    public DeviceInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_device_info_dialog);
        setPositiveButtonText(android.R.string.ok);
        // A null negative label leaves the dialog without a cancel button.
        setNegativeButtonText(null);

        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    /**
     * Must be called before the dialog opens, because the peripheral is read only when the dialog
     * view is bound.
     */
    public void setData(FootPodPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // With no peripheral set, the text views keep whatever the layout gives them.
        if (peripheral != null) {
            ((TextView) view.findViewById(R.id.info_manufacture)).setText(peripheral.getManufacture());
            ((TextView) view.findViewById(R.id.info_serial)).setText(peripheral.getSerial());
            ((TextView) view.findViewById(R.id.info_firmware)).setText(peripheral.getFirmware());
            ((TextView) view.findViewById(R.id.info_hardware)).setText(peripheral.getHardware());
        }
    }
}
