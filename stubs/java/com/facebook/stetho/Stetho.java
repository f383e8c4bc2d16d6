package com.facebook.stetho;

/*
 * Stand-in for Stetho, a bridge to a desktop browser's debugger that no registry here serves.
 * It keeps the one call MyApplication makes and connects nothing.
 */

import android.content.Context;

public final class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}
