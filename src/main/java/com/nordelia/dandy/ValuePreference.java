/*
 * Abstract preference that holds a string value and keeps it across instance-state save and
 * restore when the preference is not persistent. Non-persistent ones wrap the superclass state in
 * SavedState, which parcels the value after the superclass data; restoring unwraps it, sets value
 * and calls onValueRestored so the subclass can update.
 */
package com.nordelia.dandy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

public abstract class ValuePreference extends PreferenceBase {
    protected String value = "";

    @SuppressWarnings("unused")
    public ValuePreference(Context context, AttributeSet a, int defStyle) {
        super(context, a, defStyle);
    }

    @SuppressWarnings("unused")
    public ValuePreference(Context context, AttributeSet a) {
        this(context, a, 0);
    }

    protected abstract void onValueRestored();

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference stores its value elsewhere, so only the superclass state is
        // returned.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    private static class SavedState extends Preference.BaseSavedState {
        String value;

        public SavedState(Parcel source) {
            super(source);
            // Reads in the order writeToParcel writes: superclass data first, then the string.
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class match; any other state goes straight to the superclass.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState)state;
            super.onRestoreInstanceState(myState.getSuperState());
            value = myState.value;
            onValueRestored();
            return;
        }
        super.onRestoreInstanceState(state);
    }
}
