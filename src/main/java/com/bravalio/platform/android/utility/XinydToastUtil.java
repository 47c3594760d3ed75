/*
 * Shows a short toast from any thread by posting to the activity's UI thread, which Toast
 * requires; the call returns before the toast appears.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.widget.Toast;

public class XinydToastUtil {
    public static void showMessage(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
