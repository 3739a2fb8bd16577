package com.nordelia.dandy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference holding an int that, when not persistent, keeps its value across configuration
 * changes through a custom saved state.
 */
public abstract class IntPreference extends PreferenceBase {

    protected int value;

    protected abstract void applyValue();

    public IntPreference(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public IntPreference(Context context, AttributeSet attrs) {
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
        final IntSavedState myState = new IntSavedState(superState);
        // Set the state's value with the class member that holds current
        // setting value
        myState.value = value;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Check whether we saved the state in onSaveInstanceState
        if (state == null || !state.getClass().equals(IntSavedState.class)) {
            // Didn't save the state, so call superclass
            super.onRestoreInstanceState(state);
            return;
        }

        // Cast state to custom BaseSavedState and pass to superclass
        IntSavedState myState = (IntSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        // Set this Preference's widget to reflect the restored state
        value = myState.value;
        // Subclasses must update their widget from the restored value here.
        applyValue();
    }

    private static class IntSavedState extends Preference.BaseSavedState {
        // Member that holds the setting's value
        int value;

        public IntSavedState(Parcelable superState) {
            super(superState);
        }

        public IntSavedState(Parcel source) {
            super(source);
            // Get the current preference's value
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Write the preference's value
            dest.writeInt(value);
        }

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<IntSavedState> CREATOR =
                new Parcelable.Creator<IntSavedState>() {

                    public IntSavedState createFromParcel(Parcel in) {
                        return new IntSavedState(in);
                    }

                    public IntSavedState[] newArray(int size) {
                        return new IntSavedState[size];
                    }
                };
    }
}
