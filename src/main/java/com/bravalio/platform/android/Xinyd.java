/*
 * Entry point that stores the game's configuration in Constant and then, on a background thread,
 * asks the platform for this package's info, filling Constant.paymentMethods and passing that info
 * on to AndFixPatchManager. It also declares the callback interfaces through which the login, bind
 * and info calls in XinydUtils report. init returns at once, so callers must wait before relying
 * on payment methods, as the tests do by polling.
 */
package com.bravalio.platform.android;

import android.app.Activity;

import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.model.PaymentMethod;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.AndFixPatchManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Xinyd {

    public interface XydLoginListener {
        void onComplete(XinydResponse response, XinydUser user);
        void onFail(int errorCode, String errorMsg);
        void onException(XinydLoginException e);
    }

    public interface TpBindListener {
        void onComplete();
        void onFailed(int errorCode, String errorMsg);
        void onException(int errorCode, Exception e);
    }

    public interface GetTpUserGameInfoListener {
        void onSuccess(String res);
        void onFailed(String res, int errorCode, String errorMsg);
        void onException(Exception e);
    }

    /**
     * Must run before any login or purchase call, since those read platformURL, gameID and
     * activity from Constant; calling it again overwrites every setting.
     */
    public static void init(final Activity activity, String platformURL, int gameID, int channelID, String channel, String wxAppId) {
        Constant.activity = activity;
        Constant.packageName = activity.getPackageName();
        Constant.platformURL = platformURL;
        Constant.gameID = gameID;
        Constant.channelID = channelID;
        Constant.channel = channel;
        Constant.WxAppId = wxAppId;
        // Cleared before the request starts, so the list stays empty until the reply is parsed,
        // and stays empty if the request fails.
        Constant.paymentMethods.clear();
        new Thread() {
            @Override
            public void run() {
                Map<String, String> parameterMap = new HashMap<String, String>();
                parameterMap.put("package_name", Constant.packageName);
                try {
                    // Posts package_name with mid get_game_package_info; a reply whose error_code
                    // is not 0 is only logged, leaving paymentMethods empty and the patch manager
                    // untouched.
                    JSONObject response = new JSONObject(XinydUtils.makeRequest(Constant.platformURL, parameterMap, XinydMid.mid("get_game_package_info")));
                    if (response.getInt("error_code") != 0) {
                        XinydUtils.logE(response.toString());
                        return;
                    }
                    JSONObject packageInfo = response.getJSONObject("package_info");
                    // optJSONArray gives null when the key is absent, so a package with no
                    // payment_methods adds none but still reaches the patch manager step.
                    JSONArray methods = packageInfo.optJSONArray("payment_methods");
                    for (int i = 0; methods != null && i < methods.length(); i++) {
                        JSONObject m = methods.getJSONObject(i);
                        // getInt and getString throw on a missing field; the catch below then
                        // keeps the methods already added and skips the patch manager step.
                        Constant.paymentMethods.add(new PaymentMethod(m.getInt("payment_id"), m.getString("currency_name")));
                    }
                    AndFixPatchManager.getInstance(activity).initPatchManager(packageInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
