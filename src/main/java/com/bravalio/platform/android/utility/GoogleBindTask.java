/*
 * Binds a Google account. It first logs out of Facebook, then runs a GoogleLoginHelper in "bind"
 * mode and relays its outcome to the TpBindListener. Failures carrying an exception go to
 * onException, other failures go to onFailed, and success calls onComplete without the response or
 * user. A null listener silently drops every result.
 */
package com.bravalio.platform.android.utility;

import android.os.Build;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.model.XinydUser;

import java.util.concurrent.Executors;

class GoogleBindTask implements Runnable {
    private final Xinyd.TpBindListener listener;
    GoogleBindTask(Xinyd.TpBindListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        FacebookFunction.getInstance(Constant.activity).logout(null);
        XinydUtils.logE("start get new instance and google bind");
        GoogleLoginHelper googleLoginHelper = GoogleLoginHelper.getNewInstance(Constant.activity, "bind", new GoogleLoginHelper.GoogleLoginListener() {
            @Override
            public void onFailed(int errorCode, String errorMsg,Exception e) {
                if (e != null) {
                    if (listener != null) {
                        listener.onException(errorCode, e);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(errorCode, errorMsg);
                    }
                }
            }

            @Override
            public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        if (googleLoginHelper != null) {
            XinydUtils.logE("helper is not null");
            // From Honeycomb up, the helper runs on a new cached thread pool, created on each run;
            // older versions fall back to execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                googleLoginHelper.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                googleLoginHelper.execute();
            }
        }
    }
}
