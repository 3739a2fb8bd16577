/*
 * Abstract androidx DialogPreference base whose two-argument constructor passes a zero style
 * attribute, and which requires subclasses to supply default-value text.
 */
package com.nordelia.dandy;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public abstract class AndyDialogPref extends DialogPreference {

    public AndyDialogPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AndyDialogPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract String getDefaultValueText();

}
