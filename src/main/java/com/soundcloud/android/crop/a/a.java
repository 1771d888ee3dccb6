package com.soundcloud.android.crop.a;

import android.util.Log;

/**
 * Every message goes to the error log under one fixed tag.
 */
public class a {
    public static final void a(final String message) {
        Log.e("android-crop", message);
    }

    public static final void a(final String message, final Throwable e) {
        Log.e("android-crop", message, e);
    }
}
