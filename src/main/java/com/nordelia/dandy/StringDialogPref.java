/*
 * Keeps a string value for a dialog preference and carries it through instance-state save and
 * restore when the preference is not persistent. A restore unwraps the superclass state first,
 * then sets stringValue and calls the subclass hook onValueChanged. Save and restore are final.
 */
package com.nordelia.dandy;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import savedstate.StringSavedState;

public abstract class StringDialogPref extends AndyDialogPref {
    /**
     * Starts as an empty string until a restore or a subclass assigns it.
     */
    public String stringValue = "";

    public StringDialogPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringDialogPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Matches the exact StringSavedState class; other states skip the string handling.
        if (!state.getClass().equals(StringSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        StringSavedState myState = (StringSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        stringValue = myState.value;
        // Called only on this branch, after stringValue is set.
        onValueChanged();
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            return superState;
        }

        final StringSavedState myState = new StringSavedState(superState);
        myState.value = stringValue;
        return myState;
    }

    public abstract void onValueChanged();

}
