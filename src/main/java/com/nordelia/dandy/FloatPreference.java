package com.nordelia.dandy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference holding a float that, when not persistent, keeps its value across configuration
 * changes through a custom saved state.
 */
public abstract class FloatPreference extends PreferenceBase {

    protected float value;

    protected abstract void applyValue();

    public FloatPreference(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public FloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Check whether this Preference is persistent (continually saved)
        if (isPersistent()) {
            // No need to save instance state since it's persistent,
            // use superclass state
            return superState;
        }

        // Create instance of custom BaseSavedState
        final FloatSavedState myState = new FloatSavedState(superState);
        // Set the state's value with the class member that holds current
        // setting value
        myState.value = value;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Check whether we saved the state in onSaveInstanceState
        if (state == null || !state.getClass().equals(FloatSavedState.class)) {
            // Didn't save the state, so call superclass
            super.onRestoreInstanceState(state);
            return;
        }

        // Cast state to custom BaseSavedState and pass to superclass
        FloatSavedState myState = (FloatSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        // Set this Preference's widget to reflect the restored state
        value = myState.value;
        // Subclasses must push the restored value to their widget in applyValue.
        applyValue();
    }

    private static class FloatSavedState extends Preference.BaseSavedState {
        // Member that holds the setting's value
        float value;

        public FloatSavedState(Parcelable superState) {
            super(superState);
        }

        public FloatSavedState(Parcel source) {
            super(source);
            // Get the current preference's value
            value = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Write the preference's value
            dest.writeFloat(value);
        }

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<FloatSavedState> CREATOR =
                new Parcelable.Creator<FloatSavedState>() {

                    public FloatSavedState createFromParcel(Parcel in) {
                        return new FloatSavedState(in);
                    }

                    public FloatSavedState[] newArray(int size) {
                        return new FloatSavedState[size];
                    }
                };
    }
}
