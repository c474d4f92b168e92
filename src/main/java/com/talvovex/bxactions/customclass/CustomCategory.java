/*
 * A PreferenceCategory with two constructors: one for building it in code, as the per-app volume
 * screen does, and one for inflating it with XML attributes.
 */
package com.talvovex.bxactions.customclass;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class CustomCategory extends PreferenceCategory {

    public CustomCategory(Context context) {
        super(context);
    }

    public CustomCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
