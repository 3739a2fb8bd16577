/*
 * Keeps a float value for a dialog preference and carries it across instance-state save and
 * restore when the preference is not persistent. After a restore it calls the subclass hook
 * onValueChanged. Both state methods are final, so subclasses can only react through that hook.
 */
package com.nordelia.dandy;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import savedstate.FloatSavedState;

public abstract class FloatDialogPref extends AndyDialogPref {
    public float floatValue;

    public FloatDialogPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatDialogPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // An exact class match, not instanceof, so any other state object, including a subclass of
        // FloatSavedState, goes to the superclass untouched.
        if (!state.getClass().equals(FloatSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        FloatSavedState myState = (FloatSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        floatValue = myState.value;
        // Runs after floatValue is assigned, so the hook sees the restored number.
        onValueChanged();
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        // Wraps the superclass state so restore can hand it back through getSuperState before
        // reading the value.
        final FloatSavedState myState = new FloatSavedState(superState);
        myState.value = floatValue;
        return myState;
    }

    public abstract void onValueChanged();

}
