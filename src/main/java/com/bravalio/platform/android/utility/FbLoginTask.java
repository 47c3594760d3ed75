/*
 * Fetches the game package info again to refresh Constant.fbAppID, then starts Facebook login and
 * passes the result to the given login listener. The waiting dialog is dismissed on success, on a
 * server error and on an exception. A missing package_info or fbAppId throws, and that lands in
 * the exception path.
 */
package com.bravalio.platform.android.utility;

import android.app.Dialog;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.fb.FacebookInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class FbLoginTask implements Runnable {
    private final Xinyd.XydLoginListener xydLoginListener;
    private final Dialog waitingDialog;

    FbLoginTask(Xinyd.XydLoginListener xydLoginListener, Dialog waitingDialog) {
        this.xydLoginListener = xydLoginListener;
        this.waitingDialog = waitingDialog;
    }

    @Override
    public void run() {
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("package_name", Constant.packageName);
        try {
            String jsonStr = XinydUtils.makeRequest(Constant.platformURL, parameterMap, XinydMid.mid("get_game_package_info"));
            XinydDebug.log("XinydUtils", "重新获取fb app id", 5);
            JSONObject response = new JSONObject(jsonStr);
            XinydDebug.log("XinydUtils", "error_code:" + response.getInt("error_code"), 1);
            // A nonzero error_code skips the login. The server message is toasted, or the
            // localized networkError text when the message is empty, and onFail receives the code
            // (default -1) and the raw message.
            if (response.getInt("error_code") == 0) {
                Constant.fbAppID = response.getJSONObject("package_info").getString("fbAppId");
                FacebookFunction.getInstance(Constant.activity).login(new FacebookInterface.FbLoginListener() {
                    @Override
                    public void onComplete(XinydResponse response) {
                        XinydDebug.log("XinydUtils", "facebook login result:error_code" + response.getErrorCodeHex(), 5);
                        if (Constant.mXydLoginListener != null) {
                            xydLoginListener.onComplete(response, Constant.CURRENT_USER);
                        }
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    }
                }, 0);
            } else {
                String msg = response.optString("error_msg");
                XinydToastUtil.showMessage(Constant.activity,
                        !TextUtils.isEmpty(msg) ? msg : XinydUtils.getWords("networkError"));
                xydLoginListener.onFail(response.optInt("error_code", -1), msg);
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            XinydDebug.log("XinydUtils", "exception in network[get fbAppId]", 5);
            XinydToastUtil.showMessage(Constant.activity,
                    XinydUtils.getWords("networkError"));
            xydLoginListener.onException(new XinydLoginException(
                    TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
    }
}
