/*
 * Keeps an int value for a dialog preference and saves it with instance state only when the
 * preference is not persistent. On restore it unwraps the superclass state, then sets intValue and
 * calls onValueChanged. The final save and restore methods leave that hook as the only extension
 * point.
 */
package com.nordelia.dandy;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import savedstate.IntSavedState;

public abstract class IntDialogPref extends AndyDialogPref {
    public int intValue;

    public IntDialogPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntDialogPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Only an exact IntSavedState is unpacked; every other state class goes whole to the
        // superclass.
        if (!state.getClass().equals(IntSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        IntSavedState myState = (IntSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        intValue = myState.value;
        onValueChanged();
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A persistent preference returns just the superclass state, so intValue is not stored
        // here.
        if (isPersistent()) {
            return superState;
        }

        final IntSavedState myState = new IntSavedState(superState);
        myState.value = intValue;
        return myState;
    }

    public abstract void onValueChanged();

}
