/*
 * Gives the project its own Dialog subclass, built from a Context alone.
 */
package com.cylatra.tubemusic.jeeto_tube_android_util.classes;

import android.app.Dialog;
import android.content.Context;

public class DialogCompat extends Dialog {
    public DialogCompat(Context context) {
        super(context);
    }
}
