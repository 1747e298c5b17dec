/*
 * Confirmation dialog preference with OK and Cancel. OK increments an in-memory counter, reports
 * it to the change listener, persists it and then immediately persists 0; Cancel sets the counter
 * to 0, reports it and persists it. getValue returns the in-memory counter, not the stored value.
 */
package com.talbetix.em_logger.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talbetix.em_logger.R;

public class ForgetDevicePreference extends DialogPreference {
    /**
     * Increases by one on each OK and is reset only by Cancel, so successive OKs report 1, 2, 3 to
     * the listener.
     */
    private int state = 0;

    public ForgetDevicePreference(Context context) {
        this(context, null);
    }

    public ForgetDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_forget_device_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            state++;
            // The listener's return value is ignored, so the value is persisted even if the
            // listener rejects it.
            callChangeListener(state);
            setValue(state);

            // The stored value ends at 0 after each OK, while the counter field keeps its count.
            this.setValue(0);

        } else {
            this.state = 0;
            callChangeListener(state);
            setValue(state);
        }
    }

    public void setValue(int value) {
        // Writes the value only when the preference is persistent and has a key, then
        // notifyChanged refreshes any views showing it.
        persistInt(value);
        notifyChanged();
    }

    public int getValue() {
        return state;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((TextView) view.findViewById(R.id.text_message)).setText(getDialogMessage());
    }

    private static class SavedState extends Preference.BaseSavedState {
        int value;
        int minValue;
        int maxValue;

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads minValue, maxValue and value in exactly the order writeToParcel writes them;
         * changing one order requires changing the other.
         */
        public SavedState(Parcel source) {
            super(source);
            minValue = source.readInt();
            maxValue = source.readInt();
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }
    }
}
