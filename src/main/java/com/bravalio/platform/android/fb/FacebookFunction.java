/*
 * Drives Facebook sign-in through one shared instance: login shows a dialog whose WebView loads
 * Facebook's OAuth page and watches for the redirect to REDIRECT. It then hands the token from the
 * URL fragment to exchange on a new thread, which posts it to the platform as fb_login. The
 * listener is therefore called off the UI thread, and a reply carrying a user also replaces
 * Constant.CURRENT_USER.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

/** Sign-in stand-in: Facebook's login dialog in a WebView, its token exchanged at the platform. */
public class FacebookFunction {
    /**
     * Sent as redirect_uri; only navigations that start with it are intercepted.
     */
    private static final String REDIRECT = "https://www.facebook.com/connect/login_success.html";
    private static FacebookFunction instance;
    private Activity activity;

    /**
     * Rebinds the single instance to the latest activity on each call, so a later getInstance
     * changes the activity that an earlier caller's login uses.
     */
    public static FacebookFunction getInstance(Activity activity) {
        if (instance == null) {
            instance = new FacebookFunction();
        }
        instance.activity = activity;
        return instance;
    }

    public void login(final FacebookInterface.FbLoginListener listener, final int type) {
        // The dialog and WebView must be built on the UI thread, so setup is posted there and
        // login returns before the page loads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                WebView webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets the WebView follow every other page, such as
                        // Facebook's own sign-in forms.
                        if (!url.startsWith(REDIRECT)) {
                            return false;
                        }
                        dialog.dismiss();
                        // The token arrives in the fragment, which Uri's query parsing ignores;
                        // login_success.html#access_token=fb1&expires_in=60 becomes
                        // ?access_token=fb1&expires_in=60, so access_token reads fb1.
                        final Uri uri = Uri.parse(url.replace('#', '?'));
                        // This callback runs on the UI thread, where network calls are not
                        // allowed, so the exchange runs on a fresh thread.
                        new Thread() {
                            @Override
                            public void run() {
                                listener.onComplete(exchange(uri.getQueryParameter("access_token"), uri.getQueryParameter("error"), type));
                            }
                        }.start();
                        return true;
                    }
                });
                webView.loadUrl("https://www.facebook.com/dialog/oauth?client_id=" + Constant.fbAppID
                        + "&redirect_uri=" + REDIRECT + "&response_type=token");
                dialog.setContentView(webView);
                dialog.show();
            }
        });
    }

    /**
     * Without a token it makes no request and returns code -1 with the error parameter (null if
     * absent) as message; otherwise it posts the token, gameID and type, and turns any exception
     * into a -1 response carrying its text, so the listener always gets a response.
     */
    private XinydResponse exchange(String token, String error, int type) {
        if (token == null) {
            return new XinydResponse(-1, error, null);
        }
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("access_token", token);
        parameterMap.put("game_id", String.valueOf(Constant.gameID));
        parameterMap.put("type", String.valueOf(type));
        try {
            XinydResponse response = XinydResponse.parse(XinydUtils.makeRequest(Constant.platformURL, parameterMap, XinydMid.mid("fb_login")));
            // Set whenever the reply has a user, even when its error_code is not 0.
            if (response.getUser() != null) {
                Constant.CURRENT_USER = response.getUser();
            }
            return response;
        } catch (Exception e) {
            return new XinydResponse(-1, e.toString(), null);
        }
    }

    /**
     * Removes every WebView cookie, not only Facebook's; the callback gets true if any were
     * removed.
     */
    public void logout(ValueCallback<Boolean> callback) {
        CookieManager.getInstance().removeAllCookies(callback);
    }
}
