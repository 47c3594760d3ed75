/*
 * Checks the third-party user's game info on a given server. It logs out of Facebook, ignoring any
 * exception, then runs a GoogleLoginHelper in "check_info" mode with the server id set before
 * execution. If the response's short error code is 0, onSuccess receives the response extras; any
 * other code sends the extras, code and message to onFailed. Helper failures go to onException
 * when an exception is present and to onFailed with null extras otherwise.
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

class GoogleCheckInfoTask implements Runnable{

    private final Xinyd.GetTpUserGameInfoListener listener;
    private final String serverId;

    GoogleCheckInfoTask(String serverId, Xinyd.GetTpUserGameInfoListener listener) {
        this.serverId = serverId;
        this.listener = listener;
    }

    @Override
    public void run() {

        try {
            FacebookFunction.getInstance(Constant.activity).logout(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GoogleLoginHelper googleLoginHelper = GoogleLoginHelper.getNewInstance(Constant.activity, "check_info", new GoogleLoginHelper.GoogleLoginListener() {
            @Override
            public void onFailed(int errorCode, String errorMsg,Exception e) {
                if (e != null) {
                    if (listener != null) {
                        listener.onException(e);
                    }
                }else {
                    if (listener != null) {
                        listener.onFailed(null, errorCode, errorMsg);
                    }
                }
            }

            @Override
            public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                try {
                    String res = xinydResponse.getExtras();
                    int errorCode = xinydResponse.getShortErrorCode();
                    String errorMsg = xinydResponse.getMsg();
                    XinydUtils.logE("google check Info errorCode: " + errorCode + " , errorMsg: "+errorMsg);
                    if (listener != null && errorCode != 0) {
                        listener.onFailed(res, errorCode, errorMsg);
                    }
                    if (listener != null && errorCode == 0) {
                        listener.onSuccess(res);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onException(e);
                    }
                }
            }
        });
        if (googleLoginHelper != null) {
            // The server id must be set before execution so the helper's check targets that
            // server.
            googleLoginHelper.setServerId(serverId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                //android版本大于等于11
                googleLoginHelper.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                //android版本小于11
                googleLoginHelper.execute();
            }
        }
    }
}
