/*
 * Signs in with Google. It logs out of Facebook, then runs a GoogleLoginHelper in "login" mode and
 * forwards its result to the XydLoginListener. Success passes the response and user through
 * unchanged. A failure with an exception becomes an XinydLoginException holding the exception's
 * message, or "" when it is empty. Any other failure reaches onFail with its code and message.
 */
package com.bravalio.platform.android.utility;

import android.os.Build;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.model.XinydUser;

import java.util.concurrent.Executors;

class GoogleLoginTask implements Runnable{

    private final Xinyd.XydLoginListener xydLoginListener;

    GoogleLoginTask(Xinyd.XydLoginListener xydLoginListener) {
        this.xydLoginListener = xydLoginListener;
    }

    @Override
    public void run() {
        FacebookFunction.getInstance(Constant.activity).logout(null);
        XinydUtils.logE("start get new instance and google login");
        GoogleLoginHelper googleLoginHelper = GoogleLoginHelper.getNewInstance(Constant.activity, "login", new GoogleLoginHelper.GoogleLoginListener() {
            @Override
            public void onFailed(int errorCode, String errorMsg,Exception e) {
                if (e != null) {
                    if (xydLoginListener != null) {
                        xydLoginListener.onException(new XinydLoginException(
                                TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
                    }
                }else {
                    if (xydLoginListener != null) {
                        xydLoginListener.onFail(errorCode, errorMsg);
                    }
                }
            }

            @Override
            public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                if (xydLoginListener != null) {
                    xydLoginListener.onComplete(xinydResponse, xinydUser);
                }
            }
        });
        if (googleLoginHelper != null) {
            XinydUtils.logE("helper is not null");
            // From Honeycomb up, each run creates its own cached thread pool for the helper;
            // earlier versions use execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                googleLoginHelper.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                googleLoginHelper.execute();
            }
        }
    }
}
