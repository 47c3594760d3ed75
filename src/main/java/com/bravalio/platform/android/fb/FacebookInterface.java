/*
 * Callback for FacebookFunction.login; onComplete receives both success and failure, told apart by
 * the response's error code.
 */
package com.bravalio.platform.android.fb;

import com.bravalio.platform.android.XinydResponse;

public interface FacebookInterface {
    interface FbLoginListener {
        void onComplete(XinydResponse response);
    }
}
