/*
 * One-shot AsyncTask that signs in, binds or queries with the device's first Google account.
 * doInBackground fetches a token from AccountManager and posts it to the platform with mid
 * "google_" plus the action, and onPostExecute sorts the outcome into the listener on the UI
 * thread. A reply with code 0 and a user replaces Constant.CURRENT_USER. AsyncTask runs each
 * instance once, and setServerId has to be called before execute for the server id to be sent.
 */
package com.bravalio.platform.android.google.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

/** Sign-in stand-in: the device's Google account and token from AccountManager, sent to the platform. */
public class GoogleLoginHelper extends AsyncTask<Void, Void, XinydResponse> {

    public interface GoogleLoginListener {
        void onFailed(int errorCode, String errorMsg, Exception e);
        void onComplete(XinydResponse xinydResponse, XinydUser xinydUser);
    }

    private final Activity activity;
    private final String action;
    private final GoogleLoginListener listener;
    private String serverId;
    /**
     * Set only when doInBackground catches, and read by onPostExecute when the result is null;
     * AsyncTask makes that write visible on the UI thread.
     */
    private Exception exception;

    private GoogleLoginHelper(Activity activity, String action, GoogleLoginListener listener) {
        this.activity = activity;
        this.action = action;
        this.listener = listener;
    }

    /**
     * Gives null for a null activity, so callers must check before calling execute.
     */
    public static GoogleLoginHelper getNewInstance(Activity activity, String action, GoogleLoginListener listener) {
        return activity == null ? null : new GoogleLoginHelper(activity, action, listener);
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    protected XinydResponse doInBackground(Void... voids) {
        try {
            AccountManager accountManager = AccountManager.get(activity);
            // With several Google accounts, only accounts[0] is used.
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length == 0) {
                return new XinydResponse(-1, "no Google account", null);
            }
            Map<String, String> parameterMap = new HashMap<String, String>();
            // blockingGetAuthToken blocks, so it must stay off the main thread; with
            // notifyAuthFailure true, a token that needs the user's consent gives null and a
            // system notification instead of a prompt.
            parameterMap.put("google_token", accountManager.blockingGetAuthToken(accounts[0], "oauth2:email", true));
            parameterMap.put("email", accounts[0].name);
            parameterMap.put("game_id", String.valueOf(Constant.gameID));
            // Binding needs a signed-in user: with CURRENT_USER null this throws
            // NullPointerException, which reaches the listener through onFailed with code -1.
            if ("bind".equals(action)) {
                parameterMap.put("uid", Constant.CURRENT_USER.getUserId());
            }
            if (serverId != null) {
                parameterMap.put("server_id", serverId);
            }
            // The action picks the platform method, so action "bind" sends mid google_bind.
            return XinydResponse.parse(XinydUtils.makeRequest(Constant.platformURL, parameterMap, XinydMid.mid("google_" + action)));
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(XinydResponse response) {
        if (response == null) {
            // A null result means doInBackground caught an exception; it is reported as code -1
            // with the exception's message.
            listener.onFailed(-1, exception.getMessage(), exception);
        } else if (response.getShortErrorCode() != 0) {
            // Platform errors pass on the server's code and message, with no exception.
            listener.onFailed(response.getShortErrorCode(), response.getMsg(), null);
        } else {
            // Unlike FacebookFunction, CURRENT_USER changes here only on code 0.
            if (response.getUser() != null) {
                Constant.CURRENT_USER = response.getUser();
            }
            listener.onComplete(response, response.getUser());
        }
    }
}
