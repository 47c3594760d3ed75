/*
 * Writes msg under tag at the given android.util.Log priority, such as Log.DEBUG.
 */
package com.bravalio.platform.android.utility;

import android.util.Log;

public class XinydDebug {
    public static void log(String tag, String msg, int level) {
        Log.println(level, tag, msg);
    }
}
