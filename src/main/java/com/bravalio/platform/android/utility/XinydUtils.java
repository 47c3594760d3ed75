/*
 * Shared helpers: makeRequest posts form fields to the platform and returns the reply text, and
 * the others look up payment methods and UI words, log, and start the Facebook and Google login,
 * bind and info tasks. The Google starters read Constant.activity, so Xinyd.init must have run
 * first, and both login starters also record their listener in Constant.mXydLoginListener.
 */
package com.bravalio.platform.android.utility;

import android.app.Dialog;
import android.net.Uri;
import android.util.Log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.model.PaymentMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public class XinydUtils {

    /**
     * Only networkError is defined; getWords gives null for any other key.
     */
    private static final Map<String, String> WORDS = Collections.singletonMap("networkError", "Network error");

    /**
     * setDoOutput makes this a POST whose body is mid followed by every param, URL-encoded by
     * Uri.Builder, e.g. mid=fb_login&game_id=7; the reply is read whole as UTF-8, and a status of
     * 400 or above makes getInputStream throw IOException.
     */
    public static String makeRequest(String url, Map<String, String> params, String mid) throws IOException {
        Uri.Builder body = new Uri.Builder().appendQueryParameter("mid", mid);
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.appendQueryParameter(e.getKey(), e.getValue());
        }
        HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
        cn.setDoOutput(true);
        // The body must be written before getInputStream, which sends the request and waits for
        // the reply.
        cn.getOutputStream().write(body.build().getEncodedQuery().getBytes("UTF-8"));
        InputStream is = cn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        for (int l; (l = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, l);
        }
        is.close();
        return out.toString("UTF-8");
    }

    /**
     * Gives null until Xinyd.init's load finishes or when no method has the id; with duplicate
     * ids, the first in list order wins.
     */
    public static PaymentMethod getPaymentMethodWithPaymentID(int paymentID) {
        for (PaymentMethod m : Constant.paymentMethods) {
            if (m.getPayment_id() == paymentID) {
                return m;
            }
        }
        return null;
    }

    public static void logE(String msg) {
        Log.e("Xinyd", msg);
    }

    public static String getWords(String key) {
        return WORDS.get(key);
    }

    public static void facebookLogin(Xinyd.XydLoginListener listener, Dialog waitingDialog) {
        // Recorded in Constant as well as handed to the task.
        Constant.mXydLoginListener = listener;
        new Thread(new FbLoginTask(listener, waitingDialog)).start();
    }

    public static void googleLogin(Xinyd.XydLoginListener listener) {
        Constant.mXydLoginListener = listener;
        // runOnUiThread runs the task at once when called on the UI thread, and otherwise posts it
        // and returns.
        Constant.activity.runOnUiThread(new GoogleLoginTask(listener));
    }

    public static void googleBind(Xinyd.TpBindListener listener) {
        Constant.activity.runOnUiThread(new GoogleBindTask(listener));
    }

    public static void googleCheckInfo(String serverId, Xinyd.GetTpUserGameInfoListener listener) {
        Constant.activity.runOnUiThread(new GoogleCheckInfoTask(serverId, listener));
    }
}
