package com.tencent.bugly;

/*
 * Stand-in for Bugly, a crash-report service whose servers no machine here reaches.
 * It keeps the one call MyApplication makes at start and reports nothing.
 */

import android.content.Context;

public final class Bugly {

    private Bugly() {
    }

    public static void init(Context context, String appId, boolean isDebug) {
    }
}
