/*
 * Loads the intro text and intro drawable resource arrays once, on construction, and exposes them
 * as public TypedArray fields.
 */
package com.evvirio.neckmassager.model;

import android.content.Context;
import android.content.res.TypedArray;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.util.UI;

public class Guide {
    public TypedArray introTextsIds;
    public TypedArray introImageIds;

    public Guide(Context context) {
        introTextsIds = UI.getResArray(context, R.array.intro_texts);
        introImageIds = UI.getResArray(context, R.array.intro_drawables);
    }
}
